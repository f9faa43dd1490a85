package app.mitavo;

import android.view.View;
import android.view.animation.Animation;

/**
 * Deletes the row once its removal animation ends. The item is taken at construction, so earlier
 * rows removed first do not shift it.
 */
public class RemoveItemAnimationListener implements
	Animation.AnimationListener {
		public final MessageBoxFragment owner;
		public final View view;
		public final MessageBoxAdapter.MessageItem item;
		public final int position;

		public RemoveItemAnimationListener(MessageBoxFragment owner,
				View view, int position) {
			this.owner = owner;
			this.view = view;
			this.position = position;
			this.item = owner.adapter.itemAt(position);
		}

		@Override
			public void onAnimationEnd(Animation animation) {
				view.clearAnimation();
				owner.adapter.items.remove(item);
				owner.adapter.notifyDataSetChanged();
			}

		@Override
			public void onAnimationRepeat(Animation animation) {
			}

		@Override
			public void onAnimationStart(Animation animation) {
			}
	}
