/*
 * Shows the partner summary fragment inside the shared drawer layout, with a refresh item that
 * reloads it. onCreate applies colors and the title from the launch extras and initializes the
 * navigation drawer. onPostCreate adds a new PartnerMainFragment on first creation, with the same
 * extras as arguments. Unlike the pager-based partner screens, refresh calls the fragment's
 * loadSummary. Back and the toolbar arrow close an open drawer before leaving.
 */
package com.syvanor.mcarman.kbonly;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import app.json.ViewUtils;

import com.syvanor.mcarman.R;

public class PartnerMain extends AppCompatActivity {
	// MENU
	public android.view.MenuItem refreshItem;
	// TOOLBAR
	public androidx.appcompat.widget.Toolbar toolbar;
	// DRAWER
	public androidx.drawerlayout.widget.DrawerLayout drawerLayout;
	public com.syvanor.mcarman.common.NavigationFragment navigationFragment;
	
	// EXTRA
	public Bundle extras = new Bundle();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		overridePendingTransition(R.anim.default_start_enter, R.anim.default_start_exit);
		// CALL SUPER
		super.onCreate(savedInstanceState);
		// SET CONTENT VIEW
		setContentView(R.layout.co_common);
		// GET EXTRAS
		extras = getIntent().getExtras();
		// SET COLOR
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            android.view.Window window = getWindow();
            ViewUtils.setStatusBarColorFromBundle(extras, "MenuSubColor", window);
        }
		// TOOLBAR
		toolbar = (androidx.appcompat.widget.Toolbar)findViewById(R.id.toolbar);
		ViewUtils.setToolbarColorFromBundle(extras, "MenuColor", toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		// Requires extras on the launching intent; the fragment gets the same bundle as its
		// arguments.
		getSupportActionBar().setTitle(extras.getString("MenuTitle"));
		toolbar.setNavigationOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(android.view.View view) {
				onBackPressed();
			}
		});
		drawerLayout = (androidx.drawerlayout.widget.DrawerLayout)findViewById(R.id.drawer_layout);
		navigationFragment = (com.syvanor.mcarman.common.NavigationFragment)getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
		// The drawer fragment must be declared in the layout, since it is looked up right after
		// setContentView.
		navigationFragment.initDrawer();
	}

	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		refreshItem = menu.add(android.view.Menu.NONE, 1, android.view.Menu.NONE, R.string.action_refresh).setIcon(R.drawable.ic_refresh);
        refreshItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_IF_ROOM|android.view.MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		// refreshItem exists only after onCreateOptionsMenu, and the container must hold a
		// PartnerMainFragment for the cast and the loadSummary call to work.
		if(item.getItemId() == refreshItem.getItemId()) {
			app.credit.fragment.PartnerMainFragment fragment = (app.credit.fragment.PartnerMainFragment)getSupportFragmentManager().findFragmentById(R.id.container);
			fragment.loadSummary();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(android.view.Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// After recreation the fragment manager has already restored the fragment, so a new one is
		// added only on first creation.
		if (savedInstanceState != null) return;
		app.credit.fragment.PartnerMainFragment fragment = new app.credit.fragment.PartnerMainFragment();
		fragment.setArguments(extras);
		androidx.fragment.app.FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.container, fragment);
		fragmentTransaction.commit();
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.default_end_enter, R.anim.default_end_exit);
	}

	@Override
	public void onBackPressed() {
		// The toolbar arrow also lands here, so the first press closes an open drawer and the next
		// one leaves.
		if (drawerLayout.isDrawerOpen(androidx.core.view.GravityCompat.START)) {
			drawerLayout.closeDrawer(androidx.core.view.GravityCompat.START);
		} else {
			super.onBackPressed();
		}
	}
}
