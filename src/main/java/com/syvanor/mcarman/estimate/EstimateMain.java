/*
 * Hosts the estimate main screen. onCreate inflates co_common with its toolbar and navigation
 * drawer, colors the bars from the intent extras and sets the title from MenuTitle. onPostCreate
 * places an EstimateMainFragment in the container with the same extras. The options menu adds a
 * single "new" action, which calls into that fragment, so the action depends on the container
 * holding an EstimateMainFragment. Back and the toolbar arrow close an open drawer first and
 * otherwise leave the screen.
 */
package com.syvanor.mcarman.estimate;

import android.content.SharedPreferences;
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

import app.estimate.EstimateMainFragment;
import app.json.ViewUtils;

public class EstimateMain extends AppCompatActivity {

    /**
     * Taken from the intent in onCreate; it supplies the colors, the title and the main fragment's
     * arguments.
     */
    public Bundle extras = new Bundle();
    public Toolbar toolbar;
    public DrawerLayout drawerLayout;
    /**
     * Created in onCreateOptionsMenu; its id is what onOptionsItemSelected compares against.
     */
    public MenuItem newMenuItem;
    public NavigationFragment navigationFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // set diffrent default animation with pop animation
        overridePendingTransition(R.anim.default_start_enter, R.anim.default_start_exit);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.co_common);

        // parameter
        extras = getIntent().getExtras();

        // open/create/get/initialize preference
        SharedPreferences settings = this.getSharedPreferences("MCarManPref", MODE_PRIVATE);
        SharedPreferences.Editor preferenceEditor = settings.edit();

        // status bar color
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            // Only on Lollipop and later, where the window allows a status bar color to be set.
            ViewUtils.setStatusBarColorFromBundle(extras, "MenuSubColor", window);
        }
        // toolbar / support action bar / navigation button
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        ViewUtils.setToolbarColorFromBundle(extras, "MenuColor", toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(extras.getString("MenuTitle"));
        // The arrow uses onBackPressed, so it also closes the drawer before leaving.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // navigation
        drawerLayout = (DrawerLayout) this.findViewById(R.id.drawer_layout);
        navigationFragment = (NavigationFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        // The drawer fragment is found by id just after setContentView, so co_common must provide
        // it for initDrawer to run.
        navigationFragment.initDrawer();

    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // On restore, the fragment manager reinstates the fragment; adding one here would leave
        // two in the container.
        if (savedInstanceState != null) return;

        Fragment fragment = new EstimateMainFragment();
        fragment.setArguments(extras);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.container, fragment);
        fragmentTransaction.commit();
    }

    @Override
    public void finish() {
        // The animation override must directly follow finish to replace the default exit
        // animation.
        super.finish();

        // override pop animation
        overridePendingTransition(R.anim.default_end_enter, R.anim.default_end_exit);
    }

    @Override
    public void onBackPressed() {
        // An open start drawer takes the back press; only with the drawer closed does the default
        // back run.
        if(drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Create action menu item
        newMenuItem = menu.add(Menu.NONE, Menu.NONE, Menu.NONE, R.string.action_new).setIcon(R.drawable.ic_action_new);
        newMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The cast assumes the container holds an EstimateMainFragment, which onPostCreate places
        // there; -1 is passed to openEstimateWrite as given.
        if(item.getItemId() == newMenuItem.getItemId()) {
            ((EstimateMainFragment)getSupportFragmentManager().findFragmentById(R.id.container)).openEstimateWrite(-1);
            return true;
        }

        // Anything other than the new item, such as home, goes to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

}
