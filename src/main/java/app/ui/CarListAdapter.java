/*
 * Backs a list of car rows, each showing a title, subtitle, price, an image loaded through Glide
 * and a check button whose state lives in CarItem.selected. Callers fill the public items list and
 * call notifyDataSetChanged. getView inflates or reuses a row and caches its child views in a
 * RowHolder kept as the row's tag. Tapping a check button flips selected between "Y" and "N" on
 * the adapter held in CatalogCarListFragment.carAdapter and redraws it, but only while listener is
 * non-null.
 */
package app.ui;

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

import app.catalog.ui.CatalogCarListFragment;

import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.syvanor.mcarman.R;

import java.util.ArrayList;

public class CarListAdapter extends BaseAdapter {
        /**
         * Only a selected value of exactly "Y" counts as checked, so null, "" and "N" all draw an
         * unchecked box.
         */
        public class CarItem {
            public String title;
            public String subtitle;
            public String price;
            public String imageUrl;
            public String code;
            public String selected;
        }

        /**
         * Declares no methods; getView only tests listener for null, so setting any instance
         * enables the check buttons and leaving it null makes taps do nothing.
         */
        public interface CheckListener {
        }

        public ArrayList<CarItem> items = null;
        public LayoutInflater inflater;
        public CheckListener listener;
        /**
         * While this equals "견적서", getView hides every row's check button.
         */
        public String filterText = "";
        public RequestManager requestManager;

        public CarListAdapter(Context context, RequestManager requestManager){
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            items = new ArrayList<CarItem>();
            this.requestManager = requestManager;
        }

        public void clear(){
            items.clear();
            notifyDataSetChanged();
        }

        public CarItem getCarItem( int position ){
            return items.get(position);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem( int position ) {
            return items.get( position );
        }

        @Override
        public long getItemId( int position ) {
            return position;
        }

        /**
         * Holds the row's child views so a recycled row skips the lookups; it is stored as the
         * row's tag and read back when convertView is reused.
         */
        public static class RowHolder {
            public TextView titleView;
            public TextView line1View;
            public TextView priceView;
            public ImageView imageView;

            public ImageButton checkButton;
        }

        @Override
        public View getView( int position, View convertView, ViewGroup parent ) {

            View rowView = null;
            RowHolder holderView = null;

            if ( convertView == null ) {
                holderView = new RowHolder();

                rowView = inflater.inflate( R.layout.co_selectcarlistrow, parent, false );

                LinearLayout linearLayout = rowView.findViewById(R.id.linearlayout_carlistrow_back);
                holderView.titleView = rowView.findViewById(R.id.textview_carlistrow_title);
                holderView.line1View = rowView.findViewById(R.id.textview_carlistrow_line1);
                holderView.priceView = rowView.findViewById(R.id.textview_carlistrow_price);
                holderView.imageView = rowView.findViewById(R.id.imageview_carlistrow_image);

                holderView.checkButton = rowView.findViewById(R.id.button_carlistrow_selectyn);

                rowView.setTag( holderView );
            }
            else{
                rowView = convertView;
                holderView = (RowHolder)convertView.getTag();
            }

            // String.matches needs the whole string to match, so with no regex symbols this is an
            // equality test; a longer filter leaves the buttons visible.
            if(this.filterText.matches("견적서"))
                holderView.checkButton.setVisibility(View.INVISIBLE);
            else
                holderView.checkButton.setVisibility(View.VISIBLE);

            // Reads the row index from the button's tag instead of capturing position, so a
            // recycled row acts on the item it now shows.
            holderView.checkButton.setOnClickListener( new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    if(listener != null){
                        // The toggle edits CatalogCarListFragment.carAdapter, not this
                        // instance.
                        int position = (Integer)v.getTag();
                        String checkStatus = CatalogCarListFragment.carAdapter.getCarItem(position).selected;
                        if(checkStatus == null){
                            checkStatus = "";
                        }
                        if(checkStatus.matches("Y"))
                            CatalogCarListFragment.carAdapter.getCarItem(position).selected = "N";
                        else
                            CatalogCarListFragment.carAdapter.getCarItem(position).selected = "Y";

                        CatalogCarListFragment.carAdapter.notifyDataSetChanged();
                    }
                }
            } );

            CarItem carItem = this.items.get(position);
            holderView.titleView.setText(carItem.title);
            holderView.line1View.setText(carItem.subtitle);
            holderView.priceView.setText(carItem.price);

            // Reset on every bind because a recycled button still carries its old index; a row
            // that showed item 3 and now shows item 12 would otherwise toggle item 3.
            holderView.checkButton.setTag(position);

            String checkStatus = carItem.selected;
            if(checkStatus == null){
                checkStatus = "";
            }

            if(checkStatus.matches("Y"))
                holderView.checkButton.setImageResource(R.drawable.ic_checkbox_on);
            else
                holderView.checkButton.setImageResource(R.drawable.ic_checkbox);

            if(holderView.imageView != null) {
                RequestBuilder<Drawable> imageLoader = null;
                // An empty URL loads the bundled no-image drawable directly; otherwise that
                // drawable is the placeholder while loading and the image shown on failure, and
                // results are cached on disk at high priority.
                if(carItem.imageUrl.equals("")){
                    imageLoader = this.requestManager.load(R.drawable.co_noimage_small);
                }
                else{
                    RequestOptions options = new RequestOptions()
                            .placeholder(R.drawable.co_noimage_small)
                            .error(R.drawable.co_noimage_small)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .priority(Priority.HIGH);

                    imageLoader = this.requestManager.load(carItem.imageUrl).apply(options);
                }
                // Glide clears any earlier request on the same ImageView, so a late image for a
                // recycled row's previous item does not land here.
                imageLoader.into(holderView.imageView);
            }

            return rowView;
        }
    }
