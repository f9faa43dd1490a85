/*
 * Pages a list of bitmaps in a ViewPager, one ImageView for each page. ImageLoadTask downloads
 * every bitmap from a single URL in the background and replaces the list. On the main thread it
 * then attaches pagerAdapter to pager. The caller must set pager and pagerAdapter before running
 * the task.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.RequestManager;

import java.util.ArrayList;

import app.image.ImageDownloader;

//Adapter
public class ImagePagerAdapter extends PagerAdapter
{
	public Context context = null;
	public ArrayList<Bitmap> bitmaps = null;
	public ImagePagerAdapter pagerAdapter; 
	public ViewPager pager;
	/**
	 * Shown through imageLoader on a page whose bitmap could not be downloaded; 0 leaves it empty.
	 */
	public int noImageResId = 0;
	public RequestManager imageLoader;
	public ImagePagerAdapter(Context context)
	{
		super();
		this.context = context;
		bitmaps = new ArrayList<Bitmap>();
	}

	public ImagePagerAdapter(Context context, RequestManager imageLoader)
	{
		this(context);
		this.imageLoader = imageLoader;
	}

	/**
	 * Number of images loaded so far; 0 until ImageLoadTask has run.
	 */
	public Integer getUrlCount()
	{
		// ImageLoadTask replaces bitmaps with whatever downloadBitmaps returns, hence the null
		// check here.
		return Integer.valueOf(bitmaps == null ? 0 : bitmaps.size());
	}
	
	@Override
	public void destroyItem(
		ViewGroup container, 
		int position,
		Object object)
	{
		((ViewPager)container).removeView((ImageView)object);
	}

	@Override
	public int getCount()
	{
		return bitmaps.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position)
	{
		ImageView view = new ImageView(context);
		view.setScaleType(ScaleType.CENTER_CROP);
		// When a page's entry is null and both noImageResId and imageLoader are set, the
		// placeholder is loaded instead. Otherwise the page stays blank.
		if(bitmaps.get(position) != null)
		{
			view.setImageBitmap(bitmaps.get(position));
		}
		else if(noImageResId != 0 && imageLoader != null)
		{
			imageLoader.load(noImageResId).into(view);
		}
		((ViewPager)container).addView(view, 0);
		view.setTag(position);
		view.setOnClickListener(new OnClickListener()
		{			
			@Override
			public void onClick(View v)
			{
			}
		});
		return view;
	}

	@Override
	public boolean isViewFromObject(
		View view,
		Object object)
	{
		return view == ((ImageView)object);
	}
	
	public class ImageLoadTask extends AsyncTask<String, Void, Integer>
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(String... urls)
		{
			int result = 0;
			try
			{
				// The download runs only while the list is empty, so a second run after a
				// successful load fetches nothing. Only urls[0] is used.
				if(bitmaps == null || bitmaps.size() == 0)
				{
					bitmaps = ImageDownloader.downloadBitmaps(urls[0]);
					pagerAdapter.notifyDataSetChanged();
				}
			}
			catch(Exception e)
			{
				// On failure the task still runs onPostExecute and attaches the adapter with the
				// list as it stands.
				return -1;
			}
			
			return result;
		}

		@Override
		protected void onCancelled()
		{
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			pager.setAdapter(pagerAdapter);
			pagerAdapter.notifyDataSetChanged();
			super.onPostExecute(result);
		}
	}
}
