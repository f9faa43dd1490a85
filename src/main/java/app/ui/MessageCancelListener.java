package app.ui;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

/**
 * Cancel button of a yes/no dialog: sends message to handler with arg1 = 0.
 */
public class MessageCancelListener implements DialogInterface.OnClickListener {
    public final Message message;
    public final Handler handler;

    public MessageCancelListener(Message message, Handler handler) {
        this.message = message;
        this.handler = handler;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        message.arg1 = 0;
        handler.sendMessage(message);
    }
}
