/*
 * Shows a list of BuyItem records in an AdapterView, one sm_buylistmainrow row per item. Callers
 * fill the public items list. getView inflates a row or reuses one, keeps its four TextViews in a
 * BuyRowHolder stored as the view tag, and copies the item's strings into them, formatting the
 * amount for the current locale.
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

public class BuyListAdapter extends BaseAdapter 
{
	public LayoutInflater inflater;
	public BuyListAdapter(Context context) 
	{
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Starts empty, so getCount is 0 until callers add items and call notifyDataSetChanged.
		items = new ArrayList<BuyItem>();
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int pos) {
		return items.get(pos);
	}

	public long getItemId(int pos) {
		return pos;
	}

	// 각 항목의 View를 어떻게 만들어 낼 것인가는 이 메소드를 통해서
	public View getView(int pos, View itemView, ViewGroup parent) 
	{
		BuyRowHolder holder;
		View row = itemView;
 
		// A null itemView means there is no recycled row to reuse. Otherwise the holder saved in
		// its tag is reused, so findViewById runs only once per row view.
		if (row == null) 
		{
			holder = new BuyRowHolder();
 
			// sm_buylistmainrow.xml 파일을 inflate하여 View 객체를 얻는다
			row = inflater.inflate(R.layout.sm_buylistmainrow, parent, false);

			holder.inDayView = (TextView)row.findViewById(R.id.textview_buylistrow_inday);
			holder.amountView = (TextView)row.findViewById(R.id.textview_buylistrow_amount);
			holder.statusView = (TextView)row.findViewById(R.id.textview_buylistrow_status);
			holder.itemReasonView = (TextView)row.findViewById(R.id.textview_buylistrow_itemreason);

			row.setTag(holder);
		}
		else
		{
			holder = (BuyRowHolder) row.getTag();
		}

		BuyItem item = items.get(pos);
		NumberFormat formatter = NumberFormat.getNumberInstance();

		holder.inDayView.setText(item.inDay);
		// amount must be a whole-number string within int range, or parseInt throws
		// NumberFormatException. For example, "12000" is shown as 12,000 in a locale that groups
		// digits with commas.
		holder.amountView.setText(formatter.format(Integer.parseInt(item.amount)));
		holder.statusView.setText(item.status);
		holder.itemReasonView.setText(item.itemReason);
 
		return row;
	}

	public ArrayList<BuyItem> items = null;
	public class BuyItem
	{
		public String inDay;
		public String amount;
		public String status;
		public String itemReason;
	}

	public static class BuyRowHolder
	{
		public TextView inDayView, amountView, statusView, itemReasonView;
	}
}
