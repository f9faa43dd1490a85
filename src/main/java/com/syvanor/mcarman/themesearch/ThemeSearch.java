/*
 * Shows a theme-search screen. onCreate takes the launching intent's extras, colors the status bar
 * and toolbar from them, titles the action bar, wires the navigation drawer, and then adds a Title
 * entry to those extras. onPostCreate passes the same extras as arguments to a WebCommonFragment
 * placed in R.id.container. The toolbar's search action starts DetailSearch with them. Because the
 * extras bundle is state shared by these steps, onCreate must fill it before onPostCreate or the
 * menu handler reads it.
 */
package com.syvanor.mcarman.themesearch;

import android.content.Intent;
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
import com.syvanor.mcarman.carsearch.DetailSearch;
import com.syvanor.mcarman.common.NavigationFragment;

import app.json.ViewUtils;
import app.ui.WebCommonFragment;

/**
 * Hosts a WebCommonFragment in R.id.container, with a navigation drawer and a toolbar search action that
 * opens DetailSearch.
 */
public class ThemeSearch extends AppCompatActivity {

	public DrawerLayout drawerLayout;
	public NavigationFragment navigationFragment;
	public Toolbar toolbar;
	/**
	 * Starts empty but is replaced in onCreate by the launching intent's extras, which later steps
	 * read and extend.
	 */
	public Bundle extras = new Bundle();
	/**
	 * Assigned in onCreateOptionsMenu; onOptionsItemSelected matches the selected item against its
	 * id.
	 */
	public MenuItem searchMenuItem;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    if (item.getItemId() == searchMenuItem.getItemId()) {
	        // Adds a fixed subtitle to the shared extras before they are copied into the intent,
	        // so DetailSearch receives it together with every entry this screen was launched with.
	        extras.putString("SubTitle", "상세검색");
	        Intent searchIntent = new Intent(this, DetailSearch.class);
	        searchIntent.putExtras(extras);
	        startActivity(searchIntent);
	        return true;
	    }
	    return super.onOptionsItemSelected(item);
	}    
	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// On recreation the fragment manager restores the fragment already in R.id.container, so
		// adding a new one here would stack a second copy.
		if (savedInstanceState != null) return;

		Fragment contentsFragment = new WebCommonFragment();
		// The arguments include the Title entry added at the end of onCreate, because onCreate
		// runs before onPostCreate.
		contentsFragment.setArguments(extras);
        
		FragmentManager mFragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.container, contentsFragment);
		fragmentTransaction.commit();
	}
    
	@Override
	public void finish() {
		super.finish();
		// Called after super.finish so the closing transition uses the end animations instead of
		// the default ones.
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

        extras = getIntent().getExtras();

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
		// The title comes from the caller's MenuTitle extra.
		ab.setTitle(extras.getString("MenuTitle"));

		// Replaces the navigation click handling installed by setSupportActionBar, so the up arrow
		// goes through onBackPressed (closing an open drawer first) instead of arriving as a menu
		// item.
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
 
        // drawerLayout is assigned just above, before the drawer is initialised, so onBackPressed
        // can dereference it.
        navigationFragment = (NavigationFragment)
        		getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
		navigationFragment.initDrawer();

		extras.putString("Title", "테마검색");
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// The item is added in code with id 1 rather than from a menu resource;
		// onOptionsItemSelected matches it through searchMenuItem.
		searchMenuItem = menu.add(Menu.NONE, 1 , Menu.NONE, R.string.action_search).setIcon(R.drawable.ic_search);
		searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
}
