/*
 * Backs a list that mixes selectable rows with header rows; headerPositions marks which indexes
 * are headers. Two view types keep recycled views within the same kind, so a holder always matches
 * its layout. Normal rows show an on or off image from selectYn and pass button clicks with the
 * row position to listener. Header rows hide the button.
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
import java.util.TreeSet;

public class SelectListAdapter extends BaseAdapter {

	public ArrayList<SelectItem> items = new ArrayList<SelectItem>();
	/**
	 * Each entry must be an index into items. The set keeps positions unique, so {0, 4} makes rows
	 * 0 and 4 headers and every other row a normal row.
	 */
	public TreeSet<Integer> headerPositions = new TreeSet<Integer>();
	public LayoutInflater inflater;
	
	public class SelectItem
	{
		public String code;
		public String title;
		public String subtitle;
		public String selectYn;
	}
	
	public static interface SelectListener
	{
		void onSelectClick(int position);
	}

	public SelectListener listener;
	public SelectListAdapter(Context context)
	{
		super();
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public SelectItem getItemAt(int position)
	{
		return items.get(position);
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
		return arg0;
	}

	
	@Override
	public int getViewTypeCount() {
		// Two types are reported, and getItemViewType returns 0 for normal rows and 1 for headers;
		// each value must stay below this count.
		return 2;
	}
	
	@Override
	public int getItemViewType(int position) {
		return headerPositions.contains(position) ? 1 : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled convertView always comes from the same view type, so the holder fetched from
		// its tag was built for the same layout as contains implies.
		boolean contains = headerPositions.contains(position);
		SelectViewHolder holder;
		if(convertView==null)
		{
			holder = new SelectViewHolder();
			if(!contains)
				convertView = inflater.inflate(R.layout.co_selectrow, parent, false);
			else if(contains)
				convertView = inflater.inflate(R.layout.co_selectrowtitle, parent, false);

			if(!contains)
			{
				holder.back = (LinearLayout) convertView.findViewById(R.id.linearlayout_selectrow_back);
				// Only normal rows get the selector background; header rows keep their layout's
				// own background.
				holder.back.setBackgroundResource(R.drawable.singlelist_selector);
				holder.titleView = (TextView)convertView.findViewById(R.id.textview_selectrow_title);
				holder.subtitleView = (TextView) convertView.findViewById(R.id.textview_selectrow_subtitle);
				holder.selectButton = (ImageButton)convertView.findViewById(R.id.imagebutton_selectrow_selectyn);
			}
			else if(contains)
			{
				holder.back = (LinearLayout) convertView.findViewById(R.id.linearlayout_selectrow_back);
				holder.titleView = (TextView)convertView.findViewById(R.id.textview_selectrow_title);
				holder.subtitleView = (TextView) convertView.findViewById(R.id.textview_selectrow_subtitle);
				holder.selectButton = (ImageButton)convertView.findViewById(R.id.imagebutton_selectrow_selectyn);
			}
			convertView.setTag(holder);
		}
		else
		{
			holder = (SelectViewHolder)convertView.getTag();
		}
		
		SelectItem item = items.get(position);
		holder.titleView.setText(item.title);
		holder.subtitleView.setText(item.subtitle);
		if(!contains)
		{
			holder.selectButton.setTag(Integer.valueOf(position));
			// matches is a full regular-expression match, so only exactly "Y" shows the "on"
			// image. selectYn must be non-null for normal rows.
			if(item.selectYn.matches("Y")) holder.selectButton.setImageResource(R.drawable.ic_action_not_important_on);
			else holder.selectButton.setImageResource(R.drawable.ic_action_not_important);
			holder.selectButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// As in the shop button, the position comes from the tag at click time, so a
					// recycled button reports its current row.
					if(listener != null) listener.onSelectClick((Integer)v.getTag());
				}
			});
		}
		else
		{
			// The button is hidden on every header bind. Header views are only recycled into
			// header positions, so none of them needs to be made visible again.
			holder.selectButton.setVisibility(View.GONE);
		}

		return convertView;
	}

	public static class SelectViewHolder
	{
		public LinearLayout back;
		public TextView titleView;
		public TextView subtitleView;
		public ImageButton selectButton;
	}
}
