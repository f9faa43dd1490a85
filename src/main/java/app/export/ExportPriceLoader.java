/*
 * Runs fetchExportPrices off the UI thread and reports the outcome to the fragment's handler as
 * one message, with arg2 set to 1 and arg1 set to the record count or -1.
 */
package app.export;

import android.os.Message;

public class ExportPriceLoader implements Runnable {
    
    public final ExportPriceFragment fragment;
    @Override
    public void run() {
        try {
        	int recordCounter = ExportPriceFragment.fetchExportPrices(fragment);
        	
            // Done with the lengthy operation, message UI
            Message msg = Message.obtain();
            msg.arg1 = recordCounter;
            msg.arg2 = 1;
            fragment.handler.sendMessage(msg);
        } catch (Exception e) {
            // Send a failure message back to the fragment
            Message msg = Message.obtain();
            // Any exception, including a JSONException from a missing field, is reported as -1, so
            // the handler takes its error branch.
            msg.arg1 = -1;
            msg.arg2 = 1;
            msg.obj = e.getMessage();
            fragment.handler.sendMessage(msg);
        }
	}
    public ExportPriceLoader(ExportPriceFragment fragment) {
    	this.fragment = fragment;
    }
    
}
