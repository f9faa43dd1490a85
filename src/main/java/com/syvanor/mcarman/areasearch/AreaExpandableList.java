/*
 * AreaExpandableList shows AreaListFragment in the co_common layout, which has a navigation
 * drawer. The intent extras drive every setting: MenuSubColor tints the status bar, MenuColor
 * tints the toolbar and MenuTitle becomes the title. The same Bundle is then set unchanged as the
 * fragment's arguments. Open and close animations are set in onCreate and finish.
 */
package com.syvanor.mcarman.areasearch;

import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.common.NavigationFragment;

import app.area.AreaListFragment;
import app.json.ViewUtils;

public class AreaExpandableList extends AppCompatActivity {
    public Bundle extras = new Bundle();

    public Toolbar toolbar;
    public DrawerLayout drawerLayout;
    public NavigationFragment navigationFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the start animation applies to this screen's opening.
        overridePendingTransition(R.anim.default_start_enter, R.anim.default_start_exit);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.co_common);

        // extras is replaced by the intent's extras; if the intent carries none, it becomes null
        // and the title lookup below throws.
        extras = this.getIntent().getExtras();

        // Status bar colouring is applied only on Lollipop and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            ViewUtils.setStatusBarColorFromBundle(extras, "MenuSubColor", window);
        }

        //Toolbar 설정
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        ViewUtils.setToolbarColorFromBundle(extras, "MenuColor", toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(extras.getString("MenuTitle"));
        // The up arrow goes through onBackPressed, so an open drawer is closed before the screen
        // is left.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        //Navigation-Drawer 설정
        drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);


        // co_common must contain a NavigationFragment under navigation_drawer; initDrawer sets it
        // up.
        navigationFragment = (NavigationFragment)getSupportFragmentManager()
                .findFragmentById(R.id.navigation_drawer);
        navigationFragment.initDrawer();
    }
    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // On recreation the restored fragment is kept, and no new AreaListFragment is added.
        if (savedInstanceState != null) return;
        Fragment mainFragment = new AreaListFragment() ;
        mainFragment.setArguments(extras);
        FragmentManager fragmentManager = getSupportFragmentManager() ;
        FragmentTransaction transaction = fragmentManager.beginTransaction() ;
        transaction.replace(R.id.container, mainFragment) ;
        transaction.commit() ;
    }

    @Override
    public  boolean onCreateOptionsMenu(Menu menu) {

        // Nothing is inflated, so the toolbar shows no option items.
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
    public void onResume(){    //실행될때

        super.onResume();
    }

    @Override
    public  void finish() {
        super.finish();
        // Runs after super.finish, so the end animation replaces the default close transition.
        overridePendingTransition(R.anim.default_end_enter, R.anim.default_end_exit);
    }

    @Override
    public void onBackPressed() {

        // The first back press closes an open start drawer; only a second press leaves the screen.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }
}
