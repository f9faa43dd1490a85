/*
 * Backs a ListView of traded-vehicle rows. Callers fill the public items list with CarItem
 * entries. getView inflates a row or reuses a recycled one, keeps the row's child views in a
 * ViewHolder stored as the row's tag, and copies the item's strings into them. Two flag strings
 * decide whether the buy and sale labels show. When an item has an image URL but no cached
 * thumbnail, a ThumbnailLoadTask downloads the image off the UI thread; the task is set as the
 * ImageView's tag so a reused row ignores a late result, and a downloaded bitmap is stored on the
 * CarItem so later binds skip the download.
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

import app.json.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * 거래차량 ListAdapter
 *
 */
public class CarListAdapter extends BaseAdapter {

    /**
     * Obtained once in the constructor, so getView does not look up the inflater service for every
     * new row.
     */
    public LayoutInflater inflater;
    /**
     * Row data indexed by list position; getCount, getItem, getEntry and getView read it directly,
     * so code that changes it from outside should call notifyDataSetChanged for the list to
     * redraw.
     */
    public ArrayList <CarItem> items = null;
    /**
     * Kept so getView can fetch the placeholder drawable from resources.
     */
    public Context context;

    public CarListAdapter(Context mContext) {
        // Cache the LayoutInflate to avoid asking for a new one each time.
        inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        items = new ArrayList <CarItem>();

        context = mContext;
    }//end CarListAdapter(Context mContext)

    //	클리어
    public void clear() {
        items.clear();

        // Redraws after emptying, so the ListView stops asking for positions that no longer exist.
        notifyDataSetChanged();
    }//end clear()


    /*
     *  ListView에 쓰이는 함수들
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        return items.size();
    }//end getCount()

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }//end getItem(int position)

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id follows the slot, not the car, once items are
        // removed or reordered.
        return position;
    }//end getItemId(int position)

    //	클릭위치의 엔트리 반환
    public CarItem getEntry(int position) {
        // Returns the same element as getItem but typed; ThumbnailLoadTask uses it to fix the item
        // it will cache into.
        return items.get(position);
    }//end getEntry(int position)

    /**
     * Holds a row's child views, so a reused row skips the findViewById lookups.
     */
    public static class ViewHolder {
        public ImageView photoView;
        public TextView carNameView;
        public TextView carNoView;
        public TextView stateView;
        public TextView priceView;
        public TextView line1View;
        public TextView regiDayView;
        public TextView buyView;
        public TextView saleView;
    }//end ViewHolder

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        // A row is inflated only when the ListView has no recycled row to hand back; the holder
        // then travels with the row as its tag.
        if (convertView == null) {	//컨버트뷰의 캐쉬가 없을때
            holder = new ViewHolder();

            convertView = inflater.inflate(R.layout.cb_customercarlistrow, parent, false);

            final LinearLayout backLayout = (LinearLayout)convertView.findViewById(R.id.linearlayout_singrow_back);
            holder.photoView = (ImageView)convertView.findViewById(R.id.imageview_singrow_photo);
            holder.carNameView = (TextView)convertView.findViewById(R.id.textview_singrow_carname);
            holder.carNoView = (TextView)convertView.findViewById(R.id.textview_singrow_carno);
            holder.stateView = (TextView)convertView.findViewById(R.id.textview_singrow_state);
            holder.priceView = (TextView)convertView.findViewById(R.id.textview_singrow_carprice);
            holder.line1View = (TextView)convertView.findViewById(R.id.textview_singrow_line1);
            holder.regiDayView = (TextView)convertView.findViewById(R.id.textview_singrow_regiday);
            holder.buyView = (TextView)convertView.findViewById(R.id.textview_singrow_buy);
            holder.saleView = (TextView)convertView.findViewById(R.id.textview_singrow_sale);

            convertView.setTag(holder);

        } else {
            // A recycled row already carries the holder set when it was first inflated.
            holder = (ViewHolder)convertView.getTag();
        }

        // Reused rows keep the previous item's text and visibility, so every field below is set
        // again on each bind.
        CarItem item = items.get(position);

