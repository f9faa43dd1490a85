package app.area;

import android.os.Message;

public class CalvovioLoadTask implements Runnable {
	public final CalvovioListFragment owner;

	public CalvovioLoadTask(CalvovioListFragment fragment) {
		owner = fragment;
	}

	@Override
	public void run() {
		// Any exception from fetchCalvovioList is sent as arg1 -1; otherwise arg1 carries its result.
		int errcode;
		try {
			errcode = owner.fetchCalvovioList();
		} catch (Exception e) {
			Message message = Message.obtain();
			message.arg1 = -1;
			message.obj = e.getMessage();
			owner.handler.sendMessage(message);
			return;
		}
		Message message = Message.obtain();
		message.arg1 = errcode;
		owner.handler.sendMessage(message);
	}
}
