/*
 * Runs MoneyInputFragment.loadItemCodes on a worker thread and posts the result to the fragment's
 * handler: arg1 holds the row count, or -1 with the exception message in obj when loading throws.
 */
package app.melvovex.ui;

import android.os.Message;

public class CodeLoadRunnable implements Runnable {
        public final MoneyInputFragment owner;
        public CodeLoadRunnable(MoneyInputFragment owner) { this.owner = owner; }
        @Override
        public void run() {
            Message msg;
            try {
                int count = MoneyInputFragment.loadItemCodes(owner);
                msg = Message.obtain();
                msg.arg1 = count;
            } catch (Exception e) {
                msg = Message.obtain();
                msg.arg1 = -1;
                msg.obj = e.getMessage();
            }
            owner.handler.sendMessage(msg);
        }
    }
