/*
 * Hosts the settings screens in a drawer layout with a navigation fragment beside the main
 * container, under a toolbar coloured and titled from the intent extras. onCreate finds the
 * navigation fragment and initialises its drawer. onPostCreate places SettingMainFragment with the
 * same extras on a fresh start. replaceFragment pushes deeper screens onto the back stack and
 * clearBackStack unwinds all of them. Back first closes an open drawer, and permission results are
 * forwarded to the current screen.
 */
package com.syvanor.mcarman.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.common.NavigationFragment;

import app.setting.fragment.SettingMainFragment;
import app.json.ViewUtils;

public class SettingMain extends AppCompatActivity {

    /**
     * Replaced in onCreate by the intent extras, which must be present because both the toolbar
     * title and clearBackStack read "MenuTitle" from them.
     */
    public Bundle arguments = new Bundle();

    public Toolbar toolbar;

    public NavigationFragment navigationFragment;

    public DrawerLayout drawerLayout;

    /**
     * Add Fragment To The Stack
     */
    public void replaceFragment(Fragment fragment) {
        // Each call adds one back-stack entry that back presses or clearBackStack later remove.
        ViewUtils.replaceFragmentWithBackStack(ViewUtils.createAnimatedTransaction(getSupportFragmentManager(), R.anim.slide_in_right, R.anim.slide_out_left,
                R.anim.slide_in_left, R.anim.slide_out_right), R.id.container, fragment, null);
    }


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        overridePendingTransition(R.anim.default_start_enter, R.anim.default_start_exit);

        super.onCreate(savedInstanceState);
        // co_common, unlike the single-container layout, must also hold drawer_layout and the
        // navigation_drawer fragment looked up below.
        setContentView(R.layout.co_common);
        arguments = getIntent().getExtras();
        SharedPreferences prefs = getSharedPreferences("MCarManPref", Context.MODE_PRIVATE);

        prefs.edit();

         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
           Window window = getWindow();
           ViewUtils.setStatusBarColorFromBundle(arguments, "MenuSubColor", window);
         }

        toolbar = findViewById(R.id.toolbar);
        ViewUtils.setToolbarColorFromBundle(arguments, "MenuColor", toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(arguments.getString("MenuTitle"));

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // init drawer
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        navigationFragment = (NavigationFragment) getSupportFragmentManager()
                .findFragmentById(R.id.navigation_drawer);
        // Because the navigation fragment comes from the layout, it can be found right after
        // setContentView. Its drawer is set up here, before any back press can reach
        // onBackPressed.
        navigationFragment.initDrawer();

    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Only a fresh start creates SettingMainFragment; on recreation the restored one is kept.
        if (savedInstanceState != null) return;

        Fragment fragment = new SettingMainFragment();
        fragment.setArguments(arguments);
        FragmentManager mgr = getSupportFragmentManager();
        FragmentTransaction tran =
                mgr.beginTransaction();
        tran.replace(R.id.container, fragment);
        tran.commit();

    }

    public void clearBackStack() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Loops until getBackStackEntryCount() returns 0, so popBackStackImmediate() must lower it
        // on each pass; the title is reset to MenuTitle only afterwards.
        while (fragmentManager.getBackStackEntryCount() != 0) {
            // The immediate variant runs each pop synchronously, so the count falls by one on
            // every pass. A deferred pop would leave the count unchanged and the loop would never
            // end.
            fragmentManager.popBackStackImmediate();
        }
        // Example: with three pushed screens the loop pops three times and the root fragment's
        // title returns.
        toolbar.setTitle(arguments.getString("MenuTitle"));

    }


    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.default_end_enter, R.anim.default_end_exit);

    }

    @Override
    public void onBackPressed() {
        // An open drawer takes the first back press. For example, with the drawer open and two
        // pushed screens, the first press only closes the drawer.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Whatever fragment is in container at the moment receives the result. If container is
        // empty, the lookup returns null and the call throws.
        getSupportFragmentManager().findFragmentById(R.id.container).onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

}
