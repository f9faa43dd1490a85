/*
 * Backs a list of saved cars: each CarItem holds display strings and a cached bitmap, and getView
 * binds it to a row whose views are cached in a CarRowViews holder. Each of the five day fields
 * controls one section of the row, and an empty string hides that section. Row buttons carry their
 * row position as a tag; pressing one writes an action word into that item and hands the button to
 * itemButtonListener, which can read both. Thumbnails load through ImageLoadTask and are cached on
 * the item, so later binds skip the download.
 */
package app.mitavo;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvanor.mcarman.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import app.json.ViewUtils;
import app.image.ImageDownloader;

public class CareCarListAdapter extends BaseAdapter
{
    /**
     * Data for one row; imageUrl and the five day fields are tested with matches in getView, so
     * they must be non-null, with an empty string meaning none. Being a non-static inner class, it
     * can only be created through an adapter instance.
     */
    public class CarItem 
    {
        public String carId;
        public String title;
        public String line1;
        public String price;
        public String imageUrl;
        public String zzimDay;
        public String memoDay;
        public String memo;
        public String telDay;
        public String smsDay;
        public String currDay;
        public String note;
        /**
         * Set by a row button's listener just before the callback, to one of "Help", "ZZim",
         * "Memo", "MemoWrite", "Tel", "SMS" or "Curr"; it keeps the last value until another
         * button on that row is pressed.
         */
        public String action;
        /**
         * Filled in by ImageLoadTask after a successful download; while it is null, every bind of
         * the row with a non-empty imageUrl starts a new download.
         */
        public Bitmap image;                
    }
    
    /**
     * Stored as the row view's tag, so a recycled row reuses these references instead of searching
     * the layout again.
     */
    public static class CarRowViews 
    {
        public TextView titleView;public TextView line1View;
        public TextView priceView;
        public ImageView imageView;
        public ImageButton infoButton;
        public LinearLayout zzimData;
        public LinearLayout zzimLine;
        public TextView zzimDayView;
        public ImageButton zzimDelete;
        public LinearLayout memoData;
        public LinearLayout memoLine;
        public TextView memoDayView;
        public ImageButton memoDelete;
        public ImageButton memoWrite;
        public TextView memoView;
        public LinearLayout telData;
        public LinearLayout telLine;
        public TextView telDayView;
        public ImageButton telDelete;
        public LinearLayout smsData;
        public LinearLayout smsLine;
        public TextView smsDayView;
        public ImageButton smsDelete;
        public LinearLayout currData;
        public TextView currDayView;
        public ImageButton currDelete;
    }

    /**
     * Called by the row buttons with the pressed button, whose tag is the row position.
     */
    public interface ItemButtonListener {
        void onItemButtonClick(View v);
    }
    
    /**
     * Downloads one thumbnail off the main thread; the ImageView is held weakly, so a pending task
     * does not keep a discarded row alive.
     */
    public class ImageLoadTask extends AsyncTask<String, String, Bitmap> {

        public final WeakReference<ImageView> imageViewRef;
        /**
         * Index of the item whose image field receives the downloaded bitmap.
         */
        public int position;

        @Override
        public Bitmap doInBackground(String... params) {
            String url = params[0];
            // Runs on a background thread; the result is handed to onPostExecute on the UI thread.
            return ImageDownloader.downloadBitmap(url);
        }

        @Override
        public void onPostExecute(Bitmap bitmap) {
            // A cancelled task is handled like a failed download, so the row gets the placeholder.
            if (isCancelled()) {
                bitmap = null;
            }
            
            if (imageViewRef != null) {
                ImageView imageView = imageViewRef.get();
                // The tag check drops results meant for a row that has since been rebound: getView
                // tags the ImageView with its newest task, or with null when it shows a cached or
                // placeholder image, so an older task finds a different tag and changes nothing.
                if (imageView != null && imageView.getTag() == this) {
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                        // If the list was cleared or shortened after the task started, get throws
                        // here; the exception is ignored, and the bitmap is shown but not cached.
                        try{
                            getCarItem(position).image = bitmap;
                        }catch(Exception e){}
                    } else {
                        // Reached when the download returned null or the task was cancelled.
                        ViewUtils.setImageFromResource(imageView, R.drawable.co_noimage_small);
                    }
                }
            }
        }
        
