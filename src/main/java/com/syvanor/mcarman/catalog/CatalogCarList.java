/*
 * Shows one catalog list screen. onCreate takes the launching Intent's extras, colors the status
 * bar (API 21 and up) and the toolbar from them, titles the toolbar from MenuTitle and routes its
 * up arrow to onBackPressed; onPostCreate then puts a CatalogCarListFragment in the container with
 * those extras as its arguments. The extras field carries the data between the two steps, so
 * onCreate must run first.
 */
package com.syvanor.mcarman.catalog;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.syvanor.mcarman.R;

import app.catalog.ui.CatalogCarListFragment;

import app.json.ViewUtils;

public class CatalogCarList extends AppCompatActivity {

    /**
     * Replaced in onCreate by the Intent's extras, so the launching Intent must carry extras:
     * getString is called on them with no null check.
     */
    public Bundle 		    extras = new Bundle();
	public Toolbar			toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the screen enters with the start animation pair.
		overridePendingTransition(R.anim.default_start_enter, R.anim.default_start_exit);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.co_single);

		// 초기 변수 설정
		Intent intent = getIntent();
		extras = intent.getExtras();

		getSharedPreferences("MCarManPref", MODE_PRIVATE).edit();

		/**
		 * toolbar color setting
		 */
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			final Window window = getWindow();

			// Only Bundle
			ViewUtils.setStatusBarColorFromBundle(extras, "MenuSubColor", window);
		}

		// toolbar
		toolbar = (Toolbar)findViewById(R.id.toolbar);

		// Only Bundle
		ViewUtils.setToolbarColorFromBundle(extras, "MenuColor", toolbar);

		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setTitle(extras.getString("MenuTitle"));
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				CatalogCarList.this.onBackPressed();
			}
		});
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // After recreation the fragment manager restores the earlier fragment into the container,
        // so adding a new one would give two; only a first creation builds it.
        if (savedInstanceState != null) return;
        Fragment fragment = new CatalogCarListFragment();
		fragment.setArguments(extras);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.container, fragment);
        ft.commit();
    }

	@Override
	public void finish() {
		super.finish();
		// Runs after super.finish so the screen closes with the end animation pair, whatever path
		// finishes it.
		overridePendingTransition(R.anim.default_end_enter, R.anim.default_end_exit);
	}

	@Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No items are added, so the toolbar shows only the title and the up arrow.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }
}
