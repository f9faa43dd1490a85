/*
 * Binds the MainMenuItem rows in menuItems to an AdapterView such as a ListView. Each row layout
 * is inflated once, and its child views are cached in a ViewHolder kept as the row's tag. getView
 * picks the background, icon, lock overlay and text colours from the item's lock and colour flags.
 * A non-empty icon URL then replaces the icon through the Glide RequestManager passed in. Callers
 * fill the public menuItems list directly, and a position indexes that list for getItem,
 * getMenuItem and the button tag.
 */
package app.menu;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvanor.mcarman.R;

import app.ui.UiUtils;

import com.bumptech.glide.RequestManager;

import java.util.ArrayList;

public class MainMenuAdapter extends BaseAdapter {
	/**
	 * Created empty in the constructor; getCount returns its size, so the adapter shows no rows
	 * until items are added.
	 */
	public ArrayList<MainMenuItem> menuItems = null;
	public LayoutInflater _inflater;
	public Typeface _typeface;
	public Context context;
	public RequestManager imageManager;
	
	public MainMenuAdapter(Context _context, RequestManager imageManager) {
		_inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		menuItems = new ArrayList<MainMenuItem>();
		// The font is read from assets once, here, and getView applies the same Typeface to every
		// title.
		_typeface = Typeface.createFromAsset(_context.getResources().getAssets(),"fonts/NanumGothicBold.ttf");
		this.context = _context;
		this.imageManager = imageManager;
	}
	/**
	 * Holds a row's child views after the first findViewById lookups, so a recycled row can skip
	 * them; getView stores it with setTag on the row view.
	 */
	public static class ViewHolder {
		public FrameLayout menuButton;

		public TextView titleView;
		public TextView subtitleView;
		public ImageView iconView;

		public ImageView disableButton;
		public ImageView lockIconView;
	}

	public MainMenuItem getMenuItem(int position) {
		return menuItems.get(position);
	}

	@Override
	public int getCount() {
		return menuItems.size();
	}

