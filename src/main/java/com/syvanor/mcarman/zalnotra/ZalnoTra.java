/*
 * Shows a gift list fragment under a colored toolbar and navigation drawer, with a sort popup and
 * a toolbar item that opens ZalnoTraList. Tapping sort inflates a fresh PopupWindow and marks the
 * button that matches the current Order or CatCode. It then routes every button to one shared
 * listener. The listener merges the showing fragment's arguments into extras, overwrites one key,
 * and swaps in a new fragment without a back stack entry. sortPopup is shared by the menu handler,
 * the listener and onDestroy, and each of them dismisses it when it is showing.
 */
package com.syvanor.mcarman.zalnotra;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.common.NavigationFragment;

import app.ui.UiUtils;
import app.zalnotra.ZalnoTraFragment;
import app.json.ViewUtils;

/**
 * Gift shop list with a navigation drawer. The sort and filter state is kept in the extras keys
 * "Order" and "CatCode". Each choice rebuilds ZalnoTraFragment from those extras.
 */
public class ZalnoTra extends AppCompatActivity
{
    /**
     * Replaced by the intent's extras in onCreate and then written by sortClickListener. It
     * therefore holds the Order and CatCode that the next popup marks as selected.
     */
    public Bundle extras = new Bundle();
	public DrawerLayout drawerLayout;
	public NavigationFragment navigationFragment;
	public Toolbar toolbar;
	/**
	 * Created in onCreateOptionsMenu with ids 0 and 1. onOptionsItemSelected compares against
	 * those ids.
	 */
	public MenuItem sortItem, presentItem;
	
	/**
	 * Set on each sort tap and cleared when a choice is made or the activity is destroyed. A popup
	 * dismissed by an outside tap keeps its reference until the next sort tap replaces it.
	 */
	public PopupWindow sortPopup;
	/**
	 * Reassigned from each newly inflated popup layout, so the listener compares ids against the
	 * buttons of the popup last built.
	 */
	public Button allSortButton, bestSortButton,
	               priceDescSortButton, priceAscSortButton,
	               
	               categoryAAAAAAButton,
	               categoryAAACAAButton,
	               categoryAAACABButton,
	               categoryAAACACButton,
	               categoryAAADAAButton,
	               categoryAAAEAAButton,
	               categoryAAAEABButton,
	               categoryAAAEACButton,
	               categoryAAAEADButton,
	               categoryAAAEAEButton,
	               categoryAAAFAAButton,
	               categoryAAAGAAButton,
	               categoryAAAGABButton,
	               categoryAAAHAAButton;
	
