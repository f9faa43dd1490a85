/*
 * Sets RecyclerView grid item offsets from each item's column, splitting spacing between
 * neighbouring cells. includeEdge adds a full-spacing border on the outside, and hasHeader leaves
 * position 0 unspaced and shifts the rest down by one.
 */
package app.ui;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

    public int spanCount;
    public int spacing;
    public boolean includeEdge;
    public boolean hasHeader;

    public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge, boolean hasHeader) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.includeEdge = includeEdge;
        this.hasHeader = hasHeader;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
        int position = holder != null ? holder.getAbsoluteAdapterPosition() : -1;
        int column;

        // the header at position 0 gets no spacing and is not counted in the grid
        if(hasHeader){
            if (position == 0)
                return;
            else
                position -= 1;
        }

        column = position % spanCount;

        if (includeEdge) {
            // Example with spanCount 3 and spacing 30: left/right come out 30/10, 20/20 and 10/30
            // for columns 0 to 2, so neighbours meet at 10 + 20 = 30 and the outer sides get 30.
            outRect.left = spacing - column * spacing / spanCount;
            outRect.right = (column + 1) * spacing / spanCount;

            if (position < spanCount)
                outRect.top = spacing;

            outRect.bottom = spacing;
        } else {
            // Same numbers without edges give 0/20, 10/10 and 20/0, so inner gaps stay 30 and the
            // outer sides get none; only rows after the first get a top offset.
            outRect.left = column * spacing / spanCount;
            outRect.right = spacing - (column + 1) * spacing / spanCount;

            if (position >= spanCount)
                outRect.top = spacing;
        }
    }
}
