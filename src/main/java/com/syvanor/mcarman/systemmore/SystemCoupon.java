/*
 * Shows SystemCouponFragment under a colored toolbar with a refresh action that reloads its page.
 * onCreate must come first. It takes the intent's bundle, applies its MenuSubColor and MenuColor
 * keys to the status bar and toolbar, and shows MenuTitle. onPostCreate then attaches that bundle
 * to the fragment as its arguments. Refresh finds the fragment at the viewPager id and calls
 * reloadPage. Back, whether from the key or the toolbar arrow, follows the default behavior.
 */
package com.syvanor.mcarman.systemmore;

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
import app.mitavo.SystemCouponFragment;
import app.ui.WebCommonFragment;

/**
 * 쿠폰함 액티비티
 */
public class SystemCoupon extends AppCompatActivity

{

    /**
     * Created in onCreateOptionsMenu and matched by id in onOptionsItemSelected.
     */
    public MenuItem refreshMenuItem;
    /**
     * Set from the intent in onCreate; onPostCreate later uses it as the fragment's arguments.
     */
    public Bundle extras = new Bundle();
    public Toolbar toolbar;

    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // A restored activity keeps its re-attached fragment, so a new one is only added on first
        // creation.
        if (savedInstanceState != null) return;

        Fragment fragment = new SystemCouponFragment();
        fragment.setArguments(extras);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.container, fragment);
        // Committed without a back stack entry, so back from this fragment closes the activity.
        ft.commit();
    }

    @Override
    public void finish() {
        super.finish();
        // Exit animation matching the entry pair used in onCreate.
        overridePendingTransition(R.anim.default_end_enter, R.anim.default_end_exit);
    }


    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Entry animation, set before the layout is inflated.
        overridePendingTransition(R.anim.default_start_enter, R.anim.default_start_exit);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.co_single);
        extras = getIntent().getExtras();

        // Only API 21 and above get the status bar color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            ViewUtils.setStatusBarColorFromBundle(extras, "MenuSubColor", window);
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        ViewUtils.setToolbarColorFromBundle(extras, "MenuColor", toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(extras.getString("MenuTitle"));
        // The toolbar arrow triggers the same default back as the hardware key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Id 0 is what onOptionsItemSelected checks through refreshMenuItem.
        refreshMenuItem = menu.add(0, 0, 0, R.string.action_refresh).setIcon(R.drawable.ic_refresh);
        refreshMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles refresh only; other ids fall through to the superclass.
        if (item.getItemId() ==refreshMenuItem.getItemId() ) {
            // The result of findFragmentById for this id is cast, so the fragment there must be a
            // WebCommonFragment.
            WebCommonFragment webCommonFragment = (WebCommonFragment) getSupportFragmentManager().findFragmentById(R.id.viewPager_SystemCouponFragment);
            webCommonFragment.reloadPage();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
