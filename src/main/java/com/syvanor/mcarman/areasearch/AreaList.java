/*
 * The opening and closing animations, status bar and toolbar colours and the title all come from
 * the same intent extras keys the other area screens use (MenuSubColor, MenuColor, MenuTitle). The
 * extras Bundle is passed as arguments to CityAreaListFragment, which is added to the container
 * once.
 */
package com.syvanor.mcarman.areasearch;

import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.syvanor.mcarman.R;

import app.area.CityAreaListFragment;
import app.json.ViewUtils;

/**
 * Drawer-less screen using co_single that hosts CityAreaListFragment. Back always leaves directly.
 */
public class AreaList extends AppCompatActivity {
    public Bundle extras = new Bundle();

    public Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        overridePendingTransition(R.anim.default_start_enter, R.anim.default_start_exit);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.co_single);

        // With no extras on the intent this is null, and the title lookup below would then throw.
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
        // The toolbar's up arrow calls onBackPressed, so it closes the screen the same way the
        // system back key does.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

    }
    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // After a recreation the fragment restored by the FragmentManager is kept, and no new one
        // is added.
        if (savedInstanceState != null) return;
        Fragment mainFragment = new CityAreaListFragment() ;
        mainFragment.setArguments(extras);
        FragmentManager fragmentManager = getSupportFragmentManager() ;
        FragmentTransaction transaction = fragmentManager.beginTransaction() ;
        transaction.replace(R.id.container, mainFragment) ;
        transaction.commit() ;
    }

    @Override
    public  boolean onCreateOptionsMenu(Menu menu) {

        // Returning true with no inflated menu shows an empty options menu.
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
    public  void finish() {
        super.finish();
        // The end animation is set after super.finish, so it applies to this screen's closing.
        overridePendingTransition(R.anim.default_end_enter, R.anim.default_end_exit);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();

    }
}
