/*
 * Sets up a screen whose toolbar and status bar are coloured and titled from the launching
 * intent's extras, and which hosts a CarNoInputFragment. That fragment receives the whole extras
 * bundle as its arguments. Unlike the other screens, the fragment is committed in onPostCreate,
 * after onCreate and onStart have completed, and only on first creation.
 */
package com.syvanor.mcarman.common;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;

import com.syvanor.mcarman.R;

import app.json.ViewUtils;
import app.ui.CarNoInputFragment;

public class CarNoInput extends AppCompatActivity {
	public Bundle extras = new Bundle();
	public Toolbar toolbar;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		overridePendingTransition(R.anim.default_start_enter, R.anim.default_start_exit);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.co_single);

		// The intent must carry extras, because getExtras() returns null without them and the
		// title lookup below would throw.
		extras = getIntent().getExtras();
		
		SharedPreferences pref = this.getSharedPreferences("MCarManPref", Activity.MODE_PRIVATE);
		Editor editor = pref.edit();
		
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			Window window = this.getWindow();
			ViewUtils.setStatusBarColorFromBundle(extras, "MenuSubColor", window);
		}
		
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		ViewUtils.setToolbarColorFromBundle(extras, "MenuColor", toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setTitle(extras.getString("MenuTitle"));
		// The toolbar's navigation icon is routed to the back handling, so it closes the screen.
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
		// A non-null state means the fragment manager restores the existing fragment, so
		// committing again would add a duplicate.
		if (savedInstanceState != null) return;
		Fragment content = new CarNoInputFragment();
		// Every intent extra, including the MenuColor and MenuTitle keys, reaches the fragment
		// unchanged.
		content.setArguments(extras);
		FragmentManager supportFragmentManager=getSupportFragmentManager();
		FragmentTransaction transaction = supportFragmentManager.beginTransaction();
		transaction.replace(R.id.container, content);
		transaction.commit();
	}
	
	@Override
	public void finish() {
		super.finish();
		// The exit animation pair is applied after super.finish() so it replaces the default one.
		overridePendingTransition(R.anim.default_end_enter, R.anim.default_end_exit);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
