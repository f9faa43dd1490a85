/*
 * Runs CalvovioMainFragment.loadDanjis off the UI thread and posts the result to the fragment's
 * handler. arg1 holds the row count (0 for none); on any exception arg1 is -1 and obj holds the
 * exception's message.
 */
package app.calvovio.ui;

import android.os.Message;

public class CalvovioLoadTask implements Runnable {
	public final CalvovioMainFragment fragment;

	public CalvovioLoadTask(CalvovioMainFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void run() {
		Message msg;
		try
		{
			int iResult = CalvovioMainFragment.loadDanjis(fragment);
			msg = Message.obtain();
            msg.arg1 = iResult;
			fragment.handler.sendMessage(msg);
		}
		catch(Exception e)
		{
		    msg = Message.obtain();
			msg.arg1 = -1;
            msg.obj = e.getMessage();
			fragment.handler.sendMessage(msg);
		}
	}
}
