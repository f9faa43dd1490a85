/*
 * Supplies coupon rows to a list, reusing row views through ViewHolder tags. Each row shows its
 * text fields, a resend marker for one usage state, a status overlay, and a background image. The
 * image is the bitmap cached on its Coupon, a placeholder when the URL is empty, or an
 * ImageLoadTask download. A task is tied to its ImageView by the view's tag, so a late result for
 * a reused view is cached but not drawn.
 */
package app.zalnotra;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvanor.mcarman.R;

import app.image.ImageDownloader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

@SuppressLint("NewApi")
public class ZalnoTraListAdapter extends BaseAdapter {
	public Context context;
	public LayoutInflater inflater = null;
	public ArrayList<Coupon> coupons = null;
	/**
	 * Image height in pixels shared by all rows; 0 means not yet measured.
	 */
	public int imageHeight = 0;

	public static class ViewHolder {
		public FrameLayout backLayout;
		public ImageView image;
		public TextView titleText;
		public TextView line1Text;
		public TextView line2Text;
		public TextView line3Text;
		public TextView resendText;
	}
	
	public class Coupon {
		public String code;
		public String name;
		/**
		 * Bitmap cached for getView; null makes the next getView fetch it again, which the
		 * out-of-memory path forces for half the list.
		 */
		public Bitmap image;
		public String category;
		public String price;
		public String status;
		public String usageState;
		public String expDays;
		public String imageUrl;
	}

	public ZalnoTraListAdapter(Context context) {
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		coupons = new ArrayList<>();
		this.context = context;
	}
	
	public void clear() {
		coupons.clear();
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return coupons.size();
	}
	
	@Override
	public Object getItem(int position) {
		return coupons.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View view = convertView;

		if(view == null) {
			holder = new ViewHolder();
			view = inflater.inflate(R.layout.gs_giftshoplistrow, parent, false);

			holder.backLayout = view.findViewById(R.id.framelayout_ZalnoTraListFragment_Back);
			holder.backLayout.setBackgroundResource(R.drawable.singlelist_selector);

			holder.image = view.findViewById(R.id.imageview_ZalnoTraListFragment_GoodImage);
			holder.titleText = view.findViewById(R.id.textview_ZalnoTraListFragment_Title);
			holder.line1Text = view.findViewById(R.id.textview_ZalnoTraListFragment_Line1);
			holder.line2Text = view.findViewById(R.id.textview_ZalnoTraListFragment_Line2);
			holder.line3Text = view.findViewById(R.id.textview_ZalnoTraListFragment_Line3);
			holder.resendText = view.findViewById(R.id.textview_ZalnoTraListFragment_ReSend);
			view.setTag(holder);
			
		} else {
			holder = (ViewHolder) view.getTag();
		}

		Coupon coupon = coupons.get(position);
		holder.titleText.setText(coupon.name);
		holder.line1Text.setText(coupon.category);
		holder.line2Text.setText(coupon.price);
		holder.line3Text.setText(coupon.expDays);

		// matches treats the literal as a whole-string regex, so only an exact usage-state value
		// shows the resend marker.
		if(coupon.usageState.matches("재발송") == true) {
			holder.resendText.setVisibility(View.VISIBLE);

		} else {
			holder.resendText.setVisibility(View.GONE);
		}

		if(holder.image != null) {
			// Clearing the tag detaches any task started for this view's earlier row, so that
			// task's result is not drawn here.
			holder.image.setTag(null);
			
			if(coupon.image == null) {
				if(coupon.imageUrl.matches("") == false) {
					ImageLoadTask imageTask = new ImageLoadTask(holder.image, position);
					holder.image.setTag(imageTask);
					// execute runs onPreExecute on this thread before returning, so the foreground
					// it clears is set again by the overlay step below.
					imageTask.execute(coupon.imageUrl);
					
				} else {
					holder.image.setBackgroundResource(R.drawable.co_noimage_zalnotra);
					
					fitImageHeight(holder.image);
				}

			} else {
				BitmapDrawable background = new BitmapDrawable(context.getResources(), coupon.image);
				holder.image.setBackground(background);
			}
			
			// The usage-state check comes first, so a coupon matching both gets the cancel overlay
			// rather than the end one; the overlay is drawn above the background.
			if(coupon.usageState.matches("환불") == true) {
				holder.image.setImageResource(R.drawable.gs_couponcancel);
				
			} else if(coupon.status.matches("기간만료") == true) {
				holder.image.setImageResource(R.drawable.gs_couponend);
				
			} else {
				holder.image.setImageDrawable(null);
			}
		}

		return view;
	}
	
	/**
	 * Downloads one row image. The coupon is captured when the task is built, so the bitmap is
	 * cached on the coupon that asked for it even after the row view is reused.
	 */
	public class ImageLoadTask extends AsyncTask<String, String, Bitmap> {
		public final WeakReference<ImageView> imageRef;
		public int position;
		private final Coupon coupon;
		private boolean recycle = false;
		
		public ImageLoadTask(ImageView image, int position) {
			imageRef = new WeakReference<>(image);
			this.position = position;
			coupon = coupons.get(position);
		}

		@Override
		protected void onPreExecute() {
			imageRef.get().setImageDrawable(null);
			super.onPreExecute();
		}
		
		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap b = null;
			
			try {
				b = ImageDownloader.downloadBitmap(params[0]);
				// The bitmap is cached on the coupon on the UI thread in onPostExecute.
				
			} catch(OutOfMemoryError e) {
				// The cached bitmaps are dropped on the UI thread in onPostExecute.
				recycle = true;
				
				Log.e("**ZalnoTraListAdapter**", "recycleHalf(" + String.valueOf(position) + ")");
				System.gc();
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return b;
		}
		
		protected void onPostExecute(Bitmap result) {
			Bitmap b = result;
			
			if(recycle == true) {
				// Drop the cached bitmaps of the half of the list away from this row.
				int half = coupons.size() / 2;
				
				// For example, with 10 coupons half is 5: a row at 7 drops positions 0 to 4, while
				// a row at 3 or 5 drops positions 5 to 9.
				if(position > half) {
					for(int index = 0; index < half; ++index) coupons.get(index).image = null;
				
				} else {
					for(int index = half; index < coupons.size(); ++index) coupons.get(index).image = null;
				}
			}
			
			if(result != null) coupon.image = result;
			
			// A cancelled task has still cached its bitmap above, but draws the placeholder
			// instead.
			if(isCancelled() == true) b = null;
			
			ImageView image = null;
			
			if(imageRef != null) {
				image = imageRef.get();
				
				// The row view may already be gone or reused for another coupon, in which case nothing is drawn.
				if(image != null && image.getTag() == this) {
					if(b != null) {
						BitmapDrawable background = new BitmapDrawable(context.getResources(), b);
						image.setBackground(background);
						
					} else {
						image.setBackgroundResource(R.drawable.co_noimage_zalnotra);
					}
					
					fitImageHeight(image);
				}
			}
		}
	}

	// Sets the image height to its width, measured once and reused for later rows.
	public final void fitImageHeight(View image) {
		ViewGroup.LayoutParams imageParams = image.getLayoutParams();
		
		if(imageHeight == 0) {
			// For example, a first width of 320 px makes every later image 320 px high; a width of
			// 0 from an unmeasured view leaves imageHeight at 0, so the next call measures again.
			imageHeight = image.getWidth();
			imageParams.height = imageHeight;
		
		} else {
			imageParams.height = imageHeight;
		}
		
		image.requestLayout();
	}
}
