/*
 * Hosts MPointMainFragment in the common layout with a navigation drawer and works with a
 * WebCommonFragment found under webcontainer. onCreate stores the intent extras, styles the status
 * bar and toolbar from the MenuSubColor, MenuColor and MenuTitle keys, and initialises the drawer.
 * onPostCreate then places the main fragment with those extras on a fresh start. Back is handled
 * in three steps: close an open drawer, else step back through the web view's history, else
 * finish. An about action in the toolbar loads a fixed page into that same web view.
 */
package com.syvanor.mcarman.mpoint;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import androidx.fragment.app.FragmentTransaction;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.common.NavigationFragment;

import app.json.ViewUtils;
import app.ui.WebCommonFragment;
import app.mpoint.MPointMainFragment;

public class MPointMain extends AppCompatActivity {

	public Toolbar toolbar;
	public MenuItem aboutMenuItem;
	public Bundle extras = new Bundle();

	public DrawerLayout drawerLayout;
	public NavigationFragment navigationFragment;

	/**
	 * App Callbacks
	 */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		overridePendingTransition(R.anim.default_start_enter,
				R.anim.default_start_exit);

		// Create
		super.onCreate(savedInstanceState);
		setContentView(R.layout.co_common);

		// Extras
		extras = getIntent().getExtras();

		SharedPreferences spUserData = getSharedPreferences("MCarManPref",
				MODE_PRIVATE);
		SharedPreferences.Editor editor = spUserData.edit();

		// Status Bar Background Color
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = this.getWindow();

			ViewUtils.setStatusBarColorFromBundle(extras, "MenuSubColor",
					window);
		}

		// Action Bar Color
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		ViewUtils.setToolbarColorFromBundle(extras, "MenuColor", toolbar);

		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		// Action Bar Title
		getSupportActionBar().setTitle(extras.getString("MenuTitle"));

		// Action Bar Button
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});

		// Navigation Drawer
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// Looked up by id from the inflated layout, so this must come after setContentView.
		navigationFragment = (NavigationFragment) getSupportFragmentManager()
				.findFragmentById(R.id.navigation_drawer);

		navigationFragment.initDrawer();
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (savedInstanceState != null) return;

		// Home Fragment
		Fragment fragment = new MPointMainFragment();
		fragment.setArguments(extras);

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.container, fragment);

		ft.commit();
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.default_end_enter,
				R.anim.default_end_exit);
	}

	@Override
	public void onBackPressed() {
		// Order matters: the drawer is checked first so an open drawer closes before any web page
		// is left, and the activity only closes once the web fragment reports no history left.
		// Both lookups cast the fragment in webcontainer to WebCommonFragment, so that fragment
		// must be of that type and present when back is pressed.
		if (drawerLayout.isDrawerOpen(Gravity.START))
			drawerLayout.closeDrawer(Gravity.START);
		else if (((WebCommonFragment) getSupportFragmentManager().findFragmentById(R.id.webcontainer)).canGoBack())
			((WebCommonFragment) getSupportFragmentManager().findFragmentById(R.id.webcontainer)).goBack();
		else super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// add and setIcon both return the item, so the chained call stores the item with id 0 that
		// onOptionsItemSelected matches.
		aboutMenuItem = menu
				.add(0, 0, 0, R.string.action_about)
				.setIcon(R.drawable.ic_action_about);
		aboutMenuItem.setShowAsAction(
				MenuItem.SHOW_AS_ACTION_IF_ROOM
						| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// Loads into the web fragment's own view rather than starting a new screen, so the page
		// joins that view's history and back returns from it.
		if (id == aboutMenuItem.getItemId()) {
			((WebCommonFragment) getSupportFragmentManager().findFragmentById(R.id.webcontainer)).webView.loadUrl("https://m5.service.example/V5/mpoint/mysaving.asp");

			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

}
