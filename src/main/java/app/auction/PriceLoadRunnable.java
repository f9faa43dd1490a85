/*
 * Background job that calls loadPrice for its fragment and sends the result code to the fragment's
 * resultHandler in arg1.
 */
package app.auction;

import android.os.Message;

public class PriceLoadRunnable implements Runnable {
	public final AuctionPriceFragment owner;

	public PriceLoadRunnable(AuctionPriceFragment auctionPriceFragment) {
		owner = auctionPriceFragment;
	}

	@Override
	public void run() {
		int result;
		try {
			result = AuctionPriceFragment.loadPrice(owner);
		} catch (Exception e) {
			Message msg = Message.obtain();
			msg.arg1 = -1;
			msg.arg2 = 0;
			msg.obj = e.getMessage();
			owner.resultHandler.sendMessage(msg);
			return;
		}
		Message msg = Message.obtain();
		msg.arg1 = result;
		msg.arg2 = 0;
		owner.resultHandler.sendMessage(msg);
	}

}
