/*
 * Binds CustomerItem rows to list row views, reusing inflated rows through a ViewHolder kept in
 * each view's tag. When an item has no cached photo, getView shows a placeholder and starts an
 * ImageLoadTask, storing the task in the ImageView's tag. When the download finishes, the task
 * applies the bitmap and caches it on its item only if it is still the view's current task. This
 * stops a recycled row from showing another customer's photo. Callers fill the public items list
 * and call notifyDataSetChanged.
 */
package app.melvovex.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvanor.mcarman.R;

import app.image.ImageDownloader;
import app.json.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CustomerListAdapter extends BaseAdapter {
    public LayoutInflater inflater;
    /**
     * Created in the constructor and only emptied afterwards, so the count and lookup methods
     * never see null.
     */
    public ArrayList<CustomerItem> items = null;

    public CustomerItem getCustomer(int position) {
        return this.items.get(position);
    }

    public void clear() {
        this.items.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Rows have no stable id, so the position serves as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A row is inflated only when no recycled view is given, and its holder is kept in the
        // view's tag for reuse.
        if (convertView == null) {
            holder = new ViewHolder();
            View view = this.inflater.inflate(R.layout.cb_carcustomerrow,
                    parent, false);
            LinearLayout layout = (LinearLayout) view.findViewById(R.id.linearlayout_carbookrow_back);
            holder.photoView = ((ImageView) view.findViewById(R.id.imageview_singrow_photo));
            holder.nameView = ((TextView) view.findViewById(R.id.textview_singrow_name));
            holder.telView = ((TextView) view.findViewById(R.id.textview_singrow_tel));
            holder.buyView = ((TextView) view.findViewById(R.id.textview_singrow_buy));
            holder.saleView = ((TextView) view.findViewById(R.id.textview_singrow_sale));
            view.setTag(holder);
            convertView = view;
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        CustomerItem item = this.items.get(position);
        holder.nameView.setText(item.name);
        holder.telView.setText(item.tel);
        // The counts are strings parsed here. For example, "2" shows the label and "0" hides it. A
        // null or non-numeric count throws NumberFormatException.
        if (Integer.valueOf(item.buyCount).intValue() > 0) {
            holder.buyView.setVisibility(View.VISIBLE);
        } else {
            holder.buyView.setVisibility(View.GONE);
        }
        if (Integer.valueOf(item.saleCount).intValue() > 0) {
            holder.saleView.setVisibility(View.VISIBLE);
        } else {
            holder.saleView.setVisibility(View.GONE);
        }
        if (holder.photoView != null) {
            // Clearing the tag makes any older task still bound to this recycled view fail its tag
            // check in onPostExecute.
            holder.photoView.setTag(null);
            if (item.photo == null) {
                ViewUtils.setImageFromResource(holder.photoView, R.drawable.ic_usercard);
                // An empty URL keeps the placeholder, and no download is started.
                if (!item.imageUrl.matches("")) {
                    // The task keeps the item so that it can cache the finished bitmap on it.
                    ImageLoadTask task = new ImageLoadTask(holder.photoView, position);
                    holder.photoView.setTag(task);
                    task.execute(new String[]{item.imageUrl});
                }
            } else {
                holder.photoView.setImageBitmap(item.photo);
            }
        }
        return convertView;
    }

    public CustomerListAdapter(Context context) {
        this.inflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        this.items = new ArrayList<CustomerItem>();
    }

    public static class ViewHolder {
        public TextView buyView;
        public ImageView photoView;
        public TextView nameView;
        public TextView saleView;
        public TextView telView;
    }

    /**
     * Downloads one photo in the background. Its result is applied only if the ImageView still
     * holds this task in its tag.
     */
    public class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {
        public final WeakReference<ImageView> imageRef;
        public int position;
        private final CustomerItem target;

        public ImageLoadTask(ImageView imageView, int position) {
            this.imageRef = new WeakReference<>(imageView);
            this.position = position;
            // The item is captured now because the position may point to a different customer by
            // the time the download ends.
            this.target = getCustomer(position);
        }

        @Override
        public Bitmap doInBackground(String... param) {
            return ImageDownloader.downloadBitmap(param[0]);
        }

        @Override
        public void onPostExecute(Bitmap bitmap) {
            // A cancelled task is treated like a failed download, so the placeholder is shown.
            if (isCancelled()) {
                bitmap = null;
            }
            if (this.imageRef != null) {
                ImageView imageView = this.imageRef.get();
                // A recycled view has either a newer task or a null tag, so a stale result is
                // discarded here.
                if (imageView != null && imageView.getTag() == this) {
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                        // Cache the bitmap on the item the task was started for.
                        try {
                            // Caching happens only when the view still matches. If the row was
                            // recycled first, the bitmap is dropped and the next getView downloads
                            // it again.
                            this.target.photo = bitmap;
                        } catch (Exception e) {
                        }
                    } else {
                        ViewUtils.setImageFromResource(imageView, R.drawable.ic_usercard);
                    }
                }
            }
        }
    }

    /**
     * Holds one customer row. photo stays null until a download succeeds for a row that is still
     * on screen.
     */
    public class CustomerItem {
        public String buyCount;
        public String tel;
        public String email;
        public String imageUrl;
        public String name;
        public Bitmap photo;
        public String memo;
        public String saleCount;
        public String seq;

        public CustomerItem() {
        }
    }
}
