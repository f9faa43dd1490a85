/*
 * Builds a search-results screen from the launching intent's extras. onCreate styles the status
 * bar and toolbar and starts the navigation drawer. onPostCreate then places the result fragment,
 * with those same extras as its arguments. After that, the extras field serves as a working
 * bundle: each toolbar action merges the fragment's arguments into it before adding its own keys,
 * so a detail search or a re-sort keeps the current query. The sort popup is held in a field so
 * that both the sort click listener and onDestroy can dismiss it.
 */
package com.syvanor.mcarman.areasearch;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.carsearch.DetailSearch;
import com.syvanor.mcarman.common.NavigationFragment;

import app.area.CalvovioSearchFragment;
import app.json.ViewUtils;
import app.ui.UiUtils;

/**
 * Screen that hosts a CalvovioSearchFragment in R.id.container and offers detail search and sorting
 * from the toolbar. Both actions read the fragment's current arguments first.
 */
public class CalvovioSearch extends AppCompatActivity {

	// Properties
	public Bundle extras = new Bundle();
	/**
	 * Kept so onOptionsItemSelected can compare item ids; both are null until onCreateOptionsMenu
	 * has run.
	 */
	public MenuItem searchMenuItem;
	public MenuItem sortMenuItem;
	
	public Toolbar toolbar;
	public DrawerLayout drawerLayout;
	public NavigationFragment navigationFragment;

