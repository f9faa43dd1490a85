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

/**
 * Adapter over a list of customers. Rows are recycled: the holder is stored as the row's tag, and
 * each bind resets every field from the item.
 */
public class CustomerListAdapter extends BaseAdapter {
    public LayoutInflater inflater;
    public ArrayList<CustomerItem> items = null;

    public CustomerItem getCustomer(int paramInt) {
        return this.items.get(paramInt);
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
    public Object getItem(int paramInt) {
        return this.items.get(paramInt);
    }

    @Override
    public long getItemId(int paramInt) {
        return paramInt;
    }

    @Override
    public View getView(int paramInt, View paramView, ViewGroup paramViewGroup) {
        ViewHolder localViewHolder;
        if (paramView == null) {
            localViewHolder = new ViewHolder();
            View localView = this.inflater.inflate(R.layout.cb_carcustomerrow,
                    paramViewGroup, false);
            LinearLayout layout = (LinearLayout) localView.findViewById(R.id.linearlayout_carbookrow_back);
            localViewHolder.photoView = ((ImageView) localView.findViewById(R.id.imageview_singrow_photo));
            localViewHolder.nameView = ((TextView) localView.findViewById(R.id.textview_singrow_name));
            localViewHolder.telView = ((TextView) localView.findViewById(R.id.textview_singrow_tel));
            localViewHolder.buyView = ((TextView) localView.findViewById(R.id.textview_singrow_buy));
            localViewHolder.saleView = ((TextView) localView.findViewById(R.id.textview_singrow_sale));
            localView.setTag(localViewHolder);
            paramView = localView;
        } else {
            localViewHolder = (ViewHolder) paramView.getTag();
        }
        CustomerItem localCustomerItem = this.items.get(paramInt);
        localViewHolder.nameView.setText(localCustomerItem.name);
        localViewHolder.telView.setText(localCustomerItem.carNo);
        // The counts arrive as strings, so a null or non-numeric value throws here. Visibility 0
        // is VISIBLE and 8 is GONE. Both branches are needed because a recycled row keeps its last
        // visibility.
        if (Integer.valueOf(localCustomerItem.buyCount).intValue() > 0) {
            localViewHolder.buyView.setVisibility(0);
        } else {
            localViewHolder.buyView.setVisibility(8);
        }
        if (Integer.valueOf(localCustomerItem.saleCount).intValue() > 0) {
            localViewHolder.saleView.setVisibility(0);
        } else {
            localViewHolder.saleView.setVisibility(8);
        }
        // A download starts only when no bitmap is cached and the URL is not empty. matches("") is
        // true only for "".
        if (localViewHolder.photoView != null) {
            localViewHolder.photoView.setTag(null);
            if (localCustomerItem.photo == null) {
                ViewUtils.setImageFromResource(localViewHolder.photoView, R.drawable.ic_usercard);
                if (!localCustomerItem.imageUrl.matches("")) {
                    // The task keeps the item so that it can cache the finished bitmap on it.
                    ImageLoadTask task = new ImageLoadTask(localViewHolder.photoView, paramInt);
                    localViewHolder.photoView.setTag(task);
                    task.execute(new String[]{localCustomerItem.imageUrl});
                }
            } else {
                localViewHolder.photoView.setImageBitmap(localCustomerItem.photo);
            }
        }
        return paramView;
    }

    /**
     * The items list is never null after construction, so clear, getCount and getView need no null
     * check.
     */
    public CustomerListAdapter(Context context) {
        this.inflater = ((LayoutInflater) context.getSystemService("layout_inflater"));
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
     * Downloads one photo off the main thread. The view is held weakly so a pending download does
     * not keep a discarded row alive.
     */
    public class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {
        public final WeakReference<ImageView> imageRef;
        public int position;
        private final CustomerItem target;

        public ImageLoadTask(ImageView imageView, int i) {
            this.imageRef = new WeakReference<>(imageView);
            this.position = i;
            this.target = getCustomer(i);
        }

        @Override
        public Bitmap doInBackground(String... param) {
            return ImageDownloader.downloadBitmap(param[0]);
        }

        @Override
        public void onPostExecute(Bitmap bitmap) {
            // A cancelled result is handled like a failed download and shows the placeholder.
            if (isCancelled()) {
                bitmap = null;
            }
            if (this.imageRef != null) {
                ImageView imageView = this.imageRef.get();
                if (imageView != null && imageView.getTag() == this) {
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                        // Cache the bitmap on the item the task was started for.
                        try {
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
     * Fields are filled by the caller. buyCount and saleCount must parse as integers when the row
     * is bound.
     */
    public class CustomerItem {
        public String buyCount;
        public String carNo;
        public String demoType;
        public String imageUrl;
        public String name;
        public Bitmap photo;
        public String price;
        public String saleCount;
        public String seq;

        public CustomerItem() {
        }
    }
}
