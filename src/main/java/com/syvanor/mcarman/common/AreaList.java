/*
 * Sets up a screen whose header takes its colours and title from the launching intent's extras,
 * then shows an AreaListFragment in R.id.container and passes it those same extras as its
 * arguments. The fragment is added only when the activity is first created. On recreation, the
 * fragment manager restores the one already there. Custom slide animations play on open and on
 * finish.
 */
package com.syvanor.mcarman.common;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;

import com.syvanor.mcarman.R;

import app.json.ViewUtils;
import app.ui.AreaListFragment;

public class AreaList extends AppCompatActivity {
	public Bundle extras = new Bundle();
	public Toolbar toolbar;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Sets the animation pair for entering this screen; finish() sets the matching exit pair.
		overridePendingTransition(R.anim.default_start_enter, R.anim.default_start_exit);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.co_arealist);

		// Replaces the default empty Bundle, so the launching intent must carry extras:
		// getExtras() returns null when it has none, and the getString call below would then throw
		// a NullPointerException.
		extras = getIntent().getExtras();

    	
    	// Status bar colouring is applied only on API 21 and later; older devices keep the theme
    	// colour.
    	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
    		Window window = this.getWindow();
    		ViewUtils.setStatusBarColorFromBundle(extras, "MenuSubColor", window);
    	}

    	toolbar = (Toolbar) findViewById(R.id.toolbar);
    	ViewUtils.setToolbarColorFromBundle(extras, "MenuColor", toolbar);
    	setSupportActionBar(toolbar);
    	// getSupportActionBar() is non-null only after setSupportActionBar, so these calls must
    	// stay below it.
    	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    	getSupportActionBar().setDisplayShowHomeEnabled(true);
    	getSupportActionBar().setTitle(extras.getString("MenuTitle"));
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
    	// The up arrow behaves like the back key; with no fragment back stack, that finishes the
    	// activity and plays the exit animation.
    	toolbar.setNavigationOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			onBackPressed();
    		}
    	});

    	// On recreation the fragment manager has already restored the fragment, and adding a
    	// second one would stack two copies in the container.
    	if (savedInstanceState != null) return;
    	// 실제로 넣는 화면.
   		Fragment content = new AreaListFragment();
   		content.setArguments(extras);
   		FragmentManager supportFragmentManager = getSupportFragmentManager();
   		FragmentTransaction transaction = supportFragmentManager.beginTransaction();
   		// replace rather than add keeps exactly one fragment in the container.
   		transaction.replace(R.id.container, content);
   		
   		transaction.commit();
	}

	@Override
	public void finish() {
		super.finish();
		// Must run after super.finish() so the exit pair overrides the default closing animation.
		overridePendingTransition(R.anim.default_end_enter, R.anim.default_end_exit);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
}
