/*
 * List adapter that shows three text lines and a round photo for each member row. When a row has
 * no cached bitmap and a non-empty photoUrl, getView starts an ImageLoadTask. The downloaded image
 * reaches the view only if the view still carries that task as its tag. The bitmap is also stored
 * in the item's photo, so later redraws skip the download.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.common.RoundedImageView;

import app.image.ImageDownloader;
import app.json.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MemberListAdapter extends BaseAdapter {
	public class MemberItem {
		public String id;
		public String line1;
		public String line2;
		public String line3;
		public String photoUrl;
		public String extra;
		public Bitmap photo;
	}

	/**
	 * Throws IndexOutOfBoundsException when position is past the end, as happens after clearItems.
	 */
	public MemberItem getItemAt(int position) {
		return items.get(position);
	}

	// ImageView를 MemberItem에 설정하기 위한 비동기 이미지 로드 Task
	public class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {
		/**
		 * Weak, so a row discarded while the download runs can still be collected.
		 */
		public final WeakReference<ImageView> imageRef;
		/**
		 * The item position at bind time, used to cache the bitmap on that same item.
		 */
		public int position;

		public ImageLoadTask(ImageView view, int position) {
			imageRef = new WeakReference<ImageView>(view);
			this.position = position;
		}

		@Override
		public Bitmap doInBackground(String... urls) {
			return ImageDownloader.downloadBitmap(urls[0]);
		}

		@Override
		public void onPostExecute(Bitmap bitmap) {
			if (isCancelled()) {
				bitmap = null;
			}

			if (imageRef != null) {
				ImageView imageView = imageRef.get();
				// getView gives a recycled row a new tag, so a task whose view now shows another
				// item fails this check and its bitmap is dropped.
				if (imageView != null && imageView.getTag() == this) {
					if (bitmap != null) {
						imageView.setImageBitmap(bitmap);
						// save photo into memory cache
						try {
							// Ignores the exception thrown when the list has shrunk since the task
							// started, for example after clearItems; the bitmap is still shown.
							getItemAt(position).photo = bitmap;
						} catch (Exception e) { 
						}
					} else {
						// A failed download (null) or a cancelled task falls back to the default
						// round user icon.
						ViewUtils.setImageFromResource(imageView, R.drawable.ic_user_round);
					}
				}
			}

		}
	}

	public LayoutInflater inflater;
	public ArrayList<MemberItem> items = null;

	public static class MemberViewHolder {
		public RoundedImageView photoView;
		public TextView line1View;
		public TextView line2View;
		public TextView line3View;
	}

	public void clearItems() {
		items.clear();
		notifyDataSetChanged();
	}

	public MemberListAdapter(Context aContext) {
		// Create LayoutInflater object

		inflater = (LayoutInflater) aContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		items = new ArrayList<MemberItem>();

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View listRowView;
		MemberViewHolder viewHolder;
		if (convertView == null) {

			viewHolder = new MemberViewHolder();

			listRowView = inflater.inflate(R.layout.co_memberlistrow, parent,
					false);

			LinearLayout back = (LinearLayout) listRowView
					.findViewById(R.id.linearlayout_MemberListRow_Back);

			viewHolder.photoView = (RoundedImageView) listRowView
					.findViewById(R.id.roundedimageview_MemberListRow_Photo);
			viewHolder.line1View = (TextView) listRowView
					.findViewById(R.id.textview_MemberListRow_Line1);
			viewHolder.line2View = (TextView) listRowView
					.findViewById(R.id.textview_MemberListRow_Line2);
			viewHolder.line3View = (TextView) listRowView
					.findViewById(R.id.textview_MemberListRow_Line3);

			// save viewHolder in view object
			listRowView.setTag(viewHolder);

		} else {
			listRowView = convertView;
			viewHolder = (MemberViewHolder) convertView.getTag();
		}

		MemberItem itm = items.get(position);
		viewHolder.line1View.setText(itm.line1);
		viewHolder.line2View.setText(itm.line2);
		viewHolder.line3View.setText(itm.line3);

		if (viewHolder.photoView != null) {
			// Clearing the tag first makes any task still running for this recycled row fail its
			// tag check, so it cannot overwrite the photo for the new item.
			viewHolder.photoView.setTag(null);
			if (itm.photo == null) {
				// photoUrl must not be null here; an empty string means no photo and shows the
				// default icon.
				if (!itm.photoUrl.matches("")) {
					ImageLoadTask task = new ImageLoadTask(viewHolder.photoView, position);
					viewHolder.photoView.setTag(task);
					task.execute(itm.photoUrl);
				} else {
					viewHolder.photoView
							.setImageResource(R.drawable.ic_user_round);
				}
			} else {
				viewHolder.photoView.setImageBitmap(itm.photo);
			}
		}

		return listRowView;
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getCount() {
		return items.size();
	}
}
