/*
 * Loads page 1 on a background thread and sends the row count, or -1 with the exception message,
 * to the handler with arg2 0.
 */
package app.credit.fragment;

import android.os.Message;

public class ListLoader implements Runnable {
    public final CreditListFragment owner;

    public ListLoader(CreditListFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        try {
            // Reset before the fetch, so a reload always starts from page 1.
            CreditListFragment.pageNo = 1;
            int recordCount = CreditListFragment.fetchPage(owner, true);
            Message msg = Message.obtain();
            msg.arg1 = recordCount;
            msg.arg2 = 0;
            owner.handler.sendMessage(msg);
        } catch (Exception e) {
            Message msg = Message.obtain();
            msg.arg1 = -1;
            msg.arg2 = 0;
            msg.obj = e.getMessage();
            owner.handler.sendMessage(msg);
        }
    }
}
