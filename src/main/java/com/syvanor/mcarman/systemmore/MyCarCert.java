/*
 * Hosts CarCertFragment under a toolbar and a navigation drawer, styled by the launching intent's
 * extras. onCreate reads the extras, colours the status bar and toolbar from MenuSubColor and
 * MenuColor, shows MenuTitle and wires the drawer. onPostCreate then places the fragment in
 * R.id.container, with the same extras as its arguments. Back and the toolbar's Up arrow share one
 * path: close an open drawer first, else pop a fragment, else leave.
 */
package com.syvanor.mcarman.systemmore;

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

import app.json.ViewUtils;
import app.mitavo.CarCertFragment;

public class MyCarCert extends AppCompatActivity {
    public Toolbar toolbar;
    public DrawerLayout drawerLayout;
    public NavigationFragment navigationFragment;

    /**
     * Replaced in onCreate by the intent's extras, which must be present because MenuTitle is read
     * from this bundle and it becomes the fragment's arguments.
     */
    public Bundle extras = new Bundle();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate so the opening animation replaces the default window
        // transition.
        overridePendingTransition(R.anim.default_start_enter, R.anim.default_start_exit);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.co_common);

        extras = getIntent().getExtras();

        SharedPreferences preferences = getSharedPreferences("MCarManPref", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        // status bar color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            ViewUtils.setStatusBarColorFromBundle(extras, "MenuSubColor", window);
        }

        toolbar = findViewById(R.id.toolbar);
        ViewUtils.setToolbarColorFromBundle(extras, "MenuColor", toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        getSupportActionBar().setTitle(extras.getString("MenuTitle"));

        // Up goes through onBackPressed so it closes the drawer or pops a fragment before
        // finishing the activity.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The layout must hold a NavigationFragment under R.id.navigation_drawer, or this cast
        // fails.
        navigationFragment = (NavigationFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        navigationFragment.initDrawer();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // After recreation the FragmentManager restores the fragment itself, and adding a new one
        // here would replace it and lose its state.
        if (savedInstanceState != null) return;

        // add fragment
        Fragment fragment = new CarCertFragment();
        fragment.setArguments(extras);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.container, fragment);
        fragmentTransaction.commit();
    }

    @Override
    public void finish() {
        super.finish();

        // Runs after super.finish so the closing animation applies to this exit.
        overridePendingTransition(R.anim.default_end_enter, R.anim.default_end_exit);
    }

    @Override
    public void onBackPressed() {
        // close drawer
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            // pop fragment back stack
            FragmentManager fragmentManager = getSupportFragmentManager();
            if (fragmentManager.getBackStackEntryCount() > 0) {
                // With one entry left, this pop returns to the first fragment, so the intent's
                // title is put back. With a count of 2 the title is left as it is.
                if (fragmentManager.getBackStackEntryCount() == 1) {
                    toolbar.setTitle(extras.getString("MenuTitle"));
                }

                fragmentManager.popBackStack();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true shows the menu even though nothing is added to it.
        return true;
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
}