	/**
	 * One listener serves every popup button and tells them apart by view id. Sort buttons change
	 * only Order and category buttons change only CatCode, so the other key keeps its value. For
	 * example, with Order "PriceA" and CatCode "AAACAB", tapping the price-descending button gives
	 * "PriceD" and "AAACAB".
	 */
	public View.OnClickListener sortClickListener =
	    new View.OnClickListener()
	    {
	        public void onClick(View view)
	        {
	            ZalnoTraFragment fragment =
	                (ZalnoTraFragment) getSupportFragmentManager().
	                    findFragmentById(R.id.container);
	            
	            // Copies the showing fragment's arguments over extras first, so any values the
	            // fragment holds there carry into the new fragment before one key is overwritten.
	            extras.putAll(fragment.arguments);
	            
	            // The all button is the only branch that sets both keys; it clears the category
	            // while setting the order.
	            if (view.getId() == allSortButton.getId())
	            {
	                extras.putString("Order", "Best");
	                extras.putString("CatCode", "");
	            }	                
	            else if (view.getId() == bestSortButton.getId())
	            {
	                extras.putString("Order", "Best");
	            }
	            else if (view.getId() == priceDescSortButton.getId())
	            {
	                extras.putString("Order", "PriceD");
	            }
	            else if (view.getId() == priceAscSortButton.getId())
	            {
	                extras.putString("Order", "PriceA");
	            }
	            else if (view.getId() == categoryAAAAAAButton.getId())
	            {
	                extras.putString("CatCode", "AAAAAA");
	            }
	            else if (view.getId() == categoryAAACAAButton.getId())
	            {
	                extras.putString("CatCode", "AAACAA");
	            }
	            else if (view.getId() == categoryAAACABButton.getId())
	            {
	                extras.putString("CatCode", "AAACAB");
	            }
	            else if (view.getId() == categoryAAACACButton.getId())
	            {
	                extras.putString("CatCode", "AAACAC");
	            }
	            else if (view.getId() == categoryAAADAAButton.getId())
	            {
	                extras.putString("CatCode", "AAADAA");
	            }
	            else if (view.getId() == categoryAAAEAAButton.getId())
	            {
	                extras.putString("CatCode", "AAAEAA");
	            }
	            else if (view.getId() == categoryAAAEABButton.getId())
	            {
	                extras.putString("CatCode", "AAAEAB");
	            }
	            else if (view.getId() == categoryAAAEACButton.getId())
	            {
                    extras.putString("CatCode", "AAAEAC");
	            }
	            else if (view.getId() == categoryAAAEADButton.getId())
	            {
	                extras.putString("CatCode", "AAAEAD");
	            }
	            else if (view.getId() == categoryAAAEAEButton.getId())
	            {
	                extras.putString("CatCode", "AAAEAE");
	            }
	            else if (view.getId() == categoryAAAFAAButton.getId())
	            {
                    extras.putString("CatCode", "AAAFAA");
	            }
	            else if (view.getId() == categoryAAAGAAButton.getId())
	            {
	                extras.putString("CatCode", "AAAGAA");
	            }
                else if (view.getId() == categoryAAAGABButton.getId())
                {
                    extras.putString("CatCode", "AAAGAB");
                }
	            else if (view.getId() == categoryAAAHAAButton.getId())
	            {
	                extras.putString("CatCode", "AAAHAA");
	            }
	            
	            // A fresh fragment is built from the updated extras on every choice.
	            Fragment newFragment = new ZalnoTraFragment();
                newFragment.setArguments(extras);
                
                FragmentManager fragmentManager =
                    getSupportFragmentManager();
                
                FragmentTransaction fragmentTransaction =
                    fragmentManager.beginTransaction();
                
                // No addToBackStack, so back leaves the activity rather than stepping through
                // earlier sort choices.
                fragmentTransaction.replace(R.id.container, newFragment);
                fragmentTransaction.commit();
                
                // The popup is dismissed and its reference cleared after the transaction is
                // committed.
                if (sortPopup != null && sortPopup.isShowing())
                {
                    sortPopup.dismiss();
                    sortPopup = null;
                }
	        }
	    };
						   	
	public void onCreate(final Bundle savedInstanceState)
	{
		overridePendingTransition(R.anim.default_start_enter,
								  R.anim.default_start_exit);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.co_common);
		
