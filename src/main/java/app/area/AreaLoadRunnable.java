/*
 * Runs AreaListFragment.loadAreaList off the main thread and posts a stage-1 message to the
 * fragment's handler, with the returned count in arg1, or -1 and the exception text on failure.
 */
package app.area;

import android.os.Message;

public class AreaLoadRunnable implements Runnable {
    public final AreaListFragment fragment;

    public AreaLoadRunnable(final AreaListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        Message msg;
        int result;

        try {
            result = AreaListFragment.loadAreaList(fragment);
        } catch(Exception e) {
            msg = Message.obtain();
            msg.arg1 = -1;
            msg.arg2 = 1;
            msg.obj = e.getMessage();

            fragment.handler.sendMessage(msg);

            return;
        }

        msg = Message.obtain();
        msg.arg1 = result;
        msg.arg2 = 1;

        fragment.handler.sendMessage(msg);
    }
}
