/*
 * Delayed task, posted by ResultHandler, that collapses the price panel using the fragment's own
 * views.
 */
package app.auction;

public class SlideOutRunnable implements Runnable{
	public final AuctionPriceFragment owner;
	public SlideOutRunnable(AuctionPriceFragment fragment) {
		owner = fragment;
	}
	@Override
	public void run() {
		AuctionPriceFragment.slideOut(owner, owner.slideView, owner.hiddenLayout, owner.upDownButton);
	}
}
