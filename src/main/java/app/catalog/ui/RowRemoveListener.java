package app.catalog.ui;

import android.view.View;
import android.view.animation.Animation;

import app.ui.UiUtils;

// Adapter의 아이템(Row)을 제거하는 로직을 수행하는 AnimationListener
public final class RowRemoveListener implements Animation.AnimationListener {
    /**
     * Removes the car of row rowIndex from CatalogWriteFragment.carAdapter when the animation
     * ends; the car is taken when the listener is made, as earlier removals shift later rows.
     */
    public final View animatedView;
    public final int rowIndex;
    public final CatalogAdapter.CatalogItem item;

    public RowRemoveListener(View animationView, int rowIndex) {
        animatedView = animationView;
        this.rowIndex = rowIndex;
        item = CatalogWriteFragment.carAdapter.getItemAt(rowIndex);
    }
    @Override
    public void onAnimationStart(Animation animation) {}
    @Override
    public void onAnimationEnd(Animation animation) {
        animatedView.clearAnimation();

        CatalogAdapter adapter = CatalogWriteFragment.carAdapter;
        adapter.items.remove(item);
        adapter.notifyDataSetChanged();
        UiUtils.setListViewHeight(CatalogWriteFragment.demoList);
    }
    @Override
    public void onAnimationRepeat(Animation animation) {}
}
