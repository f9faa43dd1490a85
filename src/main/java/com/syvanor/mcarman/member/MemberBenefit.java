/*
 * Shows MemberBenefitFragment in a single container under a toolbar styled from the launching
 * intent's extras, using the MenuSubColor, MenuColor and MenuTitle keys. onCreate stores the
 * extras and sets up the toolbar; onPostCreate, which runs after it, hands the same extras to the
 * fragment as arguments. No back stack is kept here, so back and the toolbar's navigation button
 * both simply finish the activity with the closing animation set in finish.
 */
package com.syvanor.mcarman.member;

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

import app.json.ViewUtils;
import app.member.register.MemberBenefitFragment;

public class MemberBenefit extends AppCompatActivity {

	public Toolbar toolbar;
	public Bundle extras = new Bundle();

	/**
	 * App Callbacks
	 */

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// After re-creation the fragment manager has already restored the fragment in the
		// container, so only a fresh start builds one.
		if (savedInstanceState != null) return;

		// Home Fragment
		Fragment fragment = new MemberBenefitFragment();
		fragment.setArguments(extras);

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.container, fragment);

		ft.commit();
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.default_end_enter,
				R.anim.default_end_exit);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		overridePendingTransition(R.anim.default_start_enter,
				R.anim.default_start_exit);

		// Create
		super.onCreate(savedInstanceState);
		setContentView(R.layout.co_single);

		// Extras
		extras = getIntent().getExtras();

		// Status Bar Background Color
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = this.getWindow();

			ViewUtils.setStatusBarColorFromBundle(extras, "MenuSubColor",
					window);
		}

		// Action Bar Color
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		ViewUtils.setToolbarColorFromBundle(extras, "MenuColor", toolbar);

		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		// Action Bar Title
		getSupportActionBar().setTitle(extras.getString("MenuTitle"));

		// Action Bar Button
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true with no items added leaves the options menu empty.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		item.getItemId();

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

}