	/**
	 * Buttons of the most recently built sort popup. The shared sortClickListener tells them apart
	 * by view id, and all seven are reassigned each time the sort action inflates a new popup.
	 */
	public Button dayButton;
	public Button amtAscButton;
	public Button amtDescButton;
	public Button yearAscButton;
	public Button yearDescButton;
	public Button kmAscButton;
	public Button kmDescButton;
	/**
	 * Holds the popup built by the sort action; every dismiss in this class also sets it back to
	 * null, so a later dismiss check does nothing.
	 */
	public PopupWindow sortPopup = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Runs before super.onCreate so the custom entry animation is used for this activity's
		// start.
		overridePendingTransition(R.anim.default_start_enter, R.anim.default_start_exit);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.co_common);

		// Replaces the empty default bundle with the intent extras. The title, the colors and the
		// fragment arguments below all read from it, so the launcher must supply them.
		extras = getIntent().getExtras();

		//-------------------------------------------------------------------------
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			Window window = this.getWindow();
			// Only reached on API 21 and above; on older levels the status bar keeps its default
			// color.
			ViewUtils.setStatusBarColorFromBundle(extras, "MenuSubColor", window);
		}

		//-------------------------------------------------------------------------
		toolbar = findViewById(R.id.toolbar);
		ViewUtils.setToolbarColorFromBundle(extras, "MenuColor", toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setTitle(extras.getString("MenuTitle"));
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The up arrow goes through onBackPressed, so it closes an open drawer instead of
				// leaving the screen.
				onBackPressed();
			}
		});

		//-------------------------------------------------------------------------
		drawerLayout = findViewById(R.id.drawer_layout);
        // The result is cast and used at once, so R.id.navigation_drawer in co_common must hold a
        // NavigationFragment.
        navigationFragment = (NavigationFragment)getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
		navigationFragment.initDrawer();

	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// On recreation the fragment manager restores the existing fragment; replacing it again
		// here would discard the restored one and its state.
		if (savedInstanceState != null) return;

		// Replace View : Fragment
		Fragment newFragment = new CalvovioSearchFragment();
		// The fragment starts from the launch extras, so its first search is the query the
		// launcher passed.
		newFragment.setArguments(extras);

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.container, newFragment);
		fragmentTransaction.commit();

	}

	@Override
	public void finish() {
		super.finish();
		// Called after super.finish so the exit animation replaces the default close transition.
		overridePendingTransition(R.anim.default_end_enter, R.anim.default_end_exit);
	}

	@Override
	public void onDestroy() {
		// A popup still showing at destruction would stay attached to a window that is going away,
		// so it is dismissed before super.onDestroy.
		if (sortPopup != null && sortPopup.isShowing()) {
			sortPopup.dismiss();
			sortPopup = null;
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// The drawer branch is tried first. Default back handling runs only when no drawer is
		// open.
		if (drawerLayout.isDrawerOpen(Gravity.START)) {
			drawerLayout.closeDrawer(Gravity.START);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Ids 1 and 2 are read back through these fields when an item is selected.
		searchMenuItem = menu.add(0, 1, 0, R.string.action_search_plus).setIcon(R.drawable.ic_search_plus);
		searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		sortMenuItem = menu.add(0, 2, 0, R.string.action_sort).setIcon(R.drawable.ic_action_sort);
		sortMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		
		return true;

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();

		if (id == searchMenuItem.getItemId()) {

			// Fragment arguments are merged over the launch extras, so the detail search starts
			// from the query now on screen. Keys present in both bundles take the fragment's
			// value.
			extras.putAll(((CalvovioSearchFragment)getSupportFragmentManager().findFragmentById(R.id.container)).arguments);
			extras.putString("SubTitle", "상세검색");
			Intent intent = new Intent(CalvovioSearch.this, DetailSearch.class);				
			// The activity is started through the fragment, so the detail search result goes to
			// the fragment's onActivityResult with request code 1, not to this activity.
			intent.putExtras(extras);
			((CalvovioSearchFragment)getSupportFragmentManager().findFragmentById(R.id.container)).startActivityForResult(intent, 1);

			return true;

		} else if (id == sortMenuItem.getItemId()) {
			
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated against a throwaway LinearLayout with attachToRoot false, so the root's
            // layout params are resolved without adding the view to any parent.
            View view = inflater.inflate(R.layout.cs_carlistsort, new LinearLayout(this), false);
            
            sortPopup = new PopupWindow(this);
            sortPopup.setContentView(view);
            sortPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            sortPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

            // sets the focusable flag, so that if the
            // user presses the 'BACK' button, the pop up will be dismissed
            sortPopup.setFocusable(true);

            // allows the pop up window to disappear
            // if user presses outside of the pop up. 
            sortPopup.setOutsideTouchable(true);

            // The background is transparent, so only the popup layout's own drawing is visible.
            sortPopup.setBackgroundDrawable(new ColorDrawable(this.getResources().getColor(android.R.color.transparent)));
            sortPopup.setAnimationStyle(R.style.PopupAnimation);
           
            // sort buttons from the popup layout
            dayButton = (Button)view.findViewById(R.id.button_CsCarListSort_Day);
            amtAscButton = (Button)view.findViewById(R.id.button_CsCarListSort_AmtAsc);
            amtDescButton = (Button)view.findViewById(R.id.button_CsCarListSort_AmtDesc);
            yearAscButton = (Button)view.findViewById(R.id.button_CsCarListSort_YearAsc);
            yearDescButton = (Button)view.findViewById(R.id.button_CsCarListSort_YearDesc);
            kmAscButton = (Button)view.findViewById(R.id.button_CsCarListSort_KmAsc);
            kmDescButton = (Button)view.findViewById(R.id.button_CsCarListSort_KmDesc);
            
            // All seven buttons share one listener that branches on the clicked view's id.
            dayButton.setOnClickListener(sortClickListener);
            amtAscButton.setOnClickListener(sortClickListener);
            amtDescButton.setOnClickListener(sortClickListener);
            yearAscButton.setOnClickListener(sortClickListener);
            yearDescButton.setOnClickListener(sortClickListener);
            kmAscButton.setOnClickListener(sortClickListener);
            kmDescButton.setOnClickListener(sortClickListener);

            // Anchored at the top-right of the window. The y offset is the status bar height plus
            // about 80% of the toolbar height. For example, with a 72 px status bar and a 168 px
            // toolbar: 168/10=16, 16*8=128, so y=200. Integer division truncates first, so a 175
            // px toolbar gives 17*8=136, not 140.
            sortPopup.showAtLocation(view, Gravity.TOP | Gravity.RIGHT, 0, UiUtils.getStatusBarHeight(this) + (toolbar.getHeight() / 10 * 8));

		}

		return super.onOptionsItemSelected(item);

	}

	// Click Listener : sort click
	public View.OnClickListener sortClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			
			// The same merge as the detail search, so the sort is applied to the query currently
			// shown.
			extras.putAll(((CalvovioSearchFragment)getSupportFragmentManager().findFragmentById(R.id.container)).arguments);
			// Each button writes its own fixed code under "sort". An id that matches none of the
			// buttons leaves any earlier "sort" value in place.
			if (v.getId()==dayButton.getId()) {
				extras.putString("sort", "31");
			} else if (v.getId()==amtAscButton.getId()) {
				extras.putString("sort", "33");
			} else if (v.getId()==amtDescButton.getId()) {
				extras.putString("sort", "32");
			} else if (v.getId()==yearAscButton.getId()) {
				extras.putString("sort", "34");
			} else if (v.getId()==yearDescButton.getId()) {
				extras.putString("sort", "35");
			} else if (v.getId()==kmAscButton.getId()) {
				extras.putString("sort", "37");
			} else if (v.getId()==kmDescButton.getId()) {
				extras.putString("sort", "36");
			}
			((CalvovioSearchFragment)getSupportFragmentManager().findFragmentById(R.id.container)).showSearchResult(extras);

			// Close popup
			if (sortPopup != null && sortPopup.isShowing()) {
				// The popup is dismissed after the new search has been requested. Clearing the
				// field keeps onDestroy from acting on it again.
				sortPopup.dismiss();
				sortPopup = null;
			}

		}
	};

}
