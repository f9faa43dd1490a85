package app.catalog.ui;

import android.view.View;
import android.view.animation.Animation;

import app.ui.UiUtils2;

// Adapter의 아이템(Row)을 제거하는 로직을 수행하는 AnimationListener
public final class RowRemoveListener implements Animation.AnimationListener {
    /**
     * Removes item rowIndex from CatalogWriteFragment.carAdapter when the animation ends. The
     * index must still be valid then, because an earlier removal shifts later rows.
     */
    public final View animatedView;
    public final int rowIndex;

    public RowRemoveListener(View animationView, int rowIndex) {
        animatedView = animationView;
        this.rowIndex = rowIndex;
    }
    @Override
    public void onAnimationStart(Animation animation) {}
    @Override
    public void onAnimationEnd(Animation animation) {
        animatedView.clearAnimation();

        CatalogAdapter adapter = CatalogWriteFragment.carAdapter;
        adapter.items.remove(rowIndex);
        adapter.notifyDataSetChanged();
        UiUtils2.setListViewHeight(CatalogWriteFragment.demoList);
    }
    @Override
    public void onAnimationRepeat(Animation animation) {}
}
