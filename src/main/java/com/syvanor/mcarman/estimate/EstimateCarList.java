/*
 * Hosts the estimate car list in the single-pane co_single layout, which has no navigation drawer.
 * onCreate colors the status bar and toolbar from the intent extras and sets the title from
 * MenuTitle. onPostCreate then fills the container with an EstimateCarListFragment, passing the
 * same extras as its arguments. Back and the toolbar arrow both reach onBackPressed, which goes
 * straight to the default handling, and finish swaps in the closing animation pair.
 */
package com.syvanor.mcarman.estimate;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;

import com.syvanor.mcarman.R;

import app.estimate.EstimateCarListFragment;
import app.json.ViewUtils;

public class EstimateCarList extends AppCompatActivity {

    /**
     * Assigned the intent extras in onCreate; the same Bundle later becomes the list fragment's
     * arguments.
     */
    public Bundle extras = new Bundle();
    public Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // set diffrent default animation with pop animation
        overridePendingTransition(R.anim.default_start_enter, R.anim.default_start_exit);

        super.onCreate(savedInstanceState);
        // co_single has no drawer, so unlike the drawer screens there is no drawer setup and no
        // drawer check on back.
        setContentView(R.layout.co_single);

        // parameter
        extras = getIntent().getExtras();

        // open/create/get/initialize preference
        SharedPreferences settings = this.getSharedPreferences("MCarManPref", MODE_PRIVATE);
        SharedPreferences.Editor preferenceEditor = settings.edit();

        // status bar color
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            // Runs only on Lollipop and later, where a window status bar color can be set.
            ViewUtils.setStatusBarColorFromBundle(extras, "MenuSubColor", window);
        }
        // toolbar / support action bar / navigation button
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        ViewUtils.setToolbarColorFromBundle(extras, "MenuColor", toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(extras.getString("MenuTitle"));

        // The toolbar arrow goes to onBackPressed, so it finishes this screen just as the back key
        // does.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // When restoring, the fragment manager brings back the existing fragment; adding another
        // would duplicate it.
        if (savedInstanceState != null) return;

        Fragment fragment = new EstimateCarListFragment();
        fragment.setArguments(extras);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.container, fragment);
        // replace leaves only the list fragment in the container.
        fragmentTransaction.commit();
    }

    @Override
    public void finish() {
        // The closing animation must be set right after finish for it to apply to this exit.
        super.finish();

        // override pop animation
        overridePendingTransition(R.anim.default_end_enter, R.anim.default_end_exit);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true enables the options menu, although no items are added.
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
