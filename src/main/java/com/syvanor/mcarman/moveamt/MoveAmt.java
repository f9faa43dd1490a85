/*
 * Hosts MoveAmountFragment in the common layout, which also holds a navigation drawer. onCreate
 * stores the intent extras, colours the status bar and toolbar from the MenuSubColor and MenuColor
 * keys, and titles it from MenuTitle. It then looks up the drawer layout and its navigation
 * fragment and initialises the drawer. onPostCreate runs afterwards and gives the fragment those
 * extras on a fresh start only. Back first closes an open drawer and otherwise finishes the
 * activity.
 */
package com.syvanor.mcarman.moveamt;

import android.content.Intent;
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
import app.move.amount.MoveAmountFragment;

public class MoveAmt extends AppCompatActivity {

	public Toolbar toolbar;
	public Bundle extras = new Bundle();

	/**
	 * Assigned in onCreate; onBackPressed reads it, so back handling depends on onCreate having
	 * run.
	 */
	public DrawerLayout drawerLayout;
	public NavigationFragment navigationFragment;

	/**
	 * App Callbacks
	 */

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (savedInstanceState != null) return;

		// Home Fragment
		Fragment fragment = new MoveAmountFragment();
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
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Passing through to super keeps the activity's usual result dispatch to its fragments.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// An open drawer on the start side absorbs the first back press instead of the activity
		// closing; a second press then finishes it.
		if (drawerLayout.isDrawerOpen(Gravity.START))
			drawerLayout.closeDrawer(Gravity.START);
		else
			super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		overridePendingTransition(R.anim.default_start_enter,
				R.anim.default_start_exit);

		// Create
		super.onCreate(savedInstanceState);
		setContentView(R.layout.co_common);

		// Extras
		extras = getIntent().getExtras();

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
		// The navigation fragment is looked up by id rather than created here, so this must follow
		// setContentView.
		navigationFragment = (NavigationFragment) getSupportFragmentManager()
				.findFragmentById(R.id.navigation_drawer);

		navigationFragment.initDrawer();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		item.getItemId();

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

}
