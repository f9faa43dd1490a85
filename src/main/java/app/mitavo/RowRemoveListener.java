/*
 * Finishes a memo deletion once its slide-out animation ends. It clears the row view's animation,
 * removes the adapter item captured at construction, and refreshes the list.
 */
package app.mitavo;

import android.view.View;
import android.view.animation.Animation;

public class RowRemoveListener implements Animation.AnimationListener
{
    public final MemoFragment memoFragment;
    public final View rowView;
    public final int position;
    private final Object rowItem;

    public RowRemoveListener(MemoFragment memoFrag, View v, int targetpos)
    {
        memoFragment = memoFrag;
        rowView = v;
        position = targetpos;
        // targetpos must be a valid index when the listener is built, or get throws
        // IndexOutOfBoundsException.
        rowItem = memoFrag.memoAdapter.items.get(targetpos);
    }

    public void onAnimationEnd(Animation anim)
    {
        // Clearing the animation drops the fill-after offset, so a reused row view is shown back
        // in place.
        rowView.clearAnimation();

        // Removes the item captured at start, so earlier removals cannot shift the target.
        memoFragment.memoAdapter.items.remove(rowItem);

        memoFragment.memoAdapter.notifyDataSetChanged();
    }

    public void onAnimationRepeat(Animation arg0)
    {

    }

    public void onAnimationStart(Animation arg0)
    {

    }
}
