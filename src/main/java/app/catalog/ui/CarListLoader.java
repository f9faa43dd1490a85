/*
 * Loads the next page of CatalogCarListFragment on the thread that runs it. fetchCarList with
 * false increments pageIndex before the request. The outcome goes to the handler as arg1: the row
 * count, or -1 with the exception message in obj.
 */
package app.catalog.ui;

import android.os.Message;

public class CarListLoader implements Runnable 
{
	public final CatalogCarListFragment owner;
	
	public CarListLoader(CatalogCarListFragment fragment) {
		owner = fragment;
	}

	public void run() 
	{
		Message msg;
		int result;

		try {
			result = CatalogCarListFragment.fetchCarList(owner, false);
		} catch (Exception e) {
			msg = Message.obtain();
			msg.arg1 = -1;
			msg.obj = e.getMessage();

			owner.handler.sendMessage(msg);
			return;
		}

		msg = Message.obtain();
		msg.arg1 = result;

		owner.handler.sendMessage(msg);
	}
}
