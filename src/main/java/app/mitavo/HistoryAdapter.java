/*
 * Adapts a list of history rows (date, item name, quantity, remark) for a ListView.
 * HistoryFragment.loadHistory fills items and the fragment calls notifyDataSetChanged, and getView
 * binds each row through a holder cached in the view's tag.
 */
package app.mitavo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syvanor.mcarman.R;

import java.text.NumberFormat;
import java.util.ArrayList;

public class HistoryAdapter extends BaseAdapter
{
	public static class HistoryViewHolder
	{
		public TextView dayView;
		public TextView nameView;
		public TextView pointView;
		public TextView remarkView;
	}

	/**
	 * Inner, not static, so rows are created through an adapter instance, as in adapter.new
	 * HistoryItem().
	 */
	public class HistoryItem
	{
		public String date;
		public String itemName;
		public String quantity;
		public String remark;
	}

	public LayoutInflater inflater = null;
	/**
	 * HistoryFragment mutates this list directly; any change must be followed by
	 * notifyDataSetChanged.
	 */
	public ArrayList<HistoryItem> items = null;
	
	public HistoryAdapter(Context context)
	{
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.items = new ArrayList<HistoryItem>();
	}
	
	@Override
	public long getItemId(int position)
	{
		return position;
	}
	
	@Override
	public Object getItem(int position)
	{
        return items.get(position);
	}
	
	@Override
	public int getCount()
	{
		return items.size();
	}
	
	@Override
	public View getView(int position, View contentView, ViewGroup parent)
	{
		View vi = contentView;
		HistoryViewHolder holder;
		
		// A recycled view already carries its holder, so inflation and the view lookups happen
		// once per row view.
		if (vi == null)
		{
			holder = new HistoryViewHolder();
			vi = inflater.inflate(R.layout.sm_mykbhistoryrow, parent, false);
            
			holder.dayView = (TextView)vi.findViewById(R.id.textview_gooduserow_itemday);
			holder.nameView = (TextView)vi.findViewById(R.id.textview_gooduserow_itemname);
			holder.pointView = (TextView)vi.findViewById(R.id.textview_gooduserow_point);
			holder.remarkView = (TextView)vi.findViewById(R.id.textview_gooduserow_remark);
			vi.setTag(holder);
		}
		else
		{
			holder = (HistoryViewHolder)vi.getTag();
		}

		HistoryItem item = HistoryAdapter.this.items.get(position);
		NumberFormat formatter = NumberFormat.getNumberInstance();
		
		holder.dayView.setText(item.date);
		holder.nameView.setText(item.itemName);
		// quantity must be an int string. For example "12345" shows as 12,345 under a locale that
		// groups by thousands, while an empty or non-numeric value throws NumberFormatException.
		holder.pointView.setText(formatter.format(Integer.parseInt(item.quantity)));
		holder.remarkView.setText(item.remark);

		return vi;
	}

}
