package app.ui;

import android.os.Message;

import com.syvanor.mcarman.common.ShareSNS;

/**
 * Builds the share URL (ShareSNS.buildShareUrl) off the UI thread. It posts arg1 = 1 to
 * activity.handler on success, or -1 with the exception message in obj.
 */
public class ShareSNSWorker implements Runnable {

    public final ShareSNS activity;

    public ShareSNSWorker(final ShareSNS o) {
        super();
        activity = o;
    }

    @Override
    public void run() {
        Message msgHandle = null;

        try {
            ShareSNS.buildShareUrl(activity);
        } catch (final Exception e) {
            msgHandle = Message.obtain();
            msgHandle.arg1 = -1;
            msgHandle.obj = e.getMessage();
            activity.handler.sendMessage(msgHandle);
            return;
        }

        msgHandle = Message.obtain();
        msgHandle.arg1 = 1;
        activity.handler.sendMessage(msgHandle);
        return;
    }
}
