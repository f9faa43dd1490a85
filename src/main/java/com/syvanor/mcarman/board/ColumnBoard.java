/*
 * Shows a web board inside the shared drawer layout. onCreate styles the status bar and toolbar
 * from the launch extras and starts the navigation drawer. onPostCreate places the board fragment
 * in R.id.container, with those extras as its arguments. The refresh item reloads the
 * WebCommonFragment found at R.id.webcontainer. Back closes the drawer first, then pops fragments,
 * then leaves.
 */
package com.syvanor.mcarman.board;

import android.app.Activity;
import android.content.Intent;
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

import app.board.photo.WebBoardFragment;
import app.ui.WebCommonFragment;
import app.json.ViewUtils;

public class ColumnBoard extends AppCompatActivity {

	// Properties
	public Bundle extras = new Bundle();

	public Toolbar toolbar;
	public MenuItem refreshMenuItem;
	
	public DrawerLayout drawerLayout;
	public NavigationFragment navigationFragment;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Runs before super.onCreate so the custom entry animation is used for this activity's
		// start.
		overridePendingTransition(R.anim.default_start_enter, R.anim.default_start_exit);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.co_common);

		// Every later read of the title, the colors and the fragment arguments depends on these
		// extras.
		extras = getIntent().getExtras();

		//-------------------------------------------------------------------------
		getSharedPreferences("MCarManPref", Activity.MODE_PRIVATE).edit();

		//-------------------------------------------------------------------------
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			Window window = this.getWindow();
			ViewUtils.setStatusBarColorFromBundle(extras, "MenuSubColor", window);
		}

		//-------------------------------------------------------------------------
		toolbar = findViewById(R.id.toolbar);
		ViewUtils.setToolbarColorFromBundle(extras, "MenuColor", toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setTitle(extras.getString("MenuTitle"));
		// The up arrow goes through onBackPressed, so it follows the same drawer-first order.
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});

		//-------------------------------------------------------------------------
		drawerLayout = findViewById(R.id.drawer_layout);
        // Cast and used at once, so co_common must supply a NavigationFragment at
        // R.id.navigation_drawer.
        navigationFragment = (NavigationFragment)getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
		navigationFragment.initDrawer();
		
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// When restoring, the existing fragment is kept rather than replaced.
		if (savedInstanceState != null) return;

		// Replace View : Fragment
		Fragment newFragment = new WebBoardFragment();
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
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Only the default handling runs, which also passes results on to fragments that started
	    // the activity.
	    super.onActivityResult(requestCode, resultCode, data);
	    
	}

	@Override
	public void onBackPressed() {
		// The drawer branch runs first. Next, popBackStack() runs while getBackStackEntryCount() is above 0, and the activity
		// closes only when neither applies.
		if (drawerLayout.isDrawerOpen(Gravity.START)) {
			drawerLayout.closeDrawer(Gravity.START);
		} else {
		    FragmentManager manager = getSupportFragmentManager();
		    if (manager.getBackStackEntryCount() > 0) {
		    	manager.popBackStack();
		    } else {
		    	super.onBackPressed();
		    }
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// Id 0 is read back through this field in onOptionsItemSelected.
		refreshMenuItem = menu.add(0, 0, 0, R.string.action_refresh).setIcon(R.drawable.ic_refresh);
		refreshMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		
		return true;

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();

		// Requires R.id.webcontainer to hold a WebCommonFragment. The page is reloaded in place,
		// and the activity and its extras stay as they are.
		if (id == refreshMenuItem.getItemId()) {

			((WebCommonFragment)getSupportFragmentManager().findFragmentById(R.id.webcontainer)).reloadPage();

			return true;

		}

		return super.onOptionsItemSelected(item);

	}

}
