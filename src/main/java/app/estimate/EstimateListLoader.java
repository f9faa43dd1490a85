/*
 * Runnable that EstimateMainFragment.onResume starts on a new thread; it calls loadEstimateList
 * and posts one message to the fragment's handler: arg1 holds the row count, or -1 with the
 * exception message in obj when loading throws.
 */
package app.estimate;

import android.os.Message;

public class EstimateListLoader implements Runnable {

    public final EstimateMainFragment fragment;

    @Override
    public void run() {

        String errMessage = "";

        int listCount = 0;

        try {
            listCount = EstimateMainFragment.loadEstimateList(fragment);
        } catch (Exception e) {
            errMessage = e.getMessage();

            Message msg = Message.obtain();
            msg.arg1 = -1;
            msg.obj = errMessage;
            fragment.handler.sendMessage(msg);

            return;
        }

        Message msg = Message.obtain();
        msg.arg1 = listCount;
        fragment.handler.sendMessage(msg);
    }

    public EstimateListLoader(EstimateMainFragment outer) {
        fragment = outer;
    }
}
