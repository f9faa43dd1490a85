/*
 * Runs one later-page fetch off the main thread. fetchCarList with onCreate false advances the
 * shared page number, and the row count, or -1 on any exception, is sent to the fragment's
 * ResultHandler.
 */
package app.estimate;

import android.os.Message;

public class LoadCarListTask implements Runnable{
    public final EstimateCarListFragment fragment;

    public LoadCarListTask(EstimateCarListFragment fragment) {
        this.fragment = fragment;
    }

    public void run() {
        int ret;
        try {
            ret = EstimateCarListFragment.fetchCarList(this.fragment, false);
        }
        catch (Exception e) {
            Message m = Message.obtain();
            m.arg1 = -1;
            m.obj = e.getMessage();
            this.fragment.resultHandler.sendMessage(m);
            return;
        }
        Message m = Message.obtain();
        m.arg1 = ret;
        this.fragment.resultHandler.sendMessage(m);
    }
}
