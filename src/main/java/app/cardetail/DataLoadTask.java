/*
 * Runs EmpCarListFragment.loadCarList with false on whatever thread runs it, then reports to the
 * owner's handler. arg1 holds the returned count, or -1 on an exception, whose message goes in
 * obj. arg2 is 1 on both paths.
 */
package app.cardetail;

import android.os.Message;

public class DataLoadTask implements Runnable 
{
	public final EmpCarListFragment owner;
	
	public DataLoadTask(EmpCarListFragment fragment) {
		owner = fragment;
	}

	public void run() 
	{
		Message msg;
		int result;

		try {
			result = EmpCarListFragment.loadCarList(owner, false);
		} catch (Exception e) {
			msg = Message.obtain();
			msg.arg1 = -1;
			msg.arg2 = 1;
			msg.obj = e.getMessage();

			owner.handler.sendMessage(msg);
			return;
		}

		msg = Message.obtain();
		msg.arg1 = result;
		msg.arg2 = 1;

		owner.handler.sendMessage(msg);
	}
}
