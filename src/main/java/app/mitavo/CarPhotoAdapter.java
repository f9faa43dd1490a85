/*
 * Adapts a list of CarItem objects to rows showing a move icon, a title and a photo. It uses the
 * view-holder pattern: a new row is inflated only when no recycled view is supplied, and its child
 * views are cached in a ViewHolder stored as the row's tag. Each bind then reads the item at the
 * position and fills the cached views.
 */
package app.mitavo;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvanor.mcarman.R;

import java.util.ArrayList;

public class CarPhotoAdapter extends BaseAdapter {

	public LayoutInflater inflater;

	public ArrayList<CarItem> items = null;



	/**
	 * Caches a row's child views so a recycled row skips the findViewById lookups.
	 */
	public static class ViewHolder {
		public ImageView moveButton;
		public TextView nameView;
		public ImageView photoView;
	}

	/**
	 * The list is kept by reference, not copied, so changes made by the caller show in the rows
	 * after the adapter is refreshed.
	 */
	public CarPhotoAdapter(Context context, ArrayList<CarItem> items) {
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.items = items;
	}

	@Override
	public int getCount() {
		// items must be non-null here, or getCount throws.
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so after the list is reordered an id points to whatever
		// item now sits at that position.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		View row = null;
		// A null convertView means no recycled row is available: inflate one and attach a fresh
		// holder as its tag so later reuse can recover it.
		if (convertView == null) {
			holder = new ViewHolder();
			row = inflater.inflate(R.layout.sm_mycarphotoorderrow, parent, false);
			FrameLayout back = (FrameLayout) row.findViewById(R.id.framelayout_photolistrow_back);

			holder.moveButton = (ImageView) row.findViewById(R.id.imageview_photolistrow_move);

			holder.photoView = (ImageView) row.findViewById(R.id.imageview_photolistrow_image);

			holder.nameView = (TextView) row.findViewById(R.id.textview_photolistrow_name);

			row.setTag(holder);
		} else {
			row = convertView;
			holder = (ViewHolder) row.getTag();
		}

		CarItem item = items.get(position);
		// The move icon's tag is set to the row position on every bind, so a recycled row never
		// keeps its old index.
		holder.moveButton.setTag(position);
		holder.nameView.setText(item.title);
		// findViewById returns null when the layout has no such id, so the photo is only set if
		// the view exists.
		if(holder.photoView != null) {
			// A missing bitmap shows the small placeholder drawable instead.
			if(item.image == null) {
				holder.photoView.setImageResource(R.drawable.co_noimage_small);
			} else {
				holder.photoView.setImageBitmap(item.image);
			}
		}
		return row;

	}
}
