/*
 * Runs off the main thread to build the share URI into the fragment's params, then reports to its
 * UiHandler: arg1 1 on success, or arg1 -1 with the exception message on any exception.
 */
package app.albevo;

import android.os.Message;

public class ShareUrlTask implements Runnable {
    public final PriviRaGiftFragment owner;

    public ShareUrlTask(PriviRaGiftFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        try {
            PriviRaGiftFragment.buildShareUri(owner);
        } catch (Exception e) {
            Message msg = Message.obtain();
            msg.arg1 = -1;
            msg.obj = e.getMessage();
            owner.uiHandler.sendMessage(msg);
            return;
        }
        Message msg = Message.obtain();
        msg.arg1 = 1;
        owner.uiHandler.sendMessage(msg);
    }
}
