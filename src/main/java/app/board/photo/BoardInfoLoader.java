/*
 * Loads the post's details off the main thread and reports the outcome to the fragment's handler
 * as a Message whose arg1 is the row count, or -1 with the exception text in obj when loading
 * throws.
 */
package app.board.photo;

import android.os.Message;

public class BoardInfoLoader implements Runnable {
    public final BoardWriteFragment owner;

    public BoardInfoLoader(final BoardWriteFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        final int nCount;
        final Message msg;

        try {
            nCount = BoardWriteFragment.loadBoardInfo(owner);
        }
        catch (final Exception e) {
            Message errorMsg = Message.obtain();
            errorMsg.arg1 = -1;
            errorMsg.obj = e.getMessage();
            owner.handler.sendMessage(errorMsg);
            return;
        }

        msg = Message.obtain();
        msg.arg1 = nCount;
        owner.handler.sendMessage(msg);
    }
}
