/*
 * Runs MemoFragment.loadMemoList off the main thread and posts its return code as arg1 to the
 * owner's handler. An exception instead posts arg1 -1 with the exception message in obj.
 */
package app.mitavo;

import android.os.Message;

public class StatusTask implements Runnable {
	
	public final MemoFragment owner;
	
	public StatusTask(MemoFragment owner) {
        this.owner = owner;
    }
	
	@Override
	public void run() {
		int resultCode = -1;
		try {
			resultCode = MemoFragment.loadMemoList(owner);
		} catch (Exception ex) {
			Message _msg = Message.obtain();
			_msg.arg1 = -1;
			_msg.obj = ex.getMessage();
			owner.handler.sendMessage(_msg);
			return;
		}
		Message _msg = Message.obtain();
		_msg.arg1 = resultCode;
		owner.handler.sendMessage(_msg);
	}
}