        holder.carNameView.setText(item.carName);
        holder.carNoView.setText(item.carNo);
        holder.stateView.setText(item.state);
        holder.priceView.setText(item.price);
        holder.line1View.setText(item.line1);
        holder.regiDayView.setText(item.regiDay);

        // The flags are numeric strings: "1" shows the label, while "0" or a negative value hides
        // it; a non-numeric or null flag makes Integer.valueOf throw NumberFormatException.
        if (Integer.valueOf(item.buyFlag) > 0) {
            holder.buyView.setVisibility(View.VISIBLE);
        } else {
            holder.buyView.setVisibility(View.GONE);
        }

        if (Integer.valueOf(item.saleFlag) > 0) {
            holder.saleView.setVisibility(View.VISIBLE);
        } else {
            holder.saleView.setVisibility(View.GONE);
        }

        // Clearing the tag first detaches any task still running for this row's previous item, so
        // that task's result fails the tag check in onPostExecute.
        if (holder.photoView != null) {
            holder.photoView.setTag(null);
            if (item.thumbnail == null) {
                // matches("") is true only for an empty string, so any non-empty URL starts a
                // download.
                if (!item.imageUrl.matches("")) {
                    // The placeholder goes in first, so a reused row does not show another car's
                    // photo while the download runs.
                    holder.photoView.setImageDrawable(context.getResources().getDrawable(R.drawable.co_noimage));
                    ThumbnailLoadTask task = new ThumbnailLoadTask(holder.photoView, position);
                    // The tag marks this task as the current owner of the view; a later bind
                    // replaces or clears it.
                    holder.photoView.setTag(task);
                    task.execute(item.imageUrl);

                } else {
                    holder.photoView.setImageDrawable(context.getResources().getDrawable(R.drawable.co_noimage));
                }

            } else {
                // A thumbnail cached by an earlier download is shown without a network call.
                holder.photoView.setImageBitmap(item.thumbnail);
            }

        }//end if (photoView != null)

        return convertView;
    }//end getView(int position, View convertView, ViewGroup parent)


    /**
     * One row's data; every display field is a string shown as-is, and thumbnail stays null until
     * a download succeeds.
     */
    public class CarItem {
        public String seq;
        public String carName;
        public String carNo;
        public String state;
        public String price;
        public String line1;
        public String regiDay;
        public String buyFlag;
        public String saleFlag;
        public String imageUrl;
        public Bitmap thumbnail;
    }//end CarItem

    //	이미지 로딩
    public class ThumbnailLoadTask extends AsyncTask <String, Void, Bitmap> {

        /**
         * Weak, so a pending download does not keep a discarded row view alive.
         */
        public final WeakReference <ImageView> imageRef;
        /**
         * This is the index of the item when the task was started.
         */
        public int position;

        /**
         * Captured at start, so the bitmap is cached on the item the download was for even if the
         * row is rebound meanwhile.
         */
        private final CarItem target;

        public ThumbnailLoadTask(ImageView imageView, int pos) {

            imageRef = new WeakReference <ImageView>(imageView);
            position = pos;
            target = getEntry(pos);
        }

        @Override
        public Bitmap doInBackground(String... param) {

            // Runs on a worker thread; param[0] is the image URL passed to execute.
            return app.image.ImageDownloader.downloadBitmap(param[0]);
        }

        @Override
        public void onPostExecute(Bitmap bitmap) {

            // A cancelled task is handled like a failed download.
            if (isCancelled()) {
                bitmap = null;
            }

            if (imageRef != null) {
                ImageView imageView = imageRef.get();

                // The tag check drops the result if the view has since been bound to another item
                // or reset.
                if (imageView != null && imageView.getTag() == this) {
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap);

                        // The bitmap is cached on the item the task was started for.
                        try {	//썸네일 저장
                            target.thumbnail = bitmap;
                        } catch (Exception e) {
                        }

                    } else {
                        // On failure the placeholder is shown and thumbnail stays null, so the
                        // next bind of this item tries the download again.
                        ViewUtils.setImageFromResource(imageView, R.drawable.co_noimage);

                    }
                }
            }
        }
    }//end ThumbnailLoadTask

}//end CarListAdapter
