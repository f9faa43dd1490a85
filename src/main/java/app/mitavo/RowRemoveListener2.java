package app.mitavo;

import android.view.View;
import android.view.animation.Animation;

/**
 * Removes the row at position once its removal animation ends. The index is fixed at construction,
 * so the list must not shift before then.
 */
public class RowRemoveListener2 implements Animation.AnimationListener
{
	public final int position;
	public final MessageListFragment owner;
	public final View view;

	public RowRemoveListener2(MessageListFragment owner, final View view, final int position)
	{
		this.owner = owner;
		this.view = view;
		this.position = position;
	}
	
	/**
	 * The animation is cleared before removal so the row is not left in its end state when the
	 * adapter redraws.
	 */
	@Override
	public void onAnimationEnd(Animation animation)
	{
		view.clearAnimation();
		owner.adapter.items.remove(position);
		owner.adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onAnimationRepeat(Animation animation) { }
	
	@Override
	public void onAnimationStart(Animation animation) { }
}
