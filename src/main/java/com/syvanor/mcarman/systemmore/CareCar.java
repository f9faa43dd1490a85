/*
 * Shows a list of marked cars inside the common drawer layout, and lets the toolbar's index popup
 * switch which mark list is shown. onCreate takes the intent extras into the extras field,
 * defaults "Title" to "전체", and styles the status bar and toolbar from those extras. onPostCreate
 * then puts the first list in R.id.container, but only on a fresh start. Every later switch goes
 * through showList, which copies extras, overrides only "Title" and replaces the fragment, so each
 * new fragment gets the other intent values unchanged. Back closes the drawer first, then a
 * visible help layout of the current fragment, and only then leaves.
 */
package com.syvanor.mcarman.systemmore;

import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.common.NavigationFragment;

import app.json.ViewUtils;
import app.mitavo.CareCarFragment;
import app.ui.UiUtils;

/**
 * Watched / marked cars (menu 1024): hosts a CareCarFragment in R.id.container. The index popup
 * picks which mark list the fragment shows (its "Title" parameter); the fragment closes the popup
 * once the new list has arrived.
 */
public class CareCar extends AppCompatActivity {

	/**
	 * Read in onOptionsItemSelected to place the popup under the toolbar, so onCreate must have
	 * set it before the menu is used.
	 */
	public Toolbar toolbar;

	/**
	 * Starts as an empty bundle, but onCreate replaces it with the intent's extras. Apart from the
	 * default "Title", nothing writes to it afterwards, so it keeps the list the screen was opened
	 * with.
	 */
	public Bundle extras = new Bundle();

	public DrawerLayout drawerLayout;
	public NavigationFragment navigationFragment;

	public MenuItem indexMenuItem;
	/**
	 * A new popup is built on every press of the index item; this field holds the latest one so
	 * that onDestroy can dismiss it.
	 */
	public PopupWindow indexPopup;

	/**
	 * Kept as fields so indexClickListener can compare a clicked view's id with each button's id;
	 * they are set only once the popup has been opened.
	 */
	public Button allButton;
	public Button zzimButton;
	public Button memoButton;
	public Button telButton;
	public Button smsButton;
	public Button currButton;

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// After a restore, the fragment manager has already recreated the last fragment with its
		// own arguments, so a new list is created only on a fresh start.
		if (savedInstanceState != null) return;

