/*
 * Runs fetchDetail on the background thread started by CarDetailFragment and sends its result code
 * to the fragment's handler as arg1; any exception is sent instead as arg1 -1 with the exception
 * message in obj.
 */
package app.newcar;

import android.os.Message;

public class InfoLoader implements Runnable {
	public final CarDetailFragment fragment;

	public InfoLoader(CarDetailFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void run() {
		Message trMessage;
		int trResult = 0;
		try {
			trResult = CarDetailFragment.fetchDetail(fragment);
		} catch (Exception e) {
			trMessage = Message.obtain();
			trMessage.arg1 = -1;
			trMessage.obj = e.getMessage();
			fragment.handler.sendMessage(trMessage);
			return;
		}
		trMessage = Message.obtain();
		trMessage.arg1 = trResult;
		fragment.handler.sendMessage(trMessage);
	}
}
