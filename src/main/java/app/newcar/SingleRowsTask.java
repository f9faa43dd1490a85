package app.newcar;

import android.os.Message;

import app.ui.SectionRowAdapter;

/**
 * Runs loadSectionRows off the main thread into the sectionAdapter current when the task was made,
 * and posts the result with that adapter in obj, or -1 on any exception, to rowsHandler with arg2 1.
 */
public class SingleRowsTask implements Runnable {
	public final NewCarPriceFragment fragment;
	public final SectionRowAdapter adapter;

    public SingleRowsTask(NewCarPriceFragment fragment) {
    	this.fragment = fragment;
    	this.adapter = fragment.sectionAdapter;
    }
    
	@Override
	public void run() {
		Message msg = null;
		try {
			int countValue = NewCarPriceFragment.loadSectionRows(fragment, adapter);
			msg = Message.obtain();
			msg.arg1 = countValue;
			msg.arg2 = 1;
			msg.obj = adapter;
		} catch (Exception e) {
			msg = Message.obtain();
			msg.arg1 = -1;
			msg.arg2 = 1;
			msg.obj = e.getMessage();
		}
      	
   		fragment.rowsHandler.sendMessage(msg);
	}
}
