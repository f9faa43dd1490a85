/*
 * Reacts to the end of a row's slide-out animation by removing that row from the fragment's
 * adapter, refreshing the list and resizing the list view to fit its new content.
 */
package app.zalnotra;

import android.view.View;
import android.view.animation.Animation;

import app.ui.UiUtils;

// Removes the list row once its slide-out animation has finished.
public class RemoveAnimationListener implements Animation.AnimationListener {
    public final ZalnoTraRequestFragment fragment;
    public final View view;
    public final int listIndex;

    public RemoveAnimationListener(ZalnoTraRequestFragment fragment, View view, int listIndex) {
        this.fragment = fragment;
        this.view = view;
        this.listIndex = listIndex;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        view.clearAnimation();

        // listIndex is the position captured when the slide began, and the row is removed by
        // index, not by identity.
        fragment.adapter.items.remove(listIndex);
        fragment.adapter.notifyDataSetChanged();

        UiUtils.setListViewHeight(fragment.listView);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
