/*
 * Binds car rows to recycled list-row views. Each MelvoVexItem supplies names, amounts, two
 * customer sequence strings and an image URL, and getView copies them into a ViewHolder cached on
 * the row. Both row buttons forward to the single OnRowButtonListener with the row position as
 * their tag, so the owner can look the row up through getRow. Images load through ImageLoadTask,
 * which checks the photo view's tag against the item it started for before drawing, then stores
 * the bitmap on that item so later binds reuse it.
 */
package app.melvovex.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvanor.mcarman.R;

import app.json.ViewUtils;
import app.ui.UiUtils;

import app.image.ImageDownloader;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.ArrayList;

public class MelvoVexCarAdapter extends BaseAdapter {

	public LayoutInflater inflater = null;

	/**
	 * Backing list for getCount, getItem and getView; the owning fragment adds and clears rows
	 * directly and then calls notifyDataSetChanged.
	 */
	public ArrayList<MelvoVexItem> items = null;
	public Context context;
	
	/**
	 * Receives clicks from both row buttons; if it stays null, a click only plays the fade
	 * animation.
	 */
	public OnRowButtonListener buttonListener;

	public interface OnRowButtonListener {
		void onButtonClick( View v );
	}
	
	/**
	 * Non-static inner class, so instances are made through an adapter instance, as in adapter.new
	 * MelvoVexItem(). All fields hold strings as received except image, which starts null and is
	 * filled by ImageLoadTask.
	 */
	public class MelvoVexItem {
		public String bookSeq;
		public String carName;
		public String carNo;
		public String demoType;
		public String carPrice;
		public String line1;
		public String inAmount;
		public String outAmount;
		public String benefit;
		
		public String buyCustSeq;
		public String saleCustSeq;
		
		public String carImageUrl;
		/**
		 * Null means the placeholder is shown and a download starts on bind; set once a download
		 * succeeds while the row is still shown.
		 */
		public Bitmap image;
	};

	public static class ViewHolder {
        public ImageView photoView;
        public TextView carNameText;
        public TextView carNoText;
        public TextView stateText;
        public TextView priceText;
        public TextView line1Text;
        public TextView plusText;
        public TextView minusText;
        public TextView equalText;
        public Button   buyButton;
        public Button   saleButton;
    }
	
	public MelvoVexCarAdapter(Context ctx) {
		inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		items = new ArrayList<MelvoVexItem>();
		context = ctx;
	}
	
