package app.ui;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

/**
 * Confirm button of a yes/no dialog: sends message to handler with arg1 = 1.
 */
public class ConfirmMessageListener implements DialogInterface.OnClickListener {
    public final Handler handler;
    public final Message message;

    public ConfirmMessageListener(Handler handler, Message message) {
        this.handler = handler;
        this.message = message;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        message.arg1 = 1;
        handler.sendMessage(message);
    }
}
