/*
 * Runs loadCarModels for the fragment off the main thread and reports through its resultHandler:
 * arg1 carries the row count, or -1 with the exception message in obj.
 */
package app.mitavo;

import android.os.Message;

public class CarModelLoader implements Runnable {
	public final PriviRaFragment fragment;

	public CarModelLoader(PriviRaFragment frag) {
		this.fragment = frag;
	}

	@Override
	public void run() {
		int count;
		try {
			count = PriviRaFragment.loadCarModels(fragment);
		} catch (Exception e) {
			Message msg = Message.obtain();
			msg.arg1 = -1;
			msg.obj = e.getMessage();
			fragment.resultHandler.sendMessage(msg);
			return;
		}
		Message msg = Message.obtain();
		msg.arg1 = count;
		fragment.resultHandler.sendMessage(msg);
	}
	
}
