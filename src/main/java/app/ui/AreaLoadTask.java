package app.ui;

import android.os.Message;

import java.util.ArrayList;

/**
 * Runs loadAreas off the UI thread into items and posts its return code, with this task in obj, to
 * the fragment's handler. An exception posts -1 with its message in obj.
 */
public class AreaLoadTask implements Runnable {
	public final AreaFragment fragment;
	public final ArrayList<AreaFragment.AreaItem> items = new ArrayList<AreaFragment.AreaItem>();

	public AreaLoadTask(AreaFragment aFrag) {
		fragment = aFrag;
	}

	@Override
	public void run() {
		int resCode = AreaFragment.defaultValue;
		Message msgHandle = null;
		try {
			resCode = fragment.loadAreas(items);
		} catch (Exception e) {
			msgHandle = Message.obtain();
			msgHandle.arg1 = -1;
			msgHandle.obj = e.getMessage();
			fragment.handler.sendMessage(msgHandle);
			return;
		}
		msgHandle = Message.obtain();
		msgHandle.arg1 = resCode;
		msgHandle.obj = this;
		fragment.handler.sendMessage(msgHandle);
		return;
	}

}
