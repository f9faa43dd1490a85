/*
 * onCreate replaces args with the intent extras, colours the status bar and toolbar from
 * MenuSubColor and MenuColor, and titles the bar from MenuTitle. onPostCreate hands args to the
 * fragment only on first creation. The toolbar's up arrow runs onBackPressed, and finish plays the
 * closing animation.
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

import app.melvovex.ui.MelvoVexManageFragment;
import app.json.ViewUtils;

/**
 * Hosts MelvoVexManageFragment in a single container and adds no menu items of its own.
 */
public class MelvoVexManage extends AppCompatActivity {
	public Toolbar toolbar;
	/**
	 * Replaced in onCreate by the intent extras and passed unchanged to the fragment.
	 */
	public Bundle args = new Bundle();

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
		Fragment f = new MelvoVexManageFragment();
		// 번들은 액티비티에서 만들어서 프래그먼트로..
		f.setArguments(args);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.container, f);
		ft.commit();
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	int id = item.getItemId();
    	// Only the default handling runs here; the toolbar's up arrow is handled by its own click
    	// listener.
    	return super.onOptionsItemSelected(item);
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
    public boolean onCreateOptionsMenu(Menu menu) {
    	// No items are added, but the method still returns true.
    	return true;
	}

    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
}
