/*
 * Backs a list view whose rows each show ten columns of high, mid and low price strings. Callers
 * fill the public items list with PriceInfo objects. getView inflates a row layout once and caches
 * its thirty TextViews in a ViewHolder stored as the row's tag. On every bind it writes each cell
 * from the matching PriceInfo field. clearItems empties the list and tells the list view to
 * redraw.
 */
package app.usedcar.price;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.json.ViewUtils;

import com.syvanor.mcarman.R;

import java.util.ArrayList;

public class UsedCarPriceAdapter extends BaseAdapter {
	
	/**
	 * Non-static inner class, so instances are created through an adapter instance (adapter.new
	 * PriceInfo()). Every field must be non-null before its row is drawn, since getView calls
	 * matches on each one; the string "0" marks an empty cell.
	 */
	public class PriceInfo {
		public String highPrice0, midPrice0, lowPrice0;
		public String highPrice1, midPrice1, lowPrice1;
		public String highPrice2, midPrice2, lowPrice2;
		public String highPrice3, midPrice3, lowPrice3;
		public String highPrice4, midPrice4, lowPrice4;
		public String highPrice5, midPrice5, lowPrice5;
		public String highPrice6, midPrice6, lowPrice6;
		public String highPrice7, midPrice7, lowPrice7;
		public String highPrice8, midPrice8, lowPrice8;
		public String highPrice9, midPrice9, lowPrice9;
	}
	
	/**
	 * Caches one inflated row's thirty TextViews so findViewById runs only when a row is first
	 * inflated, not on each rebind; suffix N pairs with the PriceInfo fields of suffix N.
	 */
	public static class ViewHolder {
		public TextView highView0, midView0, lowView0;
		public TextView highView1, midView1, lowView1;
		public TextView highView2, midView2, lowView2;
		public TextView highView3, midView3, lowView3;
		public TextView highView4, midView4, lowView4;
		public TextView highView5, midView5, lowView5;
		public TextView highView6, midView6, lowView6;
		public TextView highView7, midView7, lowView7;
		public TextView highView8, midView8, lowView8;
		public TextView highView9, midView9, lowView9;
	}
	
	/**
	 * Taken once in the constructor from the context's layout inflater service and used only by
	 * getView.
	 */
	public LayoutInflater inflater;
	/**
	 * Read by getCount, getItem and getView. Only clearItems calls notifyDataSetChanged, so code
	 * that adds items must notify the adapter itself for the list to redraw.
	 */
	public ArrayList<PriceInfo> items = new ArrayList<PriceInfo>();
	
