/*
 * Runs ZalnoTraListDetailFragment.fetchUseDetail on its own thread and reports the outcome to the
 * fragment's handler as a Message. arg1 carries the fetch's return code, or -1 with the exception
 * text in obj.
 */
package app.zalnotra;

import android.os.Message;

public class UseDetailFetcher implements Runnable {
    public final ZalnoTraListDetailFragment fragment;

    public UseDetailFetcher(ZalnoTraListDetailFragment f) {
        fragment = f;
    }

    @Override
    public void run() {
        int rc;

        try {
            rc = ZalnoTraListDetailFragment.fetchUseDetail(fragment);
        } catch (Exception e) {
            Message msg = Message.obtain();
            msg.arg1 = -1;
            // Both the failure and success messages set arg2 to 1 so that UiHandler takes its
            // detail-fetch branch and not the coupon-issue branch.
            msg.arg2 = 1;
            msg.obj = e.getMessage();
            fragment.handler.sendMessage(msg);
            return;
        }

        Message msg = Message.obtain();
        msg.arg1 = rc;
        msg.arg2 = 1;
        fragment.handler.sendMessage(msg);

    }
}
