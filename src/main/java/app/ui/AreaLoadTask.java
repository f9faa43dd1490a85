package app.ui;

import android.os.Message;

/**
 * Runs loadAreas off the UI thread and posts its return code to the fragment's handler. An
 * exception posts -1 with its message in obj.
 */
public class AreaLoadTask implements Runnable {
	public final AreaFragment fragment;

	public AreaLoadTask(AreaFragment aFrag) {
		fragment = aFrag;
	}

	@Override
	public void run() {
		int resCode = AreaFragment.defaultValue;
		Message msgHandle = null;
		try {
			resCode = fragment.loadAreas();
		} catch (Exception e) {
			msgHandle = Message.obtain();
			msgHandle.arg1 = -1;
			msgHandle.obj = e.getMessage();
			fragment.handler.sendMessage(msgHandle);
			return;
		}
		msgHandle = Message.obtain();
		msgHandle.arg1 = resCode;
		fragment.handler.sendMessage(msgHandle);
		return;
	}

}
