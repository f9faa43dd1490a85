/*
 * Hosts MyCarMainFragment under a toolbar and a navigation drawer, with colours and title taken
 * from the launching intent's extras, and adds a sort action to the toolbar. onCreate styles the
 * window and wires the drawer, then onPostCreate puts the fragment in R.id.container with the
 * extras as its arguments. Back and the Up arrow close an open drawer first and otherwise fall
 * through to the default back handling.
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
import app.mitavo.MyCarMainFragment;

public class MyCarMain extends AppCompatActivity {
    public Toolbar toolbar;
    public DrawerLayout drawerLayout;
    public NavigationFragment navigationFragment;

    public MenuItem sortItem;

    /**
     * Overwritten in onCreate with the intent's extras, which must exist because MenuTitle is read
     * from them.
     */
    public Bundle extras = new Bundle();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the entering animation is used for this launch.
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

        // Up is routed through onBackPressed so an open drawer closes instead of the activity
        // finishing.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // R.layout.co_common must place a NavigationFragment at R.id.navigation_drawer for this
        // cast and the initDrawer call.
        navigationFragment = (NavigationFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        navigationFragment.initDrawer();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // A restored activity already has its fragment back from the FragmentManager, so only a
        // fresh start adds one.
        if (savedInstanceState != null) return;

        // add fragment
        Fragment fragment = new MyCarMainFragment();
        fragment.setArguments(extras);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.container, fragment);
        fragmentTransaction.commit();
    }

    @Override
    public void finish() {
        super.finish();

        overridePendingTransition(R.anim.default_end_enter, R.anim.default_end_exit);
    }

    @Override
    public void onBackPressed() {
        // close drawer
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            // There is no back stack check here: with the drawer closed, the default handling
            // runs.
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 1 is what onOptionsItemSelected matches through sortItem.getItemId().
        sortItem = menu.add(Menu.NONE, 1, Menu.NONE, R.string.action_sort).setIcon(R.drawable.ic_action_sort);
        sortItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The sort action is consumed by returning true, and no other work is done for it here.
        if (id == sortItem.getItemId()) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
}
