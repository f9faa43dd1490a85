/*
 * Lists car book entries and hosts a navigation drawer. onCreate takes the intent extras as args,
 * styles the bars and initialises the drawer fragment; onPostCreate puts a MelvoVexMainFragment
 * built on args into the container. The add item starts MelvoVexRegi with just the menu args. The
 * sort item opens a popup whose two buttons share sortClickListener. That listener copies the
 * fragment's date range into args, sets a Sort code and replaces the list fragment with a new one
 * built on the updated args, so args carries the latest filter and sort from one rebuild to the
 * next.
 */
package com.syvanor.mcarman.melvovex;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.common.NavigationFragment;

import app.melvovex.ui.MelvoVexMainFragment;
import app.json.ViewUtils;
import app.ui.UiUtils;

public class MelvoVexMain extends AppCompatActivity {
	public Toolbar toolbar;
	public Bundle args = new Bundle();

	public DrawerLayout drawerLayout;
	public NavigationFragment navigationFragment;

	public MenuItem addItem;
	public MenuItem sortItem;
	public Button dayDescButton;
	public Button dayAscButton;
	/**
	 * Set each time the sort item is tapped, and cleared when a sort button is pressed or the
	 * activity is destroyed.
	 */
	public PopupWindow sortPopup;

	//////////////////////////////////////////////////
	// CallBack Definitions
	//////////////////////////////////////////////////
	
	public View.OnClickListener sortClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			MelvoVexMainFragment mf = (MelvoVexMainFragment) getSupportFragmentManager().findFragmentById(R.id.container);

			// The date edits are reached through static fields of MelvoVexMainFragment, and their
			// text goes into the current fragment's params under FromDay and ToDay.
			ViewUtils.storeEditTextValue(MelvoVexMainFragment.fromDayEdit, mf.params, "FromDay");
			ViewUtils.storeEditTextValue(MelvoVexMainFragment.toDayEdit, mf.params, "ToDay");
			// Merging params into args keeps the current filters when the fragment is rebuilt
			// below.
			args.putAll(mf.params);

			
			// Buttons are matched by id: the DayDesc button sets Sort to "30" and the DayAsc
			// button sets it to "31". A click from any other view leaves Sort as it was.
			if(v.getId() == dayDescButton.getId()) {
				args.putString("Sort", "30");
			} else if(v.getId() == dayAscButton.getId()) {
				args.putString("Sort", "31");
			}
			
			MelvoVexMainFragment fragment = new MelvoVexMainFragment();
			fragment.setArguments(args);

			// The new fragment replaces the old one without a back stack entry, so Back leaves the
			// screen instead of restoring the previous order.
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction transaction = fm.beginTransaction();
			transaction.replace(R.id.container, fragment);
			transaction.commit();
			
