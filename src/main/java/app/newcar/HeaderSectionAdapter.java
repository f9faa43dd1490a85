/*
 * Supplies list rows for section headers kept in list: each row shows an item's title on a
 * background parsed from its color string, and the row at selectedIndex gets yellow text while
 * every other row gets light grey. getView reuses recycled rows through a SectionViewHolder stored
 * in the view's tag. Callers add to the public list directly and must call notifyDataSetChanged
 * themselves; only clearItems notifies on its own.
 */
package app.newcar;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvanor.mcarman.R;

import java.util.ArrayList;

public class HeaderSectionAdapter extends BaseAdapter {
	public LayoutInflater inflater;
	public ArrayList<SectionItem> list;
	/**
	 * Starts at 0, so the first row is highlighted until a caller changes it, and rows already on
	 * screen repaint only after notifyDataSetChanged.
	 */
	public int selectedIndex;

	public HeaderSectionAdapter(Context context) {
		list = new ArrayList<SectionItem>();
		selectedIndex = 0;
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

	public SectionItem getSection(int position) {
		return list.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SectionViewHolder holder;
		SectionItem row = list.get(position);
		
		View view = convertView;
		if (view == null) {
			holder = new SectionViewHolder();
			// Passing parent lets the row's XML layout params apply, while false leaves attaching
			// the row to the list.
			view = inflater.inflate(R.layout.np_newcarlistheaderrow, parent, false);
			holder.backLayout =
					(LinearLayout) view.findViewById(R.id.linearlayout_sectionrow_back);
			// Color.parseColor throws IllegalArgumentException for a colour string it cannot read,
			// so every SectionItem needs a value such as "#RRGGBB".
			holder.backLayout.setBackgroundColor(Color.parseColor(row.color));
			holder.nameText =
					(TextView) view.findViewById(R.id.textview_sectionrow_name);
			view.setTag(holder);
		} else {
			holder = (SectionViewHolder) view.getTag();
			// A recycled view still has the background colour of its previous item.
			holder.backLayout.setBackgroundColor(Color.parseColor(row.color));
		}
		
		holder.nameText.setText(row.title);
		if (selectedIndex == position) {
			holder.nameText.setTextColor(Color.parseColor("#FFE968"));
		} else {
			holder.nameText.setTextColor(Color.parseColor("#E0E0E0"));
		}
		
		return view;
	}

	public static class SectionViewHolder {
		public LinearLayout backLayout;
		public TextView nameText;
	}
	
	/**
	 * An inner, non-static class, so items are made through an adapter instance, as adapter.new
	 * SectionItem().
	 */
	public class SectionItem {
		public String title;
		public String code;
		public String color;
	}
}
