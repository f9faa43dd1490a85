/*
 * Shows a used-car price screen. onCreate takes the launching intent's extras, colors the status
 * bar and toolbar from them, titles the action bar from MenuTitle and wires the navigation drawer.
 * onPostCreate passes those extras as arguments to a UsedCarPriceFragment placed in
 * R.id.container. The menu callbacks add no items and handle no selections themselves, so menu
 * behavior is left to the superclass.
 */
package com.syvanor.mcarman.usedcarprice;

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

import app.json.ViewUtils;
import app.usedcar.price.UsedCarPriceFragment;

public class UsedCarPrice extends AppCompatActivity 
{
	/**
	 * Replaced in onCreate by the launching intent's extras, which become the fragment's
	 * arguments.
	 */
	public Bundle extras = new Bundle();
	public DrawerLayout drawerLayout;
    public NavigationFragment navigationFragment;
    public Toolbar toolbar;
    
	@Override
	public void onDestroy() {
		super.onDestroy();		
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    item.getItemId();
	    // No item is handled here; every selection goes to the superclass.
	    return super.onOptionsItemSelected(item);
	}
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Returning true lets the menu be displayed even though this method adds no items to it.
		return true;
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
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
       
       // Replaces the click handling installed by setSupportActionBar, so the up arrow goes
       // through onBackPressed, which closes an open drawer before leaving.
       toolbar.setNavigationOnClickListener(new View.OnClickListener() {      	        	
			@Override
			public void onClick(View v) {        	
				onBackPressed();				
			}			
		});		
       		
       // find views...    	
       drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);        	

       navigationFragment = (NavigationFragment)
        		getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);

       // drawerLayout is assigned before the drawer is initialised, so the back handler can use
       // it.
       navigationFragment.initDrawer();
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// On recreation the previously attached fragment is restored into the container, so
		// creating another here would stack a second copy.
		if (savedInstanceState != null) return;

		Fragment contentsFragment = new UsedCarPriceFragment();
		// The fragment's arguments are the intent extras read in onCreate, which runs before
		// onPostCreate.
		contentsFragment.setArguments(extras);

		FragmentManager mFragmentManager = getSupportFragmentManager();
	    FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
	    fragmentTransaction.replace(R.id.container, contentsFragment);
	    fragmentTransaction.commit();
	}
}
