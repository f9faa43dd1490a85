/*
 * Shows one message box inside the common drawer layout, and puts a member search over it on
 * request. onCreate takes the intent extras into args and styles the window from them.
 * onPostCreate adds the box to R.id.container, but only on a fresh start. While the search is on
 * top, both toolbar items are hidden; Back pops it and shows them again through showMenuItems,
 * which onCreateOptionsMenu also uses. Both fragments get args unchanged, and its "MsgType"
 * decides whether the person item appears.
 */
package com.syvanor.mcarman.systemmore;

import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.common.NavigationFragment;

import app.json.ViewUtils;
import app.mitavo.MessageBoxFragment;
import app.mitavo.MessageSearchFragment;

/**
 * Message box (NOTE, SMS or PUSH by MsgType) in the common drawer layout. The delete item opens
 * the selection bar of the list; the person item pushes the member search over the list.
 */
public class MessageBox extends AppCompatActivity {

	/**
	 * Replaced in onCreate by the intent extras; both fragments are given this same bundle as
	 * their arguments.
	 */
	public Bundle args = new Bundle();

	public Toolbar toolbar;
	public MenuItem deleteMenuItem;
	public MenuItem personMenuItem;

	public DrawerLayout drawerLayout;
	public NavigationFragment navigationFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		overridePendingTransition(R.anim.default_start_enter, R.anim.default_start_exit);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.co_common);

		// From here args must hold "MsgType", which showMenuItems reads, as well as the menu title
		// and colours.
		args = getIntent().getExtras();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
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
			public void onClick(View v) {
				onBackPressed();
			}
		});

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		navigationFragment = (NavigationFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
		navigationFragment.initDrawer();
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// After a restore, the fragment manager has already recreated its fragments, so a fresh
		// box is added only on a first start.
		if (savedInstanceState != null) return;

		Fragment fragment = new MessageBoxFragment();
		fragment.setArguments(args);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.container, fragment);
		transaction.commit();
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.default_end_enter, R.anim.default_end_exit);
	}

	@Override
	public void onBackPressed() {
		if (drawerLayout.isDrawerOpen(Gravity.START)) {
			drawerLayout.closeDrawer(Gravity.START);
		} else {
			FragmentManager manager = getSupportFragmentManager();
			// A back stack entry means a pushed screen such as the search is on top. Popping it
			// returns to the list beneath, and the items hidden when it was pushed are shown
			// again.
			if (manager.getBackStackEntryCount() > 0) {
				manager.popBackStack();
				showMenuItems();
			} else {
				super.onBackPressed();
			}
		}
	}

	/**
	 * The items shown over the list: delete always, person unless this is the PUSH box.
	 */
	public void showMenuItems() {
		deleteMenuItem.setVisible(true);
		// matches tests the whole string, so the item is hidden only when MsgType is exactly
		// "PUSH"; NOTE and SMS boxes keep it.
		personMenuItem.setVisible(!args.getString("MsgType").matches("PUSH"));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Ids 0 and 1 tell the two items apart in onOptionsItemSelected.
		deleteMenuItem = menu.add(0, 0, 0, R.string.action_delete).setIcon(R.drawable.ic_action_discard);
		deleteMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		personMenuItem = menu.add(0, 1, 0, R.string.action_search).setIcon(R.drawable.ic_action_person);
		personMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		// Applied here too, so a PUSH box opens without the person item.
		showMenuItems();
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();

		// Delete is left to the box fragment. When another fragment is on top, the press is still
		// consumed and nothing happens.
		if (id == deleteMenuItem.getItemId()) {
			Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
			if (fragment instanceof MessageBoxFragment) {
				((MessageBoxFragment) fragment).toggleSelectAll();
			}
			return true;
		}
		if (id == personMenuItem.getItemId()) {
			// The search runs over the list; MessageSearchFragment pops it and shows the items
			// again once a member is picked.
			Fragment fragment = new MessageSearchFragment();
			fragment.setArguments(args);
			ViewUtils.replaceFragmentWithBackStack(
					ViewUtils.createAnimatedTransaction(getSupportFragmentManager(),
							R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right),
					R.id.container, fragment, null);
			// Both items stay hidden while the search is on top; onBackPressed brings them back
			// after popping it.
			deleteMenuItem.setVisible(false);
			personMenuItem.setVisible(false);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

}
