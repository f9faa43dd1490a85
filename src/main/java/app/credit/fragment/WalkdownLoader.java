/*
 * Runs WalkdownFragment.fetchWalkdownList and posts the outcome in arg1 to the fragment's handler.
 */
package app.credit.fragment;

import android.os.Message;

public class WalkdownLoader implements Runnable {
    public final WalkdownFragment fragment;

    public WalkdownLoader(WalkdownFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        int length;
        try {
            length = WalkdownFragment.fetchWalkdownList(fragment);
        } catch (Exception e) {
            Message message = Message.obtain();
            message.arg1 = -1;
            message.obj = e.getMessage();
            fragment.handler.sendMessage(message);
            return;
        }
        Message message = Message.obtain();
        message.arg1 = length;
        fragment.handler.sendMessage(message);
    }
}
