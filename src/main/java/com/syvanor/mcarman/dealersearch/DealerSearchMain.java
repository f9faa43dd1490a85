/*
 * Hosts the dealer search screen. onCreate inflates the co_common layout with its toolbar and
 * navigation drawer, colors the status bar and toolbar from the intent extras, and shows MenuTitle
 * as the title. onPostCreate fills the container with a DealerSearchFragment whose arguments are
 * the same extras. The extras field carries the launch parameters from onCreate to the fragment.
 * Back and the toolbar arrow both go through onBackPressed, which closes an open drawer before
 * leaving, and finish swaps in the closing animation pair.
 */
package com.syvanor.mcarman.dealersearch;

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

import app.dealer.detail.DealerSearchFragment;
import app.json.ViewUtils;

public class DealerSearchMain extends AppCompatActivity {

    /**
     * Overwritten with the intent's extras in onCreate; those extras drive the colors, the title
     * and the fragment's arguments.
     */
    public Bundle extras = new Bundle();
    public Toolbar toolbar;
    public DrawerLayout drawerLayout;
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
            // Guarded by the Lollipop check because window status bar colors cannot be set below
            // that level.
            ViewUtils.setStatusBarColorFromBundle(extras, "MenuSubColor", window);
        }
        // toolbar / support action bar / navigation button
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        ViewUtils.setToolbarColorFromBundle(extras, "MenuColor", toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // Titles the bar from the MenuTitle extra, so the caller decides what the bar shows.
        getSupportActionBar().setTitle(extras.getString("MenuTitle"));
        // Sending the arrow to onBackPressed gives it the same drawer-first behavior as the device
        // back key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // navigation
        drawerLayout = (DrawerLayout)this.findViewById(R.id.drawer_layout);
        navigationFragment = (NavigationFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        // The drawer fragment is fetched by id straight after setContentView, so co_common must
        // supply it before initDrawer can run.
        navigationFragment.initDrawer();

    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // After recreation the restored fragment is already in the container; skipping here avoids
        // placing a duplicate on top of it.
        if(savedInstanceState != null) return;

        Fragment fragment = new DealerSearchFragment();
        fragment.setArguments(extras);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // replace clears whatever sits in the container, so only the search fragment is shown.
        fragmentTransaction.replace(R.id.container, fragment);
        fragmentTransaction.commit();
    }

    @Override
    public void finish() {
        // The closing animation is set directly after finish so it takes effect for this exit.
        super.finish();

        // override pop animation
        overridePendingTransition(R.anim.default_end_enter, R.anim.default_end_exit);
    }

    @Override
    public void onBackPressed() {
        // An open start drawer consumes the back press; the screen is left only when the drawer is
        // already closed.
        if(drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No items are added, but returning true still enables the options menu.
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
