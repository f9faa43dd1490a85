/*
 * Backs a list of partner rows. Each ListItem holds three text lines, an image URL and a cached
 * bitmap, and getView binds them through a ViewHolder kept on recycled rows. A row with no cached
 * bitmap downloads its photo in a LoadImageTask. The result is used only if the image view still
 * carries that row's position tag and the list still holds the same item. Tapping a photo passes
 * its row position to the RowClickListener, if one is set. Rows go into the public items list;
 * clear empties it and redraws.
 */
package app.credit.fragment;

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

import app.image.ImageDownloader;
import app.json.ViewUtils;
import com.syvanor.mcarman.R;
import com.syvanor.mcarman.common.RoundedImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class PartnerListAdapter extends BaseAdapter {
    public interface RowClickListener {
        void onPopupMenuClicked(int position);
    }
    public class ListItem {
        public String title;
        public String line1;
        public String line2;
        public String imageUrl;
        public Bitmap bitmap;
        public String goodUseId;
        public String mobileIdx;
        public String regiName;
        public String mobileNo;
        public String city;
        public String area;
        public String calvovioName;
        public String shopName;
        public String email;
        public String memberKind;
        public String toMobileIdx;
        public String toTitle;
    }
    public static class ViewHolder {
        public RoundedImageView photo;
        public TextView titleView;
        public TextView line1View;
        public TextView line2View;
    }
    public class LoadImageTask extends AsyncTask {
        public final WeakReference<ImageView> imageViewRef;
        public int position;
        public final ListItem item;

        /**
         * The item is captured when the task starts, so a finished download can be checked against
         * what the list holds now.
         */
        public LoadImageTask(ImageView imageView, int position) {
            imageViewRef = new WeakReference<ImageView>(imageView);
            this.position = position;
            this.item = getRow(position);
        }

        @Override
        public Object doInBackground(Object[] params) {
            // execute passes a String[] as the varargs array itself, so this cast works and
            // element 0 is the URL.
            return ImageDownloader.downloadBitmap(((String[]) params)[0]);
        }

        @Override
        public void onPostExecute(Object o) {
            Bitmap bitmap = (Bitmap) o;

            // A cancelled task's bitmap is dropped, so a view that still matches gets the
            // placeholder instead.
            if (isCancelled()) {
                bitmap = null;
            }

            //add bitmap to cache
            if (imageViewRef != null) {
                ImageView imageView = imageViewRef.get();
                // If the view was collected or rebound to another row while downloading, the result is dropped.
                if (imageView != null && Integer.valueOf(position).equals(imageView.getTag())
                        && position < items.size() && items.get(position) == item) {
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                        // The bitmap is cached on the item the download was started for.
                        try {
                            // The bitmap is stored on the item, so later binds of that row show it
                            // without downloading again.
                            item.bitmap = bitmap;
                        } catch (Exception e) {

                        }
                    } else {
                        // A null result, from a failed download or a cancel, shows the default
                        // user icon.
                        ViewUtils.setImageFromResource(imageView, R.drawable.ic_user_round);
                    }
                }
            }
        }
    }
    public ArrayList<ListItem> items = null;
    public LayoutInflater inflater;
    public RowClickListener listener;

    public PartnerListAdapter(Context context) {
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        items = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position serves as the id, so ids are not stable after items are inserted or
        // removed.
        return position;
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    public ListItem getRow(int position) {
        return items.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        ViewHolder holder = null;

        // A new row is inflated only when no recycled view is given; a recycled view already
        // carries its holder in its tag.
        if (convertView == null) {
            holder = new ViewHolder();

            view = inflater.inflate(R.layout.ko_partnerlistrow, parent, false);

            LinearLayout backView = (LinearLayout)view.findViewById(R.id.linearlayout_singrow_back);

            holder.photo = (RoundedImageView)view.findViewById(R.id.roundedimageview_singrow_photo);
            holder.titleView = (TextView)view.findViewById(R.id.textview_singrow_title);
            holder.line1View = (TextView)view.findViewById(R.id.textview_singrow_line1);
            holder.line2View = (TextView)view.findViewById(R.id.textview_singrow_line2);

            view.setTag(holder);
        } else {
            holder = (ViewHolder)view.getTag();
        }

        ListItem listItem = items.get(position);

        holder.titleView.setText(listItem.title);
        holder.line1View.setText(listItem.line1);
        holder.line2View.setText(listItem.line2);

        if (holder.photo != null) {
            // The position tag is reset on every bind. The click listener reads it, and
            // LoadImageTask compares against it to drop stale results.
            holder.photo.setTag(position);
            holder.photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onPopupMenuClicked((Integer)v.getTag());
                    }
                }
            });

            // The cached bitmap wins. Otherwise an empty URL gets the placeholder without a
            // download; imageUrl must not be null.
            if (listItem.bitmap == null) {
                if (listItem.imageUrl.matches("")) {
                    holder.photo.setImageResource(R.drawable.ic_user_round);
                } else {
                    // A task starts on each bind of a row whose bitmap is still null, so a row
                    // bound again before its download ends starts another task.
                    new LoadImageTask(holder.photo, position).execute(new String[]{listItem.imageUrl});
                }
            } else {
                holder.photo.setImageBitmap(listItem.bitmap);
            }
        }

        return view;
    }
}
