/*
 * Runs one coupon page load off the main thread and reports to the fragment's handler: arg1 holds
 * the loaded count or -1, and on an exception obj holds its message.
 */
package app.zalnotra;

import android.os.Message;

public class CouponLoader implements Runnable {
	public final ZalnoTraFragment fragment;

	public CouponLoader(ZalnoTraFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void run() {
		int resultCode;

		try {
			resultCode = ZalnoTraFragment.loadCoupons(fragment);

		} catch(Exception e) {
			Message msg = Message.obtain();
			msg.arg1 = -1;
			msg.obj  = e.getMessage();
			fragment.handler.sendMessage(msg);
			return;
		}

		Message msg = Message.obtain();
		msg.arg1 = resultCode;
		fragment.handler.sendMessage(msg);
	}
}
