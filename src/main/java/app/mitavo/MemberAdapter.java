/*
 * Adapts a list of member rows for a ListView, showing only each row's title, first line and
 * photo, and hiding the time and checkbox views of the shared row layout. Photos load lazily:
 * getView shows a photo already cached on the item, a placeholder when photoUrl is empty, or
 * starts an AvatarLoadTask and tags the ImageView with it. The task downloads in the background.
 * On the UI thread it applies the rounded bitmap only if the ImageView's tag is still that task,
 * and caches it on the item if the same item is still at its position.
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
import android.widget.ImageView;
import android.widget.TextView;

import app.json.ViewUtils;
import app.ui.UiUtils;
import app.image.ImageDownloader;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.common.RoundedImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MemberAdapter extends BaseAdapter
{
	// loads a row's photo and caches the rounded bitmap on its item
	public class AvatarLoadTask extends AsyncTask<String, Void, Bitmap>
	{
		/**
		 * Weak, so a pending download does not keep a discarded row view alive.
		 */
		public final WeakReference<ImageView> imageRef;
		public int position;
		/**
		 * The item at position when the task was created, compared later to detect that the list
		 * changed.
		 */
		private final MessageItem item;
		
		public AvatarLoadTask(ImageView imageView, int position)
		{
			imageRef = new WeakReference<ImageView>(imageView);
			this.position = position;
			item = getItemAt(position);
		}
		
		@Override
		public Bitmap doInBackground(String... args)
		{
			return ImageDownloader.downloadBitmap(args[0]);
		}
		
		@Override
		public void onPostExecute(Bitmap result)
		{
			// A cancelled task is treated like a failed download.
			if (isCancelled())
			{
				result = null;
			}
			
			if (imageRef != null)
			{
				ImageView imageView = imageRef.get();
				// getView retags a recycled ImageView with its newest task, so results from older
				// tasks for that view are ignored.
				if (imageView != null && imageView.getTag() == this)
				{
					if (result != null)
					{
						Bitmap rounded = UiUtils.roundCorners(result, 100);
						imageView.setImageBitmap(rounded);
						try
						{
							// Caches only if the list still holds the same item at position. The
							// catch covers a list that shrank, where get throws
							// IndexOutOfBoundsException.
							if (getItemAt(position) == item)
							{
								item.photo = rounded;
							}
						}
						catch (Exception e) {}
					}
					else
					{
						// A failed or cancelled download shows the default user-card image.
						ViewUtils.setImageFromResource(imageView, R.drawable.ic_usercard);
					}
				}
			}
		}
	}
	
	public static class MessageViewHolder
	{
		public ImageView avatar;
		public TextView titleView;
		public TextView line1View;
		public TextView timeView;
		public CheckBox checkBox;
	}
	
	/**
	 * This adapter reads only title, line1, photo and photoUrl.
	 */
	public class MessageItem
	{
		public String title;
		public String line1;
		public String line2;
		public String line3;
		public String line4;
		public String line5;
		public String line6;
		public String line7;
		public String line8;
		public String line9;
		
		public Bitmap photo;
		public String photoUrl;
		
		public String key;
		
		public String mobileIdx;
		public String regiName;
		public String mobileNo;
		public String city;
		public String area;
		public String calvovioName;
		public String shopName;
		public String email;
		public String memberKindName;
	}
	
	public LayoutInflater inflater = null;
	public ArrayList<MessageItem> items = null;

	public MemberAdapter(Context context)
	{
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		items = new ArrayList<MessageItem>();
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
		MessageViewHolder holder;
		
		if (vi == null)
		{
			holder = new MessageViewHolder();
			vi = inflater.inflate(R.layout.sm_messageboxrow, parent, false);
            
			holder.avatar = (RoundedImageView)vi.findViewById(R.id.roundedimageview_singrow_photo);
			holder.titleView = (TextView)vi.findViewById(R.id.textview_singrow_title);
			holder.line1View = (TextView)vi.findViewById(R.id.textview_singrow_line1);
			holder.timeView = (TextView)vi.findViewById(R.id.textview_singrow_time);
			holder.checkBox = (CheckBox)vi.findViewById(R.id.checkbox_singrow_checkdelete);
			vi.setTag(holder);
		}
		else
		{
			holder = (MessageViewHolder)vi.getTag();
		}
		
		MessageItem row = MemberAdapter.this.items.get(position);
		
		holder.titleView.setText(row.title);
		holder.line1View.setText(row.line1);
		holder.timeView.setVisibility(View.GONE);
		holder.checkBox.setVisibility(View.GONE);
		
		if (holder.avatar != null)
		{
			// Clearing the tag first stops any task still running for this recycled view from
			// writing into it.
			holder.avatar.setTag(null);
			if (row.photo == null)
			{
				// photoUrl must not be null; an empty string shows the placeholder without a
				// download.
				if (!row.photoUrl.matches(""))
				{
					AvatarLoadTask task = new AvatarLoadTask(holder.avatar, position);
					holder.avatar.setTag(task);
					task.execute(row.photoUrl);
				}
				else
				{
					holder.avatar.setImageResource(R.drawable.ic_usercard);
				}
			}
			else
			{
				holder.avatar.setImageBitmap(row.photo);
			}
		}
		
		return vi;
	}
	
	/**
	 * Empties the list and refreshes the view; AvatarLoadTask instances still running then find no
	 * matching item and skip caching.
	 */
	public void clear()
	{
		this.items.clear();
		this.notifyDataSetChanged();
	}
	
	public MessageItem getItemAt(int position)
	{
		return this.items.get(position);
	}
}
