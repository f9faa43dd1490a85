/*
 * Hosts the credit screens in the container, starting with a CreditMainFragment built from the
 * launching intent's extras. Later screens are shown through showFragment with slide animations,
 * and onBackPressed pops the back stack one entry at a time before leaving the activity. The
 * toolbar takes its colours and title from args in onCreate. Its single menu item opens CreditList
 * with the menu values copied from args.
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

import app.credit.fragment.CreditMainFragment;
import app.json.ViewUtils;
import app.ui.UiUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.common.NavigationFragment;

public class CreditMain extends AppCompatActivity {
	public MenuItem areaIndexMenuItem;
	
	public Toolbar toolbar;
	public DrawerLayout drawerLayout;
	
	public NavigationFragment navigationFragment;

	public Bundle args = new Bundle();

	
	/**
	 * Screens shown this way are the back stack entries that onBackPressed counts and pops. The
	 * root CreditMainFragment from onPostCreate is committed without the back stack, so popping
	 * the last entry returns to it.
	 */
	public void showFragment(Fragment fragment) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		ViewUtils.replaceFragmentWithBackStack(ViewUtils.createAnimatedTransaction(fragmentManager, R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right), R.id.container, fragment, null);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		overridePendingTransition(R.anim.default_start_enter, R.anim.default_start_exit);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.co_common);
		
		// args becomes the intent's extras and supplies MenuTitle, both here and when
		// onBackPressed returns to the root screen.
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
			public void onClick(View view) {
				onBackPressed();
			}
		});
		
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		navigationFragment = (NavigationFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
		// initDrawer needs the navigation fragment from the co_common layout inflated above.
		navigationFragment.initDrawer();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Id 0 is the only item added; onOptionsItemSelected matches taps through the stored item.
		areaIndexMenuItem = menu.add(Menu.NONE, 0, Menu.NONE, R.string.action_areaindex).setIcon(R.drawable.ic_carlist_list);
		areaIndexMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
	    	
    	if (id == areaIndexMenuItem.getItemId()) {
    		// A fresh bundle carries only what copyMenuArgs brings over from args, and CreditList
    		// is started without asking for a result.
    		Bundle bundle = new Bundle();
    		
    		UiUtils.copyMenuArgs(bundle, args);
    		
    		Intent intent = new Intent(this, CreditList.class);
    		intent.putExtras(bundle);
    		startActivity(intent);
    		return true;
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
		// A restored activity already has its fragments and back stack back, so the root fragment
		// is added only on first creation.
		if (bundle != null) {
			return;
		}

		Fragment fragment = new CreditMainFragment();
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
		// Back is checked in this order: the drawer first, then the back stack count, then the default
		// back behaviour.
		FragmentManager fragmentManager = getSupportFragmentManager();
	    if (drawerLayout.isDrawerOpen(Gravity.START)) {
        	drawerLayout.closeDrawer(Gravity.START);
        }
	    else if (fragmentManager.getBackStackEntryCount() > 0) {
	    	// When the count is exactly 1, the title is reset to MenuTitle before popBackStack runs. Counts above
	    	// 1 leave the title unchanged.
	    	if (fragmentManager.getBackStackEntryCount() == 1) {
	    		toolbar.setTitle(args.getString("MenuTitle"));
	    	}
	    		
	        // popBackStack is asynchronous, so the title is set beforehand rather than after
	        // reading a new count. With two entries, the first press pops to one and keeps the
	        // title; the next press resets it to MenuTitle and pops back to the root.
	        fragmentManager.popBackStack();
	    } else {
	        // With no entries left, the default back handling ends the activity through finish and
	        // its closing animation.
	        super.onBackPressed();
	    }
    }

}
