/*
 * RecyclerView adapter that shows GalleryItems as square thumbnails loaded through Glide. Column
 * width is computed once in the constructor for 3 or 5 columns. A selected item gets a foreground
 * overlay, and taps reach the listener field through GalleryItemClickListener.
 */
package app.photo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.syvanor.mcarman.R;

import app.ui.UiUtils;

import java.util.ArrayList;

public class GalleryAdapter extends RecyclerView.Adapter {

    public Context context;
    public ArrayList<GalleryItem> items = null;

    public com.bumptech.glide.RequestManager imageLoader;

    /**
     * Must be assigned before the first tap, because GalleryItemClickListener calls it without a
     * null check.
     */
    public GalleryListener listener;

    public Boolean fiveColumns = false;
    public int columnWidth = 0;

    public GalleryAdapter(Context c, ArrayList<GalleryItem> items, com.bumptech.glide.RequestManager imageLoader) {

        this.context = c;
        this.items = items;
        this.imageLoader = imageLoader;

        int colCount = 3;
        fiveColumns = UiUtils.isTabletOrDesktop(context);

        if (fiveColumns) {
            colCount = 5;
            // The width is the screen width less 2 dp, split across the columns: on a 1080 px
            // screen at density 3, (1080 - 6) / 3 = 358 px. The column count must match
            // GalleryFragment's spanCount, which uses the same tablet test.
            columnWidth = (int) ((UiUtils.getScreenWidth(context) - UiUtils.dpToPx(context, 2)) / colCount);

        } else {
            colCount = 3;
            columnWidth = (int) ((UiUtils.getScreenWidth(context) - UiUtils.dpToPx(context, 2)) / colCount);
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.co_galleryrow, parent, false);
        return new ImageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        ImageViewHolder imageHolder = (ImageViewHolder) holder;

        GalleryItem item = items.get(position);

        imageLoader.load(item.path).into((imageHolder).thumbnail);

        // Square params are set on every bind, so each cell is columnWidth on both sides.
        imageHolder.thumbnail.setLayoutParams(new FrameLayout.LayoutParams(columnWidth, columnWidth));

        // The foreground is set to null for unselected items, which clears an overlay left on a
        // recycled holder. It is applied only when the row root is a FrameLayout.
        if (imageHolder.itemView instanceof FrameLayout) {
            ((FrameLayout) imageHolder.itemView).setForeground(
                    item.selected ? androidx.core.content.res.ResourcesCompat.getDrawable(context.getResources(), R.drawable.co_photoselected, null)
                            : null);
        }

        // A new listener is made on each bind, so a recycled view always reports the item it
        // currently shows.
        imageHolder.itemView.setOnClickListener(new GalleryItemClickListener(this, item));

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class ImageViewHolder extends RecyclerView.ViewHolder {

        public ImageView thumbnail;

        public ImageViewHolder(View view) {

            super(view);
            thumbnail = view.findViewById(R.id.imageView_GalleryRow_Photo);

        }

    }

    public interface GalleryListener {

        void onImageThumbClicked(GalleryItem item);

    }

}
