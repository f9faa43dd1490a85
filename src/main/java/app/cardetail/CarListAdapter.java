/*
 * Binds a list of CarItem rows to one of three row layouts chosen by layoutType: 0 is middle, 1 is
 * large and 2 is small. New rows are inflated and their child views cached in a ViewHolder stored
 * as the view's tag, and recycled rows reuse that holder. Binding sets the text fields, shows or
 * hides marker icons from Y flags, and loads the car image with Glide where the layout has an
 * image view. Info button taps go to the optional itemClickListener, with the row position left in
 * the button's tag.
 */
package app.cardetail;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.syvanor.mcarman.R;

import java.util.ArrayList;

public class CarListAdapter extends BaseAdapter {

    public LayoutInflater inflater;
    /**
     * Held by reference as passed in, so changes to the caller's list show after
     * notifyDataSetChanged.
     */
    public ArrayList<CarItem> items = null;
    public RequestManager imageLoader;
    /**
     * May be null; taps on the info button are then ignored.
     */
    public ItemClickListener itemClickListener;

    /**
     * Read only when a row is inflated; a recycled convertView keeps the layout it was created
     * with.
     */
    public int layoutType = 0;

    public CarListAdapter(Context context, ArrayList<CarItem> items, RequestManager imageLoader) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
        this.imageLoader = imageLoader;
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
        // The id is the position itself, so ids do not stay with an item when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder holder;

