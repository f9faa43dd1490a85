/*
 * onCreate replaces args with the intent extras and styles the status bar, toolbar and title from
 * them. onPostCreate places a MelvoVexMoneyFragment built on args in the container, but only on
 * first creation. For the refresh item, the activity reaches into that fragment's view pager,
 * takes the current index, asks the pager's adapter for the page at that index and calls resetForm
 * on it.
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

import app.melvovex.ui.MelvoVexMoneyFragment;
import app.melvovex.ui.MoneyInputFragment;
import app.ui.FragmentTabAdapter;
import app.json.ViewUtils;

/**
 * Hosts MelvoVexMoneyFragment, whose pager shows money input pages. Refresh resets only the page in
 * view.
 */
public class MelvoVexMoney extends AppCompatActivity {
	public Toolbar toolbar;
	public Bundle args = new Bundle();

	/**
	 * Assigned in onCreateOptionsMenu, and onOptionsItemSelected compares ids against it.
	 */
	public MenuItem refreshItem;


	//////////////////////////////////////////////////
	// Call Backs Methods
	//////////////////////////////////////////////////
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

    	int id = item.getItemId();

		if (id == refreshItem.getItemId()) {
			// This assumes the container holds MelvoVexMoneyFragment, its adapter is a
			// FragmentTabAdapter, and its items are MoneyInputFragment. Otherwise the casts
			// throw ClassCastException.
			MelvoVexMoneyFragment df = (MelvoVexMoneyFragment) getSupportFragmentManager().findFragmentById(R.id.container);
			// p is the index of the page in view, for example 1 when the second tab is showing,
			// and that index is what gets passed to the adapter.
			int p = df.viewPager.getCurrentItem();
			MoneyInputFragment mf = (MoneyInputFragment) ((FragmentTabAdapter)df.viewPager.getAdapter()).getItem(p);
			// Only that page's form is reset, and the other pages keep their input.
			mf.resetForm();
			return true;
		}
    	
		return super.onOptionsItemSelected(item);
	}
	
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
		// none is added here.
		if (savedInstanceState != null) return;
		Fragment f = new MelvoVexMoneyFragment();
		// 번들은 액티비티에서 만들어서 프래그먼트로..
		f.setArguments(args);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.container, f);
		ft.commit();
	}

	@Override
	public void finish() {
		super.finish();
		// The exit animation has to follow super.finish to apply to this closing.
		overridePendingTransition(R.anim.default_end_enter, R.anim.default_end_exit);
	}

    @Override
	public void onBackPressed() {
		super.onBackPressed();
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
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
}
