/*
 * Calls CareCarFragment.loadCars(owner, false) and posts one Message to the owner's uiHandler:
 * arg1 holds loadCars' result, or -1 with the exception message in obj when it throws.
 */
package app.mitavo;

import android.os.Message;

public class BackgroundWorker implements Runnable {

	public final CareCarFragment owner;
	
	public BackgroundWorker(CareCarFragment aOwner) {
		owner = aOwner;
	}

	public void run() {
		int result;
		try {
			result = CareCarFragment.loadCars(owner, false);
		} catch(Exception e) {
			Message msg = Message.obtain();
			msg.arg1 = -1;
			msg.obj = e.getMessage();
			owner.uiHandler.sendMessage(msg);
			return;
		}
		Message msg = Message.obtain();
		msg.arg1 = result;
		owner.uiHandler.sendMessage(msg);
	}
}
