/*
 * Click handler for one thumbnail that passes its GalleryItem to the adapter's listener, which
 * must already be set.
 */
package app.photo;

import android.view.View;

public class GalleryItemClickListener implements View.OnClickListener {

    public final GalleryAdapter adapter;
    public final GalleryItem item;

    public GalleryItemClickListener(GalleryAdapter adapter, GalleryItem item) {
        this.adapter = adapter;
        this.item = item;
    }

    @Override
    public void onClick(final View v) {
        adapter.listener.onImageThumbClicked(item);
    }

}
