package app.ui;

import android.os.Message;

import com.syvanor.mcarman.common.CarNoSearchList;

/**
 * Loads the cars found for the list's CarNo and reports to list.handler: arg1 is the row count,
 * or -1 with the error text in obj.
 */
public class CarNoSearchWorker implements Runnable
{
	public final CarNoSearchList list;

	public CarNoSearchWorker(CarNoSearchList list) {
		this.list = list;
	}

	public void run()
	{
		Message msg;
		int result;

		try {
			result = CarNoSearchList.loadCarList(list);
		} catch (Exception e) {
			msg = Message.obtain();
			msg.arg1 = -1;
			msg.obj = e.getMessage();

			list.handler.sendMessage(msg);
			return;
		}

		msg = Message.obtain();
		msg.arg1 = result;

		list.handler.sendMessage(msg);
	}
}
