/*
 * Backs a list of customer rows in which each row shows a checkbox bound to the item's selected
 * flag, the title and line1 text, a colored state label and a photo. getView reuses rows through
 * an ItemViewHolder kept in the view's tag. When an item has an image URL but no cached bitmap,
 * getView starts a PhotoLoadTask. The task downloads on a background thread, draws the result only
 * if the view's tag still points at that task, and stores the bitmap in the item so later getView
 * calls show it directly.
 */
package app.mitavo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.common.RoundedImageView;

import app.json.ViewUtils;
import app.image.ImageDownloader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CustomerAdapter extends BaseAdapter {
	public LayoutInflater inflater;
	/**
	 * Rows in display order; a position indexes this list directly, and the task and checkbox
	 * listener both look items up by position.
	 */
	public ArrayList<CustomerItem> items = null;

	public CustomerAdapter(Context c) {
		inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		items = new ArrayList<CustomerItem>();
	}

	public static class ItemViewHolder {
		public CheckBox checkBox;
		public RoundedImageView photoView;
		public TextView stateView, nameView, telView;
	}

	public void clearItems() {
		items.clear();
		// Without this notification the list keeps drawing the removed rows.
		notifyDataSetChanged();
	}

	public CustomerItem getItemAt(int position) {
		return items.get(position);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so an item's id changes when rows before it are removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemViewHolder holder;
		View v;
		// A row is inflated only when no recycled view is offered; a recycled view already carries
		// its holder in the tag, so no lookups are repeated.
		if (convertView == null) {
			holder = new ItemViewHolder();

			v = inflater.inflate(R.layout.sm_mykbgrouprow, parent, false);
			LinearLayout backLinearLayout = (LinearLayout)v.findViewById(R.id.linearlayout_singrow_back);
			holder.checkBox = (CheckBox)v.findViewById(R.id.checkbox_singrow_check);
			holder.photoView = (RoundedImageView)v.findViewById(R.id.roundedimageview_singrow_photo);
			holder.stateView = (TextView)v.findViewById(R.id.textview_singrow_state);
			holder.nameView = (TextView)v.findViewById(R.id.textview_singrow_name);
			holder.telView = (TextView)v.findViewById(R.id.textview_singrow_tel);

			v.setTag(holder);
		} else {
			v = convertView;
			holder = (ItemViewHolder)v.getTag();
		}

		CustomerItem item = items.get(position);

		// Recycled checkboxes move between rows, so the tag is refreshed on every bind before the
		// listener can fire.
		holder.checkBox.setTag(Integer.valueOf(position));

		// keep the item's selection in sync with its checkbox
		holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (buttonView.getId() == R.id.checkbox_singrow_check) {
						CustomerItem tmpItem = items.get(((Integer)(buttonView.getTag())).intValue());
						tmpItem.selected = isChecked ? "1" : "0";
					}
				}
		});

		// The listener and tag are already set for this row, so any change fired here writes to
		// the current item, not the row this view showed before, and the value written only
		// normalises item.selected to "1" or "0".
		holder.checkBox.setChecked(item.selected.matches("1"));

		holder.nameView.setText(item.title);
		holder.telView.setText(item.line1);
		// A null state counts as empty. These literals hold no regex metacharacters, so matches
		// acts as exact equality. The else branch must clear both text and background (fully
		// transparent ARGB), or a recycled view keeps the previous row's label.
		if ((item.state == null ? "" : item.state).matches("신청")) {

			holder.stateView.setText(item.state);
			holder.stateView.setBackgroundColor(Color.parseColor("#E0E7313E"));
		} else if ((item.state == null ? "" : item.state).matches("접수")) {
			holder.stateView.setText(item.state);
			holder.stateView.setBackgroundColor(Color.parseColor("#E07CC23B"));
		} else {
			holder.stateView.setText("");
			holder.stateView.setBackgroundColor(Color.parseColor("#00000000"));
		}


		if (holder.photoView != null) {
			// The view remembers its latest download, so an older one does not overwrite it.
			holder.photoView.setTag(null);
			// A cached bitmap is drawn at once. An image URL shows the placeholder while a
			// download runs. An empty URL shows only the placeholder.
			if (item.photo == null) {
				if (!item.imageUrl.matches("")) {
					PhotoLoadTask task = new PhotoLoadTask(holder.photoView, position);
					holder.photoView.setTag(task);
					holder.photoView.setImageResource(R.drawable.ic_user_round);
					task.execute(item.imageUrl);
				} else {
					holder.photoView.setImageResource(R.drawable.ic_user_round);
				}
			} else {
				holder.photoView.setImageBitmap(item.photo);
			}
		}

		return v;
	}

	public class CustomerItem {
		public String mobileIdx, selected;
		public String imageUrl;
		public Bitmap photo;
		public String regiName, state;
		public String title, line1;
		public String mobileNo;
	}

	/**
	 * Holds the view weakly so a slow download does not keep a discarded row reachable; position
	 * picks the item that receives the bitmap.
	 */
	public class PhotoLoadTask extends AsyncTask<String, Void, Bitmap> {
		public final WeakReference<ImageView> imageViewRef;
		public int position;

		public PhotoLoadTask(ImageView imageView, int position) {
			imageViewRef = new WeakReference<>(imageView);
			this.position = position;
		}

		@Override
			public Bitmap doInBackground(String... pUrl) {
				return ImageDownloader.downloadBitmap(pUrl[0]);
			}

		@Override
			public void onPostExecute(Bitmap bitmap) {
				// A cancelled task is treated like a failed download.
				if (isCancelled()) {
					bitmap = null;
				}
				if (imageViewRef != null) {
					ImageView imageView = imageViewRef.get();
					if (imageView != null) {
						if (bitmap != null) {
							// Only the newest task started for this view may draw, since the view
							// may now show another row.
							if (imageView.getTag() == this) {
								imageView.setImageBitmap(bitmap);
							}
							// The bitmap is cached even when it is not drawn. getItemAt throws if
							// the list shrank meanwhile (for example after clearItems), and that
							// exception is ignored.
							try {
								CustomerItem item;
								item = getItemAt(position);
								item.photo = bitmap;
							} catch (Exception ex) {
							}
						} else if (imageView.getTag() == this) {
							ViewUtils.setImageFromResource(imageView, R.drawable.ic_user_round);
						}

					}
				}
			}
	}
}
