package app.photo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.syvanor.mcarman.R;

import app.ui.LoadingUtil;

import java.util.ArrayList;

/**
 * Grid of square photo thumbnails. Tablets get five columns and phones three.
 */
public class GalleryAdapter extends RecyclerView.e_2 {

    public Context context;
    public ArrayList<GalleryItem> items = null;

    public d.b.a.i_2 imageLoader;

    public GalleryListener listener;

    /**
     * Must agree with GalleryFragment's span count, which uses the same tablet test.
     */
    public Boolean fiveColumns = false;
    public int columnWidth = 0;

    public GalleryAdapter(Context c, ArrayList<GalleryItem> items, d.b.a.i_2 imageLoader) {

        this.context = c;
        this.items = items;
        this.imageLoader = imageLoader;

        int colCount = 3;
        fiveColumns = LoadingUtil.isTabletOrDesktop(context);

        if (fiveColumns) {
            colCount = 5;
            // Screen width less 2 dp, split evenly. A 1080 px phone at 3 px/dp gives (1080 − 6) /
            // 3 = 358 px.
            columnWidth = (int) ((LoadingUtil.getScreenWidth(context) - LoadingUtil.dpToPx(context, 2)) / colCount);

        } else {
            colCount = 3;
            columnWidth = (int) ((LoadingUtil.getScreenWidth(context) - LoadingUtil.dpToPx(context, 2)) / colCount);
        }

    }

    @Override
    public RecyclerView.a0 e(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.co_galleryrow, parent, false);
        return new ImageViewHolder(view);
    }

    @Override
    public void d(RecyclerView.a0 holder, final int position) {
        ImageViewHolder typeView = (ImageViewHolder) holder;

        GalleryItem item = items.get(position);

        imageLoader.o(item.path).y((typeView).thumbnail);

        // Cells are square at column width, whatever the image's own size.
        typeView.thumbnail.setLayoutParams(new FrameLayout.LayoutParams(columnWidth, columnWidth));

        // Unselected items get the overlay cleared so recycled views do not keep it.
        if (typeView.b instanceof FrameLayout) {
            ((FrameLayout) typeView.b).setForeground(
                    item.selected ? c.i.c.b.j_2.a(context.getResources(), R.drawable.co_photoselected, null)
                            : null);
        }

        // The listener is set on every bind so it refers to the item now shown.
        typeView.b.setOnClickListener(new GalleryItemClickListener(this, item));

    }

    @Override
    public int a() {
        return items.size();
    }

    public class ImageViewHolder extends RecyclerView.a0 {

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
