/*
 * Calls loadMakers on the fragment and posts its return code in arg1 to the fragment's handler.
 * Any exception posts -1 with the exception message in obj; on success obj is left unset.
 */
package app.ui;

import android.os.Message;

public class FetchTask implements Runnable {
	public final MakerFragment loader;

	public FetchTask(MakerFragment dataSource) {
		loader = dataSource;
	}

	@Override
	public void run() {
		int resCode = MakerFragment.defaultValue;
		Message msgHandle = null;
		try {
			resCode = loader.loadMakers();
		} catch (Exception e) {
			msgHandle = Message.obtain();
			msgHandle.arg1 = -1;
			msgHandle.obj = e.getMessage();
			loader.handler.sendMessage(msgHandle);
			return;
		}
		msgHandle = Message.obtain();
		msgHandle.arg1 = resCode;
		loader.handler.sendMessage(msgHandle);
	}

}
