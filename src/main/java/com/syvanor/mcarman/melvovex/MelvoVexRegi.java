/*
 * Opens the registration screen by placing MelvoVexRegiFragment once in the container and adding a
 * toolbar item that hands control to that fragment. The activity keeps no state of its own beyond
 * the intent extras. Choosing the add item calls the fragment's showRegisterMethodDialog, so the
 * fragment decides how a registration starts.
 */
package com.syvanor.mcarman.melvovex;

import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;

import com.syvanor.mcarman.R;

import app.melvovex.ui.MelvoVexRegiFragment;
import app.json.ViewUtils;

/**
 * Hosts MelvoVexRegiFragment in the co_single container. The extras must carry MenuTitle, MenuColor
 * and MenuSubColor, or the reads in onCreate throw.
 */
public class MelvoVexRegi extends AppCompatActivity {
    public Bundle args = new Bundle();
    public MenuItem addItem;
    public Toolbar toolbar;

    @Override public void onCreate(Bundle savedInstanceState) {
        overridePendingTransition(R.anim.default_start_enter, R.anim.default_start_exit);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.co_single);

        this.args = getIntent().getExtras();

        getSharedPreferences("MCarManPref", MODE_PRIVATE).edit();

        // The status bar is coloured only on API 21 and above; older devices skip the call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            ViewUtils.setStatusBarColorFromBundle(args, "MenuSubColor", window);
        }

        this.toolbar = findViewById(R.id.toolbar);
        ViewUtils.setToolbarColorFromBundle(args, "MenuColor", toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(args.getString("MenuTitle"));
        // Up routes through onBackPressed, so it behaves exactly like the system back key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    @Override public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // A recreated activity already has the restored fragment, so a second one is not added
        // over it.
        if (savedInstanceState != null) return;

        MelvoVexRegiFragment fragment = new MelvoVexRegiFragment();
        fragment.setArguments(args);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction t = fm.beginTransaction();
        t.replace(R.id.container, fragment);
        t.commit();
    }

    @Override
    public void finish() {
        super.finish();
        // The exit animation is applied after super.finish and pairs with the entry animation set
        // in onCreate.
        overridePendingTransition(R.anim.default_end_enter, R.anim.default_end_exit);
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // This item's id, 0, is the one onOptionsItemSelected matches through addItem.getItemId().
        addItem = menu.add(0, 0, 0, R.string.action_carbookadd).setIcon(R.drawable.ic_carbookadd);
        addItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        return true;
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == addItem.getItemId()) {
            // The cast assumes the container still holds the MelvoVexRegiFragment placed in
            // onPostCreate. Any other fragment there throws ClassCastException.
            MelvoVexRegiFragment fragment = (MelvoVexRegiFragment)getSupportFragmentManager().findFragmentById(R.id.container);
            fragment.showRegisterMethodDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
