/*
 * Runs resendFax off the UI thread and sends a message with arg2 1 to the handler, with arg1
 * holding 1 or 0, or -1 and the exception message in obj.
 */
package app.credit.fragment;

import android.os.Message;

public class ResendLoader implements Runnable {
    public final CreditListFragment owner;

    public ResendLoader(CreditListFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        try {
            int recordCount = CreditListFragment.resendFax(owner);
            Message msg = Message.obtain();
            msg.arg1 = recordCount;
            msg.arg2 = 1;
            owner.handler.sendMessage(msg);
        } catch (Exception e) {
            Message msg = Message.obtain();
            msg.arg1 = -1;
            msg.arg2 = 1;
            msg.obj = e.getMessage();
            owner.handler.sendMessage(msg);
        }
    }
}
