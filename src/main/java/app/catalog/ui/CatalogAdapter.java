/*
 * Binds a list of CatalogItem records to rows inflated from st_modifycarlistrow, and caches each
 * row's child views in a ViewHolder kept in the row's tag. Each bind fills the text fields and
 * picks the checkbox image from the item's selected flag. It also tags both row buttons with the
 * position, so the one RowClickListener can tell which row was clicked. Images come from the
 * item's cached bitmap or from an ImageLoadTask, which writes the bitmap back into the item so
 * later binds skip the download.
 */
package app.catalog.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvanor.mcarman.R;

import app.json.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CatalogAdapter extends BaseAdapter {
    public LayoutInflater inflater;
    public ArrayList<CatalogItem> items = null;
    public Context context;
    public RowClickListener rowClickListener;

    public class CatalogItem {
        public String demoNo;

        public String imageUrl;
        public Bitmap bitmap;
        public String title;
        public String line1;
        public String price;
        public String modifyPriceText;

        /**
         * Only the exact string "Y" shows the checked box; null, "N" or any other value shows the
         * unchecked one.
         */
        public String selected;// 선택됐음 표시(Y,N)
    }

    static public class ViewHolder {
        public TextView titleView;
        public ImageView imageView;
        public TextView line1View;
        public ImageButton selectButton;
        public TextView priceView;
        public Button modifyPriceButton;
    }

    public CatalogAdapter(Context context) {
        super();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        items = new ArrayList<CatalogItem>();
        this.context = context;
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View v = convertView;

        // A null convertView means no recycled row is available, so the layout is inflated and its
        // views are looked up once and cached in a new ViewHolder.
        if (convertView == null) {
            holder = new ViewHolder();
            v = inflater.inflate(R.layout.st_modifycarlistrow, parent, false);

            final LinearLayout background = v.findViewById(R.id.linearlayout_carlistrow_back);
            holder.titleView = v.findViewById(R.id.textview_carlistrow_title);
            holder.line1View = v.findViewById(R.id.textview_carlistrow_line1);
            holder.priceView = v.findViewById(R.id.textview_carlistrow_price);
            holder.modifyPriceButton =  v.findViewById(R.id.button_carlistrow_modifyprice);
            holder.imageView = v.findViewById(R.id.imageview_carlistrow_image);
            holder.selectButton = v.findViewById(R.id.button_carlistrow_selectyn);

            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        // Listeners are reattached on every bind because views are recycled.
        holder.selectButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if( rowClickListener != null )
                    rowClickListener.onRowClick(v);
            }
        });
        holder.modifyPriceButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if( rowClickListener != null )
                    rowClickListener.onRowClick(v);
            }
        });

        CatalogItem data = items.get(position);
        holder.titleView.setText(data.title);
        holder.line1View.setText(data.line1);
        holder.priceView.setText(data.price);
        holder.modifyPriceButton.setText(data.modifyPriceText);

        // The buttons carry their row position in the tag because the listener receives only the
        // clicked view; it can call getTag() and then getItemAt to reach the item.
        holder.modifyPriceButton.setTag(position);
        holder.selectButton.setTag(position);


        String selectYn = data.selected != null ? data.selected : "";
        // String.matches needs the whole string to match, so "Y" passes but "YY" or "y" do not.
        if( selectYn.matches("Y") ) {
            holder.selectButton.setImageResource(R.drawable.ic_checkbox_on);
        }
        else {
            holder.selectButton.setImageResource(R.drawable.ic_checkbox);
        }

        // findViewById gives null when the inflated layout lacks the id, and then the image step
        // is skipped.
        if( holder.imageView != null ) {
            // The view's tag names the one task whose result it will accept. Clearing it, then
            // setting a new task below, makes a download started for the row's earlier position
            // ignore itself; for example, a row view recycled from position 2 to position 9 drops
            // the late bitmap for position 2.
            holder.imageView.setTag(null);
            if (data.bitmap == null) {
                if (!data.imageUrl.matches("")) {
                    // 이미지 다운받기
                    ImageLoadTask imageLoadTask = new ImageLoadTask(holder.imageView, position);
                    holder.imageView.setTag(imageLoadTask);
                    imageLoadTask.execute(new String[]{data.imageUrl});
                } else {
                    // An empty URL means there is no image, so the placeholder is shown without
                    // starting a task.
                    holder.imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.co_noimage_small));
                }
            } else {
                holder.imageView.setImageBitmap(data.bitmap);
            }
        }

        return v;
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    public CatalogItem getItemAt(int position) {
        return items.get(position);
    }

    public interface RowClickListener {
        void onRowClick(View view);
    }
    // ===================================================================================
    public class ImageLoadTask extends AsyncTask {
        public int position;
        public final WeakReference<ImageView> imageViewRef;
        public ImageLoadTask(ImageView imageView, int position) {
            imageViewRef = new WeakReference<ImageView>(imageView);
            this.position = position;
        }
        @Override
        public Object doInBackground(Object[] params) {
            // execute is called with a String[] as its whole varargs array, so the cast holds and
            // element 0 is the URL.
            String url = ((String[])params)[0];
            return app.image.ImageDownloader.downloadBitmap(url);
        }
        @Override
        public void onPostExecute(Object result) {
            Bitmap bitmap = (Bitmap)result;
            if (isCancelled()) {
                bitmap = null;
            }
            if (imageViewRef != null) {
                ImageView imageView = imageViewRef.get();
                // The tag check rejects results for views that were rebound to another position
                // while the download ran.
                if (imageView != null && imageView.getTag() == this) {
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap);

                        try {
                            // Caching into the item lets getView reuse the bitmap; if the list was
                            // cleared or shrank meanwhile, getItemAt throws
                            // IndexOutOfBoundsException and the cache write is dropped.
                            getItemAt(position).bitmap = bitmap;
                        } catch (Exception e) {

                        }
                    } else {
                        ViewUtils.setImageFromResource(imageView, R.drawable.co_noimage_small);
                    }
                }
            }
        }
    }
}
