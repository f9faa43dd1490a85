/*
 * Fetches the overall point total for a PointListFragment on a background thread. It reports to
 * the fragment's handler with arg2 1, and arg1 holds fetchPointTotal's result or -1 on exception.
 */
package app.mpoint;

import android.os.Message;

public class PointTotalTask implements Runnable {
	public final PointListFragment owner;
	
	public void run() {
		int result = 0;
		
		try {
			result = PointListFragment.fetchPointTotal(this.owner);
		} catch (Exception e) {
			Message message = Message.obtain();
			message.arg1 = -1;
			message.arg2 = 1;
			message.obj = e.getMessage();
			
			this.owner.handler.sendMessage(message);
			return;
		}
		
		Message message = Message.obtain();
		message.arg1 = result;
		message.arg2 = 1;
		
		this.owner.handler.sendMessage(message);
	}
	
	public PointTotalTask(PointListFragment owner) {
		this.owner = owner;
	}
}
