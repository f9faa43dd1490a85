/*
 * Finishes a row removal once the slide-out animation started by slideOutRow ends. It drops the
 * entry at the captured position, refreshes the adapter and resizes the list.
 */
package app.albevo;

import android.view.View;
import android.view.animation.Animation;

import app.ui.UiUtils;

import java.util.ArrayList;

public class SlideOutListener implements Animation.AnimationListener {
    public final DbPriviRaGiftFragment fragment;
    public final View rowView;
    public final int position;

    public SlideOutListener(DbPriviRaGiftFragment fragment, View rowView, int position) {
        this.fragment = fragment;
        this.rowView = rowView;
        this.position = position;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // fillAfter left the view translated off-screen; clearing the animation matters because
        // ListView recycles this view for another row.
        rowView.clearAnimation();

        DealerAdapter adapter = this.fragment.dealerAdapter;
        ArrayList<DealerAdapter.DealerEntry> entries = adapter.entries;

        // Removes by the index captured when the slide began.
        entries.remove(position);
        adapter.notifyDataSetChanged();

        UiUtils.setListViewHeight(this.fragment.dealerListView);
    }
}
