/*
 * Backs a message list from items: getView inflates or recycles a row, keeps its child views in a
 * RowHolder tag and binds one MessageItem to it. A row's checkbox writes "1" or "0" back into that
 * item's deleteChecked, and photo clicks go to listener with the row position as the view tag. A
 * photo comes from the item's cached bitmap, a fixed drawable, or a RowImageTask that downloads
 * the URL and stores the bitmap on the item. The running task is tagged on the photo view under
 * the photo view id, so a recycled view drops results meant for another item.
 */
package app.mitavo;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.common.RoundedImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import app.json.ViewUtils;
import app.image.ImageDownloader;

/**
 * 쪽지 어댑터
 */
@SuppressWarnings("deprecation")
public class MessageBoxAdapter extends BaseAdapter {

	// 메시지 목록
	public ArrayList<MessageItem> items = null;
	// 레이아웃 인플레이터
	public LayoutInflater inflater;
	/**
	 * Photo clicks are forwarded only when this is non-null.
	 */
	public RowListener listener;

	/**
	 * Receives the clicked photo view; its tag holds the row position set in getView.
	 */
	public interface RowListener {
		void process(View v);
	}

	/**
	 * 생성자
	 */
	public MessageBoxAdapter(Context ctx) {
		inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		items = new ArrayList<MessageItem>();
	}

	/**
	 * 현재 어댑터가 가지고 있는 item 객체들을 모두 삭제한다.
	 */
	public void clear() {
		items.clear();
		// Without the notify the list would keep drawing old rows while getCount already returns
		// 0.
		notifyDataSetChanged();
	}