		// From here on, extras is the intent's bundle, and sortClickListener later writes into it.
		extras = getIntent().getExtras();
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			Window window = getWindow();
			ViewUtils.setStatusBarColorFromBundle(extras, "MenuSubColor", window);
		}
		
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		ViewUtils.setToolbarColorFromBundle(extras, "MenuColor", toolbar);

		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setTitle(extras.getString("MenuTitle"));
		
		toolbar.setNavigationOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) {onBackPressed();}
		});
		
		// onBackPressed uses this to close the drawer before back can leave the activity.
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		
		navigationFragment =
		    (NavigationFragment) getSupportFragmentManager().
		        findFragmentById(R.id.navigation_drawer);
		
		// The drawer is set up after the toolbar has become the support action bar.
		navigationFragment.initDrawer();
				
		return;
	}
	
	public void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		
		// On recreation the restored fragment is kept, with the arguments it had, instead of being
		// rebuilt from the intent.
		if (savedInstanceState != null) {return;}
		
	    Fragment fragment = new ZalnoTraFragment();
        fragment.setArguments(extras);
        
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction =
            fragmentManager.beginTransaction();
        
        fragmentTransaction.replace(R.id.container, fragment);
        fragmentTransaction.commit();
        
        return;
	}
	
	public void finish()
	{
		super.finish();
		
		// Runs after super.finish so this exit plays the closing animation.
		overridePendingTransition(R.anim.default_end_enter,
								  R.anim.default_end_exit);
		
		return;
	}

	@Override
	public void onDestroy()
	{
		// A PopupWindow still showing when its activity is destroyed leaks its window, so it is
		// dismissed before super.onDestroy.
		if (sortPopup != null && sortPopup.isShowing())
		{
			sortPopup.dismiss();
			sortPopup = null;
		}
		super.onDestroy();
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{	    
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	public void onBackPressed()
	{
	    // An open drawer takes the back press; back reaches the activity only once the drawer is
	    // closed.
	    if (drawerLayout.isDrawerOpen(Gravity.START))
	    {
	        drawerLayout.closeDrawer(Gravity.START);
	    }
	    else {super.onBackPressed();}

	    return;
	}
	
	public boolean onCreateOptionsMenu(Menu menu)
	{	
		sortItem = menu.add(0, 0, 0, R.string.action_sort).
                         setIcon(R.drawable.ic_action_sort);
		
		sortItem.
		    setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM |
			                MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		
		// This item has no icon, so it appears as text when there is room.
		presentItem = menu.add(0, 1, 0, R.string.action_present);
        
        presentItem.
            setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM |
                            MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		
		return true;
	}
	public boolean onOptionsItemSelected(MenuItem item)
	{	    	    
		int id = item.getItemId();
		
		if (id == sortItem.getItemId())
		{
		    // Each sort tap inflates a new layout and creates a new popup, replacing any earlier
		    // sortPopup reference.
		    LayoutInflater inflater =
		        (LayoutInflater) getSystemService(ZalnoTra.this.
		                                              LAYOUT_INFLATER_SERVICE);
		    
			// The temporary LinearLayout gives the inflated root its layout params without
			// attaching it, because attachToRoot is false.
			View menuLayout =
			    inflater.inflate(
			        R.layout.gs_giftshopsort,
			        new LinearLayout(ZalnoTra.this),false);
			
			sortPopup = new PopupWindow(ZalnoTra.this);
			sortPopup.setContentView(menuLayout);
			sortPopup.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
			sortPopup.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
			// A focusable popup that is outside-touchable and has a non-null background can be
			// dismissed by a tap outside it or by the back key.
			sortPopup.setFocusable(true);
			sortPopup.setOutsideTouchable(true);
			sortPopup.setBackgroundDrawable(
			    new ColorDrawable(getResources().
			            getColor(android.R.color.transparent)));
			sortPopup.setAnimationStyle(R.style.PopupAnimation);
			
			allSortButton = (Button) menuLayout.findViewById(
			        R.id.button_PopUpSort_All);
						
			bestSortButton =
			    (Button) menuLayout.findViewById(
			        R.id.button_PopUpSort_Best);
			
			priceDescSortButton =
			    (Button) menuLayout.findViewById(
			        R.id.button_PopUpSort_PriceD);
			
			priceAscSortButton =
			    (Button) menuLayout.findViewById(
			        R.id.button_PopUpSort_PriceA);
						
			// The four sort buttons and all fourteen category buttons share sortClickListener.
			allSortButton.setOnClickListener(sortClickListener);
			bestSortButton.setOnClickListener(sortClickListener);
			priceDescSortButton.setOnClickListener(sortClickListener);
			priceAscSortButton.setOnClickListener(sortClickListener);
			
			// A missing or null value counts as an empty string
			allSortButton.setSelected(
			    extras.getString("Order", "").equals("") &&
			    extras.getString("CatCode", "").equals(""));
			// Selection marks come from extras, so they show the intent's values until a popup
			// choice overwrites them.
			bestSortButton.setSelected(extras.getString("Order", "").equals("Best"));
			priceDescSortButton.
			    setSelected(extras.getString("Order", "").equals("PriceD"));
            priceAscSortButton.
                setSelected(extras.getString("Order", "").equals("PriceA"));
			
			categoryAAAAAAButton =
			    (Button) menuLayout.findViewById(
			        R.id.button_PopUpSort_AAAAAA);
						
			categoryAAACAAButton =
			    (Button) menuLayout.findViewById(
			        R.id.button_PopUpSort_AAACAA);
			
			categoryAAACABButton =
			    (Button) menuLayout.findViewById(
			        R.id.button_PopUpSort_AAACAB);
						
			categoryAAACACButton =
			    (Button) menuLayout.findViewById(
			        R.id.button_PopUpSort_AAACAC);
			
			categoryAAADAAButton =
			    (Button) menuLayout.findViewById(
			        R.id.button_PopUpSort_AAADAA);
						
			categoryAAAEAAButton =
			    (Button) menuLayout.findViewById(
			        R.id.button_PopUpSort_AAAEAA);
			
			categoryAAAEABButton =
			    (Button) menuLayout.findViewById(
			        R.id.button_PopUpSort_AAAEAB);
						
			categoryAAAEACButton =
			    (Button) menuLayout.findViewById(
			        R.id.button_PopUpSort_AAAEAC);
			
			categoryAAAEADButton =
			    (Button) menuLayout.findViewById(
			        R.id.button_PopUpSort_AAAEAD);
			
			categoryAAAEAEButton =
			    (Button) menuLayout.findViewById(
			        R.id.button_PopUpSort_AAAEAE);
						
			categoryAAAFAAButton =
			    (Button) menuLayout.findViewById(
			        R.id.button_PopUpSort_AAAFAA);
			
			categoryAAAGAAButton =
			    (Button) menuLayout.findViewById(
			        R.id.button_PopUpSort_AAAGAA);
			
			categoryAAAGABButton = 
			    (Button) menuLayout.findViewById(
			        R.id.button_PopUpSort_AAAGAB);
						
			categoryAAAHAAButton =
			    (Button) menuLayout.findViewById(
			        R.id.button_PopUpSort_AAAHAA);
						
			categoryAAAAAAButton.setOnClickListener(sortClickListener);
			categoryAAACAAButton.setOnClickListener(sortClickListener);
			categoryAAACABButton.setOnClickListener(sortClickListener);
			categoryAAACACButton.setOnClickListener(sortClickListener);
			categoryAAADAAButton.setOnClickListener(sortClickListener);
			categoryAAAEAAButton.setOnClickListener(sortClickListener);
			categoryAAAEABButton.setOnClickListener(sortClickListener);
			categoryAAAEACButton.setOnClickListener(sortClickListener);
			categoryAAAEADButton.setOnClickListener(sortClickListener);
			categoryAAAEAEButton.setOnClickListener(sortClickListener);
			categoryAAAFAAButton.setOnClickListener(sortClickListener);
			categoryAAAGAAButton.setOnClickListener(sortClickListener);
			categoryAAAGABButton.setOnClickListener(sortClickListener);
			categoryAAAHAAButton.setOnClickListener(sortClickListener);
									
			// At most one category button matches. A CatCode that is empty, or any other value,
			// marks none of them.
			categoryAAAAAAButton.
			    setSelected(extras.getString("CatCode", "").equals("AAAAAA"));
			categoryAAACAAButton.
			    setSelected(extras.getString("CatCode", "").equals("AAACAA"));
			categoryAAACABButton.
			    setSelected(extras.getString("CatCode", "").equals("AAACAB"));
			categoryAAACACButton.
			    setSelected(extras.getString("CatCode", "").equals("AAACAC"));
			categoryAAADAAButton.
			    setSelected(extras.getString("CatCode", "").equals("AAADAA"));
			categoryAAAEAAButton.
			    setSelected(extras.getString("CatCode", "").equals("AAAEAA"));
			categoryAAAEABButton.
			    setSelected(extras.getString("CatCode", "").equals("AAAEAB"));
			categoryAAAEACButton.
			    setSelected(extras.getString("CatCode", "").equals("AAAEAC"));
			categoryAAAEADButton.
			    setSelected(extras.getString("CatCode", "").equals("AAAEAD"));
			categoryAAAEAEButton.
			    setSelected(extras.getString("CatCode", "").equals("AAAEAE"));
			categoryAAAFAAButton.
			    setSelected(extras.getString("CatCode", "").equals("AAAFAA"));
			categoryAAAGAAButton.
			    setSelected(extras.getString("CatCode", "").equals("AAAGAA"));
			categoryAAAGABButton.
			    setSelected(extras.getString("CatCode", "").equals("AAAGAB"));
			categoryAAAHAAButton.
			    setSelected(extras.getString("CatCode", "").equals("AAAHAA"));
			
			// The y offset is the status bar height plus about 80% of the toolbar height, using
			// integer division. A 56 px toolbar gives 56/10*8 = 40, and with a 24 px status bar
			// the popup sits 64 px from the top at the right edge.
			sortPopup.showAtLocation(
			    menuLayout, Gravity.TOP | Gravity.RIGHT, 0,
			    UiUtils.getStatusBarHeight(ZalnoTra.this) +
			        toolbar.getHeight() / 10 * 8);
		}
		else if (id == presentItem.getItemId())
		{
		    // Starts from an empty bundle. Only what copyMenuArgs copies, plus SubTitle, reaches
		    // ZalnoTraList, so Order and CatCode are not passed on.
		    Bundle newExtras = new Bundle();
		    UiUtils.copyMenuArgs(newExtras, extras);
		    
		    newExtras.putString("SubTitle", "선물함");
		    
		    Intent intent =
                new Intent(ZalnoTra.this, ZalnoTraList.class);
            
		    intent.putExtras(newExtras);
		    startActivity(intent);
		}
		
		// Both branches fall through to super, so the handled items still return its result.
		return super.onOptionsItemSelected(item);
	}
	
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}
}