		// Display the fragment as the main content.
		showList(extras.getString("Title"));
	}

	/**
	 * Replaces the list with a new CareCarFragment for the given mark list.
	 */
	public void showList(String title) {
		// Copying extras passes the menu colours, title and other intent values to the fragment,
		// with only "Title" changed. extras itself stays untouched, so "전체" can later return to
		// the starting list.
		Bundle bundle = new Bundle(extras);
		bundle.putString("Title", title);
		Fragment fragment = new CareCarFragment();
		fragment.setArguments(bundle);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// No back stack entry is added, so Back does not step through earlier lists; it leaves the
		// screen.
		transaction.replace(R.id.container, fragment);
		transaction.commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 0 is the value onOptionsItemSelected compares against.
		indexMenuItem = menu.add(0, 0, 0, R.string.action_historyindex).setIcon(R.drawable.ic_carlist_list);
		indexMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (indexMenuItem != null && id == indexMenuItem.getItemId()) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			// The throwaway LinearLayout supplies layout params for inflating, while false keeps
			// the view unattached, because the popup becomes its parent.
			View popupView = inflater.inflate(R.layout.sm_carecarindex, new LinearLayout(this), false);

			indexPopup = new PopupWindow(this);
			indexPopup.setContentView(popupView);
			indexPopup.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
			indexPopup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
			// A tap outside closes the popup.
			indexPopup.setFocusable(true);
			// Focusable together with outside-touchable lets the popup take key events such as
			// Back and close on a touch outside it.
			indexPopup.setOutsideTouchable(true);
			indexPopup.setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
			indexPopup.setAnimationStyle(R.style.PopupAnimation);

			allButton = (Button) popupView.findViewById(R.id.button_CareCarIndex_All);
			zzimButton = (Button) popupView.findViewById(R.id.button_CareCarIndex_ZZim);
			memoButton = (Button) popupView.findViewById(R.id.button_CareCarIndex_Memo);
			telButton = (Button) popupView.findViewById(R.id.button_CareCarIndex_Tel);
			smsButton = (Button) popupView.findViewById(R.id.button_CareCarIndex_SMS);
			currButton = (Button) popupView.findViewById(R.id.button_CareCarIndex_Curr);

			allButton.setOnClickListener(indexClickListener);
			zzimButton.setOnClickListener(indexClickListener);
			memoButton.setOnClickListener(indexClickListener);
			telButton.setOnClickListener(indexClickListener);
			smsButton.setOnClickListener(indexClickListener);
			currButton.setOnClickListener(indexClickListener);

			// Integer division happens before multiplying, so the offset is eight tenths of the
			// toolbar height rounded down by tens: a 56 px toolbar gives 56/10 = 5, times 8 = 40,
			// plus a 24 px status bar = 64 px from the top.
			int base = (toolbar.getHeight() / 10) * 8;
			// RIGHT | TOP gravity with x 0 pins the popup to the right edge of the window.
			indexPopup.showAtLocation(popupView, Gravity.RIGHT | Gravity.TOP, 0, base + UiUtils.getStatusBarHeight(this));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * "전체" goes back to the list the menu opened with; the others ask for one kind of mark.
	 */
	public View.OnClickListener indexClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// One listener serves all six buttons, so the clicked view's id picks the list; a view
			// matching none of them does nothing.
			if (v.getId() == allButton.getId()) {
				// The starting Title: either what the intent passed, or the "전체" default written
				// in onCreate.
				showList(extras.getString("Title"));
			} else if (v.getId() == zzimButton.getId()) {
				showList("찜");
			} else if (v.getId() == memoButton.getId()) {
				showList("메모");
			} else if (v.getId() == telButton.getId()) {
				showList("전화");
			} else if (v.getId() == smsButton.getId()) {
				showList("문자");
			} else if (v.getId() == currButton.getId()) {
				showList("최근");
			}
		}
	};

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.default_end_enter, R.anim.default_end_exit);
	}

	@Override
	public void onDestroy() {
		// Dismissing here keeps a shown popup from outliving the activity's window.
		if (indexPopup != null && indexPopup.isShowing()) {
			indexPopup.dismiss();
			indexPopup = null;
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// An open drawer or help overlay is closed first.
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
		// drawerLayout is set in onCreate, so this handler relies on onCreate having run.
		if (drawerLayout.isDrawerOpen(Gravity.START)) {
			drawerLayout.closeDrawer(Gravity.START);
		} else if (fragment instanceof CareCarFragment && ((CareCarFragment) fragment).helpLayout != null
				&& ((CareCarFragment) fragment).helpLayout.getVisibility() == View.VISIBLE) {
			CareCarFragment frame = (CareCarFragment) fragment;
			frame.helpLayout.startAnimation(frame.slideOutAnimation);
			frame.helpLayout.setVisibility(View.GONE);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Opening uses the start animation pair; finish uses the matching end pair.
		overridePendingTransition(R.anim.default_start_enter, R.anim.default_start_exit);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.co_common);

		// From here the screen expects the intent to carry extras, and reads "Title", "MenuTitle",
		// "MenuColor" and "MenuSubColor" from them.
		extras = getIntent().getExtras();
		// The drawer opens the whole list: every kind of mark.
		if (extras.getString("Title") == null) extras.putString("Title", "전체");

		// Status bar colour is set only from Lollipop on; older versions keep the theme's colour.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			ViewUtils.setStatusBarColorFromBundle(extras, "MenuSubColor", window);
		}

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		ViewUtils.setToolbarColorFromBundle(extras, "MenuColor", toolbar);

		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		getSupportActionBar().setTitle(extras.getString("MenuTitle"));

		// The up arrow takes the same path as the Back key, so an open drawer or help layout
		// closes before the screen does.
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// Found by its id in the co_common content set above; initDrawer is then called on it
		// directly.
		navigationFragment = (NavigationFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);

		// Set up the drawer.
		navigationFragment.initDrawer();
	}
}
