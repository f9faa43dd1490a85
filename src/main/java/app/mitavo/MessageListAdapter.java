/*
 * Adapter that turns a list of MessageItem rows into list rows showing a photo, name, phone number
 * and a coloured state label, reusing row views through ViewHolder. Photos are downloaded by
 * ImageLoadTask and cached on the item. The photo view's tag holds the bound item, so a finished
 * download is applied only if that view still shows the same row. Taps on a row's info button go
 * to clickListener, with the row position in the button's tag.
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.common.RoundedImageView;

import app.image.ImageDownloader;
import app.json.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MessageListAdapter extends BaseAdapter {

	public interface ItemActionListener {
		void onPopupInfoClick(View v);
	}

	public ArrayList<MessageItem> items = null;
	public LayoutInflater inflater = null;
	public ItemActionListener clickListener;

	public MessageListAdapter(Context aContext) {
		inflater = (LayoutInflater) aContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		items = new ArrayList<MessageItem>();
	}

	public void clear() {
		items.clear();
		notifyDataSetChanged();
	}

	public MessageItem getMessage(int position) {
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
		// The position doubles as the id, so ids do not stay the same across clear() or a refill.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View v = convertView;
		// A new view is inflated and its children are looked up once; a reused view gets its
		// holder back from its tag.
		if(v == null) {
			holder = new ViewHolder();
			v = inflater.inflate(R.layout.sm_mykbcustomerrow, parent, false);
			LinearLayout layoutBack = (LinearLayout)v.findViewById(R.id.linearlayout_singrow_back);  
			holder.photoView = (RoundedImageView) v.findViewById(R.id.roundedimageview_singrow_photo);
			holder.stateView = (TextView) v.findViewById(R.id.textview_singrow_state);
			holder.nameView = (TextView) v.findViewById(R.id.textview_singrow_name);
			holder.telView = (TextView) v.findViewById(R.id.textview_singrow_tel);
			holder.infoButton = (ImageButton) v.findViewById(R.id.imagebutton_singrow_info);
			v.setTag(holder);
		} else {
			holder = (ViewHolder)v.getTag();
		}

		MessageItem row = items.get(position);
		holder.nameView.setText(row.title);
		holder.telView.setText(row.telNo);

		// the row position travels with the button so the handler can find the item
		holder.infoButton.setTag(position);
		// A fresh listener is made on every bind. It reads clickListener at click time, so a
		// listener set after binding still receives taps.
		holder.infoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(clickListener != null)  clickListener.onPopupInfoClick(v);
			}
		});

		// A null state is treated as empty. Only the two listed state strings get a label and
		// background; every other value clears both, which a recycled view needs so it does not
		// keep the previous row's label.
		String state = row.state != null ? row.state : "";
		if(state.matches("신청")) {
			holder.stateView.setText(row.state);
			holder.stateView.setBackgroundColor(Color.parseColor("#E0E7313E"));
		} else if(state.matches("접수")) {
			holder.stateView.setText(row.state);
			holder.stateView.setBackgroundColor(Color.parseColor("#E07CC23B"));
		} else {
			holder.stateView.setText("");
			holder.stateView.setBackgroundColor(Color.parseColor("#00000000"));
		}
		
		if(holder.photoView != null) {
			// Tagging the view with its row lets ImageLoadTask discard a result if the view has
			// since been bound to another row.
			holder.photoView.setTag(row);
			if(row.photo == null) {
				// With no cached bitmap, a non-empty URL starts a download and an empty one shows
				// the default round user icon.
				if(!row.photoUrl.matches(""))
				{
				    new ImageLoadTask(holder.photoView, position).execute(row.photoUrl);
				}
				else
				{
					holder.photoView.setImageResource(R.drawable.ic_user_round);
				}
			} else {
				holder.photoView.setImageBitmap(row.photo);
			}
		}
		return v;
	}

	public class MessageItem
	{
		public String mobileIdx;  //회원 번호
		public String talkMobileIdx;
		public String regiName;   //등록 이름
		public String mobileNo;   //휴대폰 번호
		public String city;       //시/도
		public String area;       //지역
		public String calvovioName;  //단지
		public String shopName;   //업체명
		public String email;      //이메일
		public String memberKind; //회원타입
		public String state;      //상태 : 신청/접수
		public String reqDay;     //신청일
		public String sendDay;    //발송일
		public String confirmDay; //접수일
		
		public String photoUrl;  //회원사진
		public Bitmap photo;     //비트맵
		
		public String telNo;     //목록에 표시되는 전화번호
		public String title;     //목록에 표시되는 이름
	}

	public static class ViewHolder
	{
		public RoundedImageView photoView;
		public TextView nameView;
		public TextView telView;
		public TextView stateView;
		public ImageButton infoButton;
	}

	/**
	 * Downloads one photo off the UI thread. It applies the photo only if the view still exists
	 * and is still tagged with the item captured at construction.
	 */
	public class ImageLoadTask extends AsyncTask<String, Void, Bitmap>
	{
		public final WeakReference<ImageView> imageViewRef;
		public int position;
		private final MessageItem item;

		public ImageLoadTask(ImageView imageView, int position) {
			imageViewRef = new WeakReference<ImageView>(imageView);
			this.position = position;
			this.item = items.get(position);
		}

		@Override
		public Bitmap doInBackground(String... params) {
			return ImageDownloader.downloadBitmap(params[0]);
		}

		@Override
		public void onPostExecute(Bitmap bitmap) {
			// A cancelled task is treated like a failed download, so the view falls back to the
			// default icon.
			if(isCancelled())  bitmap = null;

			if(imageViewRef != null) {
				ImageView imageView = imageViewRef.get();
				if(imageView != null && imageView.getTag() == item) {

					if (bitmap != null)
					{
						imageView.setImageBitmap(bitmap);
						// Caches the bitmap on the item so later binds skip the download. The
						// item is the one bound when the task started, so a refilled list keeps
						// its own photos.
						try {
							item.photo = bitmap;
						} catch (Exception e) {
						}
						
					}
					else
					{
						ViewUtils.setImageFromResource(imageView, R.drawable.ic_user_round);
					}
				}
			}
		}
	}

}
