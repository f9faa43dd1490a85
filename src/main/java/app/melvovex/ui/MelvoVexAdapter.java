/*
 * Backs a ListView of money entries. Callers fill rows with one MelvoVexRow per entry, and getView
 * binds each row's day, remark and two amounts into a row layout. It caches that layout's child
 * views in a RowHolder stored as the view's tag, so recycled views skip the lookups.
 */
package app.melvovex.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvanor.mcarman.R;

import java.text.NumberFormat;
import java.util.ArrayList;

public class MelvoVexAdapter extends BaseAdapter {
	/**
	 * Holds one entry's fields as text; inAmt and outAmt must be integer strings because getView
	 * parses them.
	 */
	public class MelvoVexRow {
		public String moneySeq;
		public String regiDay;
		public String moneyGbn;
		public String seq;
		public String inAmt;
		public String outAmt;
		public String remark;
	}

	public LayoutInflater inflater = null;
	public ArrayList<MelvoVexRow> rows = null;

	public MelvoVexAdapter(Context context) {
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rows = new ArrayList<MelvoVexRow>();
	}

	public static class RowHolder {
		public TextView regiDayView;
		public TextView inAmtView;
		public TextView outAmtView;
		public TextView remarkView;

		public RowHolder() {
		}
	}

	public void clear() {
		rows.clear();
		notifyDataSetChanged();
	}

	public int getCount() {
		return rows.size();
	}

	public Object getItem(int position) {
		return rows.get(position);
	}

	/**
	 * The position doubles as the id, so an entry's id shifts whenever rows before it are removed
	 * or reordered.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View newView = convertView;

		RowHolder holder;

		// Only a freshly inflated view looks up its children; a recycled view must carry the
		// RowHolder tag set here, so every convertView passed in must come from this adapter.
		if (newView == null) {
			newView = inflater
					.inflate(R.layout.cb_carbookdetailrow, parent, false);

			holder = new RowHolder();

			LinearLayout linear = (LinearLayout) newView
					.findViewById(R.id.linearlayout_carbookrow_back);

			holder.regiDayView = (TextView) newView
					.findViewById(R.id.textview_carbookrow_regiday);
			holder.inAmtView = (TextView) newView
					.findViewById(R.id.textview_carbookrow_inamt);
			holder.outAmtView = (TextView) newView
					.findViewById(R.id.textview_carbookrow_outamt);
			holder.remarkView = (TextView) newView
					.findViewById(R.id.textview_carbookrow_remark);

			newView.setTag(holder);
		} else {
			holder = (RowHolder) newView.getTag();
		}

		MelvoVexRow row = rows.get(position);
		NumberFormat nf = NumberFormat.getNumberInstance();
		holder.regiDayView.setText(row.regiDay);
		holder.remarkView.setText(row.remark);
		// Amounts are parsed, then grouped by the default locale, e.g. "1500000" shows as
		// "1,500,000" in an English locale; empty or non-numeric text throws
		// NumberFormatException.
		holder.inAmtView.setText(nf.format(Integer.parseInt(row.inAmt)));
		holder.outAmtView.setText(nf.format(Integer.parseInt(row.outAmt)));

		return newView;
	}
}
