/*
 * Keeps the rows in a public list that other code fills and clears, and binds each row's name and
 * three text lines into a recycled row view. Each row has a shop button that carries its row
 * position as a tag. Clicking the button marks that item's shopGbn as "Shop" and then passes the
 * position to shopListener, if one is set.
 */
package app.calvovio.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvanor.mcarman.R;

import java.util.ArrayList;

/**
 * Backs the calvovio rows. Other classes fill and clear items directly, so they must call
 * notifyDataSetChanged afterwards.
 */
public class CalvovioListAdapter extends BaseAdapter {
	/**
	 * The constructor replaces this null with an empty list, so getCount and getView can rely on
	 * it once the adapter exists.
	 */
	public ArrayList<CalvovioItem> items = null;
	public LayoutInflater inflater;
	public class CalvovioItem
	{
		public String calvovioName;
		public String calvovioNo;
		public String line1;
		public String line2;
		public String line3;
		/**
		 * Only the shop button click in getView sets this field, so it stays null for an item
		 * until its button has been pressed.
		 */
		public String shopGbn;
	}

	public interface ShopClickListener
	{
		void onShopClick(int position);
	}

	/**
	 * This may stay null; a click still marks the item before the null check skips the callback.
	 */
	public ShopClickListener shopListener;
	
	public CalvovioListAdapter(Context context)
	{
		super();
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		items = new ArrayList<CalvovioItem>();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int arg0) {
		return items.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		// The id is just the position, so ids move whenever items are removed from the middle of
		// the list.
		return arg0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CalvovioViewHolder holder;
		// A new view is inflated once and its child lookups are cached in a holder attached with
		// setTag. Recycled views reuse that holder.
		if(convertView==null)
		{
			holder = new CalvovioViewHolder();
			convertView = inflater.inflate(R.layout.ds_danjimainrow, parent, false);
			LinearLayout back = (LinearLayout) convertView.findViewById(R.id.linearlayout_CalvovioMainRow_Back);
			holder.titleView = (TextView)convertView.findViewById(R.id.textview_CalvovioMainRow_Title);
			holder.line1View = (TextView)convertView.findViewById(R.id.textview_CalvovioMainRow_Line1);
			holder.line2View = (TextView)convertView.findViewById(R.id.textview_CalvovioMainRow_Line2);
			holder.line3View = (TextView)convertView.findViewById(R.id.textview_CalvovioMainRow_Line3);
			holder.shopButton = (ImageButton)convertView.findViewById(R.id.button_CalvovioMainRow_Shop);
			convertView.setTag(holder);
		}
		else
		{
			holder = (CalvovioViewHolder)convertView.getTag();
		}
		// The listener reads the position from the button's tag when it is clicked instead of
		// capturing the position. A view recycled from row 2 to row 5 therefore acts on item 5
		// once the tag is reset below.
		holder.shopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				items.get((Integer)v.getTag()).shopGbn = "Shop";
				if(shopListener != null) shopListener.onShopClick((Integer)v.getTag());
			}
		});
		CalvovioItem calvovioItem = items.get(position);
		holder.titleView.setText(calvovioItem.calvovioName);
		holder.line1View.setText(calvovioItem.line1);
		holder.line2View.setText(calvovioItem.line2);
		holder.line3View.setText(calvovioItem.line3);
		holder.shopButton.setTag(Integer.valueOf(position));
		
		return convertView;
	}
	
	public static class CalvovioViewHolder
	{
		public TextView titleView;
		public TextView line1View;
		public TextView line2View;
		public TextView line3View;
		public ImageButton shopButton;
	}
}