        public ImageLoadTask(ImageView imageView, int _position)
        {
            imageViewRef = new WeakReference<ImageView>(imageView);
            position = _position;
        }
    }
    
    public Context context;
    /**
     * Callers add items to this list directly; getItemId returns the position, so ids change
     * whenever items are inserted or removed.
     */
    public ArrayList<CarItem> items = null;	
    public LayoutInflater inflater;	
    /**
     * Optional; while it is null, a button press only records the action on the item.
     */
    public ItemButtonListener itemButtonListener;

    public CareCarListAdapter(Context context) 
    {			
        super();
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        items = new ArrayList<CarItem>();
        this.context = context;
    }

    public void clear()
    {
        // Notifying the ListView makes it drop the rows of the removed items.
        items.clear();{notifyDataSetChanged();}
    }

    public CarItem getCarItem(int index)
    {
        return items.get(index);
    }


    public int getCount() { return items.size();}
    public Object getItem(int position) { return items.get(position);}
    public long getItemId(int position) { return position;}

    public View getView(int position, View convertView, ViewGroup parent) 
    {
    	CarRowViews holder;
    	View view;
    	// Only a new row is inflated and searched for its views; a recycled row gets its holder
    	// back from the tag set below.
    	if (convertView == null) 
        {	
            holder = new CarRowViews();
            view = inflater.inflate(R.layout.sm_carecarrow, parent, false);
            
            LinearLayout backLayout = (LinearLayout)view.findViewById(R.id.linearlayout_carlistrow_back);

            holder.titleView = (TextView) view.findViewById(R.id.textview_carlistrow_title);
            holder.line1View = (TextView) view.findViewById(R.id.textview_carlistrow_line1);
            holder.priceView = (TextView) view.findViewById(R.id.textview_carlistrow_price);
            holder.imageView = (ImageView) view.findViewById(R.id.imageview_carlistrow_image);
            holder.infoButton = (ImageButton) view.findViewById(R.id.button_carlistrow_info);

            holder.zzimData = (LinearLayout) view.findViewById(R.id.linearlayout_carlistrow_zzimdata);
            holder.zzimLine = (LinearLayout) view.findViewById(R.id.linearlayout_carlistrow_zzimline);
            holder.zzimDayView = (TextView) view.findViewById(R.id.textview_carlistrow_zzimday);
            holder.zzimDelete = (ImageButton) view.findViewById(R.id.button_carlistrow_zzimdelete);

            holder.memoData = (LinearLayout) view.findViewById(R.id.linearlayout_carlistrow_memodata);
            holder.memoLine= (LinearLayout) view.findViewById(R.id.linearlayout_carlistrow_memoline);
            holder.memoDayView = (TextView) view.findViewById(R.id.textview_carlistrow_memoday);
            holder.memoWrite = (ImageButton)view.findViewById(R.id.button_carlistrow_memowrite);
            holder.memoDelete = (ImageButton) view.findViewById(R.id.button_carlistrow_memodelete);
            holder.memoView = (TextView)view.findViewById(R.id.textview_carlistrow_memo);

            holder.telData = (LinearLayout) view.findViewById(R.id.linearlayout_carlistrow_teldata);
            holder.telLine= (LinearLayout) view.findViewById(R.id.linearlayout_carlistrow_telline);
            holder.telDayView = (TextView) view.findViewById(R.id.textview_carlistrow_telday);
            holder.telDelete = (ImageButton) view.findViewById(R.id.button_carlistrow_teldelete);

            holder.smsData = (LinearLayout) view.findViewById(R.id.linearlayout_carlistrow_smsdata);
            holder.smsLine= (LinearLayout) view.findViewById(R.id.linearlayout_carlistrow_smsline);
            holder.smsDayView = (TextView)view.findViewById(R.id.textview_carlistrow_smsday);
            holder.smsDelete = (ImageButton) view.findViewById(R.id.button_carlistrow_smsdelete);

            holder.currData = (LinearLayout) view.findViewById(R.id.linearlayout_carlistrow_currdata);
            holder.currDayView = (TextView)view.findViewById(R.id.textview_carlistrow_currday);
            holder.currDelete = (ImageButton) view.findViewById(R.id.button_carlistrow_currdelete);
            
            view.setTag(holder);
        }
        else 
        {
            view = convertView;
            holder = (CarRowViews) view.getTag();
        }
        
        // The listeners are attached again on every bind and read the position from the button's
        // tag, so they act on whichever item the row currently shows. Example: pressing the memo
        // delete button on row 3 sets items.get(3).action to "Memo" and passes that button, tagged
        // 3, to the listener.
        holder.infoButton.setOnClickListener(new OnClickListener() {			
                @Override
                public void onClick(View v) {
                    items.get((Integer)v.getTag()).action = "Help";			
                    if(itemButtonListener != null)
                    itemButtonListener.onItemButtonClick(v);
                }
        });
        
        holder.zzimDelete.setOnClickListener(new OnClickListener() {			
            @Override
            public void onClick(View v) {
                items.get((Integer)v.getTag()).action = "ZZim";			
                if(itemButtonListener != null)
                itemButtonListener.onItemButtonClick(v);
            }
        });
        
        holder.memoDelete.setOnClickListener(new OnClickListener() {			
            @Override
            public void onClick(View v) {
                items.get((Integer)v.getTag()).action = "Memo";			
                if(itemButtonListener != null)
                itemButtonListener.onItemButtonClick(v);
            }
        });
        
        holder.memoWrite.setOnClickListener(new OnClickListener() {			
            @Override
            public void onClick(View v) {
                items.get((Integer)v.getTag()).action = "MemoWrite";			
                if(itemButtonListener != null)
                itemButtonListener.onItemButtonClick(v);
            }
        });
        
        holder.telDelete.setOnClickListener(new OnClickListener() {			
            @Override
            public void onClick(View v) {
                items.get((Integer)v.getTag()).action = "Tel";			
                if(itemButtonListener != null)
                itemButtonListener.onItemButtonClick(v);
            }
        });
        
        holder.smsDelete.setOnClickListener(new OnClickListener() {			
            @Override
            public void onClick(View v) {
                items.get((Integer)v.getTag()).action = "SMS";			
                if(itemButtonListener != null)
                itemButtonListener.onItemButtonClick(v);
            }
        });
        
        holder.currDelete.setOnClickListener(new OnClickListener() {			
            @Override
            public void onClick(View v) {
                items.get((Integer)v.getTag()).action = "Curr";			
                if(itemButtonListener != null)
                itemButtonListener.onItemButtonClick(v);
            }
        });
        
        CarItem item = items.get(position);
        holder.titleView.setText(item.title);
        holder.line1View.setText(item.line1);
        holder.priceView.setText(item.price);          
        // Every bind must reset these tags, because a recycled row's buttons still hold the
        // position of the item it showed before.
        holder.infoButton.setTag(position);
        holder.zzimDelete.setTag(position);
        holder.memoDelete.setTag(position);
        holder.memoWrite.setTag(position);
        holder.telDelete.setTag(position);
        holder.smsDelete.setTag(position);
        holder.currDelete.setTag(position);

        // use the cached bitmap, otherwise load it from the URL or show the placeholder
        if (holder.imageView != null) {
            // Clearing the tag first makes any task still loading for this row's previous item
            // fail its tag check in onPostExecute.
            holder.imageView.setTag(null);
            if (item.image == null)
            {
                // An empty URL skips the download. Otherwise the placeholder shows while loading,
                // and the tag is set before execute so the finished task recognises this row.
                if(! item.imageUrl.matches("") ) 
                {
                    ImageLoadTask theTask = new ImageLoadTask(holder.imageView, position);				
                    ViewUtils.setImageFromResource(holder.imageView, R.drawable.co_noimage_small);
                    holder.imageView.setTag(theTask);
                    theTask.execute(item.imageUrl);
                }
                else
                {
                    // Neither a cached bitmap nor a URL exists, so the placeholder is final.
                    holder.imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.co_noimage_small));
                }
            }
            else
            {
                holder.imageView.setImageBitmap(item.image);                                            
            }
        }
            
        // zzim
        holder.zzimDayView.setText(item.zzimDay);
        // An empty zzimDay hides both the data block and its line; GONE also frees their space.
        // Each section is set both ways, because a recycled row keeps the visibility from its
        // previous item.
        if(item.zzimDay.matches(""))
        {
            holder.zzimData.setVisibility(View.GONE);
            holder.zzimLine.setVisibility(View.GONE);
        }
        else
        {
            holder.zzimData.setVisibility(View.VISIBLE);
            holder.zzimLine.setVisibility(View.VISIBLE);
        }
        
        // memo
        holder.memoDayView.setText(item.memoDay);
        holder.memoView.setText(item.memo);
        // The memo text follows memoDay, not memo, so a memo with an empty memoDay stays hidden.
        if(item.memoDay.matches(""))
        {
            holder.memoData.setVisibility(View.GONE);
            holder.memoLine.setVisibility(View.GONE);
            holder.memoView.setVisibility(View.GONE);
        }
        else
        {
            holder.memoData.setVisibility(View.VISIBLE);
            holder.memoLine.setVisibility(View.VISIBLE);
            holder.memoView.setVisibility(View.VISIBLE);
        }
        
        // tel
        holder.telDayView.setText(item.telDay);
        if(item.telDay.matches(""))
        {
            holder.telData.setVisibility(View.GONE);
            holder.telLine.setVisibility(View.GONE);
        }
        else
        {
            holder.telData.setVisibility(View.VISIBLE);
            holder.telLine.setVisibility(View.VISIBLE);
        }
        
        // sms
        holder.smsDayView.setText(item.smsDay);
        if(item.smsDay.matches(""))
        {
            holder.smsData.setVisibility(View.GONE);
            holder.smsLine.setVisibility(View.GONE);
        }
        else
        {
            holder.smsData.setVisibility(View.VISIBLE);
            holder.smsLine.setVisibility(View.VISIBLE);
        }

        // curr
        holder.currDayView.setText(item.currDay);
        // This section has only a data block, with no separate line to hide.
        if(item.currDay.matches("")) {
            holder.currData.setVisibility(View.GONE);
        } else {
            holder.currData.setVisibility(View.VISIBLE);
        }

        return view;
    }
}
