package app.usedcar.price;

import android.os.Message;

/**
 * Runs UsedCarDetailFragment.loadSectionList on a background thread and
 * posts the result to the fragment's handler.
 */
public class PriceSectionLoader
        implements Runnable {

    public final UsedCarDetailFragment fragment;

    /**
     * Create a PriceSectionLoader object around the fragment that it performs for
     * @param fragment
     */
    public PriceSectionLoader(final UsedCarDetailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {

        int nItems = 0;

        // Any exception, including JSONException or an interruption, is reported like an error
        // response: count -1 with data type 0, and the message in obj.
        try {
            nItems = UsedCarDetailFragment.loadSectionList(fragment);
        }
        catch (Exception e) {
            Message msg = Message.obtain();
            msg.arg1 = -1;
            msg.arg2 = 0; //Data type.
            msg.obj = e.getMessage();
            fragment.handler.sendMessage(msg);
            return;
        }

        // Success sends the row count (0 when there is no data) with data type 0.
        Message msg = Message.obtain();
        msg.arg1 = nItems;
        msg.arg2 = 0;
        fragment.handler.sendMessage(msg);
    }
}
