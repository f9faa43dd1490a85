/*
 * Hosts an AreaWalkdownFragment in the container, under a themed toolbar with a navigation drawer.
 * onCreate replaces args with the launching intent's extras and takes the colours and title from
 * them, and onPostCreate then passes args to the first fragment. The two menu items act on
 * whatever fragment is in the container: one opens AreaWalkdownList with the result delivered to
 * that fragment, and the other asks it to reset its form. Permission results that reach the
 * activity are passed on to the same fragment.
 */
package com.syvanor.mcarman.kbonly;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import app.credit.fragment.AreaWalkdownFragment;
import app.json.ViewUtils;
import app.ui.UiUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.common.NavigationFragment;

public class AreaWalkdown extends AppCompatActivity {
	public MenuItem searchMenuItem;
	public MenuItem refreshMenuItem;

	public Toolbar toolbar;
	public DrawerLayout drawerLayout;

	public NavigationFragment navigationFragment;

	/**
	 * Replaced in onCreate by the intent's extras; onPostCreate and the search item both read from
	 * it.
	 */
	public Bundle args = new Bundle();

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
	    	
    	// searchMenuItem and refreshMenuItem exist only after onCreateOptionsMenu has run, which
    	// assigns them ids 0 and 1.
    	if (id == searchMenuItem.getItemId()) {
    		// A new bundle is sent instead of args, so only what copyMenuArgs carries over, plus
    		// the two keys set below, reaches AreaWalkdownList.
    		Bundle b = new Bundle();
    		
    		UiUtils.copyMenuArgs(b, args);
    		
    		// CarNo and ShopName are sent as empty strings rather than left absent.
    		b.putString("CarNo", "");
    		b.putString("ShopName", "");
    		
    		Intent i = new Intent(this, AreaWalkdownList.class);
    		i.putExtras(b);
    		
    		AreaWalkdownFragment fragment = (AreaWalkdownFragment) getSupportFragmentManager().findFragmentById(R.id.container);
    		// Starting it through the fragment rather than the activity delivers the result, with
    		// request code 1, to the fragment's onActivityResult.
    		fragment.startActivityForResult(i, 1);
    		return true;
    	}
    	else if (id == refreshMenuItem.getItemId()) {
    		AreaWalkdownFragment areaWalkdownFragment = (AreaWalkdownFragment) getSupportFragmentManager().findFragmentById(R.id.container);
    		// The refresh branch has no early return, so after resetForm the superclass result is
    		// returned.
    		areaWalkdownFragment.resetForm();
    	}
    	
	    return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onPostCreate(Bundle bundle) {
		super.onPostCreate(bundle);
		// On recreation the FragmentManager restores the earlier fragment, so no new one is added.
		if (bundle != null) {
			return;
		}

		Fragment fragment = new AreaWalkdownFragment();
		fragment.setArguments(args);

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.container, fragment).commit();
	}

	 
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.default_end_enter, R.anim.default_end_exit);
	}
	
	@Override
    public void onBackPressed() {
		// Both the back key and the toolbar arrow close an open drawer before leaving the
		// activity.
		if (drawerLayout.isDrawerOpen(Gravity.START)) {
			drawerLayout.closeDrawer(Gravity.START);
		}
		else {
			super.onBackPressed();
		}
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		overridePendingTransition(R.anim.default_start_enter, R.anim.default_start_exit);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.co_common);
		
		args = getIntent().getExtras();
		
		SharedPreferences prefs = getSharedPreferences("MCarManPref", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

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
				onBackPressed();
			}
		});

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		navigationFragment = (NavigationFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
		// The navigation fragment comes from the inflated co_common layout, so initDrawer has to
		// follow setContentView.
		navigationFragment.initDrawer();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		searchMenuItem = menu.add(Menu.NONE, 0, Menu.NONE, R.string.action_areaindex).setIcon(R.drawable.ic_carlist_list);
        searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
 
        refreshMenuItem = menu.add(Menu.NONE, 1, Menu.NONE, R.string.action_refresh).setIcon(R.drawable.ic_refresh);
        refreshMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// After the default handling, the same request code, permissions and results are passed to
		// whichever fragment is currently in the container.
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
		fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}