	/**
	 * 지정한 위치에 있는 항목을 리턴함
	 */
	public MessageItem itemAt(int position) {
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
		// The id is just the position, so ids shift when items are removed or reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// 현재 데이터 얻어오기
		MessageItem item = items.get(position);
		// 행 뷰 얻어오기
		RowHolder rowHolder;
		View row;
		if (convertView == null) {
			rowHolder = new RowHolder();
			// attachToRoot is false because the ListView adds the returned row itself.
			row = inflater.inflate(R.layout.sm_messageboxrow, parent, false);
			
			rowHolder.photoView = (RoundedImageView) row.findViewById(R.id.roundedimageview_singrow_photo);
			rowHolder.titleView = (TextView) row.findViewById(R.id.textview_singrow_title);
			rowHolder.line1View = (TextView) row.findViewById(R.id.textview_singrow_line1);
			rowHolder.timeView = (TextView) row.findViewById(R.id.textview_singrow_time);
			rowHolder.newBadge = (FrameLayout) row.findViewById(R.id.framelayout_singrow_new);
			rowHolder.deleteBox = (CheckBox) row.findViewById(R.id.checkbox_singrow_checkdelete);
			
			// The holder rides on the row, so later binds of a recycled row skip findViewById.
			row.setTag(rowHolder);
		} else {
			// convertView null 이 아닌 경우 기존의 컨텐츠를 Recycle 한다.
			rowHolder = (RowHolder) convertView.getTag();
			row = convertView;
		}
		
		// 사진 클릭 처리
		rowHolder.photoView.setTag(position);
		rowHolder.photoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.process(v);
				}
			}
		});
		rowHolder.titleView.setText(item.title);
		rowHolder.line1View.setText(item.line1);
		rowHolder.timeView.setText(item.time);
		
		rowHolder.deleteBox.setTag(position);
		
		rowHolder.deleteBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (buttonView.getId() == R.id.checkbox_singrow_checkdelete) {
					// The position is read from the box's tag when the event fires, and that tag
					// is set on each bind, so the write lands on the item bound now, also when
					// setChecked below fires this listener.
					int deleteboxPos = (Integer) buttonView.getTag();
					if (isChecked){
						items.get(deleteboxPos).deleteChecked = "1";
					} else {
						items.get(deleteboxPos).deleteChecked = "0";
					}
				}
			} 
		});
		
		// matches("") is true only for an empty string: "" hides the box, "1" shows it checked and
		// any other value shows it unchecked.
		if (item.deleteChecked.matches("")) {
			rowHolder.deleteBox.setVisibility(View.GONE);
		} else {
			rowHolder.deleteBox.setVisibility(View.VISIBLE);
			rowHolder.deleteBox.setChecked(item.deleteChecked.matches("1"));
		}

		// newCount must parse as an integer: "3" shows the badge, "0" hides it, and a non-numeric
		// string throws NumberFormatException.
		if (Integer.valueOf(item.newCount) > 0) {
			rowHolder.newBadge.setVisibility(View.VISIBLE);
		} else {
			rowHolder.newBadge.setVisibility(View.GONE);
		}

		if (rowHolder.photoView != null) {
			// This second tag, keyed by the photo view id, holds the RowImageTask running for this
			// view, if any.
			Object pending = rowHolder.photoView.getTag(R.id.roundedimageview_singrow_photo);
			// A task started for another item means the view was recycled; clearing the tag makes
			// that task drop its result in onPostExecute and lets a new load start here.
			if (pending instanceof RowImageTask && ((RowImageTask) pending).item != item) {
				rowHolder.photoView.setTag(R.id.roundedimageview_singrow_photo, null);
				pending = null;
			}
			if (item.photo == null) {
				if (!item.photoUrl.matches("")) {
					// 사진 URL이 있으면 비동기로 로딩
					if (pending == null) {
						// Placeholder shown until the download finishes.
						rowHolder.photoView.setImageResource(R.drawable.ic_user_round);
						RowImageTask imageLoader = new RowImageTask(rowHolder.photoView, position);
						rowHolder.photoView.setTag(R.id.roundedimageview_singrow_photo, imageLoader);
						imageLoader.execute(item.photoUrl);
					}
				} else {
					// With no URL, type "0" gets one fixed icon and every other type the default
					// user icon.
					if (item.type.matches("0")) {
						rowHolder.photoView.setImageResource(R.drawable.ic_mcarman);
					} else {
						rowHolder.photoView.setImageResource(R.drawable.ic_user_round);
					}
				}
			} else {
				// Bitmap cached on the item by an earlier RowImageTask.
				rowHolder.photoView.setImageBitmap(item.photo);
			}
		}
		
		return row;
	}
	
	public static class RowHolder {
		public RoundedImageView photoView;
		public TextView titleView;
		public TextView line1View;
		public TextView timeView;
		public FrameLayout newBadge;
		public CheckBox deleteBox;
	}

	/**
	 * Plain string record; deleteChecked and newCount must be non-null because getView calls
	 * matches and Integer.valueOf on them.
	 */
	public class MessageItem {
		public String photoUrl;
		public Bitmap photo;
		public String title;
		public String line1;
		public String line2;
		public String time;
		public String type;
		public String code;
		public String newCount;
		public String deleteChecked;
		public String name;
		public String regiName;
		public String mobileNo;
		public String area;
		public String shopName;
		public String email;
		public String mobileIdx;
		public String city;
		public String calvovioName;
		public String memberKindName;
	}

	/**
	 * Caches the loaded bitmap on the item it was started for, so later binds skip the load.
	 * The try guards the cache write.
	 */
	public class RowImageTask extends AsyncTask<String, Integer, Bitmap> {

		public final WeakReference<ImageView> imageRef;
		public int position;
		/**
		 * Captured at construction, so the bitmap is cached on the item that sat at position then,
		 * even if the list changes during the download.
		 */
		final MessageItem item;

		public RowImageTask(ImageView imageView, int position) {
			imageRef = new WeakReference<ImageView>(imageView);
			this.position = position;
			this.item = itemAt(position);
		}

		@Override
		public Bitmap doInBackground(String... photoUrl) {
			// Runs off the main thread; only the first URL is used.
			return ImageDownloader.downloadBitmap(photoUrl[0]);
		}

		@Override
		public void onPostExecute(Bitmap bitmap) {
			if (isCancelled()) {
				// A cancelled load is treated like a failed one and falls through to the default
				// icon.
				bitmap = null;
			}

			if (imageRef != null) {
				ImageView imageView = imageRef.get();
				// If the view's tag no longer points to this task, another bind has taken the
				// view, so nothing is drawn and the item's cache is left alone.
				if (imageView != null && imageView.getTag(R.id.roundedimageview_singrow_photo) != this) {
					imageView = null;
				}
				if (imageView != null) {
					// Clearing the tag lets a later bind start a new load when this one failed.
					imageView.setTag(R.id.roundedimageview_singrow_photo, null);
					if (bitmap != null) {
						imageView.setImageBitmap(bitmap);
						try {
							item.photo = bitmap;
						} catch (Exception e) {
						}
					} else {
						// item.photo stays null here, so the next bind of this item tries the
						// download again.
						ViewUtils.setImageFromResource(imageView, R.drawable.ic_user_round);
					}
				}
			}
		}
	}

}
