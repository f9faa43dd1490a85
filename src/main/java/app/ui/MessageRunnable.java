/*
 * Runs CarInfoWebFragment.resolveUri for its owner and reports the outcome to the owner's handler:
 * arg1 1 on success, or arg1 -1 with the exception message in obj on failure.
 */
package app.ui;

import android.os.Message;

public class MessageRunnable implements Runnable{
        public final CarInfoWebFragment owner;

        public MessageRunnable(CarInfoWebFragment owner){
            this.owner = owner;
        }
        @Override
        public void run() {
            try{
                CarInfoWebFragment.resolveUri(owner);
            }
            catch(Exception ex){
                Message message = Message.obtain();
                message.arg1 = -1;
                // arg2 is 1 in both outcomes, so arg1 alone tells success from failure.
                message.arg2 = 1;
                message.obj = ex.getMessage();
                this.owner.handler.sendMessage(message);
                return;
            }
            Message message = Message.obtain();
            message.arg1 = 1;
            message.arg2 = 1;
            this.owner.handler.sendMessage(message);
        }
    }
