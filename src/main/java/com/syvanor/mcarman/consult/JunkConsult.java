/*
 * Hosts JunkConsultFragment alone in a co_single screen whose status bar, toolbar color and title
 * come from the intent extras. onCreate must run first, because it replaces extras with the
 * intent's bundle. onPostCreate then gives that bundle to the fragment as arguments. Start
 * animations play when the screen opens and end animations when it finishes.
 */
package com.syvanor.mcarman.consult;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.syvanor.mcarman.R;

import app.export.JunkConsultFragment;

import app.json.ViewUtils;

public class JunkConsult extends AppCompatActivity {
	
	public Toolbar toolbar;
	
	/**
	 * Replaced by the intent's extras in onCreate, before onPostCreate passes it on.
	 */
	public Bundle extras = new Bundle();

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // When the activity is rebuilt from saved state, the fragment manager has already restored
        // the fragment, so nothing is added again.
        if (savedInstanceState != null) return;

		// Display the fragment as the main content.
		Fragment fragment = new JunkConsultFragment();
		fragment.setArguments(extras);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.container, fragment);
        transaction.commit();
    }
    
	@Override
	public void finish() {
	    super.finish();
	    // Set after super.finish so the closing transition uses the end animations.
	    overridePendingTransition(R.anim.default_end_enter, R.anim.default_end_exit);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}	
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		overridePendingTransition(R.anim.default_start_enter, R.anim.default_start_exit);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.co_single);

		extras = getIntent().getExtras();
		
		// Changing the status bar color through Window is only available from API 21.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			Window window = getWindow();
			ViewUtils.setStatusBarColorFromBundle(extras, "MenuSubColor", window);
		}

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		ViewUtils.setToolbarColorFromBundle(extras, "MenuColor", toolbar);

		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		
		// Expects MenuTitle in the extras for the toolbar title.
		getSupportActionBar().setTitle(extras.getString("MenuTitle"));

		toolbar.setNavigationOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The up arrow is routed to the same Back handling as the device key.
				onBackPressed();
			}
		});
	}

	@Override
    public void onResume() {
        super.onResume();

    }

	@Override
	public void onDestroy() {
		super.onDestroy();

	}	
}
