/*
 * Displays a CreditListFragment, built from the launching intent's extras, in a single-pane layout
 * under a themed toolbar. During onCreate the extras are kept in args and used for the status bar
 * colour, toolbar colour and title. onPostCreate then hands args to the fragment. No menu items
 * are added, and both the up arrow and the back key leave through finish with the closing
 * animation.
 */
package com.syvanor.mcarman.kbonly;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.credit.fragment.CreditListFragment;
import app.json.ViewUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;

import com.syvanor.mcarman.R;

public class CreditList extends AppCompatActivity {
	public Toolbar toolbar;

	public Bundle args = new Bundle();

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
    	
	    return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onPostCreate(Bundle bundle) {
		super.onPostCreate(bundle);
		// A saved-state bundle means the FragmentManager restores the old fragment, so adding a
		// new one is skipped.
		if (bundle != null) return;

		Fragment fragment = new CreditListFragment();
		fragment.setArguments(args);

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.container, fragment).commit();
	}

	 
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.default_end_enter, R.anim.default_end_exit);
	}
	
	@Override
    public void onBackPressed() {
		super.onBackPressed();
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the opening transition uses these animations.
		overridePendingTransition(R.anim.default_start_enter, R.anim.default_start_exit);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.co_single);
		
		// The extras bundle itself becomes args, the same object that onPostCreate later passes to
		// the fragment.
		args = getIntent().getExtras();
		
		SharedPreferences prefs = getSharedPreferences("MCarManPref", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			ViewUtils.setStatusBarColorFromBundle(args, "MenuSubColor", window);
		}

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		ViewUtils.setToolbarColorFromBundle(args, "MenuColor", toolbar);
		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setTitle(args.getString("MenuTitle"));
		// The up arrow reuses onBackPressed, which defers to the default behaviour and so ends in
		// finish.
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}
}