	public UsedCarPriceAdapter(Context context)
	{
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Notifying right after clearing makes the attached list view drop all rows at once instead of
	 * drawing positions that no longer exist.
	 */
	public void clearItems()
	{
		items.clear();
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount()
	{
		return items.size();
	}

	@Override
	public Object getItem(int position)
	{
		return items.get(position);
	}

	/**
	 * The position doubles as the id, so ids are not stable: after a refill, position 3 keeps id 3
	 * even if it holds a different PriceInfo.
	 */
	@Override
	public long getItemId(int position)
	{
		return position;
	}

	/**
	 * Reuses convertView when the list offers one, otherwise inflates a fresh row and builds its
	 * holder, then writes all thirty cells either way.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		PriceInfo item = items.get(position);
		ViewHolder holder;
		
		if (convertView == null) {
			holder = new ViewHolder();
			// Passing parent with attachToRoot false gives the row the parent's layout params
			// while leaving the list view to add the returned view itself.
			convertView = inflater.inflate(R.layout.up_usedcarpricerow, parent, false);
			
			// Ids H0, M0, L0 fill highView0, midView0 and lowView0; the same pattern repeats
			// through column 9.
			holder.highView0 = (TextView) convertView.findViewById(R.id.textview_UsedCarPrice_H0);
			holder.midView0 = (TextView) convertView.findViewById(R.id.textview_UsedCarPrice_M0);
			holder.lowView0 = (TextView) convertView.findViewById(R.id.textview_UsedCarPrice_L0);
			
			holder.highView1 = (TextView) convertView.findViewById(R.id.textview_UsedCarPrice_H1);
			holder.midView1 = (TextView) convertView.findViewById(R.id.textview_UsedCarPrice_M1);
			holder.lowView1 = (TextView) convertView.findViewById(R.id.textview_UsedCarPrice_L1);
			
			holder.highView2 = (TextView) convertView.findViewById(R.id.textview_UsedCarPrice_H2);
			holder.midView2 = (TextView) convertView.findViewById(R.id.textview_UsedCarPrice_M2);
			holder.lowView2 = (TextView) convertView.findViewById(R.id.textview_UsedCarPrice_L2);

			holder.highView3 = (TextView) convertView.findViewById(R.id.textview_UsedCarPrice_H3);
			holder.midView3 = (TextView) convertView.findViewById(R.id.textview_UsedCarPrice_M3);
			holder.lowView3 = (TextView) convertView.findViewById(R.id.textview_UsedCarPrice_L3);
			
			holder.highView4 = (TextView) convertView.findViewById(R.id.textview_UsedCarPrice_H4);
			holder.midView4 = (TextView) convertView.findViewById(R.id.textview_UsedCarPrice_M4);
			holder.lowView4 = (TextView) convertView.findViewById(R.id.textview_UsedCarPrice_L4);

			holder.highView5 = (TextView) convertView.findViewById(R.id.textview_UsedCarPrice_H5);
			holder.midView5 = (TextView) convertView.findViewById(R.id.textview_UsedCarPrice_M5);
			holder.lowView5 = (TextView) convertView.findViewById(R.id.textview_UsedCarPrice_L5);
			
			holder.highView6 = (TextView) convertView.findViewById(R.id.textview_UsedCarPrice_H6);
			holder.midView6 = (TextView) convertView.findViewById(R.id.textview_UsedCarPrice_M6);
			holder.lowView6 = (TextView) convertView.findViewById(R.id.textview_UsedCarPrice_L6);

			holder.highView7 = (TextView) convertView.findViewById(R.id.textview_UsedCarPrice_H7);
			holder.midView7 = (TextView) convertView.findViewById(R.id.textview_UsedCarPrice_M7);
			holder.lowView7 = (TextView) convertView.findViewById(R.id.textview_UsedCarPrice_L7);
			
			holder.highView8 = (TextView) convertView.findViewById(R.id.textview_UsedCarPrice_H8);
			holder.midView8 = (TextView) convertView.findViewById(R.id.textview_UsedCarPrice_M8);
			holder.lowView8 = (TextView) convertView.findViewById(R.id.textview_UsedCarPrice_L8);

			holder.highView9 = (TextView) convertView.findViewById(R.id.textview_UsedCarPrice_H9);
			holder.midView9 = (TextView) convertView.findViewById(R.id.textview_UsedCarPrice_M9);
			holder.lowView9 = (TextView) convertView.findViewById(R.id.textview_UsedCarPrice_L9);
			
			// The tag set here is what the else branch reads back when the list hands in a
			// recycled row.
			convertView.setTag(holder);
		} else {
			// A recycled row still shows the previous item's text, which is why every cell below
			// is written, with an else branch that clears instead of skipping.
			holder = (ViewHolder) convertView.getTag();
		}
		
		/** high / mid / low price per column; "0" means no price to show **/
		if(!item.highPrice0.matches("0"))			ViewUtils.appendAndShowText(ViewUtils.newStringBuilder("상: "), item.highPrice0, holder.highView0); else holder.highView0.setText("");
		// matches tests the whole string against the pattern "0", so only exactly "0" is blanked:
		// "0" gives an empty cell, while "00" or "0 " would be shown with a label. Otherwise a
		// builder seeded with the label goes to ViewUtils.appendAndShowText together with the
		// price and the target view.
		if(!item.midPrice0.matches("0"))				ViewUtils.appendAndShowText(ViewUtils.newStringBuilder("중: "), item.midPrice0, holder.midView0); else holder.midView0.setText("");
		// The three labels "상: ", "중: ", "하: " stand for high, mid and low, and every column uses
		// the same three.
		if(!item.lowPrice0.matches("0"))				ViewUtils.appendAndShowText(ViewUtils.newStringBuilder("하: "), item.lowPrice0, holder.lowView0); else holder.lowView0.setText("");
		
		// Columns 1 to 8 repeat column 0's rule with their own fields and views; changing the
		// blank rule means editing all thirty lines alike.
		if(!item.highPrice1.matches("0"))			ViewUtils.appendAndShowText(ViewUtils.newStringBuilder("상: "), item.highPrice1, holder.highView1); else holder.highView1.setText("");
		if(!item.midPrice1.matches("0"))				ViewUtils.appendAndShowText(ViewUtils.newStringBuilder("중: "), item.midPrice1, holder.midView1); else holder.midView1.setText("");
		if(!item.lowPrice1.matches("0"))				ViewUtils.appendAndShowText(ViewUtils.newStringBuilder("하: "), item.lowPrice1, holder.lowView1); else holder.lowView1.setText("");
		
		if(!item.highPrice2.matches("0"))			ViewUtils.appendAndShowText(ViewUtils.newStringBuilder("상: "), item.highPrice2, holder.highView2); else holder.highView2.setText("");
		if(!item.midPrice2.matches("0"))				ViewUtils.appendAndShowText(ViewUtils.newStringBuilder("중: "), item.midPrice2, holder.midView2); else holder.midView2.setText("");
		if(!item.lowPrice2.matches("0"))				ViewUtils.appendAndShowText(ViewUtils.newStringBuilder("하: "), item.lowPrice2, holder.lowView2); else holder.lowView2.setText("");
		
		if(!item.highPrice3.matches("0"))			ViewUtils.appendAndShowText(ViewUtils.newStringBuilder("상: "), item.highPrice3, holder.highView3); else holder.highView3.setText("");
		if(!item.midPrice3.matches("0"))				ViewUtils.appendAndShowText(ViewUtils.newStringBuilder("중: "), item.midPrice3, holder.midView3); else holder.midView3.setText("");
		if(!item.lowPrice3.matches("0"))				ViewUtils.appendAndShowText(ViewUtils.newStringBuilder("하: "), item.lowPrice3, holder.lowView3); else holder.lowView3.setText("");
		
		if(!item.highPrice4.matches("0"))			ViewUtils.appendAndShowText(ViewUtils.newStringBuilder("상: "), item.highPrice4, holder.highView4); else holder.highView4.setText("");
		if(!item.midPrice4.matches("0"))				ViewUtils.appendAndShowText(ViewUtils.newStringBuilder("중: "), item.midPrice4, holder.midView4); else holder.midView4.setText("");
		if(!item.lowPrice4.matches("0"))				ViewUtils.appendAndShowText(ViewUtils.newStringBuilder("하: "), item.lowPrice4, holder.lowView4); else holder.lowView4.setText("");
		
		if(!item.highPrice5.matches("0"))			ViewUtils.appendAndShowText(ViewUtils.newStringBuilder("상: "), item.highPrice5, holder.highView5); else holder.highView5.setText("");
		if(!item.midPrice5.matches("0"))				ViewUtils.appendAndShowText(ViewUtils.newStringBuilder("중: "), item.midPrice5, holder.midView5); else holder.midView5.setText("");
		if(!item.lowPrice5.matches("0"))				ViewUtils.appendAndShowText(ViewUtils.newStringBuilder("하: "), item.lowPrice5, holder.lowView5); else holder.lowView5.setText("");
		
		if(!item.highPrice6.matches("0"))			ViewUtils.appendAndShowText(ViewUtils.newStringBuilder("상: "), item.highPrice6, holder.highView6); else holder.highView6.setText("");
		if(!item.midPrice6.matches("0"))				ViewUtils.appendAndShowText(ViewUtils.newStringBuilder("중: "), item.midPrice6, holder.midView6); else holder.midView6.setText("");
		if(!item.lowPrice6.matches("0"))				ViewUtils.appendAndShowText(ViewUtils.newStringBuilder("하: "), item.lowPrice6, holder.lowView6); else holder.lowView6.setText("");
		
		if(!item.highPrice7.matches("0"))			ViewUtils.appendAndShowText(ViewUtils.newStringBuilder("상: "), item.highPrice7, holder.highView7); else holder.highView7.setText("");
		if(!item.midPrice7.matches("0"))				ViewUtils.appendAndShowText(ViewUtils.newStringBuilder("중: "), item.midPrice7, holder.midView7); else holder.midView7.setText("");
		if(!item.lowPrice7.matches("0"))				ViewUtils.appendAndShowText(ViewUtils.newStringBuilder("하: "), item.lowPrice7, holder.lowView7); else holder.lowView7.setText("");
	
		if(!item.highPrice8.matches("0"))			ViewUtils.appendAndShowText(ViewUtils.newStringBuilder("상: "), item.highPrice8, holder.highView8); else holder.highView8.setText("");
		if(!item.midPrice8.matches("0"))				ViewUtils.appendAndShowText(ViewUtils.newStringBuilder("중: "), item.midPrice8, holder.midView8); else holder.midView8.setText("");
		if(!item.lowPrice8.matches("0"))				ViewUtils.appendAndShowText(ViewUtils.newStringBuilder("하: "), item.lowPrice8, holder.lowView8); else holder.lowView8.setText("");
		
		// Column 9 is the last; adding a column needs a new field trio in PriceInfo and
		// ViewHolder, three lookups in the inflate branch and three lines here.
		if(!item.highPrice9.matches("0"))			ViewUtils.appendAndShowText(ViewUtils.newStringBuilder("상: "), item.highPrice9, holder.highView9); else holder.highView9.setText("");
		if(!item.midPrice9.matches("0"))				ViewUtils.appendAndShowText(ViewUtils.newStringBuilder("중: "), item.midPrice9, holder.midView9); else holder.midView9.setText("");
		if(!item.lowPrice9.matches("0"))				ViewUtils.appendAndShowText(ViewUtils.newStringBuilder("하: "), item.lowPrice9, holder.lowView9); else holder.lowView9.setText("");
		// The same view comes back whether it was inflated or recycled, carrying its holder tag
		// and all thirty cells set for this position.
		return convertView;
	}
	
}
