/*
 * Supplies list rows that show each RowItem's name and, when the inflated layout has a price view,
 * its price. getView inflates np_newcarlistrow only when no recycled view is given and keeps the
 * found views in a RowViewHolder in the view's tag for reuse. Callers add to the public list and
 * notify themselves; clearItems empties it and notifies.
 */
package app.newcar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvanor.mcarman.R;

import java.util.ArrayList;

public class RowAdapter extends BaseAdapter {
	public LayoutInflater inflater;
	public ArrayList<RowItem> list;

	public RowAdapter(Context context) {
		list = new ArrayList<RowItem>();
		inflater = (LayoutInflater) context
				.getSystemService(context.LAYOUT_INFLATER_SERVICE);
	}
	
	public void clearItems() {
		list.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift when rows are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RowViewHolder holder;
		RowItem row = list.get(position);
		
		View view = convertView;
		if (view == null) {
			holder = new RowViewHolder();
			view = inflater.inflate(R.layout.np_newcarlistrow, parent, false);
			holder.backLayout =
					(LinearLayout) view.findViewById(R.id.linearlayout_sectionrow_back);
			// Set once per inflated row, as the selector is the same for every item.
			holder.backLayout.setBackgroundResource(R.drawable.singlelist_selector);
			holder.nameText =
					(TextView) view.findViewById(R.id.textview_sectionrow_name);
			holder.priceText =
					(TextView) view.findViewById(R.id.textview_sectionrow_price);
			view.setTag(holder);
		} else {
			holder = (RowViewHolder) view.getTag();
		}
		
		holder.nameText.setText(row.name);
		// priceText is null when the layout has no view with that id, and the row then shows only
		// the name.
		if (holder.priceText != null) {
			holder.priceText.setText(row.price);
		}

		return view;
	}

	public static class RowViewHolder {
		public LinearLayout backLayout;
		public TextView nameText;
		public TextView priceText;
	}
	
	public class RowItem {
		public String name;
		public String price;
		public String code;
		public String groupCode;
	}
}
