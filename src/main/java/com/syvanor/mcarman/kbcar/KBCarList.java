/*
 * Shows a car list in a CarListFragment placed in the container view and lets the user refine it
 * from two toolbar menu items. The activity's args bundle carries state from one fragment to the
 * next: onCreate fills it from the launching intent, each refinement merges the current fragment's
 * args back into it, and a fresh CarListFragment replaces the old one. The search item sends args
 * to DetailSearch and rebuilds the list from the returned extras in onActivityResult. The sort
 * item opens a popup whose buttons set a Sort value before rebuilding. onCreateOptionsMenu must
 * run before any item is selected, because the handlers compare against the menu items it stores.
 */
package com.syvanor.mcarman.kbcar;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import app.cardetail.CarListFragment;
import app.json.ViewUtils;
import app.ui.UiUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.carsearch.DetailSearch;
import com.syvanor.mcarman.common.NavigationFragment;

public class KBCarList extends AppCompatActivity {
	/**
	 * Assigned in onCreateOptionsMenu and compared by item id in onOptionsItemSelected, so it is
	 * null until the menu has been created.
	 */
	public MenuItem searchMenuItem;
	public MenuItem sortMenuItem;
	
	public Toolbar toolbar;
	public DrawerLayout drawerLayout;

	public NavigationFragment navigationFragment;

	/**
	 * Rebuilt on every tap of the sort item, and set back to null after a sort button dismisses it
	 * or in onDestroy.
	 */
	public android.widget.PopupWindow sortPopup;

	/**
	 * Looked up again from the popup layout each time it is inflated; sortClickListener tells the
	 * seven buttons apart by comparing view ids with these fields.
	 */
	public android.widget.Button daySortButton;
	public android.widget.Button amountAscButton;
	public android.widget.Button amountDescButton;
	public android.widget.Button yearAscButton;
	public android.widget.Button yearDescButton;
	public android.widget.Button kmAscButton;
	public android.widget.Button kmDescButton;
	
	/**
	 * Replaced in onCreate by the launching intent's extras bundle, so later puts write into that
	 * bundle rather than this empty one.
	 */
	public Bundle args = new Bundle();

	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Request code 1 is the code the search menu item uses to launch DetailSearch; any other
		// code falls through with nothing done.
		switch (requestCode) {
			case 1:
				// A cancelled search, or a result with no intent, leaves the current list fragment
				// in place.
				if (resultCode == RESULT_OK && intent != null) {
					Bundle b = intent.getExtras();

					// The returned extras b, not args, become the new fragment's arguments after
					// UiUtils.copyMenuArgs is given both bundles.
					UiUtils.copyMenuArgs(b, args);
					
					CarListFragment carListFragment = new CarListFragment();
					carListFragment.setArguments(b);

					FragmentManager fragmentManager = getSupportFragmentManager();
					// A new FragmentTransaction is built for each swap. onPostCreate and
					// sortClickListener use the same pattern.
					FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
					fragmentTransaction.replace(R.id.container, carListFragment).commit();
				}
				break;
		}
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// Item ids 1 and 2 come from onCreateOptionsMenu; matching goes through the stored items
		// rather than literal ids.
		if (id == searchMenuItem.getItemId()) {
			// The list fragment's own args hold the filters currently applied, so they are merged
			// over the activity's args before the bundle is sent, and keys the fragment changed
			// win.
			CarListFragment carListFragment = (CarListFragment) getSupportFragmentManager().findFragmentById(R.id.container);
			args.putAll(carListFragment.args);

			carListFragment = (CarListFragment) getSupportFragmentManager().findFragmentById(R.id.container);
			args.putAll(carListFragment.args);

			// SubTitle and SafeYN are added on top of the merged filters and stay in args after
			// the call returns.
			args.putString("SubTitle", "상세검색");
			args.putString("SafeYN", "Y");

			Intent callIntent = new Intent(this, DetailSearch.class);
			callIntent.putExtras(args);
			// Request code 1 routes the returned filters to onActivityResult, which rebuilds the
			// list from them.
			startActivityForResult(callIntent, 1);
			return true;
		}
		else if (id == sortMenuItem.getItemId()) {
			// The popup, its layout and its button listeners are built fresh on every tap of the
			// sort item rather than reused.
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			// A throwaway LinearLayout is passed as parent with attachToRoot false, so the root's
			// layout params are resolved without attaching the view anywhere.
			View layout = inflater.inflate(R.layout.cs_carlistsort, new android.widget.LinearLayout(this), false);

			sortPopup = new android.widget.PopupWindow(this);
			sortPopup.setContentView(layout);

			sortPopup.setWidth(LayoutParams.WRAP_CONTENT);
			sortPopup.setHeight(LayoutParams.WRAP_CONTENT);
			// Focusable together with outside-touchable lets a tap outside the popup or the back
			// key close it without choosing a sort.
			sortPopup.setFocusable(true);
			sortPopup.setOutsideTouchable(true);
			sortPopup.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(getResources().getColor(android.R.color.transparent)));
			sortPopup.setAnimationStyle(R.style.PopupAnimation);

			daySortButton = (android.widget.Button) layout.findViewById(R.id.button_CsCarListSort_Day);
			amountAscButton = (android.widget.Button) layout.findViewById(R.id.button_CsCarListSort_AmtAsc);
			amountDescButton = (android.widget.Button) layout.findViewById(R.id.button_CsCarListSort_AmtDesc);
			yearAscButton = (android.widget.Button) layout.findViewById(R.id.button_CsCarListSort_YearAsc);
			yearDescButton = (android.widget.Button) layout.findViewById(R.id.button_CsCarListSort_YearDesc);
			kmAscButton = (android.widget.Button) layout.findViewById(R.id.button_CsCarListSort_KmAsc);
			kmDescButton = (android.widget.Button) layout.findViewById(R.id.button_CsCarListSort_KmDesc);

