/*
 * Hosts ExportMainFragment beside a navigation drawer and adds a toolbar action that opens
 * ExportPrice. onCreate applies colors and title from the intent extras, finds the drawer and the
 * NavigationFragment in co_common, and calls initDrawer. onPostCreate then hands the same extras
 * to the main fragment. The extras bundle is shared state: it becomes the fragment's arguments and
 * is later forwarded to ExportPrice with a SubTitle added.
 */
package com.syvanor.mcarman.consult;

import android.content.Intent;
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

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.common.NavigationFragment;

import app.export.ExportMainFragment;

import app.json.ViewUtils;

public class ExportMain extends AppCompatActivity {
	
	public Toolbar toolbar;
	
	public Bundle extras = new Bundle();

	/**
	 * Set in onCreate and read by onBackPressed to decide whether Back closes the drawer or leaves
	 * the screen.
	 */
	public DrawerLayout drawerLayout;
	public NavigationFragment navigationFragment;
	/**
	 * Kept so that onOptionsItemSelected can match the clicked item by its id.
	 */
	public MenuItem searchItem;

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
		// Skipped on recreation because the restored fragment is already in the container.
		if (savedInstanceState != null) return;

		// Display the fragment as the main content.
		Fragment fragment = new ExportMainFragment();
		fragment.setArguments(extras);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.container, fragment);
        transaction.commit();
    }
	
	@Override
	public void finish() {
	    super.finish();
	    // Runs after super.finish so the end animations are used for this exit.
	    overridePendingTransition(R.anim.default_end_enter, R.anim.default_end_exit);
	}

	@Override
	public void onBackPressed() {
		// 네비게이션 드로어가 열려 있으면 Back을 통한 기기 종료가 안되도록 막고, 대신 네비게이션 드로어를 닫는다.
		if (drawerLayout.isDrawerOpen(Gravity.START))
		{
			drawerLayout.closeDrawer(Gravity.START);
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		overridePendingTransition(R.anim.default_start_enter, R.anim.default_start_exit);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.co_common);

		extras = getIntent().getExtras();
		
		// Window status bar coloring needs API 21, so it is only applied from Lollipop on.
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
			@Override
			public void onClick(View v)
			{
				// Because the up arrow goes through onBackPressed, it closes an open drawer before
				// it would leave the screen.
				onBackPressed();
			}
		});

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// The navigation fragment is found by its id in the co_common layout rather than created
		// here, and initDrawer is called only after the layout has been set.
		navigationFragment = (NavigationFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);

		// Set up the drawer.
		navigationFragment.initDrawer();
	}

	@Override
    public void onResume() {
        super.onResume();

    }

	@Override
	public void onDestroy() {
		super.onDestroy();

	}	

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// 수출시세 메뉴 항목 보이기
		searchItem = menu.add(0, 1, Menu.NONE, R.string.action_search).setIcon(R.drawable.ic_price);
		// Item in group 0 with id 1. It sits in the toolbar with its text when there is room and
		// moves to the overflow menu otherwise.
		searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		// Returning true makes the menu visible.
		return true;
		
    }
    
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
		
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// searchItem is the only item this activity adds, so any other id falls through to the
		// superclass.
		if (item.getItemId() == searchItem.getItemId()) {
			// 수출시세 Activity 띄우기
			extras.putString("SubTitle", "수출시세");
			
			// SubTitle is written into this activity's own extras before they are copied into the
			// intent, so the key stays in the bundle after ExportPrice opens.
			Intent intent = new Intent(this, ExportPrice.class);
			intent.putExtras(extras);
			
			this.startActivity(intent);
			
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
}
