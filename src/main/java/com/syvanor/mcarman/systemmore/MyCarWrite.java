/*
 * Hosts MyCarWriteFragment under a toolbar and a navigation drawer, titled and coloured from the
 * launching intent's extras, with a save action in the toolbar. onCreate colours the status bar
 * twice: once through ViewUtils and again by parsing MenuSubColor itself, and the second write
 * decides the final colour. onPostCreate adds the fragment with the extras as its arguments.
 * Permission results are passed on to the fragment in the container.
 */
package com.syvanor.mcarman.systemmore;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.common.NavigationFragment;

import app.menu.DrawerMenuItem;
import app.mitavo.CarItem;
import app.mitavo.MyCarWriteFragment;
import app.ui.UiUtils;
import app.json.ViewUtils;

import java.util.ArrayList;

public class MyCarWrite extends AppCompatActivity {
    public Toolbar toolbar;
    public DrawerLayout drawerLayout;
    public NavigationFragment navigationFragment;

    public MenuItem saveItem;

    public Bundle extras = new Bundle();

    public ArrayList<CarItem> items = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        overridePendingTransition(R.anim.default_start_enter, R.anim.default_start_exit);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.co_common);

        // The extras must be present, because MenuTitle and MenuSubColor are read from this
        // bundle.
        extras = getIntent().getExtras();

        // status bar color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            ViewUtils.setStatusBarColorFromBundle(extras, "MenuSubColor", window);
        }

        // sample data
        items = new ArrayList<CarItem>();
        for (int i = 0; i < 20; i++) {
            CarItem item = new CarItem();

            item.title = "";
            item.image = null;

            items.add(item);
        }

        toolbar = findViewById(R.id.toolbar);
        ViewUtils.setToolbarColorFromBundle(extras, "MenuColor", toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        getSupportActionBar().setTitle(extras.getString("MenuTitle"));

        // A missing MenuSubColor becomes an empty string, so the match below picks the black
        // default instead of failing on null.
        String menuColor = extras.getString("MenuSubColor");
        // reads the shared menu table; the value is not used here
        DrawerMenuItem[] menus = UiUtils.menus;
        if (menuColor == null) {
            menuColor = "";
        }

        // status bar color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int selectColor = 0;
            // Only an empty string matches the empty pattern, and then black is used. Otherwise
            // Color.parseColor takes a form such as "#336699" and throws IllegalArgumentException
            // for text it cannot parse.
            if (menuColor.matches("")) {
                selectColor = getResources().getColor(android.R.color.black);
            } else {
                selectColor = Color.parseColor(menuColor);
            }

            Window window = this.getWindow();
            // setStatusBarColor only shows when the window draws its system bar backgrounds and
            // the translucent status flag is off, so both flags are set first.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // This runs after the ViewUtils call above, so this colour is the one left on the
            // status bar.
            window.setStatusBarColor(selectColor);
        }

        // Up is routed through onBackPressed, which closes an open drawer before leaving.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationFragment = (NavigationFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        navigationFragment.initDrawer();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // A restored activity gets its fragment back from the FragmentManager, so only a fresh
        // start adds one.
        if (savedInstanceState != null) {
            return;
        }

        // add fragment
        Fragment fragment = new MyCarWriteFragment();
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
            // With the drawer closed, the default back handling runs; there is no back stack check
            // here.
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 1. onOptionsItemSelected passes every item, this one included, to the
        // superclass.
        saveItem = menu.add(Menu.NONE, 1, Menu.NONE, R.string.action_save).setIcon(R.drawable.ic_action_save);
        saveItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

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

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // get fragment
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        // The result goes to the fragment in R.id.container, which must be present when this runs.
        fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
