/*
 * Hosts a photo screen whose main fragment holds a pager, under a toolbar coloured and titled from
 * the intent extras. onPostCreate places PhotoMainFragment with those extras on a fresh start.
 * finish asks that fragment's pager adapter for its primary page and stops the camera preview only
 * when that page is a CameraFragment. The closing animation is then applied.
 */
package com.syvanor.mcarman.photo;

import android.content.Context;
import android.content.SharedPreferences;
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

import app.photo.CameraFragment;
import app.photo.PhotoMainFragment;
import app.json.ViewUtils;

public class PhotoMain extends AppCompatActivity {

    /**
     * Replaced in onCreate by the intent extras, which must be present for the "MenuTitle" lookup
     * to succeed.
     */
    public Bundle arguments = new Bundle();

    public Toolbar toolbar;

    @Override
    public void finish() {
        super.finish();
        // PhotoMainFragment must occupy container when finish runs; otherwise mainFragment is null
        // and the next line throws.
        PhotoMainFragment mainFragment = (PhotoMainFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        Fragment fragment = mainFragment.pagerAdapter.primaryFragment;
        // instanceof is false for null and for other page types, so a missing or non-camera
        // primary page is simply skipped.
        if (fragment instanceof CameraFragment) {
            ((CameraFragment) fragment).stopPreview();
        }
        // Placed after super.finish() so that the closing transition uses these animations.
        overridePendingTransition(R.anim.default_end_enter, R.anim.default_end_exit);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        overridePendingTransition(R.anim.default_start_enter, R.anim.default_start_exit);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.co_single);
        arguments = getIntent().getExtras();
        SharedPreferences prefs = getSharedPreferences("MCarManPref", Context.MODE_PRIVATE);
        prefs.edit();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            ViewUtils.setStatusBarColorFromBundle(arguments, "MenuSubColor", window);
        }

        toolbar = findViewById(R.id.toolbar);
        ViewUtils.setToolbarColorFromBundle(arguments, "MenuColor", toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(arguments.getString("MenuTitle"));

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });

    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // A restored instance already has its fragment back, so only a fresh start creates
        // PhotoMainFragment.
        if (savedInstanceState != null) return;

        Fragment fragment = new PhotoMainFragment();
        fragment.setArguments(arguments);
        FragmentManager mgr = getSupportFragmentManager();
        FragmentTransaction tran =
                mgr.beginTransaction();
        tran.replace(R.id.container, fragment);
        tran.commit();

    }

    @Override
    public void onBackPressed() {
        // Back and the up arrow both use the default behaviour, with no preview handling of their
        // own.
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();

        return super.onOptionsItemSelected(item);
    }
}
