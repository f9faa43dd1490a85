/*
 * Loads the fragment's money list and posts a Message to its handler: arg1 holds the row count (0
 * for none), or -1 on any exception, with the message in obj.
 */
package app.melvovex.ui;

import android.os.Message;

public class MoneyListRunnable implements Runnable {
	/** 입출금 List 쓰레드 정의 */

	public final MelvoVexDetailFragment fragment;

	public MoneyListRunnable(MelvoVexDetailFragment frag) {
		this.fragment = frag;
	}

	public void run() {
		int count;
		try {
			count = MelvoVexDetailFragment.loadMoneyList(fragment);
		} catch (Exception e) {
			Message msg = Message.obtain();
			msg.arg1 = -1;
			msg.obj = e.getMessage();
			fragment.handler.sendMessage(msg);
			return;
		}
		Message msg = Message.obtain();
		msg.arg1 = count;
		fragment.handler.sendMessage(msg);
	}
}
