/*
 * Animation callback for expanding the price panel: the panel is shown when the animation starts
 * and the expand icon is set when it ends.
 */
package app.auction;

import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageButton;

import com.syvanor.mcarman.R;

public class ExpandAnimationListener implements Animation.AnimationListener {

	public final ImageButton button;
	public final View view;

	public ExpandAnimationListener(AuctionPriceFragment auctionPriceFragment, ImageButton upDownButton, View hiddenLayout) {
		button = upDownButton;
		view = hiddenLayout;
	}

	public void onAnimationEnd(Animation animation) {
		button.setImageResource(R.drawable.ic_action_expand);
	}

	public void onAnimationRepeat(Animation animation) {
	}

	public void onAnimationStart(Animation animation) {
		
		// Showing the panel at the start keeps it in layout while the slide view moves into place.
		view.setVisibility(View.VISIBLE);
	}
}
