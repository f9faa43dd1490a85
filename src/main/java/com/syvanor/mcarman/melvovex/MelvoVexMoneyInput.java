/*
 * Shows one MoneyInputFragment. onCreate replaces args with the intent extras and styles the
 * status bar, toolbar and title from them. onPostCreate hands the same bundle to the fragment only
 * on first creation, so every key the caller put in the extras reaches the fragment unchanged. The
 * refresh item calls resetForm on the fragment in the container.
 */
package com.syvanor.mcarman.melvovex;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;

import com.syvanor.mcarman.R;

import app.melvovex.ui.MoneyInputFragment;
import app.json.ViewUtils;

/**
 * Single money input screen. MelvoVexDetail.openMoneyInput opens it with BookSeq and MoneyGbn in
 * the extras.
 */
public class MelvoVexMoneyInput extends AppCompatActivity {
	public Toolbar toolbar;
	public Bundle args = new Bundle();

	/**
	 * Assigned in onCreateOptionsMenu, and onOptionsItemSelected compares ids against it.
	 */
	public MenuItem refreshItem;

	//////////////////////////////////////////////////
	// Overrides Methods
	//////////////////////////////////////////////////
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Animation
		overridePendingTransition(R.anim.default_start_enter, R.anim.default_start_exit);

		super.onCreate(savedInstanceState);

		// 1. 레이아웃 및 변수 생성
		setContentView(R.layout.co_single);
		// 1-1. Get extras passed
		args = getIntent().getExtras();
		// 1-2. Preferences
		final SharedPreferences pref = getSharedPreferences("MCarManPref", Context.MODE_PRIVATE);
		pref.edit();

		// 1-3. 상태바
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			ViewUtils.setStatusBarColorFromBundle(args, "MenuSubColor", window);
		}
		
		// 1-4. 툴바
		toolbar = (Toolbar)findViewById(R.id.toolbar);
		ViewUtils.setToolbarColorFromBundle(args, "MenuColor", toolbar);
		// 메뉴명칭 등록
		setSupportActionBar(toolbar);
		ActionBar bar = getSupportActionBar();
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setDisplayShowHomeEnabled(true);
		// The title is read from the MenuTitle extra.
		bar.setTitle(args.getString("MenuTitle"));
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Close the activity
				onBackPressed();
			}
		});
	}


	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// On recreation the fragment manager restores the fragment already in the container, so
		// adding one here would create a second copy.
		if (savedInstanceState != null) return;
		Fragment f = new MoneyInputFragment();
		// 번들은 액티비티에서 만들어서 프래그먼트로..
		f.setArguments(args);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.container, f);
		ft.commit();
	}

	@Override
	public void finish() {
		// overridePendingTransition must follow super.finish so the exit animation applies to this
		// closing.
		super.finish();
		// Animation
		overridePendingTransition(R.anim.default_end_enter, R.anim.default_end_exit);
	}

    @Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	// Action Bar Menu Set-Up
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Added with id 0, and onOptionsItemSelected reads the id back through this field.
    	refreshItem = menu.add(0, 0, 0, R.string.action_refresh)
    			.setIcon(R.drawable.ic_refresh);
    	refreshItem.setShowAsAction(
    			MenuItem.SHOW_AS_ACTION_IF_ROOM |
    			MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    	return true;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

    	int id = item.getItemId();

		// The cast relies on the container holding the MoneyInputFragment placed by onPostCreate,
		// since this activity puts nothing else there.
		if (id == refreshItem.getItemId()) {
			((MoneyInputFragment) getSupportFragmentManager().findFragmentById(R.id.container)).resetForm();
			return true;
		}
    	
		return super.onOptionsItemSelected(item);
	}
}
