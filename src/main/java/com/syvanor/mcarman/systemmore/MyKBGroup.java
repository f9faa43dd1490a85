/*
 * Hosts MyKBGroupFragment in a single-pane layout without a drawer, coloured and titled from the
 * launching intent's extras. Fragments can push further screens with replaceFragment, which adds
 * slide animations and a back stack entry, and can change the title with setTitle. The refresh
 * action resets whichever fragment is showing: MyKBGroupFragment gets setAllSelection("0"), and
 * GroupMessageFragment has its message input cleared.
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
import app.mitavo.MyKBGroupFragment;
import app.mitavo.GroupMessageFragment;

public class MyKBGroup extends AppCompatActivity {
    public Toolbar toolbar;

    public MenuItem refreshItem;

    public Bundle extras = new Bundle();

    /**
     * Back returns to the previous fragment because the replacement is recorded on the back stack
     * with the given animations.
     */
    public void replaceFragment(Fragment fragment) {
        // Fragment Add with Backstack and Animation..
        ViewUtils.replaceFragmentWithBackStack(
                ViewUtils.createAnimatedTransaction(getSupportFragmentManager(),
                        R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right),
                R.id.container, fragment, null);
    }

    /**
     * The toolbar keeps the title given to the action bar, so a new title goes there too.
     */
    public void setTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        overridePendingTransition(R.anim.default_start_enter, R.anim.default_start_exit);

        super.onCreate(savedInstanceState);

        // The single layout is used, and no drawer or NavigationFragment is wired here.
        setContentView(R.layout.co_single);

        // The extras must exist, because MenuTitle is read from them and they become the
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

        // Up calls onBackPressed, so it pops a pushed fragment before finishing.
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

        // A restored activity has its fragment brought back by the FragmentManager, so only a
        // fresh start adds one.
        if (savedInstanceState != null) return;
        // add fragment
        Fragment fragment = new MyKBGroupFragment();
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
        // The default back handling pops a fragment added by replaceFragment before it finishes
        // the activity.
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Refresh has item id 0, matched later through refreshItem.getItemId().
        refreshItem = menu.add(Menu.NONE, 0, Menu.NONE, R.string.action_refresh).setIcon(R.drawable.ic_refresh);
        refreshItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == refreshItem.getItemId()){
            // The action depends on which fragment is showing, and any other fragment type is left
            // alone. The event then goes on to the superclass in every case.
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
            if (fragment instanceof MyKBGroupFragment)
			    ((MyKBGroupFragment) fragment).setAllSelection("0");
            else if (fragment instanceof GroupMessageFragment)
                ((GroupMessageFragment)fragment).messageInput.setText("");
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
}
