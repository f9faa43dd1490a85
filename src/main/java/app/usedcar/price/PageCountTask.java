/*
 * Runs the fragment's page-count fetch off the UI thread and posts the result to pageCountHandler
 * with arg2 0, which selects the handler's page-count branch.
 */
package app.usedcar.price;

import android.os.Message;

public class PageCountTask implements Runnable {
	public final UsedCarPriceFragment fragment;

	public PageCountTask(UsedCarPriceFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
    public void run() {
		int result = 0;
		Message msg = null;
		
		try {
			result = this.fragment.fetchPageCount();
		} catch (Exception e) {
			msg = Message.obtain();
			msg.arg1 = -1;
			msg.arg2 = 0;
			msg.obj = e.getMessage();
	        this.fragment.pageCountHandler.sendMessage(msg);
			return;
		}
		
		msg = Message.obtain();
		msg.arg1 = result;
		msg.arg2 = 0;
        this.fragment.pageCountHandler.sendMessage(msg);
    }
}
