/*
 * Builds a screen of five web pages under tabs. onCreateView creates one WebCommonFragment per
 * tab, each with its own Bundle holding the menu arguments plus a distinct Title, gives the list
 * to a FragmentTabAdapter on the ViewPager, then links a TabLayout to the pager and colors it from
 * MenuColor. Each tab copies from args, so the arguments must be set before the view is created.
 */
package app.goodinfo;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.syvanor.mcarman.R;

import app.json.ViewUtils;
import app.ui.WebCommonFragment;
import app.ui.FragmentTabAdapter;
import app.ui.UiUtils;

import java.util.ArrayList;

/**
 * Hosts five WebCommonFragment tabs in a ViewPager. Each tab gets the menu arguments of this fragment
 * plus its own "Title".
 */
public class GoodInfoFragment extends Fragment {

	public Bundle args = new Bundle();
	public androidx.appcompat.app.AppCompatActivity activity;
	public ViewPager viewPager;
	public TabLayout tabLayout;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every tab Bundle and the tab color are read from this Bundle.
		args = getArguments();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.im_goodinfofragment, container,false);

		activity = (androidx.appcompat.app.AppCompatActivity) getActivity();
		// The pager is looked up in the inflated view through findViewWithPrefs, which also gets
		// the activity, a preferences name and a mode.
		viewPager = (ViewPager) ViewUtils.findViewWithPrefs(activity, "MCarManPref", Context.MODE_PRIVATE, view,R.id.viewPager_GoodInfoFragment);
		// The adapter gets the activity's fragment manager, so the tab fragments belong to the
		// activity rather than to this fragment.
		androidx.fragment.app.FragmentManager manager = activity.getSupportFragmentManager();
		
		ArrayList<Fragment> fragments = new ArrayList<Fragment>();
		Bundle args0 = new Bundle();
		// Each call gets a new Bundle, the source args, the key and the tab's title.
		WebCommonFragment gvFragment0 = ViewUtils.createFragmentWithArguments(args0, args, "Title","명의이전", args0);
		Bundle args01 = new Bundle();
		WebCommonFragment gvFragment1 = ViewUtils.createFragmentWithArguments(args01, args, "Title","폐차/말소", args01);
		Bundle args02 = new Bundle();
		WebCommonFragment gvFragment2 = ViewUtils.createFragmentWithArguments(args02, args, "Title","행정연락처", args02);
		Bundle args03 = new Bundle();
		WebCommonFragment gvFragment3 = ViewUtils.createFragmentWithArguments(args03, args, "Title","과태료정보", args03);
		Bundle args04 = new Bundle();
		// The fifth tab is built inline: menu arguments copied from args, then its Title set, then
		// attached to a new WebCommonFragment.
		UiUtils.copyMenuArgs(args04, args);
		args04.putString("Title", "단지/상사정보");
		WebCommonFragment gvFragment4 = new WebCommonFragment();
		gvFragment4.setArguments(args04);
		// The order of these adds sets the tab order, positions 0 to 4.
		fragments.add(gvFragment0);
		fragments.add(gvFragment1);
		fragments.add(gvFragment2);
		fragments.add(gvFragment3);
		fragments.add(gvFragment4);

		FragmentTabAdapter adapter = new FragmentTabAdapter(manager, fragments);
		// A limit of 5 on each side covers all five pages, so no tab's page is destroyed when the
		// user swipes between tabs.
		viewPager.setOffscreenPageLimit(5);
		viewPager.setAdapter(adapter);
		// All three callbacks are empty; page changes trigger no extra work.
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
			}

			@Override
			public void onPageScrolled(int currentPage, float currentPageOffSet,int currentPageOffSetPixel) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		
		tabLayout = (TabLayout) view.findViewById(R.id.tabLayout_GoodInfoFragment);
		// One tab is created per adapter page, and tab and page selection stay in sync.
		tabLayout.setupWithViewPager(viewPager);
		// Color.parseColor throws IllegalArgumentException when MenuColor is not a color string it
		// accepts, such as "#RRGGBB".
		tabLayout.setBackgroundColor(Color.parseColor(args.getString("MenuColor")));
		
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}
}
