/*
 * Shows PointListFragment under a toolbar styled from the launching intent's extras and adds one
 * action that opens a separate web screen. onCreate stores the extras and sets up the status bar,
 * toolbar colour and MenuTitle; onPostCreate then gives the fragment those extras on a fresh
 * start. Choosing the action copies the menu arguments into a new bundle, overrides both titles
 * and starts WebCommon, leaving this activity on the task beneath it.
 */
package com.syvanor.mcarman.mpoint;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import androidx.fragment.app.FragmentTransaction;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.common.WebCommon;

import app.mpoint.PointListFragment;
import app.ui.UiUtils;
import app.json.ViewUtils;

public class MPointList extends AppCompatActivity {

	public Toolbar toolbar;
	/**
	 * Kept so onOptionsItemSelected can match clicks against this item's id.
	 */
	public MenuItem moneyMenuItem;
	public Bundle extras = new Bundle();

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
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (savedInstanceState != null) return;

		// Home Fragment
		Fragment fragment = new PointListFragment();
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
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Group 0, id 0, order 0: the item's id is 0, which is the value onOptionsItemSelected
		// compares against.
		moneyMenuItem = menu
				.add(0, 0, 0, R.string.action_money);
		// The two flags are OR-ed: the item goes into the toolbar when space allows and shows its
		// text label.
		moneyMenuItem.setShowAsAction(
				MenuItem.SHOW_AS_ACTION_IF_ROOM
						| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == moneyMenuItem.getItemId()) {
			// A fresh bundle is built so the title changes below do not alter this activity's own
			// extras.
			Bundle bundle = new Bundle();
			UiUtils.copyMenuArgs(bundle, extras);
			// The next screen receives one fixed string under both MenuTitle and Title instead of
			// this screen's title.
			bundle.putString("MenuTitle", "현금전환신청");
			bundle.putString("Title", "현금전환신청");

			Intent intent = new Intent(MPointList.this, WebCommon.class);
			intent.putExtras(bundle);
			MPointList.this.startActivity(intent);

			// Returning true marks the click as handled so it is not passed on to super.
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

}
