/*
 * Removes a row from the owning MessageListFragment's adapter when the row's animation ends, by
 * the index captured at construction.
 */
package app.mitavo;

import android.view.View;
import android.view.animation.Animation;

public class ItemRemoveListener implements Animation.AnimationListener
{
	public final int position;
	public final MessageListFragment owner;
	public final View view;

	public ItemRemoveListener(MessageListFragment owner, final View view, final int position)
	{
		this.owner = owner;
		this.view = view;
		this.position = position;
	}
	
	@Override
	public void onAnimationEnd(Animation animation)
	{
		view.clearAnimation();
		// Removes by index, so if a removal for an earlier row ran first, this index names a
		// different item.
		owner.adapter.items.remove(position);
		owner.adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onAnimationRepeat(Animation animation) { }
	
	@Override
	public void onAnimationStart(Animation animation) { }
}
