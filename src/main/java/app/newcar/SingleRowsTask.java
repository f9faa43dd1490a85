package app.newcar;

import android.os.Message;

/**
 * Runs loadSectionRows off the main thread and posts the result, or -1 on any exception, to
 * rowsHandler with arg2 1.
 */
public class SingleRowsTask implements Runnable {
	public final NewCarPriceFragment fragment;

    public SingleRowsTask(NewCarPriceFragment fragment) {
    	this.fragment = fragment;
    }
    
	@Override
	public void run() {
		Message msg = null;
		try {
			int countValue = NewCarPriceFragment.loadSectionRows(fragment);
			msg = Message.obtain();
			msg.arg1 = countValue;
			msg.arg2 = 1;
		} catch (Exception e) {
			msg = Message.obtain();
			msg.arg1 = -1;
			msg.arg2 = 1;
			msg.obj = e.getMessage();
		}
      	
   		fragment.rowsHandler.sendMessage(msg);
	}
}
