/*
 * Hosts the customer list screen. onCreate styles the toolbar from the launching intent's extras,
 * then onPostCreate puts a CarCustomerListFragment in the container with those same extras as its
 * arguments.
 */
package com.syvanor.mcarman.melvovex;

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

import app.melvovex.ui.CarCustomerListFragment;
import app.json.ViewUtils;

public class CarCustomerMain extends AppCompatActivity {
    public Toolbar toolbar;
    public Bundle extras = new Bundle();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.overridePendingTransition(R.anim.default_start_enter, R.anim.default_start_exit);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.co_single);
        // The launching intent must carry extras: MenuTitle, MenuColor and MenuSubColor are read
        // here, and the whole bundle becomes the fragment's arguments.
        extras = getIntent().getExtras();
        // Opens an editor on the MCarManPref preferences without changing or committing anything.
        getSharedPreferences("MCarManPref", MODE_PRIVATE).edit();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = CarCustomerMain.this.getWindow();
            ViewUtils.setStatusBarColorFromBundle(extras, "MenuSubColor", window);
        }
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        ViewUtils.setToolbarColorFromBundle(extras, "MenuColor", toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        getSupportActionBar().setTitle(extras.getString("MenuTitle"));

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // After recreation the fragment manager restores the earlier fragment itself, so only a
        // fresh start creates a new one.
        if (savedInstanceState != null) return;
        Fragment fragment = new CarCustomerListFragment();
        fragment.setArguments(extras);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The transaction is not added to the back stack, so back leaves the activity rather than
        // emptying the container.
        fragmentTransaction.replace(R.id.container, fragment);
        fragmentTransaction.commit();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void finish() {
        super.finish();
        // The closing animations follow super.finish and pair with the opening ones set in
        // onCreate.
        this.overridePendingTransition(R.anim.default_end_enter, R.anim.default_end_exit);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        return super.onOptionsItemSelected(item);
    }
}
