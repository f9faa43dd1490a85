/*
 * Hosts HistoryFragment in the single-pane layout, with no drawer and an empty options menu.
 * onCreate colours the status bar and toolbar from MenuSubColor and MenuColor in the intent's
 * extras and shows MenuTitle. onPostCreate then adds the fragment with the same extras as its
 * arguments.
 */
package com.syvanor.mcarman.systemmore;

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

import app.json.ViewUtils;
import app.mitavo.HistoryFragment;

public class MyKBHistory extends AppCompatActivity {
    public Toolbar toolbar;

    public Bundle extras = new Bundle();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the entering animation replaces the default one.
        overridePendingTransition(R.anim.default_start_enter, R.anim.default_start_exit);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.co_single);

        // The intent must carry extras, since MenuTitle is read from this bundle below.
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

        // Up and the system Back key both end in onBackPressed.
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
        // A restored activity has its fragment back from the FragmentManager, so a new one is
        // added only on a fresh start.
        if (savedInstanceState != null) return;

        // add fragment
        Fragment fragment = new HistoryFragment();
        fragment.setArguments(extras);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.container, fragment);
        fragmentTransaction.commit();
    }

    @Override
    public void finish() {
        super.finish();

        // Applied after super.finish so the closing animation plays as the screen leaves.
        overridePendingTransition(R.anim.default_end_enter, R.anim.default_end_exit);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true shows the menu, which stays empty here.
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
