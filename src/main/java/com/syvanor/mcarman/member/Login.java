/*
 * Hosts a one-pane screen that shows LoginFragment and lets it push further fragments onto a back
 * stack. onCreate stores the launching intent's extras and uses their MenuSubColor, MenuColor and
 * MenuTitle keys to colour the status bar and toolbar and to set the title. onPostCreate then
 * passes the same extras to the root fragment, so onCreate must run first. replaceFragment adds
 * slide-animated entries over the container, and onBackPressed pops them one at a time, restoring
 * MenuTitle as the last one leaves. Permission results are handed on to whichever fragment sits in
 * the container.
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
import app.member.register.LoginFragment;

public class Login extends AppCompatActivity {

	public Toolbar toolbar;
	public Bundle extras = new Bundle();

	/**
	 * Pops one entry per pass with the synchronous popBackStackImmediate, so the count drops each
	 * time and the loop ends; the asynchronous popBackStack would leave the count unchanged inside
	 * this loop.
	 */
	public void clearBackStack() {
		// Clear Back History
		FragmentManager fm = getSupportFragmentManager();
		while (fm.getBackStackEntryCount() != 0) {
			fm.popBackStackImmediate();
		}
	}

	public void replaceFragment(Fragment fragment) {
		// Each call adds one back-stack entry over the container; the right-to-left slide pair is
		// passed first and the left-to-right pair second, mirroring it for the return.
		ViewUtils.replaceFragmentWithBackStack(ViewUtils.createAnimatedTransaction(getSupportFragmentManager(),
				R.anim.slide_in_right, R.anim.slide_out_left,
				R.anim.slide_in_left, R.anim.slide_out_right), R.id.container,
				fragment, null);
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// On re-creation the fragment manager restores the fragment already in the container, so
		// only a fresh start builds a new one and a second copy is not stacked.
		if (savedInstanceState != null) {
			return;
		}

		// Home Fragment
		Fragment fragment = new LoginFragment();
		fragment.setArguments(extras);

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.container, fragment);

		ft.commit();
	}

	@Override
	public void finish() {
		super.finish();
		// Called after super.finish so the closing pair replaces the default exit transition;
		// onCreate sets the opening pair the same way before the activity is shown.
		overridePendingTransition(R.anim.default_end_enter,
				R.anim.default_end_exit);
	}

	@Override
	public void onBackPressed() {
		FragmentManager fm = getSupportFragmentManager();
		if (fm.getBackStackEntryCount() > 0) {
			// When fm.getBackStackEntryCount() is 1, the title goes back to the launching MenuTitle before fm.popBackStack() runs.
			if (fm.getBackStackEntryCount() == 1) {
				// Update Action Bar Title
				toolbar.setTitle(extras.getString("MenuTitle"));
			}

			fm.popBackStack();
		} else {
			// With no entries left, the default back finishes the activity, which plays the
			// closing animation set in finish.
			super.onBackPressed();
		}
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

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		FragmentManager fm = getSupportFragmentManager();
		Fragment fragment = fm.findFragmentById(R.id.container);

		// Forwarding is explicit, so the result reaches the root LoginFragment or any fragment
		// replaceFragment put in its place.
		fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

}
