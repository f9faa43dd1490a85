/*
 * Shows a truck-search screen. onCreate takes the launching intent's extras, colors the status bar
 * and toolbar from them, titles the action bar and wires the navigation drawer. onPostCreate
 * passes those extras as arguments to a TruckSearchFragment placed in R.id.container. The
 * toolbar's refresh action reaches back into that fragment and calls resetFilters, so the
 * container is expected to hold a TruckSearchFragment whenever the menu is used.
 */
package com.syvanor.mcarman.trucksearch;

import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.common.NavigationFragment;

import app.melvovex.worker.TruckSearchFragment;
import app.json.ViewUtils;

public class TruckSearch extends AppCompatActivity {

	public DrawerLayout drawerLayout;
	public NavigationFragment navigationFragment;
	public Toolbar toolbar;
	/**
	 * Replaced in onCreate by the launching intent's extras, which become the fragment's
	 * arguments.
	 */
	public Bundle extras = new Bundle();
	/**
	 * Assigned in onCreateOptionsMenu; onOptionsItemSelected compares the selected item against
	 * its id.
	 */
	public MenuItem refreshMenuItem;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    if (item.getItemId() == refreshMenuItem.getItemId()) {
	        // The cast holds because onPostCreate puts a TruckSearchFragment in R.id.container, or
	        // the fragment manager restores that fragment after recreation.
	        TruckSearchFragment fragment = (TruckSearchFragment)getSupportFragmentManager().findFragmentById(R.id.container);
	        fragment.resetFilters();
	    }
	    // A refresh also falls through to this call, so the method returns whatever the default
	    // handling returns for it.
	    return super.onOptionsItemSelected(item);
	}    
	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// On recreation the previously attached fragment is restored into the container, so
		// creating another here would add a duplicate.
		if (savedInstanceState != null)
			return;

		Fragment contentsFragment = new TruckSearchFragment();
		// The fragment sees the same MenuTitle and color entries that this activity reads in
		// onCreate.
		contentsFragment.setArguments(extras);
        
		FragmentManager mFragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.container, contentsFragment);
		fragmentTransaction.commit();
	}
    
	
	@Override
	public void finish() {
		super.finish();
		// Runs after super.finish so the closing transition uses the end animations.
		overridePendingTransition(R.anim.default_end_enter, R.anim.default_end_exit);
	}
	
	@Override
	public void onBackPressed() {

		//   Navigation Drawer 가 열린경우, 닫는 처리를 한다.
		if (drawerLayout.isDrawerOpen(Gravity.START))
			drawerLayout.closeDrawer(Gravity.START);
		else
			super.onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before the content is shown so the entering transition uses the start animations.
		overridePendingTransition(R.anim.default_start_enter, R.anim.default_start_exit);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.co_common);

		 // The steps below read MenuSubColor, MenuColor and MenuTitle from these extras.
		 extras = getIntent().getExtras();

		getSharedPreferences("MCarManPref", MODE_PRIVATE).edit();

		// Setting the status bar color needs API 21, so older devices keep the theme's status bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			final Window window = this.getWindow();
			ViewUtils.setStatusBarColorFromBundle(extras, "MenuSubColor", window);
		}

        toolbar = (Toolbar)findViewById(R.id.toolbar);
        ViewUtils.setToolbarColorFromBundle(extras, "MenuColor", toolbar);
		setSupportActionBar(toolbar);
		
		final ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setDisplayShowHomeEnabled(true);
		ab.setTitle(extras.getString("MenuTitle"));

		// Replaces the click handling set up by setSupportActionBar, so the up arrow follows
		// onBackPressed (closing an open drawer first) rather than reaching onOptionsItemSelected.
		toolbar.setNavigationOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				onBackPressed();				
			}
		});
			
		// find views...    	
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);        	

		navigationFragment = (NavigationFragment)
        		getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
		// drawerLayout is assigned before this, so onBackPressed has it once the screen is
		// interactive.
		navigationFragment.initDrawer();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// The item is added in code with id 1; the handler matches it through refreshMenuItem
		// rather than the literal.
		refreshMenuItem = menu.add(Menu.NONE, 1 , Menu.NONE, R.string.action_refresh).setIcon(R.drawable.ic_refresh);
		refreshMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}	
	
	@Override
	public void onResume() {
		super.onResume();
	}
}
