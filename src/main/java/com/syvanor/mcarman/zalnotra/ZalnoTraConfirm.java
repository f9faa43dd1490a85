/*
 * Shows ZalnoTraConfirmFragment in the common layout, colored and titled from the intent's extras.
 * The toolbar's up arrow is routed through onBackPressed. onPostCreate adds the fragment only on
 * first creation. onBackPressed closes an open drawer before leaving, and finish plays the closing
 * animation.
 */
package com.syvanor.mcarman.zalnotra;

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
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.common.NavigationFragment;

import app.zalnotra.ZalnoTraConfirmFragment;
import app.json.ViewUtils;

/**
 * Confirmation screen with a navigation drawer. It hosts ZalnoTraConfirmFragment with the
 * launching intent's extras and adds no toolbar items of its own.
 */
public class ZalnoTraConfirm extends AppCompatActivity
{
    public Bundle extras = new Bundle();
	public DrawerLayout drawerLayout;
	public NavigationFragment navigationFragment;
	public Toolbar toolbar;

	public void onCreate(final Bundle savedInstanceState)
	{
		overridePendingTransition(R.anim.default_start_enter,
								  R.anim.default_start_exit);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.co_common);
		
		// extras now holds the intent's bundle, which is read for colors and title and passed to
		// the fragment.
		extras = getIntent().getExtras();
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			Window window = getWindow();
			ViewUtils.setStatusBarColorFromBundle(extras, "MenuSubColor", window);
		}
		
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		ViewUtils.setToolbarColorFromBundle(extras, "MenuColor", toolbar);

		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setTitle(extras.getString("MenuTitle"));
		
		toolbar.setNavigationOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) {onBackPressed();}
		});
		
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		
		navigationFragment =
		    (NavigationFragment) getSupportFragmentManager().
		        findFragmentById(R.id.navigation_drawer);
		
		// The drawer is set up after the toolbar has become the support action bar.
		navigationFragment.initDrawer();
				
		return;
	}
	
	public void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		
		// On recreation the FragmentManager restores the fragment, so a new one is added only on
		// first creation.
		if (savedInstanceState != null) {return;}
		
	    Fragment fragment = new ZalnoTraConfirmFragment();
        fragment.setArguments(extras);
        
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction =
            fragmentManager.beginTransaction();
        
        fragmentTransaction.replace(R.id.container, fragment);
        fragmentTransaction.commit();
        
        return;
	}
	
	public void finish()
	{
		super.finish();
		
		// Runs after super.finish so this exit plays the closing animation.
		overridePendingTransition(R.anim.default_end_enter,
								  R.anim.default_end_exit);
		
		return;
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{	    
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	public void onBackPressed()
	{
	    // An open drawer takes the back press; otherwise back leaves the activity.
	    if (drawerLayout.isDrawerOpen(Gravity.START))
	    {
	        drawerLayout.closeDrawer(Gravity.START);
	    }
	    else {super.onBackPressed();}

	    return;
	}
	
	public boolean onCreateOptionsMenu(Menu menu)
	{		
		// Returning true with nothing added leaves the options menu empty.
		return true;
	}
	public boolean onOptionsItemSelected(MenuItem item)
	{	    	    
		item.getItemId();
		
		// Every selection is passed to the superclass.
		return super.onOptionsItemSelected(item);
	}
	
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}
}
