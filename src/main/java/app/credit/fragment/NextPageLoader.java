/*
 * Fetches the next page on a background thread and sends the row count, or -1 with the error text,
 * with arg2 0.
 */
package app.credit.fragment;

import android.os.Message;

public class NextPageLoader implements Runnable {
    public final CreditListFragment owner;

    public NextPageLoader(CreditListFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        try {
            // fetchPage increments pageNo itself, and the handler undoes that on a failed or empty
            // page.
            int recordCount = CreditListFragment.fetchPage(owner, false);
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
