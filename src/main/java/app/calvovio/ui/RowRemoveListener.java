/*
 * When the slide-out animation ends, the listener clears the animation from the row view so that
 * recycled view draws normally again. It then removes the item at the position captured when the
 * delete began and notifies the adapter, which shifts every later row up by one.
 */
package app.calvovio.ui;

import android.view.View;
import android.view.animation.Animation;

public class RowRemoveListener implements Animation.AnimationListener
{
	public final CalvovioMainFragment fragment;
	public final View view;
	public final int position;

	public RowRemoveListener(CalvovioMainFragment fragment, View view, int position)
	{
		this.fragment = fragment;
		this.view = view;
		this.position = position;
	}
	@Override
	public void onAnimationEnd(Animation animation) {
	    view.clearAnimation();
	    
	    fragment.adapter.items.remove(position);
	    fragment.adapter.notifyDataSetChanged();
	}
	@Override
	public void onAnimationRepeat(Animation animation) {}
	@Override
	public void onAnimationStart(Animation animation) {}
}
