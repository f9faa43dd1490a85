/*
 * Shows a memo list and lets the user push MemoWriteFragment on top of it. onCreate takes the
 * intent extras and colors the status bar and toolbar from them. onPostCreate then places
 * MemoFragment as the root content. The toolbar's memo action opens the write fragment through
 * showFragment, which adds a back stack entry. The memo action is hidden while a pushed fragment
 * is shown and made visible again whenever onBackPressed pops the stack. Its visibility therefore
 * follows whether a layer sits above the list.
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
import app.mitavo.MemoFragment;
import app.mitavo.MemoWriteFragment;

public class MyKBMemo extends AppCompatActivity {

    /**
     * Replaced by the intent's bundle in onCreate; the root fragment and any pushed write fragment
     * receive it as arguments.
     */
    public Bundle extras = new Bundle();

    /**
     * Set in onCreateOptionsMenu; showFragment and onBackPressed toggle its visibility.
     */
    public MenuItem memoMenuItem;

    public Toolbar toolbar;

    /**
     * Replaces the container's content and records a back stack entry, with animations for the
     * forward and pop directions. It then hides the memo action, so it needs the options menu to
     * exist already; onBackPressed shows the action again.
     */
    public void showFragment(Fragment fragment)
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = ViewUtils.createAnimatedTransaction(fragmentManager,
                R.anim.slide_in_right,
                R.anim.slide_out_left,
                R.anim.slide_in_left,
                R.anim.slide_out_right);
        ViewUtils.replaceFragmentWithBackStack(ft, R.id.container, fragment, null);


        memoMenuItem.setVisible(false);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets the entry animation; finish applies the matching exit pair.
        overridePendingTransition(R.anim.default_start_enter, R.anim.default_start_exit);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.co_single);

        // Later steps read MenuSubColor, MenuColor and MenuTitle from this bundle.
        extras = getIntent().getExtras();

        SharedPreferences preferences = getSharedPreferences("MCarManPref", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            ViewUtils.setStatusBarColorFromBundle(extras, "MenuSubColor", window);
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        ViewUtils.setToolbarColorFromBundle(extras, "MenuColor" , toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(extras.getString("MenuTitle"));
        // The navigation button uses the same back handling, so it pops a pushed fragment before
        // it leaves the activity.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {



        // Only the memo item is handled here; other ids go to the superclass.
        if (item.getItemId() ==memoMenuItem.getItemId() ) {

            // Clears any MemoID and Memo already held in the shared bundle, so the write fragment
            // starts from empty values.
            extras.putString("MemoID","");
            extras.putString("Memo","");

            Fragment fragment = new MemoWriteFragment();
            fragment.setArguments(extras);
            showFragment(fragment);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // On a restore the FragmentManager re-attaches the existing fragments, so the list is
        // added only on first creation.
        if (savedInstanceState != null) {
            return;
        }


        Fragment fragment = new MemoFragment();
        fragment.setArguments(extras);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // The list is not put on the back stack, so a count of zero means only the list is
        // showing.
        ft.replace(R.id.container, fragment);
        ft.commit();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.default_end_enter, R.anim.default_end_exit);
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();

        if(fm.getBackStackEntryCount() > 0) {

            // The title is restored to MenuTitle only when getBackStackEntryCount() returns exactly 1. A result of 0
            // goes to the framework instead.
            if(fm.getBackStackEntryCount() == 1 ){
                toolbar.setTitle(extras.getString("MenuTitle"));
            }
            fm.popBackStack();
            // Makes the action visible after any pop, even one that leaves further entries on the
            // stack.
            memoMenuItem.setVisible(true);
        } else {
            super.onBackPressed();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 0 is the id that onOptionsItemSelected compares through memoMenuItem.
        memoMenuItem = menu.add(0, 0, 0, R.string.action_memo).setIcon(R.drawable.ic_action_edit);

        memoMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

}
