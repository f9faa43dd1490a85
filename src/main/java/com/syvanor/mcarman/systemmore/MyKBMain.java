/*
 * Hosts one of three content screens inside a toolbar-and-drawer layout, chosen from the launch
 * extras. onCreate takes the intent's bundle, promotes a non-empty SubTitle to MenuTitle, colors
 * the status bar and toolbar from the extras, and initialises the navigation drawer. onPostCreate
 * runs after it and picks the content fragment from MenuTitle and the stored app kind, handing
 * that fragment the same bundle. The bundle and the group menu item are state shared across
 * methods. The menu handler forwards menu arguments to MyKBGroup. Back closes the drawer first,
 * then pops a fragment, and otherwise leaves the activity.
 */
package com.syvanor.mcarman.systemmore;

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
import androidx.fragment.app.FragmentManager;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.common.NavigationFragment;

import app.json.ViewUtils;
import app.mitavo.CustomerListFragment;
import app.mitavo.MyKBMainFragment;
import app.mitavo.StatePageFragment;
import app.ui.PrefsStore;
import app.ui.UiUtils;

public class MyKBMain extends AppCompatActivity {
    public DrawerLayout drawerLayout;
    public NavigationFragment navigationFragment;

    public Toolbar toolbar;
    /**
     * Assigned in onCreateOptionsMenu; onOptionsItemSelected compares item ids against it.
     */
    public MenuItem groupMenuItem;

    /**
     * Replaced in onCreate by the intent's bundle; onPostCreate adds keys to it and passes it as
     * fragment arguments.
     */
    public Bundle extras = new Bundle();
    /**
     * Created in onCreate and read in onPostCreate for the app kind and MobileIdx.
     */
    public PrefsStore userInfo = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets the entry animation; finish applies the matching exit pair.
        overridePendingTransition(R.anim.default_start_enter, R.anim.default_start_exit);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.co_common);

        extras = getIntent().getExtras();
        String strSubTitle = extras.getString("SubTitle");
        // A missing SubTitle becomes empty so matches can run. matches("") is true only for an
        // empty string, so any non-empty SubTitle, for example "A", overwrites MenuTitle and
        // becomes the toolbar title set below.
        if ( strSubTitle == null ) strSubTitle = "";
        if(!strSubTitle.matches("")) {
            extras.putString("MenuTitle", extras.getString("SubTitle"));
        }

        userInfo = new PrefsStore(MyKBMain.this);

        // Status bar coloring runs only on API 21 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            ViewUtils.setStatusBarColorFromBundle(extras, "MenuSubColor", window);
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        ViewUtils.setToolbarColorFromBundle(extras, "MenuColor" , toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(extras.getString("MenuTitle"));
        // The navigation button goes through onBackPressed, so it closes the drawer or pops a
        // fragment before it leaves the screen.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The drawer fragment comes from the co_common layout, so it is looked up by id after
        // setContentView rather than added here.
        navigationFragment = (NavigationFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        navigationFragment.initDrawer();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the group item is handled here; any other id goes to the superclass.
        if (item.getItemId() ==groupMenuItem.getItemId() ) {


            Bundle bundle  = new Bundle();

            // The fresh bundle is filled from extras and becomes the extras of the MyKBGroup
            // launch.
            UiUtils.copyMenuArgs(bundle, extras);

            Intent nextActivity = new Intent(MyKBMain.this, MyKBGroup.class);
            nextActivity.putExtras(bundle);
            startActivity(nextActivity);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // On a restore the FragmentManager re-attaches the existing fragment, so a new one is
        // added only on first creation.
        if (savedInstanceState != null) return;
        Fragment fragment = null;

        // A pattern with no special characters makes matches act as exact equality, so only a
        // title of exactly "MY제휴점" takes this branch. MenuTitle has to be present, because matches
        // is called on it directly.
        if ( extras.getString("MenuTitle").matches("MY제휴점") )
        {
            // An app kind other than exactly "00004000" gets StatePageFragment; that exact kind
            // gets CustomerListFragment.
            if ( !userInfo.getAppKind().matches("00004000") )
            {
                // Added before setArguments below, so StatePageFragment finds MobileIdx in its
                // arguments.
                extras.putString("MobileIdx",userInfo.getMobileIdx());
                fragment = new StatePageFragment();
            }
            else
            {
                fragment = new CustomerListFragment();

            }
        }
        else
        {
            // Any other title shows MyKBMainFragment.
            fragment = new MyKBMainFragment();
        }

        fragment.setArguments(extras);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // The root fragment is not put on the back stack, so a back press from it leaves the
        // activity.
        ft.replace(R.id.container, fragment);
        ft.commit();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.default_end_enter, R.anim.default_end_exit);
    }

    @Override
    public void onBackPressed() {

        FragmentManager fm = getSupportFragmentManager();

        // An open drawer takes the back press before the back stack is checked.
        if(drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {

            if(fm.getBackStackEntryCount() > 0) {

                // The title is restored to MenuTitle only when getBackStackEntryCount() returns exactly
                // 1, and before popBackStack() runs. A result of 0 falls through to the framework's back handling.
                if(fm.getBackStackEntryCount() == 1 ){
                    toolbar.setTitle(extras.getString("MenuTitle"));
                }
                fm.popBackStack();

            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 0 is the id that onOptionsItemSelected matches through groupMenuItem.
        groupMenuItem = menu.add(0, 0, 0, R.string.action_group).setIcon(R.drawable.ic_action_group);
        groupMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        // The group action is hidden for the same title that selects StatePageFragment or
        // CustomerListFragment in onPostCreate.
        if ( extras.getString("MenuTitle").matches("MY제휴점") )
        {
            groupMenuItem.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }


}