	/**
	 * Typed form of getItem; throws IndexOutOfBoundsException for a position outside items.
	 */
	public MelvoVexItem getRow( int position ) {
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
		// Row ids are positions, so they change whenever the list is reloaded.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		ViewHolder holder;
		
		// A fresh row is inflated and its views looked up once; a recycled row reuses the
		// ViewHolder stored in its tag.
		if( convertView == null ) {
			holder = new ViewHolder();

			view = inflater.inflate(R.layout.cb_carbookmainrow, parent, false);
			
			LinearLayout rowBack = (LinearLayout)view.findViewById(R.id.linearlayout_carbookrow_back);
			
			holder.photoView = (ImageView) view.findViewById(R.id.imageview_carbookrow_photo);
	        holder.carNameText = (TextView) view.findViewById(R.id.textview_carbookrow_carname);
	        holder.carNoText = (TextView) view.findViewById(R.id.textview_carbookrow_carno);
	        holder.stateText = (TextView) view.findViewById(R.id.textview_carbookrow_state);
	        holder.priceText = (TextView) view.findViewById(R.id.textview_carbookrow_carprice);
	        holder.line1Text = (TextView) view.findViewById(R.id.textview_carbookrow_line1);
	        
	        holder.plusText = (TextView) view.findViewById(R.id.textview_carbookrow_plus);
	        holder.minusText = (TextView) view.findViewById(R.id.textview_carbookrow_minus);
	        holder.equalText = (TextView) view.findViewById(R.id.textview_carbookrow_equal);
	        
	         holder.buyButton = (Button) view.findViewById(R.id.button_carbookrow_custbuy);
	        holder.saleButton = (Button) view.findViewById(R.id.button_carbookrow_custsale);
	        
	        view.setTag( holder );
	
		}
		else {
			holder = (ViewHolder) convertView.getTag();
			view = convertView;
		}
		
		
		// Listeners are set on every bind, so a recycled row always forwards to the current
		// buttonListener; which row was clicked travels in the button tag set further down.
		holder.buyButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick( View v ) {
				v.startAnimation( UiUtils.fadeAnimation );
				if( buttonListener != null )
					buttonListener.onButtonClick( v );
			}
		});
		
		holder.saleButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick( View v ) {
				v.startAnimation( UiUtils.fadeAnimation );
				if( buttonListener != null )
					buttonListener.onButtonClick( v );
			}
		});
		
		MelvoVexItem item = items.get(position);
		NumberFormat nf = NumberFormat.getNumberInstance();
		
		holder.carNameText.setText( item.carName );
		holder.carNoText.setText( item.carNo );
		holder.stateText.setText( item.demoType );
		holder.priceText.setText( item.carPrice );
		holder.line1Text.setText( item.line1 );
		// The three amounts must be integer text: Integer.parseInt throws NumberFormatException on
		// anything else, including an empty string. A value of 1234567 is shown grouped for the
		// default locale, e.g. 1,234,567.
		holder.plusText.setText( nf.format(Integer.parseInt(item.inAmount)) );
		holder.minusText.setText( nf.format(Integer.parseInt(item.outAmount)) );
		holder.equalText.setText( nf.format(Integer.parseInt(item.benefit)) );
    	
    	// String.matches needs the whole string to fit the pattern, so only exactly "0" counts as
    	// no customer: "0" gives a white button with grey text, "10" a red one with white text.
    	if( item.buyCustSeq.matches("0") ) {
    		holder.buyButton.setBackgroundResource( UiUtils.getColorButtonRes("White") );
    		holder.buyButton.setTextColor( Color.parseColor("#505050") );
    	}
    	else {
    		holder.buyButton.setBackgroundResource( UiUtils.getColorButtonRes("Red") );
    		holder.buyButton.setTextColor( Color.parseColor("#FFFFFF") );
    	}
    	
    	if( item.saleCustSeq.matches("0") ) {
    		holder.saleButton.setBackgroundResource( UiUtils.getColorButtonRes("White") );
    		holder.saleButton.setTextColor( Color.parseColor("#505050") );
    	}
    	else {
    		holder.saleButton.setBackgroundResource( UiUtils.getColorButtonRes("Blue") );
    		holder.saleButton.setTextColor( Color.parseColor("#FFFFFF") );
    	}
    	
    	// The position tag is how OnRowButtonListener finds the row; it is reset on each bind
    	// because the button may have been recycled from another position.
    	holder.buyButton.setTag( Integer.valueOf(position) );
    	holder.saleButton.setTag( Integer.valueOf(position) );
    	
    	if( holder.photoView != null ) {
    		// The item itself is the tag, keyed by the view id; ImageLoadTask compares against it
    		// by identity to tell whether the view has since been bound to another row.
    		holder.photoView.setTag( R.id.imageview_carbookrow_photo, item );
    		// A bitmap already cached on the row is reused. Otherwise the placeholder shows until
    		// the download ends, and an empty URL downloads nothing.
    		if( item.image == null ) {
    			holder.photoView.setImageDrawable( context.getResources().getDrawable(R.drawable.co_noimage) );
    			if( !item.carImageUrl.matches("") )
    				new ImageLoadTask( holder.photoView, position ).execute( item.carImageUrl );
    		}
    		else {
    			holder.photoView.setImageBitmap( item.image );
    		}
    	}
		
		return view;

	}
	
	/**
	 * Downloads one bitmap off the UI thread and applies it only if the target view still shows
	 * the same item. The ImageView is held weakly so a pending download does not keep a discarded
	 * row view alive.
	 */
	public class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {
		public final WeakReference<ImageView> imageRef;
		public int position;
		private final MelvoVexItem item;
		
		public ImageLoadTask( ImageView imageView, int position ) {
			this.imageRef = new WeakReference<ImageView>( imageView );
			this.position = position;
			// The item is captured at creation, not at completion, so the identity check in
			// onPostExecute refers to the row that was requested.
			this.item = getRow( position );
        }

        @Override
        public Bitmap doInBackground( String... params ) {
        	return ImageDownloader.downloadBitmap( params[0] );
        }
        
        @Override
        public void onPostExecute( Bitmap bitmap ) {
			// A cancelled task is handled like a failed download and ends in the placeholder.
			if( isCancelled() ) {
				bitmap = null;
			}
			
	    	if( this.imageRef != null ) {
	            ImageView imageView = this.imageRef.get();
	            // Reference equality: a recycled view now tagged with any other item is left
	            // untouched.
	            if( imageView != null && imageView.getTag( R.id.imageview_carbookrow_photo ) == this.item ) {
	            	if( bitmap != null ) {
	            		imageView.setImageBitmap( bitmap );
	            		
	            		// keep the loaded image on the row so it is not fetched again
	            		try {
	            			// The image is cached on the item the task was started for, even if the
	            			// row list has been reloaded since.
	            			this.item.image = bitmap;
	            		}
	            		catch( Exception e ) {}
	            	}
	            	else {
	            		// A failed download with the view still bound shows the placeholder;
	            		// item.image stays null, so the next bind tries again.
	            		ViewUtils.setImageFromResource( imageView, R.drawable.co_noimage );
	            	}
	            }
	         }
        }
        
    }
}
