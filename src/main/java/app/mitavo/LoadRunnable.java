package app.mitavo;

import android.os.Message;

/**
 * Runs CarCertFragment.loadMemberInfo off the UI thread. It posts the result in arg1, or -1 with the
 * exception message in obj, to owner.handler.
 */
public class LoadRunnable implements Runnable {
    public final CarCertFragment owner;

    public LoadRunnable(CarCertFragment fragment) {
        owner = fragment;
    }

    @Override
    public void run() {
        int load;

        try {
            load = CarCertFragment.loadMemberInfo(owner);
        }
        catch (Exception ex) {
            Message message = Message.obtain();
            message.arg1 = -1;
            message.obj = ex.getMessage();

            owner.handler.sendMessage(message);
            return;
        }

        Message message = Message.obtain();
        message.arg1 = load;

        owner.handler.sendMessage(message);
    }
}
