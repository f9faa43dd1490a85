/*
 * Hosts a three-page ViewPager under a TabHost whose tab strip mirrors the pages. The pages are a
 * car list and two web pages, each built from its own copy of the menu arguments plus the
 * CalvovioNo value from this fragment's arguments. Page and tab selection are kept in step by the
 * page change listener here and by TabChangeListener, and each one moves the other only when the
 * indices differ. A result with request code 1 replaces the list page's frame with a new
 * CarListFragment carrying the merged search extras, then shows page 0.
 */
package app.area;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import androidx.appcompat.app.AppCompatActivity;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.areasearch.CalvovioSearch;

import app.cardetail.CarListFragment;
import app.ui.ActivityTabContent;
import app.ui.FragmentTabAdapter;
import app.ui.UiUtils;
import app.ui.WebCommonFragment;

import java.util.ArrayList;

public class CalvovioSearchFragment extends Fragment {
	public AppCompatActivity activity;
	public FragmentTabAdapter adapter;
	public ViewPager viewPager;
	public TabHost tabHost;
	public ImageButton streetViewButton;
	/**
	 * Replaced in onCreate by the fragment's own arguments, which onCreateView expects to hold
	 * MenuColor, Country and CalvovioNo.
	 */
	public Bundle arguments = new Bundle();
	
    public View.OnClickListener streetViewClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (view.getId() == streetViewButton.getId()) {
				// Nothing is done on click.
			}
		}
	};
	
	/**
	 * Merges the result extras into the fragment's argument bundle, so earlier keys survive unless
	 * overwritten, and hands that bundle, tagged with a SubTitle, to a fresh list fragment. The
	 * pager then jumps to page 0 so the list is what the user sees.
	 */
	public void showSearchResult(Bundle args) {
		arguments.putAll(args);
		Fragment listFragment = new CarListFragment();
		arguments.putString("SubTitle", "상세검색");
		listFragment.setArguments(arguments);
		// The frame is replaced only when the adapter holds a fragment list; the notify and the
		// move to page 0 happen either way.
		if(adapter.fragments != null) {
			androidx.fragment.app.FragmentTransaction ft = adapter.fragmentManager.beginTransaction();
			ft.replace(R.id.framelayout_CarListFragment, listFragment);
			ft.commit();
		}
		adapter.notifyDataSetChanged();
		viewPager.setCurrentItem(0);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.as_danjisearchfragment, container, false);
		activity = (AppCompatActivity)getActivity();
		Toolbar toolbar = activity.findViewById(R.id.toolbar);
		
		SharedPreferences.Editor prefEditor = activity.getApplicationContext().getSharedPreferences("MCarManPref", Context.MODE_PRIVATE).edit();
		
		viewPager = (ViewPager) v.findViewById(R.id.viewpager_CalvovioSearchFragment);
		// A limit of 4 exceeds the three pages, so every page stays created while the user
		// switches between them.
		viewPager.setOffscreenPageLimit(4);
		
		tabHost = (TabHost)v.findViewById(android.R.id.tabhost);
		// setup() has to run before any addTab call on a TabHost taken from a layout.
		tabHost.setup();
		
		// Tab order must match the order of fragmentList below, because tabs and pages are linked
		// by index alone; getActivity() must be a CalvovioSearch or the cast fails.
		addTab((CalvovioSearch)getActivity(), tabHost, tabHost.newTabSpec("단지매물보기").setIndicator("단지매물보기"));
		addTab((CalvovioSearch)getActivity(), tabHost, tabHost.newTabSpec("단지소개").setIndicator("단지소개"));
		addTab((CalvovioSearch)getActivity(), tabHost, tabHost.newTabSpec("매매상사").setIndicator("매매상사"));
		// MenuColor must be a string Color.parseColor accepts, such as #3366CC; a missing or
		// malformed value throws here.
		tabHost.setBackgroundColor(Color.parseColor(arguments.getString("MenuColor")));
		
        // Gives every tab title white text and the shared selector background.
        for (int i = 0; i < tabHost.getTabWidget().getTabCount(); i++) {
        	TextView tv = (TextView) tabHost.getTabWidget().getChildTabViewAt(i).findViewById(android.R.id.title);
        	tv.setTextColor(Color.parseColor("#FFFFFF"));
        	tabHost.getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.tab_selector);
        }
		tabHost.setOnTabChangedListener(new TabChangeListener(this));

		ArrayList<Fragment> fragmentList = new ArrayList<Fragment>();
		Bundle args1 = new Bundle();

		// Each page gets its own Bundle filled by copyMenuArgs from this fragment's arguments, so
		// the three pages do not share one argument object.
		UiUtils.copyMenuArgs(args1, arguments);
		args1.putString("Country", arguments.getString("Country"));
		args1.putString("CalvovioNo", arguments.getString("CalvovioNo"));

		Fragment fragment1 = new CarListFragment();
		fragment1.setArguments(args1);
		
		Bundle args2 = new Bundle();
		UiUtils.copyMenuArgs(args2, arguments);
		args2.putString("Title", "단지소개");
		args2.putString("CalvovioNo", arguments.getString("CalvovioNo"));
		Fragment webFragment2 = new WebCommonFragment();
		webFragment2.setArguments(args2);

		Bundle args3 = new Bundle();
		UiUtils.copyMenuArgs(args3, arguments);
		args3.putString("Title", "매매상사");
		args3.putString("CalvovioNo", arguments.getString("CalvovioNo"));
		Fragment webFragment3 = new WebCommonFragment();
		webFragment3.setArguments(args3);
		
		fragmentList.add(fragment1);
		fragmentList.add(webFragment2);
		fragmentList.add(webFragment3);

		adapter = new FragmentTabAdapter(getChildFragmentManager(), fragmentList);
		viewPager.setAdapter(adapter);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int i, float v, int i1) {

			}

			@Override
			public void onPageScrollStateChanged(int i) {

			}

			@Override
			public void onPageSelected(int i) {
				// The inequality check keeps this listener and TabChangeListener, which sets the
				// page back, from triggering each other endlessly.
				if (tabHost.getCurrentTab() != i) {
					tabHost.setCurrentTab(i);
				}

				// The street view button shows only on page 1, the first web page; GONE also frees
				// its layout space on the other pages.
				if (i == 1) {
					streetViewButton.setVisibility(View.VISIBLE);
				} else {
					streetViewButton.setVisibility(View.GONE);
				}
			}
		});

		streetViewButton = (ImageButton)v.findViewById(R.id.imagebutton_CalvovioSearchFragment_StreetView);
		streetViewButton.setOnClickListener(streetViewClickListener);
		
		return v;
	}
	
	/**
	 * A TabSpec needs content before the TabHost will add it, so each tab gets an
	 * ActivityTabContent; the visible pages themselves come from the ViewPager.
	 */
	public static void addTab(AppCompatActivity activity, TabHost tabHost, TabHost.TabSpec tabSpec) {
		tabSpec.setContent(new ActivityTabContent(activity));
		tabHost.addTab(tabSpec);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		// Only request code 1 with RESULT_OK and a non-null Intent updates the list; any other
		// result is ignored.
		if (requestCode == 1){
			if (resultCode == Activity.RESULT_OK){
				if (data != null) {
					showSearchResult(data.getExtras());
				}
			}
		}
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// From here on arguments is the bundle the fragment was created with, or null if none was
		// set.
		arguments = getArguments();
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
	}
}
