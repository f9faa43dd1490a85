/*
 * Runs CarInfoWebFragment.resolveUri for the host and reports to its handler with a pooled
 * Message: arg1 1 on success, or arg1 -1 with the exception's message in obj when any Exception is
 * thrown.
 */
package app.ui;

import android.os.Message;

public class LoadPageTask implements Runnable {
    public final CarInfoWebFragment host;

    public LoadPageTask(CarInfoWebFragment host)
    {
        this.host = host;
    }

    @Override
    public void run()
    {
        Message message;

        try {
            CarInfoWebFragment.resolveUri(this.host);
        }catch (Exception ex){
            message = Message.obtain();
            message.arg1 = -1;
            message.obj = ex.getMessage();
            this.host.handler.sendMessage(message);
            return;
        }

        message = Message.obtain();
        message.arg1 = 1;
        this.host.handler.sendMessage(message);
    }
}
