/*
 * Background work for a share tap: calls buildShareUri and reports to the fragment's
 * ShareResultHandler. It sends arg1 1 on success, or arg1 -1 with the exception message in obj
 * when anything is thrown.
 */
package app.albevo;

import android.os.Message;

public class ShareUriTask implements Runnable {
    public final PriviRaRequestFragment fragment;
    public ShareUriTask(PriviRaRequestFragment fragment) {
        this.fragment = fragment;
    }
    @Override
    public void run() {
        Message msg;
        try {
            PriviRaRequestFragment.buildShareUri(fragment);
        } catch (Exception e) {
            msg = Message.obtain();
            msg.arg1 = -1;
            msg.obj = e.getMessage();
            fragment.handler.sendMessage(msg);
            return;
        }
        msg = Message.obtain();
        msg.arg1 = 1;
        fragment.handler.sendMessage(msg);
    }
}