			// Close the window
			if(sortPopup != null && sortPopup.isShowing()) {
				sortPopup.dismiss();
				sortPopup = null;
			}
			
		}
	};

	//////////////////////////////////////////////////
	// Overrides Methods
	//////////////////////////////////////////////////
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Animation
		overridePendingTransition(R.anim.default_start_enter, R.anim.default_start_exit);
		super.onCreate(savedInstanceState);

		// 1. 레이아웃 및 변수 생성
		setContentView(R.layout.co_common);
		// 1-1. Get extras passed
		args = getIntent().getExtras();
		// 1-2. Preferences
		final SharedPreferences pref = getSharedPreferences("MCarManPref", Context.MODE_PRIVATE);
		pref.edit();

		// 1-3. 상태바
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			ViewUtils.setStatusBarColorFromBundle(args, "MenuSubColor", window);
		}
		
		// 1-4. 툴바
		toolbar = (Toolbar)findViewById(R.id.toolbar);
		ViewUtils.setToolbarColorFromBundle(args, "MenuColor", toolbar);
		// 메뉴명칭 등록
		setSupportActionBar(toolbar);
		ActionBar bar = getSupportActionBar();
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setDisplayShowHomeEnabled(true);
		bar.setTitle(args.getString("MenuTitle"));
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Close the activity
				onBackPressed();
			}
		});
		
		// 1-5. drawerLayout & navigationFragment
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// The drawer fragment comes from the layout rather than from a transaction, so it can be
		// found right after setContentView.
		navigationFragment = (NavigationFragment)getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
		navigationFragment.initDrawer();
	}
	
	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// On recreation the fragment manager restores the list fragment already in the container,
		// so none is added here.
		if(savedInstanceState != null) {
			return;
		}
		Fragment f = new MelvoVexMainFragment();

		// 번들은 액티비티에서 만들어서 프래그먼트로..
		f.setArguments(args);

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.container, f);
		ft.commit();

	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

    	int id = item.getItemId();

		if (id == addItem.getItemId()) {
			// MelvoVexRegi receives only the menu args, with no entry fields.
			Bundle bundle = new Bundle();
			UiUtils.copyMenuArgs(bundle, args);
        	Intent intent = new Intent(this, MelvoVexRegi.class);
        	intent.putExtras(bundle);
        	startActivity(intent);
			return true;
		} else if(id == sortItem.getItemId()) {
			// 1-1. Create a view
			LayoutInflater inflater = (LayoutInflater) getSystemService(this.LAYOUT_INFLATER_SERVICE);
			// Inflating against a throwaway LinearLayout with attach set to false lets the root's
			// layout parameters resolve without adding the view to any parent.
			View viewLayout = inflater.inflate(R.layout.cb_melvovex_sort, new LinearLayout(this), false);

			// 1-2. Popup설정 및 표시
			sortPopup = new PopupWindow(this);
			sortPopup.setContentView(viewLayout);
			sortPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
			sortPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			sortPopup.setFocusable(true);
			// Focusable with outside touch enabled, together with the background set below, lets a
			// tap outside the popup dismiss it.
			sortPopup.setOutsideTouchable(true);
			sortPopup.setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
			sortPopup.setAnimationStyle(R.style.PopupAnimation);

			dayDescButton = (Button)viewLayout.findViewById(R.id.button_CbMelvoVexSort_DayDesc);
			dayAscButton = (Button)viewLayout.findViewById(R.id.button_CbMelvoVexSort_DayAsc);

			dayDescButton.setOnClickListener(sortClickListener);
			dayAscButton.setOnClickListener(sortClickListener);
			
			// Anchored at the top right, below the status bar by 80% of the toolbar height.
			// Integer division comes first, so a 168 px toolbar gives 168 / 10 * 8 = 128 px.
			sortPopup.showAtLocation(viewLayout, Gravity.TOP | Gravity.RIGHT,
					0, UiUtils.getStatusBarHeight(this) + (toolbar.getHeight() / 10 * 8));
			return true;
	    }
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void finish() {
		// The exit animation has to follow super.finish to apply to this closing.
		super.finish();
		// Animation
		overridePendingTransition(R.anim.default_end_enter, R.anim.default_end_exit);
	}

	@Override
	public void onDestroy() {
		// A popup still on screen is dismissed before the activity goes away.
		if (sortPopup != null && sortPopup.isShowing()) {
			sortPopup.dismiss();
			sortPopup = null;
		}
		super.onDestroy();
	}

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	
	}

	@Override
	public void onBackPressed() {
		// An open drawer is closed first, and only a second Back leaves the activity.
		if(drawerLayout.isDrawerOpen(Gravity.START)) {
			drawerLayout.closeDrawer(Gravity.START);
		} else {
			super.onBackPressed();
		}
	}

	// Action Bar Menu Set-Up
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Items get ids 0 and 1, and onOptionsItemSelected reads them back through these fields.
    	addItem = menu.add(0, 0, 0, R.string.action_carbookadd)
    			.setIcon(R.drawable.ic_carbookadd);
    	addItem.setShowAsAction(
    			MenuItem.SHOW_AS_ACTION_IF_ROOM |
    			MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    	
    	sortItem = menu.add(0, 1, 0, R.string.action_sort)
    			.setIcon(R.drawable.ic_action_sort);
    	sortItem.setShowAsAction(
    			MenuItem.SHOW_AS_ACTION_IF_ROOM |
    			MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		return true;
	}

    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
}
