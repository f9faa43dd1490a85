/*
 * Hosts WebCommonFragment under a toolbar and a navigation drawer, styled and titled from the
 * launching intent's extras, with a refresh action that reloads the page. onCreate sets up the
 * window and the drawer and builds a list of twenty CarItem entries. onPostCreate then puts the
 * web fragment into R.id.container. replaceFragment pushes further fragments onto the back stack
 * with slide animations and hides refresh, and onBackPressed shows refresh again when popping back
 * to the first fragment. Permission results are passed on to whichever fragment sits in the
 * container.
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

import app.mitavo.CarItem;
import app.ui.WebCommonFragment;
import app.json.ViewUtils;

import java.util.ArrayList;

public class MyCarRegi extends AppCompatActivity {
    public Toolbar toolbar;
    public DrawerLayout drawerLayout;
    public NavigationFragment navigationFragment;

    /**
     * Created in onCreateOptionsMenu. replaceFragment, onBackPressed and onOptionsItemSelected all
     * read it, so the options menu must exist before they run.
     */
    public MenuItem refreshItem;

    public Bundle extras = new Bundle();

    /**
     * Filled in onCreate with twenty entries.
     */
    public ArrayList<CarItem> items = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        overridePendingTransition(R.anim.default_start_enter, R.anim.default_start_exit);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.co_common);

        // The intent must carry extras: MenuTitle is read below, and the bundle becomes the
        // fragment's arguments.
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

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationFragment = (NavigationFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        navigationFragment.initDrawer();

        // sample data
        items = new ArrayList<CarItem>();
        for (int i = 0; i < 20; i++) {
            CarItem item = new CarItem();

            item.title = "";
            item.image = null;

            items.add(item);
        }
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // After recreation the FragmentManager brings back the fragments itself, so adding one
        // here would replace the restored one.
        if (savedInstanceState != null) {
            return;
        }

        // add fragment
        Fragment fragment = new WebCommonFragment();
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

    /**
     * Pushes the given fragment onto the back stack with slide animations, so Back can return to
     * the page below it. Refresh is hidden while such a fragment is shown.
     */
    public void replaceFragment(Fragment fragment) {
        // Fragment Add with Backstack and Animation..
        ViewUtils.replaceFragmentWithBackStack(
                ViewUtils.createAnimatedTransaction(getSupportFragmentManager(),
                        R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right),
                R.id.container, fragment, null);

        // hide menu
        refreshItem.setVisible(false);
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
                // popBackStack is queued, so the count read next still includes the entry being
                // removed. A count of 1 therefore means this pop returns to the first fragment,
                // where refresh is shown again. With a count of 3, refresh stays hidden.
                fragmentManager.popBackStack();
                if (fragmentManager.getBackStackEntryCount() == 1) {
                    // show menu
                    refreshItem.setVisible(true);
                }
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        refreshItem = menu.add(Menu.NONE, 0, Menu.NONE, R.string.action_refresh).setIcon(R.drawable.ic_refresh);
        refreshItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // refresh
        if (id == refreshItem.getItemId()){
            // Refresh acts only when the container holds a WebCommonFragment. On any other
            // fragment the tap is consumed without effect.
            if(getSupportFragmentManager().findFragmentById(R.id.container) instanceof WebCommonFragment) {
                ((WebCommonFragment) getSupportFragmentManager().findFragmentById(R.id.container)).reloadPage();
            }
            return true;
        }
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