	@Override
	public Object getItem(int position) {
		return menuItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position itself, so an item's id changes whenever items before it are
		// added to or removed from menuItems.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Overlay colour for disableButton on locked rows; every other row sets the overlay back
		// to transparent.
		int contentColor = 0x60E0E0E0;
		View v = convertView;

		// With no view to recycle, the row is inflated with attachToRoot false, so the parent
		// supplies the layout params but the AdapterView adds the row itself. Child lookups and
		// the button height happen only here, so a recycled row keeps both.
		if (v == null) {            
			holder = new ViewHolder();
			v = _inflater.inflate(R.layout.mn_mainmenulistviewrow, parent,false);
			holder.menuButton = (FrameLayout)v.findViewById(R.id.menu_button);
			holder.titleView = (TextView) v.findViewById(R.id.menu_title);
			holder.subtitleView = (TextView) v.findViewById(R.id.menu_subtitle);
			holder.iconView = (ImageView) v.findViewById(R.id.menu_icon);
			holder.lockIconView = (ImageView) v.findViewById(R.id.menu_iconlock);
			holder.disableButton = (ImageView) v.findViewById(R.id.menu_buttondisable);
			
			ViewGroup.LayoutParams param = holder.menuButton.getLayoutParams();
			int w = UiUtils.getScreenWidth(context);
			// The height is three tenths of the screen width, divided first: a width of 1085 gives
			// 1085/10 = 108, then 108*3 = 324 pixels.
			param.height = (w/10)*3;
			holder.menuButton.setLayoutParams(param);
			
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		MainMenuItem mi = menuItems.get(position);
		// The button carries its row index, so code holding only the button can find the item with
		// getMenuItem.
		holder.menuButton.setTag(position);
		holder.titleView.setText(mi.getTitle());
		holder.titleView.setTypeface(_typeface);
		holder.subtitleView.setText(mi.getLine3());
		
		// The first row gets its own background and the "_liston" icon. The lock and colour checks
		// below run after this and set the background and icon for every row, so their choice is
		// what shows.
		if(position == 0){
			
			if(mi.getMainColor().matches("")){
				holder.menuButton.setBackgroundResource(R.drawable.btn_green);
			}else{
				holder.menuButton.setBackgroundColor(Color.parseColor(mi.getMainColor()));
			}
			// getIdentifier looks the drawable up by name at run time: icon name "car" becomes
			// "car_liston". It returns 0 when no such drawable exists.
			int iconRes = context.getResources().getIdentifier(mi.getIconName()+"_liston", "drawable",context.getPackageName());
			holder.iconView.setImageResource(iconRes);

		}else{
			int iconRes = context.getResources().getIdentifier(mi.getIconName()+"_list", "drawable",context.getPackageName());
			holder.iconView.setImageResource(iconRes);
		}
		
		
		// The lock flag is checked before the colour flag, so a locked item looks locked whatever
		// its colour flag says.
		if(mi.getLockYn().matches("Y")){
			// Locked item: white button with a lock icon and a grey overlay
			holder.menuButton.setBackgroundResource(R.drawable.btn_mainwhite);
			
			int iconRes = context.getResources().getIdentifier(mi.getIconName()+"_list", "drawable",context.getPackageName());
			holder.iconView.setImageResource(iconRes);
			int iconlock = context.getResources().getIdentifier("ic_action_secure", "drawable",context.getPackageName());
			holder.lockIconView.setImageResource(iconlock);
			holder.disableButton.setBackgroundColor(contentColor);
			holder.titleView.setTextColor(Color.parseColor("#666666"));
			holder.subtitleView.setTextColor(Color.parseColor("#A0A0A0"));
		}else{
			// A new item gets a coloured background picked by name from colorText. The names must
			// match exactly, so "Deep Purple" needs its space and "Deep Orange" may drop it. An
			// unknown name falls back to white.
			if(mi.getColorYn().matches("Y")){
				if(mi.getMainColor().matches("")){
					holder.menuButton.setBackgroundResource(R.drawable.btn_maingreen);
				}else{
					String cc = mi.getColorText();
					int btnColor = R.drawable.btn_mainwhite;
					if(cc.matches("Red")){btnColor = R.drawable.btn_mainred;
					}else if(cc.matches("Pink")){btnColor = R.drawable.btn_mainpink;
					}else if(cc.matches("Purple")){btnColor = R.drawable.btn_mainpurple;
					}else if(cc.matches("Deep Purple")){btnColor = R.drawable.btn_maindeeppurple;
					}else if(cc.matches("Indigo")){btnColor = R.drawable.btn_mainindigo;
					}else if(cc.matches("Blue")){btnColor = R.drawable.btn_mainblue;
					}else if(cc.matches("Light Blue")){btnColor = R.drawable.btn_mainlightblue;
					}else if(cc.matches("Cyan")){btnColor = R.drawable.btn_maincyan;
					}else if(cc.matches("Teal")){btnColor = R.drawable.btn_mainteal;
					}else if(cc.matches("Green")){btnColor = R.drawable.btn_maingreen;
					}else if(cc.matches("Light Green")){btnColor = R.drawable.btn_mainlightgreen;
					}else if(cc.matches("Lime")){btnColor = R.drawable.btn_mainlime;
					}else if(cc.matches("Yellow")){btnColor = R.drawable.btn_mainyellow;
					}else if(cc.matches("Amber")){btnColor = R.drawable.btn_mainamber;
					}else if(cc.matches("Orange")){btnColor = R.drawable.btn_mainorange;
					}else if(cc.matches("Deep ?Orange")){btnColor = R.drawable.btn_maindeeporange;
					}else if(cc.matches("Brown")){btnColor = R.drawable.btn_mainbrown;
					}else if(cc.matches("Gray")){btnColor = R.drawable.btn_maingray;
					}else if(cc.matches("Blue Gray")){btnColor = R.drawable.btn_mainbluegray;
					}else if(cc.matches("Light Gray")){btnColor = R.drawable.btn_mainlightgray;
					}
					holder.menuButton.setBackgroundResource(btnColor);
				}
				
				int iconRes = context.getResources().getIdentifier(mi.getIconName()+"_liston", "drawable",context.getPackageName());
				holder.iconView.setImageResource(iconRes);
				
				// A recycled row may still show a previous locked item's lock icon, overlay and
				// grey text, so every unlocked branch clears the icon and overlay and sets both
				// text colours again.
				holder.lockIconView.setImageResource(0);
				holder.disableButton.setBackgroundColor(Color.TRANSPARENT);
				holder.titleView.setTextColor(Color.parseColor("#EEEEEE"));
				holder.subtitleView.setTextColor(Color.parseColor("#FFFFFF"));
			}else{
				holder.menuButton.setBackgroundResource(R.drawable.btn_mainwhite);
				int iconRes = context.getResources().getIdentifier(mi.getIconName()+"_list", "drawable",context.getPackageName());
				holder.iconView.setImageResource(iconRes);
				
				holder.lockIconView.setImageResource(0);
				holder.disableButton.setBackgroundColor(Color.TRANSPARENT);
				holder.titleView.setTextColor(Color.parseColor("#666666"));
				holder.subtitleView.setTextColor(Color.parseColor("#A0A0A0"));
			}
		}

		// A non-empty URL makes Glide load the remote image into iconView, replacing the drawable
		// set above. An empty string keeps the resource icon.
		if(!mi.getIconUrl().equals("")){
			imageManager.load(mi.getIconUrl()).into(holder.iconView);
		}

		return v;
	}

}
