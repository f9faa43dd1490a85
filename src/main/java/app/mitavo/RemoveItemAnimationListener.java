package app.mitavo;

import android.view.View;
import android.view.animation.Animation;

/**
 * Deletes the row once its removal animation ends. The position must still refer to the same item
 * at that moment.
 */
public class RemoveItemAnimationListener implements
	Animation.AnimationListener {
		public final MessageBoxFragment owner;
		public final View view;
		public final int position;

		public RemoveItemAnimationListener(MessageBoxFragment owner,
				View view, int position) {
			this.owner = owner;
			this.view = view;
			this.position = position;
		}

		@Override
			public void onAnimationEnd(Animation animation) {
				view.clearAnimation();
				owner.adapter.items.remove(position);
				owner.adapter.notifyDataSetChanged();
			}

		@Override
			public void onAnimationRepeat(Animation animation) {
			}

		@Override
			public void onAnimationStart(Animation animation) {
			}
	}
