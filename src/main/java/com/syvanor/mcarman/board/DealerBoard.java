/*
 * Shows a dealer board page inside the shared drawer layout and opens the post editor from its
 * edit item once media and camera permissions are held. onCreate styles the screen from the launch
 * extras. onPostCreate places a PopupFragment in R.id.container, and refresh reloads the
 * WebCommonFragment at R.id.webcontainer. requestWriteAccess stores the board ID in extras, then
 * either opens BoardWrite at once or requests permissions with code 900. In the second case,
 * onRequestPermissionsResult opens the editor only on success. Either path passes the whole extras
 * bundle, including the board ID, to the editor.
 */
package com.syvanor.mcarman.board;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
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

import app.board.photo.PopupFragment;
import app.ui.WebCommonFragment;
import app.json.ViewUtils;

public class DealerBoard extends AppCompatActivity {

	// Properties
	public Bundle extras = new Bundle();
	
	public Toolbar toolbar;
	public MenuItem refreshMenuItem;	
	public MenuItem editMenuItem;	

	public DrawerLayout drawerLayout;
	public NavigationFragment navigationFragment;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		overridePendingTransition(R.anim.default_start_enter, R.anim.default_start_exit);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.co_common);

		// Every later read of the title, the colors, the fragment arguments and the editor's
		// extras comes from this bundle.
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
		Fragment newFragment = new PopupFragment();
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
	    super.onActivityResult(requestCode, resultCode, data);
	    
	}

	@Override
	public void onBackPressed() {
		
		// Same order as the other board screens: drawer first, then popBackStack() while getBackStackEntryCount() is above 0, then
		// the default back.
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

	/**
	 * The ID is written to extras before any check, so it is still there when the permission
	 * callback opens the editor later. The edit menu item passes an empty ID.
	 */
	public void requestWriteAccess(String boardID) {

		extras.putString("BoardID", boardID);
		
    	// From API 33, READ_MEDIA_IMAGES is requested in place of READ_EXTERNAL_STORAGE.
    	// WRITE_EXTERNAL_STORAGE and CAMERA are requested on every level, but from API 33 the write
    	// permission is never granted, so it is not checked there.
    	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {

        	// Only the media and camera permissions are checked here; if either is denied, all
        	// three are requested together.
        	if ((androidx.core.content.ContextCompat.checkSelfPermission(this, "android.permission.READ_MEDIA_IMAGES") == PackageManager.PERMISSION_DENIED) || 
            	(androidx.core.content.ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") == PackageManager.PERMISSION_DENIED)) {           

		        String [] permissions = new String [] {"android.permission.READ_MEDIA_IMAGES", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA"};          
		        // Returning here leaves the editor to onRequestPermissionsResult. If the user
		        // refuses, nothing opens.
		        androidx.core.app.ActivityCompat.requestPermissions(this, permissions, 900);
		        return;
        	}
    	} else {

        	// Below API 33, any one of the three being denied triggers the request.
        	if ((androidx.core.content.ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_DENIED) || 
        		(androidx.core.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_DENIED) || 
            	(androidx.core.content.ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") == PackageManager.PERMISSION_DENIED)) {           

		        String [] permissions = new String [] {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA"};          
		        androidx.core.app.ActivityCompat.requestPermissions(this, permissions, 900);
		        return;
        	}
    		
    	}

		// Reached only when every permission checked above is already granted.
		openBoardWrite();

	}

	@Override
    public void onRequestPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResults) {
		
		switch (permsRequestCode) {
		// Only request code 900 is handled; results for any other code are ignored here.
		case 900:
        	// If the permissions array comes back empty, blnResult starts false, so BoardWrite
        	// does not open.
        	Boolean blnResult = permissions.length > 0 && grantResults.length > 0;
        	// The two arrays are parallel, so grantResults[i] answers permissions[i]. The
        	// write-storage permission never changes the result. For example, on API 33 with media
        	// images granted, write denied and camera granted, blnResult stays true and the editor
        	// opens.
        	for (int i = 0; i < permissions.length; i++) {
		    	String strPermission = permissions[i];
		        int result = grantResults[i];
		        
		    	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
			        if (strPermission.equals("android.permission.READ_MEDIA_IMAGES") == true) {
			        	if (result != PackageManager.PERMISSION_GRANTED) {
			        		blnResult = false;
			        	}
					}           
		    	} else {
			        if (strPermission.equals("android.permission.READ_EXTERNAL_STORAGE") == true) {
			        	if (result != PackageManager.PERMISSION_GRANTED) {
			        		blnResult = false;
			        	}
					}
		    	}

		    	if (strPermission.equals("android.permission.CAMERA") == true) {
		        	if (result != PackageManager.PERMISSION_GRANTED) {
		        		blnResult = false;
		        	}
		        }           
			}
            // Also false when any checked permission was refused, so the user stays on the board.
            if (blnResult) {
            	openBoardWrite();
            }

            break;
		}

	}
	
	public void openBoardWrite() {
		
		// Started without a result request, so the editor sends nothing back here.
		Intent intent = new Intent(DealerBoard.this, BoardWrite.class);				
		intent.putExtras(extras);
		startActivity(intent);

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		refreshMenuItem = menu.add(0, 0, 0, R.string.action_refresh).setIcon(R.drawable.ic_refresh);
		refreshMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		// Id 1 is read back through this field in onOptionsItemSelected.
		editMenuItem = menu.add(0, 1, 0, R.string.action_edit).setIcon(R.drawable.ic_compose);
		editMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		
		return true;

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();

		// Requires R.id.webcontainer to hold a WebCommonFragment, whose page is reloaded in place.
		if (id == refreshMenuItem.getItemId()) {

			((WebCommonFragment)getSupportFragmentManager().findFragmentById(R.id.webcontainer)).reloadPage();

			return true;

		}
		// Both items have distinct ids, so at most one of the two checks matches.
		if (id == editMenuItem.getItemId()) {

			// An empty ID goes through the same permission path as any other ID.
			requestWriteAccess("");
						
			return true;
		}

		return super.onOptionsItemSelected(item);

	}

}
