/*
 * Runs WebOnlyCommon.prepareUrl on common and posts the outcome to common.handler: arg1 is 1 on
 * success, or -1 with the exception message in obj on failure.
 */
package app.ui;

import android.os.Message;

import com.syvanor.mcarman.common.WebOnlyCommon;

public class CommonTask implements Runnable {

    public final WebOnlyCommon common;

    public CommonTask(final WebOnlyCommon o) {
        super();
        common = o;
    }

    @Override
    public void run() {
        Message msgHandle = null;

        try {
            WebOnlyCommon.prepareUrl(common);
        } catch (final Exception e) {
            msgHandle = Message.obtain();
            msgHandle.arg1 = -1;
            msgHandle.obj = e.getMessage();
            common.handler.sendMessage(msgHandle);
            return;
        }

        msgHandle = Message.obtain();
        msgHandle.arg1 = 1;
        common.handler.sendMessage(msgHandle);
        return;
    }
}