			daySortButton.setOnClickListener(sortClickListener);
			amountAscButton.setOnClickListener(sortClickListener);
			amountDescButton.setOnClickListener(sortClickListener);
			yearAscButton.setOnClickListener(sortClickListener);
			yearDescButton.setOnClickListener(sortClickListener);
			kmAscButton.setOnClickListener(sortClickListener);
			kmDescButton.setOnClickListener(sortClickListener);

			// The y offset is the status bar height plus about 80% of the toolbar height, with
			// integer division done first: a 56-pixel toolbar gives 56/10 = 5, times 8 = 40 rather
			// than 44.8, so the popup's top sits inside the lower part of the toolbar.
			sortPopup.showAtLocation(layout, Gravity.TOP | Gravity.RIGHT, 0, UiUtils.getStatusBarHeight(this) + ((toolbar.getHeight() / 10) * 8));
		}
		// The sort branch has no early return, so it also ends here and returns the superclass
		// result.
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onPostCreate(Bundle bundle) {
		super.onPostCreate(bundle);
		// A non-null bundle means the activity is being recreated and the FragmentManager restores
		// the earlier fragment itself; committing another here would replace the restored list
		// with a fresh one.
		if (bundle != null) return;

		// onPostCreate runs after onCreate, so args already holds the intent extras plus the
		// Country entry when it becomes the first fragment's arguments.
		Fragment fragment = new CarListFragment();
		fragment.setArguments(args);

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.container, fragment).commit();
	}

	 
	@Override
	public void finish() {
		super.finish();
		// Called after super.finish so these closing animations take the place of the default
		// transition.
		overridePendingTransition(R.anim.default_end_enter, R.anim.default_end_exit);
	}
	
	@Override
    public void onBackPressed() {
		// An open navigation drawer takes the back press; the activity goes back only once the
		// drawer is closed.
		if (drawerLayout.isDrawerOpen(Gravity.START)) {
			drawerLayout.closeDrawer(Gravity.START);
		}
		else {
			super.onBackPressed();
		}
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Called before super.onCreate so the opening transition uses these animations.
		overridePendingTransition(R.anim.default_start_enter, R.anim.default_start_exit);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.co_common);
		
		// From here on args is the intent's extras bundle itself, and MenuSubColor, MenuColor and
		// MenuTitle are read from it below.
		args = getIntent().getExtras();

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			ViewUtils.setStatusBarColorFromBundle(args, "MenuSubColor", window);
		}

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		ViewUtils.setToolbarColorFromBundle(args, "MenuColor", toolbar);
		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setTitle(args.getString("MenuTitle"));

		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The toolbar's up arrow takes the same path as the back key, so it also closes an
				// open drawer first.
				onBackPressed();
			}
		});

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		navigationFragment = (NavigationFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
		// The navigation fragment is found by id in the co_common layout, so this must come after
		// setContentView.
		navigationFragment.initDrawer();

		// Added after the colours and title are read and before onPostCreate builds the first list
		// fragment from args.
		args.putString("Country", "안심");
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Ids 1 and 2 are fixed here, and onOptionsItemSelected matches taps through these stored
		// items.
		searchMenuItem = menu.add(Menu.NONE, 1, Menu.NONE, R.string.action_search_plus).setIcon(R.drawable.ic_search_plus);
		searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		sortMenuItem = menu.add(Menu.NONE, 2, Menu.NONE, R.string.action_sort).setIcon(R.drawable.ic_action_sort);
		sortMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}

	@Override
	public void onDestroy() {
		// A popup still showing when the activity is destroyed is dismissed first so its window is
		// not left attached.
		if (sortPopup != null && sortPopup.isShowing()) {
			sortPopup.dismiss();
			sortPopup = null;
		}
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Shared by all seven sort buttons; each tap rebuilds the list with a new Sort value and
	 * closes the popup.
	 */
	public View.OnClickListener sortClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Merges the current fragment's filters into args first, so changing the sort keeps
			// them.
			args.putAll(((CarListFragment) getSupportFragmentManager().findFragmentById(R.id.container)).args);

			// A view matching none of the buttons leaves any earlier Sort value in args unchanged,
			// and the list is still rebuilt.
			if (view.getId() == daySortButton.getId()) {
				args.putString("Sort", "31");
			}
			else if (view.getId() == amountAscButton.getId()) {
				args.putString("Sort", "33");
			}
			else if (view.getId() == amountDescButton.getId()) {
				args.putString("Sort", "32");
			}
			else if (view.getId() == yearAscButton.getId()) {
				args.putString("Sort", "34");
			}
			else if (view.getId() == yearDescButton.getId()) {
				args.putString("Sort", "35");
			}
			else if (view.getId() == kmAscButton.getId()) {
				args.putString("Sort", "37");
			}
			else if (view.getId() == kmDescButton.getId()) {
				args.putString("Sort", "36");
			}
			
			CarListFragment carListFragment = new CarListFragment();
			carListFragment.setArguments(args);

			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.container, carListFragment).commit();

			// The field is cleared after dismissal because onOptionsItemSelected creates a new
			// popup on the next tap.
			if (sortPopup != null && sortPopup.isShowing()) {
				sortPopup.dismiss();
				sortPopup = null;
			}
		}
	};
	
}
