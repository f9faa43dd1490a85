/*
 * Reads a page size from an integer resource, using the large variant when UiUtils.largeScreen is
 * set, and asks loadMakerPageCount for a count. It reports the result to the owner's handler: arg1
 * holds the count, or -1 on any exception with its message in obj, and arg2 is always 0.
 */
package app.melvovex.worker;

import android.os.Message;

import com.syvanor.mcarman.R;

import app.ui.UiUtils;

public class MakerCountTask implements Runnable {
	public final TruckSearchFragment owner;

	public MakerCountTask(TruckSearchFragment owner) {
		this.owner = owner;
	}

	public void run() {
		int count;
		try {
			int pageSize = UiUtils.largeScreen ? owner.getResources().getInteger(R.integer.maker_count_large)
					: owner.getResources().getInteger(R.integer.maker_count);
			count = TruckSearchFragment.loadMakerPageCount(owner, pageSize);
		} catch (Exception ex) {
			Message msg = Message.obtain();
			msg.arg1 = -1;
			msg.arg2 = 0;
			msg.obj = ex.getMessage();
			owner.handler.sendMessage(msg);
			return;
		}

		Message msg = Message.obtain();
		msg.arg1 = count;
		msg.arg2 = 0;
		owner.handler.sendMessage(msg);
	}
}
