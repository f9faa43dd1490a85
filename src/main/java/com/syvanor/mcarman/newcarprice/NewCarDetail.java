/*
 * Hosts a CarDetailFragment as the single content of a toolbar screen colored and titled from the
 * launching extras, and serves two callbacks from its tab pages. setFilterValue records a reported
 * page height on the fragment as the offset for one of three tabs, and resizes the pager only when
 * that tab is current. navigateTo turns a page link into a new CarList or CarDetail screen,
 * carrying menu arguments from this screen's extras plus fields from the link's Bundle. navigateTo
 * reads the extras stored by onCreate, while setFilterValue does nothing until onPostCreate's
 * fragment is in place.
 */
package com.syvanor.mcarman.newcarprice;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.carsearch.CarDetail;
import com.syvanor.mcarman.carsearch.CarList;

import app.newcar.CarDetailFragment;
import app.ui.UiUtils;

import app.json.ViewUtils;

public class NewCarDetail extends AppCompatActivity {
	
	public Toolbar toolbar;
	
	public Bundle extras = new Bundle();

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (savedInstanceState != null) return;

		// Display the fragment as the main content.
		Fragment fragment = new CarDetailFragment();
		fragment.setArguments(extras);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.container, fragment);
        transaction.commit();
    }

	/**
	 * docHeight from one of the tab pages: value is the page height in dp. It is kept as that tab's
	 * pager height, and applied at once when that tab is showing.
	 */
	public void setFilterValue(String title, String value) {
		CarDetailFragment fragment = (CarDetailFragment) getSupportFragmentManager().findFragmentById(R.id.container);
		// No fragment is found until the transaction committed in onPostCreate has executed, and
		// in that case the height is dropped.
		if (fragment == null) return;

		// The value is parsed before the title is checked, so a non-numeric value throws
		// NumberFormatException even for a title that would be ignored.
		int height = Integer.valueOf(value).intValue();
		int position;
		// matches is a whole-string regex test, and these titles hold no metacharacters, so it
		// acts as equality. For example, the second title with value "850" sets secondTabOffset to
		// 850 and position to 1.
		if (title.matches("차량가격")) {
			fragment.firstTabOffset = height;
			position = 0;
		} else if (title.matches("옵션정보")) {
			fragment.secondTabOffset = height;
			position = 1;
		} else if (title.matches("제원정보")) {
			fragment.thirdTabOffset = height;
			position = 2;
		} else {
			return;
		}

		// Otherwise the height only waits in the offset field until that tab is shown.
		if (fragment.fragmentPager.getCurrentItem() == position) fragment.setPagerHeight(height);
	}

	/**
	 * Page links of the tab pages: "NewCarSearch" lists the used cars of the same class (NewCode,
	 * NewItem), "NewCarDetail" opens one of those cars (DemoNo). Any other action is ignored.
	 */
	public void navigateTo(String action, Bundle info) {
		Intent intent;
		if (action.matches("NewCarSearch")) {
			Bundle bundle = new Bundle();
			UiUtils.copyMenuArgs(bundle, extras);
			bundle.putString("SubTitle", "");
			bundle.putString("Country", "동급매물");
			bundle.putString("ModelName", extras.getString("Title"));
			bundle.putString("NewCode", info.getString("NewCode"));
			bundle.putString("NewItem", info.getString("NewItem"));
			intent = new Intent(this, CarList.class);
			intent.putExtras(bundle);
		} else if (action.matches("NewCarDetail")) {
			Bundle bundle = new Bundle();
			UiUtils.copyMenuArgs(bundle, extras);
			// Put after copyMenuArgs, so it replaces any MenuTitle copied from this screen.
			bundle.putString("MenuTitle", "상세보기");
			bundle.putString("DemoNo", info.getString("DemoNo"));
			intent = new Intent(this, CarDetail.class);
			intent.putExtras(bundle);
		} else {
			return;
		}
		// Reached only for the two known actions, and this screen stays below the new one.
		startActivity(intent);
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
		overridePendingTransition(R.anim.default_start_enter, R.anim.default_start_exit);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.co_single);

		extras = getIntent().getExtras();
		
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
		
		getSupportActionBar().setTitle(extras.getString("MenuTitle"));

		toolbar.setNavigationOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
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
