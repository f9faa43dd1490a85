/*
 * Runs CreditFaxFragment.fetchFaxInfo off the UI thread and sends its result to the fragment's
 * handler with arg2 0, or arg1 -1 with the exception message in obj.
 */
package app.credit.fragment;

import android.os.Message;

public class InquiryWorker implements Runnable {
    public final CreditFaxFragment owner;

    public InquiryWorker(CreditFaxFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        try {
            int result = CreditFaxFragment.fetchFaxInfo(owner);
            Message msg = Message.obtain();
            msg.arg1 = result;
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
