/*
 * Hosts a camera screen in one fragment container under a toolbar coloured and titled from the
 * intent extras, in the same way as the other single-container activities. onPostCreate places
 * CameraMainFragment with those extras on a fresh start. finish reaches through that fragment to
 * the CameraFragment in webcontainer and calls stopPreview before the closing animation. This
 * depends on both fragments being present when finish runs.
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
import app.photo.CameraMainFragment;
import app.json.ViewUtils;

public class CameraMain extends AppCompatActivity {

    /**
     * Replaced in onCreate by the intent extras, which must be present for the "MenuTitle" lookup
     * to succeed.
     */
    public Bundle arguments = new Bundle();

    public Toolbar toolbar;

    @Override
    public void finish() {
        super.finish();
        // The casts need CameraMainFragment to be in container; if it is not there, the lookup
        // returns null and the next line throws.
        CameraMainFragment mainFragment = (CameraMainFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        // The camera fragment is looked up through the fragment manager of the main fragment's
        // activity field, not this activity's own manager, and it must sit in webcontainer.
        CameraFragment fragment = (CameraFragment) mainFragment.activity.getSupportFragmentManager().findFragmentById(R.id.webcontainer);
        // Runs after super.finish(), which only marks the activity as finishing, so the preview is
        // still stopped before teardown.
        fragment.stopPreview();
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
        // On recreation the restored fragment is kept, and no second CameraMainFragment is
        // created.
        if (savedInstanceState != null) return;

        Fragment fragment = new CameraMainFragment();
        fragment.setArguments(arguments);
        FragmentManager mgr = getSupportFragmentManager();
        FragmentTransaction tran =
                mgr.beginTransaction();
        tran.replace(R.id.container, fragment);
        tran.commit();

    }

    @Override
    public void onBackPressed() {
        // No back-stack handling is done here, so back and the up arrow both fall through to the
        // default behaviour.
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
