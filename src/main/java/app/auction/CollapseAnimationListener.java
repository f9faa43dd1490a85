/*
 * Animation callback that ends a collapse of the price panel by setting the collapse icon and
 * hiding the panel; the fragment parameter is not stored.
 */
package app.auction;

import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageButton;

import com.syvanor.mcarman.R;

public class CollapseAnimationListener implements Animation.AnimationListener {

	public final ImageButton button;
	public final View view;

	public CollapseAnimationListener(AuctionPriceFragment auctionPriceFragment, ImageButton upDownButton, View hiddenLayout) {
		this.button = upDownButton;
		this.view = hiddenLayout;
	}

	/**
	 * The panel is hidden at the end rather than the start, so it stays in layout while the slide
	 * runs.
	 */
	public void onAnimationEnd(Animation animation) {
		button.setImageResource(R.drawable.ic_action_collapse);
		view.setVisibility(View.GONE);
	}

	public void onAnimationRepeat(Animation animation) {
	}

	public void onAnimationStart(Animation animation) {
		
	}

}
