package app.mitavo;

import android.view.View;
import android.view.animation.Animation;

/**
 * Removes the row at position once its removal animation ends. The item is taken at construction,
 * so earlier rows removed first do not shift it.
 */
public class MessageRowRemoveListener implements Animation.AnimationListener
{
	public final int position;
	public final MessageListFragment owner;
	public final View view;
	public final MessageAdapter.MessageItem item;

	public MessageRowRemoveListener(MessageListFragment owner, final View view, final int position)
	{
		this.owner = owner;
		this.view = view;
		this.position = position;
		this.item = owner.adapter.getMessageAt(position);
	}
	
	/**
	 * The animation is cleared before removal so the row is not left in its end state when the
	 * adapter redraws.
	 */
	@Override
	public void onAnimationEnd(Animation animation)
	{
		view.clearAnimation();
		owner.adapter.items.remove(item);
		owner.adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onAnimationRepeat(Animation animation) { }
	
	@Override
	public void onAnimationStart(Animation animation) { }
}
