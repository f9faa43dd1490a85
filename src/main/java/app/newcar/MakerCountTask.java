/*
 * Fetches the maker page count off the main thread and posts it to countHandler with arg2 0, the
 * tag that handler uses to tell it from row results; any exception becomes arg1 -1.
 */
package app.newcar;

import android.os.Message;

import com.syvanor.mcarman.R;

import app.ui.UiUtils;

public class MakerCountTask implements Runnable {
	public final NewCarPriceFragment host;

    public MakerCountTask(NewCarPriceFragment fragment) {
    	host = fragment;
    }
    
	@Override
	public void run() {
		Message msg = null;
		try {
			final int makerMatrix;
			if (UiUtils.largeScreen) {
				makerMatrix = host.getResources().getInteger(R.integer.maker_count_large);
			} else {
				makerMatrix = host.getResources().getInteger(R.integer.maker_count);
			}
			// Gives 1 once host.makerPageCount is stored, 0 for no rows, -1 for a server error.
			int countValue = NewCarPriceFragment.loadMakerPageCount(host, makerMatrix);
			msg = Message.obtain();
			msg.arg1 = countValue;
			msg.arg2 = 0;
		} catch (Exception e) {
			msg = Message.obtain();
			msg.arg1 = -1;
			msg.arg2 = 0;
			msg.obj = e.getMessage();
		}
      	
   		host.countHandler.sendMessage(msg);
	}
}
