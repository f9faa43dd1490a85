/*
 * Runs the year-grid load on a background thread and reports its row count to the fragment's
 * handler with arg2 set to 1.
 */
package app.usedcar.price;

import android.os.Message;

/**
 * Runs UsedCarDetailFragment.loadYearGrid on a background thread and
 * posts the result to the fragment's handler.
 */
public class YearGridLoader
        implements Runnable {

    public final UsedCarDetailFragment fragment;

    public YearGridLoader(final UsedCarDetailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {

        int nItems = 0;

        try {
            nItems = UsedCarDetailFragment.loadYearGrid(fragment);
        }
        catch (Exception e) {
            Message msg = Message.obtain();
            msg.arg1 = -1;
            msg.arg2 = 1; //data type
            msg.obj = e.getMessage();
            fragment.handler.sendMessage(msg);
            return;
        }

        Message msg = Message.obtain();
        msg.arg1 = nItems;
        msg.arg2 = 1;
        fragment.handler.sendMessage(msg);
    }
}