        if (v == null) {
            holder = new ViewHolder();

            // The small layout has no image or safe view, so those holder fields stay null for its
            // rows and the binding below skips them.
            switch (layoutType) {
                case 2:
                    // 작게
                    v = inflater.inflate(R.layout.co_carlistrowsmall, parent, false);

                    LinearLayout backTmp1 = (LinearLayout) v.findViewById(R.id.linearlayout_carlistrow_back);


                    holder.titleView = (TextView) v.findViewById(R.id.textview_carlistrow_title);
                    holder.line1View = (TextView) v.findViewById(R.id.textview_carlistrow_line1);
                    holder.priceView = (TextView) v.findViewById(R.id.textview_carlistrow_price);
                    holder.infoButton = (ImageButton) v.findViewById(R.id.button_CarListFragment_Info);
                    holder.zzimView = (ImageView) v.findViewById(R.id.imageview_carlistrow_zzim);
                    holder.memoView = (ImageView) v.findViewById(R.id.imageview_carlistrow_memo);
                    holder.telView = (ImageView) v.findViewById(R.id.imageview_carlistrow_tel);
                    holder.smsView = (ImageView) v.findViewById(R.id.imageview_carlistrow_sms);
                    break;
                case 1:
                    // 크게
                    v = inflater.inflate(R.layout.co_carlistrowlarge, parent, false);

                    LinearLayout backTmp2 = (LinearLayout) v.findViewById(R.id.linearlayout_carlistrow_back);

                    holder.titleView = (TextView) v.findViewById(R.id.textview_carlistrow_title);
                    holder.line1View = (TextView) v.findViewById(R.id.textview_carlistrow_line1);
                    holder.priceView = (TextView) v.findViewById(R.id.textview_carlistrow_price);
                    holder.imageView = (ImageView) v.findViewById(R.id.imageview_carlistrow_image);
                    holder.infoButton = (ImageButton) v.findViewById(R.id.button_CarListFragment_Info);
                    holder.zzimView = (ImageView) v.findViewById(R.id.imageview_carlistrow_zzim);
                    holder.memoView = (ImageView) v.findViewById(R.id.imageview_carlistrow_memo);
                    holder.telView = (ImageView) v.findViewById(R.id.imageview_carlistrow_tel);
                    holder.smsView = (ImageView) v.findViewById(R.id.imageview_carlistrow_sms);
                    holder.safeView = (ImageView) v.findViewById(R.id.imageview_carlistrow_safe);
                    break;
                case 0:
                    // 중간
                    v = inflater.inflate(R.layout.co_carlistrowmiddle, parent, false);

                    LinearLayout backTmp = (LinearLayout) v.findViewById(R.id.linearlayout_carlistrow_back);

                    holder.titleView = (TextView) v.findViewById(R.id.textview_carlistrow_title);
                    holder.line1View = (TextView) v.findViewById(R.id.textview_carlistrow_line1);
                    holder.priceView = (TextView) v.findViewById(R.id.textview_carlistrow_price);
                    holder.imageView = (ImageView) v.findViewById(R.id.imageview_carlistrow_image);
                    holder.infoButton = (ImageButton) v.findViewById(R.id.button_CarListFragment_Info);
                    holder.zzimView = (ImageView) v.findViewById(R.id.imageview_carlistrow_zzim);
                    holder.memoView = (ImageView) v.findViewById(R.id.imageview_carlistrow_memo);
                    holder.telView = (ImageView) v.findViewById(R.id.imageview_carlistrow_tel);
                    holder.smsView = (ImageView) v.findViewById(R.id.imageview_carlistrow_sms);
                    holder.safeView = (ImageView) v.findViewById(R.id.imageview_carlistrow_safe);
                    break;
            }

            // Storing the holder in the tag lets recycled rows skip the findViewById lookups.
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        // A fresh listener is attached on every bind. It reads itemClickListener at tap time, so
        // setting the listener later still takes effect.
        holder.infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onClick(v);
                }
            }
        });

        CarItem item = items.get(position);
        holder.titleView.setText(item.car1);
        holder.line1View.setText(item.car2);
        holder.priceView.setText(item.carPrice);
        // The row position is stored on the button so the listener can tell which item was tapped
        // through getTag.
        holder.infoButton.setTag(position);

        // Each flag shows its icon only when it is exactly Y, because String.matches tests the
        // whole string; values such as y or Yes hide it. Every branch sets visibility, so a
        // recycled row keeps nothing from its previous item.
        if (item.zzimYn.matches("Y")) holder.zzimView.setVisibility(View.VISIBLE);
        else holder.zzimView.setVisibility(View.GONE);

        if (item.memoYn.matches("Y")) holder.memoView.setVisibility(View.VISIBLE);
        else holder.memoView.setVisibility(View.GONE);

        if (item.telYn.matches("Y")) holder.telView.setVisibility(View.VISIBLE);
        else holder.telView.setVisibility(View.GONE);

        if (item.smsYn.matches("Y")) holder.smsView.setVisibility(View.VISIBLE);
        else holder.smsView.setVisibility(View.GONE);

        if (holder.safeView != null) {
            // A kbSeq above zero shows the safe mark; INVISIBLE rather than GONE keeps its space,
            // so the row layout does not shift.
            if (item.kbSeq > 0) holder.safeView.setVisibility(View.VISIBLE);
            else holder.safeView.setVisibility(View.INVISIBLE);
        }

        if (holder.imageView != null) {
            RequestBuilder<Drawable> request;
            // An empty URL loads the no-image drawable directly. carImage must not be null.
            if (item.carImage.equals("")) {
                request = imageLoader.load(R.drawable.co_noimage_large);
            } else {
                // For a real URL, the no-image drawable shows while loading and on failure, with
                // source and transformed data cached on disk and a high load priority.
                RequestOptions option = new RequestOptions()
                        .placeholder(R.drawable.co_noimage_large)
                        .error(R.drawable.co_noimage_large)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .priority(Priority.HIGH);

                request = imageLoader.load(item.carImage).apply(option);
            }

            // Calling into on a reused ImageView replaces the earlier request, so a recycled row
            // does not show the previous item's image.
            request.into(holder.imageView);
        }

        return v;
    }

    /**
     * Receives the tapped info button, whose tag holds the row position.
     */
    public interface ItemClickListener {
        public void onClick(View v);
    }

    /**
     * Cache of one row's child views; any field not present in the inflated layout stays null.
     */
    public static class ViewHolder {
        public TextView titleView;
        public TextView line1View;
        public TextView priceView;
        public ImageView imageView;
        public ImageButton infoButton;
        public ImageView zzimView, memoView, telView, smsView, safeView;
    }
}
