/*
 * Backs a list of catalog rows, each showing a title and a subtitle. A row is inflated from
 * st_catalogmainrow only when the list offers no recycled view. Its view lookups are kept in a
 * ViewHolder stored as the view's tag, so a reused row is just refilled from items at its
 * position.
 */
package app.catalog.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvanor.mcarman.R;

import java.util.ArrayList;

public class CatalogMainAdapter extends BaseAdapter {
	public LayoutInflater layoutInflater;
	/**
	 * Filled by callers; getCount, getItem and getView all read it by position.
	 */
	public ArrayList<CarItem> items = null;

	public interface RowListener {
	}
	
	public class CarItem {
		public String code;
		public String title;
		public String subtitle;
	}
	
	public static class ViewHolder {
		public TextView titleView;
		public TextView line1View;
	}

	public CatalogMainAdapter(Context context, String str) {
		layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		items = new ArrayList<CarItem>();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the row id, so ids shift whenever rows are added or removed
		// before it.
		return position;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;

		if (view == null) {
			holder = new ViewHolder();

			view = layoutInflater.inflate(R.layout.st_catalogmainrow, parent, false);

			LinearLayout line1Layout = (LinearLayout) view.findViewById(R.id.linearlayout_CatalogMainRow_Back);

			holder.titleView = (TextView) view.findViewById(R.id.textview_CatalogMainRow_Title);
			holder.line1View = (TextView) view.findViewById(R.id.textview_CatalogMainRow_Line1);

			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		// Only title and subtitle are shown; code is not displayed.
		CatalogMainAdapter.CarItem item = items.get(position);

		holder.titleView.setText(item.title);
		holder.line1View.setText(item.subtitle);

		return view;
	}
}
