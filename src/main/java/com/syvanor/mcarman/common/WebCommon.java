/*
 * Hosts a WebCommonFragment under a coloured toolbar with a navigation drawer, giving it the
 * launch extras as its arguments. onCreate colours the bars from those extras and calls initDrawer
 * on the NavigationFragment declared in the layout; onPostCreate then adds the web fragment only
 * if the container is still empty. Back closes an open drawer first, then calls the fragment's
 * goBack when its canGoBack is true, and only otherwise leaves the activity, which plays the
 * closing animation in finish.
 */
package com.syvanor.mcarman.common;

import android.content.Context;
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

import app.json.ViewUtils;
import app.ui.WebCommonFragment;

public class WebCommon extends AppCompatActivity {
    public Toolbar toolbar;
    public DrawerLayout drawerLayout;
    public Bundle extras = new Bundle();
    public NavigationFragment navigationFragment;

    public void onCreate(Bundle savedInstanceState) {
        overridePendingTransition(R.anim.default_start_enter, R.anim.default_start_exit);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.co_common);
        extras = getIntent().getExtras();

        SharedPreferences.Editor prefs = getSharedPreferences("MCarManPref", Context.MODE_PRIVATE).edit();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            ViewUtils.setStatusBarColorFromBundle(extras, "MenuSubColor", window);
        }
        toolbar = findViewById(R.id.toolbar);
        ViewUtils.setToolbarColorFromBundle (extras, "MenuColor",toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(extras.getString("MenuTitle"));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The cast assumes the fragment at navigation_drawer in the layout is a
        // NavigationFragment; initDrawer is called once the views above exist.
        navigationFragment = (NavigationFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        navigationFragment.initDrawer();
    }
    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // After the activity is recreated the fragment manager restores the existing fragment, so
        // returning here avoids stacking a second one.
        if (getSupportFragmentManager().findFragmentById(R.id.container) != null) return;
        Fragment fragment = new WebCommonFragment();
        // The fragment receives the same extras bundle the activity was launched with.
        fragment.setArguments(extras);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.container, fragment);
        ft.commit();
    }
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.default_end_enter,R.anim.default_end_exit);
    }
    @Override
    public void onBackPressed() {
        // The drawer check comes first, so Back never navigates the page while the drawer is open.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else if(((WebCommonFragment)getSupportFragmentManager().findFragmentById(R.id.container)).canGoBack()) {
            ((WebCommonFragment)getSupportFragmentManager().findFragmentById(R.id.container)).goBack();
        } else
            super.onBackPressed();
    }
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    public boolean onOptionsItemSelected(MenuItem item) {
        // The item id is read but not used; selection is left to the superclass.
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }
}
