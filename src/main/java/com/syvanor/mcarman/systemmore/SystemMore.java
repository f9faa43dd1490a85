/*
 * Hosts SystemMoreFragment inside a drawer layout with a colored toolbar. onCreate reads the
 * intent extras, colors the status bar and toolbar from MenuSubColor and MenuColor, titles the
 * toolbar with MenuTitle, and initialises the navigation drawer found in the layout. onPostCreate
 * then adds the fragment with those extras as arguments, but only on first creation. Back, from
 * the key or the toolbar arrow, closes an open drawer first and otherwise takes the default path.
 * No menu items are added, so every selection reaches the superclass.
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
import app.mitavo.SystemMoreFragment;

/**
 * 더보기 액티비티
 */
public class SystemMore extends AppCompatActivity

{
    /**
     * Looked up in onCreate; onBackPressed checks it, so it must be set before any back press.
     */
    public DrawerLayout drawerLayout;
    public NavigationFragment navigationFragment;

    public Toolbar toolbar;
    /**
     * Replaced with the intent's bundle in onCreate and passed to the fragment in onPostCreate.
     */
    public Bundle extras = new Bundle();

    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // On a restore the FragmentManager re-attaches the fragment, so a new one is added only on
        // first creation.
        if (savedInstanceState != null) return;

        Fragment fragment = new SystemMoreFragment();
        fragment.setArguments(extras);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.container, fragment);
        // The fragment gets no back stack entry, so once the drawer is closed, back leaves the
        // activity.
        ft.commit();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.default_end_enter, R.anim.default_end_exit);
    }


    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        // An open drawer takes the back press; only a closed drawer lets the activity go back.
        if(drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Entry animation; finish applies the matching exit pair.
        overridePendingTransition(R.anim.default_start_enter, R.anim.default_start_exit);

        super.onCreate(savedInstanceState);

        // co_common holds the drawer_layout and navigation_drawer views that are looked up at the
        // end of this method.
        setContentView(R.layout.co_common);

        extras = getIntent().getExtras();

        SharedPreferences preferences= getSharedPreferences("MCarManPref",MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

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
        // The navigation arrow shares the drawer-aware back handling.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The drawer fragment is declared in the layout, so it is found by id after setContentView
        // and then initialised.
        navigationFragment = (NavigationFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        navigationFragment.initDrawer();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // No items are added; returning true keeps the menu enabled, though it stays empty.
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
