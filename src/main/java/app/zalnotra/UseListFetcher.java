/*
 * Runs ZalnoTraUseListFragment.fetchUseList on its own thread and sends the row count, or -1 with
 * the exception text in obj, to the fragment's UseListHandler as arg1.
 */
package app.zalnotra;

import android.os.Message;

public class UseListFetcher implements Runnable {
    public final ZalnoTraUseListFragment fragment;

    public UseListFetcher(ZalnoTraUseListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        int rc;

        try {
            rc = ZalnoTraUseListFragment.fetchUseList(fragment);
        } catch (Exception e) {
            Message msg = Message.obtain();
            msg.arg1 = -1;
            msg.obj = e.getMessage();
            fragment.handler.sendMessage(msg);
            return;
        }

        // No arg2 is set because UseListHandler reads only arg1: it clears the list on negative or
        // zero and shows the list on a positive count.
        Message msg = Message.obtain();
        msg.arg1 = rc;
        fragment.handler.sendMessage(msg);

    }
}
