/*
 * Backs a ListView of point history rows. Each PointRow holds a day, earned and used quantities as
 * strings, and a reason. getView binds a PointRow into a recycled row layout and formats both
 * quantities with locale digit grouping. Callers fill items directly and then call
 * notifyDataSetChanged.
 */
package app.mpoint;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syvanor.mcarman.R;

import java.text.NumberFormat;
import java.util.ArrayList;

public class PointListAdapter extends BaseAdapter {
	/**
	 * Inner, non-static class, so instances are made through an adapter, as in adapter.new
	 * PointRow().
	 */
	public class PointRow {
		public String itemDay;
		public String newQty;
		public String useQty;
		public String itemReason;
	}
	
	/**
	 * Kept in the row's tag so a recycled row skips the four findViewById lookups.
	 */
	public static class RowHolder {
		public TextView dayText;
		public TextView newQtyText;
		public TextView useQtyText;
		public TextView reasonText;
	}
	
	public LayoutInflater inflater;
	public ArrayList<PointRow> items = null;
	
	public int getCount() {
		return items.size();
	}
	
	public Object getItem(int position) {
		return items.get(position);
    }
	
	public long getItemId(int position) {
		// Each row's id is simply its position.
		return position;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		RowHolder holder;
		
		if (row == null) {
			holder = new RowHolder();
			row = inflater.inflate(R.layout.mp_mpointlistrow, parent, false);
			holder.dayText = (TextView)row.findViewById(R.id.textview_mpointlistrow_itemday);
			holder.newQtyText = (TextView)row.findViewById(R.id.textview_mpointlistrow_newqty);
			holder.useQtyText = (TextView)row.findViewById(R.id.textview_mpointlistrow_useqty);
			holder.reasonText = (TextView)row.findViewById(R.id.textview_mpointlistrow_itemreason);
			row.setTag(holder);
		} else {
			holder = (RowHolder)row.getTag();
		}
		
		PointRow item = items.get(position);
		NumberFormat numberFormat = NumberFormat.getNumberInstance();
		holder.dayText.setText(item.itemDay);
		// Both quantities must parse as int. For example, "12345" shows as 12,345 under a
		// comma-grouping locale, while an empty or decimal string throws NumberFormatException.
		holder.newQtyText.setText(numberFormat.format(Integer.parseInt(item.newQty)));
		holder.useQtyText.setText(numberFormat.format(Integer.parseInt(item.useQty)));
		holder.reasonText.setText(item.itemReason);
		
		return row;
	}
	
	public PointListAdapter(Context context) {
		super();
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		items = new ArrayList<PointRow>();
	}
}
