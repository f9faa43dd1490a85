/*
 * Shows a web page screen for a catalog with a refresh action and hands a result back to its
 * caller. onCreate colors and titles the toolbar from the Intent's extras and fills items with 20
 * blank CarItem entries; onPostCreate puts a WebCommonFragment in the container. showFragment
 * swaps in another fragment with slide animations and hides refresh. onBackPressed undoes one step
 * per press, showing refresh again on the way back to the base fragment, or, with nothing to pop,
 * sets a result from CatalogSeq and finishes.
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

import app.mitavo.CarItem;
import app.ui.WebCommonFragment;

import app.json.ViewUtils;

import java.util.ArrayList;

public class CatalogDemo extends AppCompatActivity {

	public Bundle          extras = new Bundle();
	public Toolbar			toolbar;
	/**
	 * Set in onCreateOptionsMenu; showFragment, onBackPressed and onOptionsItemSelected
	 * dereference it, so they need the menu to exist first.
	 */
	public MenuItem		refreshItem;
	public ArrayList<CarItem> items = null;

	/**
	 * Hides refresh whenever it shows another fragment; onBackPressed shows it again only when the
	 * pop leads back to the base fragment.
	 */
	public void showFragment(Fragment fragment) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = ViewUtils.createAnimatedTransaction(fm, R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
		ViewUtils.replaceFragmentWithBackStack(ft, R.id.container, fragment, null);
		refreshItem.setVisible(false);
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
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
		toolbar = (Toolbar) findViewById(R.id.toolbar);

		// Only Bundle
		ViewUtils.setToolbarColorFromBundle(extras, "MenuColor", toolbar);

		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setTitle(extras.getString("MenuTitle"));
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				CatalogDemo.this.onBackPressed();
			}
		});

		// Each of the 20 entries has an empty title and no image.
		items = new ArrayList<>();
		for(int i = 0; i < 20; i++) {
			CarItem item = new CarItem();
			item.title = "";
			item.image = null;
			items.add(item);
		}
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (savedInstanceState != null) return;
        Fragment fragment = new WebCommonFragment();
		fragment.setArguments(extras);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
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

        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
            // popBackStack is asynchronous, so the count here is still the value before the pop: 1
            // means the last pushed fragment is leaving and the base web fragment returns. With
            // two pushed, the first press sees 2 and keeps refresh hidden.
            if (fm.getBackStackEntryCount() == 1) {
                refreshItem.setVisible(true);
            }
        } else {

            // pass result
            if (!extras.getString("CatalogSeq").matches("")) {
                // Reached only for a non-empty CatalogSeq, since matches("") is true only for an
                // empty string; an empty one gives RESULT_CANCELED. The key must be present, as
                // the returned String is used without a null check.
                Bundle bundle = new Bundle();
                bundle.putString("CatalogSeq", extras.getString("CatalogSeq"));

                Intent data = new Intent();
                data.putExtras(bundle);
                setResult(RESULT_OK, data);
            } else {
                setResult(RESULT_CANCELED, new Intent());
			}

			// setResult runs before finish so the caller receives the result.
			finish();
			super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        refreshItem = menu.add(Menu.NONE, Menu.NONE, Menu.NONE, R.string.action_refresh)
                .setIcon(R.drawable.ic_refresh);
		refreshItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == refreshItem.getItemId()) {
            // Only a WebCommonFragment in the container is reloaded, but the click is consumed
            // either way.
            if (getSupportFragmentManager().findFragmentById(R.id.container) instanceof WebCommonFragment) {
                ((WebCommonFragment)getSupportFragmentManager().findFragmentById(R.id.container)).reloadPage();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

	/**
	 * Forwards permission results to the fragment in the container
 	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Runs after the activity's own handling and passes the same arguments on unchanged.
		getSupportFragmentManager().findFragmentById(R.id.container).onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

}
