/*
 * Shows FAQ content as four swipeable tabs, each a WebCommonFragment built from this fragment's
 * arguments with a different "Title": top five, member service, points and usage guide. A
 * ViewPager with a FragmentTabAdapter holds the pages, a TabLayout mirrors them, and the tab strip
 * takes its colour from the "MenuColor" argument. The registered page change listener does
 * nothing.
 */
package app.mitavo;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.json.ViewUtils;
import app.ui.FragmentTabAdapter;
import app.ui.UiUtils;
import app.ui.WebCommonFragment;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.tabs.TabLayout;
import com.syvanor.mcarman.R;

import java.util.ArrayList;

public class SystemFaqFragment extends Fragment {

    public AppCompatActivity activity;


    public Bundle arguments = new Bundle();
    public ViewPager viewPager;
    public TabLayout tabLayout;

    public SystemFaqFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Overwrites the default Bundle with the supplied arguments. onCreateView needs these to
        // exist and to hold a "MenuColor" string that Color.parseColor can read, or it throws.
        arguments = getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.sm_systemfaqfragment, container, false);

        activity = (AppCompatActivity) getActivity();

        // The pager is found through the helper, which is given the "MCarManPref" preference name,
        // the inflated root and the FAQ pager id.
        viewPager =  (ViewPager) ViewUtils.findViewWithPrefs(activity, "MCarManPref", Context.MODE_PRIVATE, v, R.id.viewPager_SystemFAQFragment);


        FragmentTabAdapter adapter = new FragmentTabAdapter(activity.getSupportFragmentManager(), createFaqFragments());

        // A limit of 4 covers all four pages, which is more than the three neighbours any page can
        // have, so no FAQ page is ever destroyed while switching tabs.
        viewPager.setOffscreenPageLimit(4);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new PagerAdapter());

        tabLayout = (TabLayout) v.findViewById(R.id.tabLayout_SystemFAQFragment);
        tabLayout.setupWithViewPager(viewPager);

        // The colour string comes from the caller, for example a value like "#RRGGBB". A missing
        // key gives null and parseColor fails.
        tabLayout.setBackgroundColor(Color.parseColor(arguments.getString("MenuColor")));


        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }


    /**
     * Tab order follows insertion order: top five, member service, points, then guide. The first
     * three go through the ViewUtils helper with their own fresh Bundle. The last copies the menu
     * arguments and sets "Title" inline. Separate Bundles keep each page's title independent.
     */
    private ArrayList<Fragment> createFaqFragments() {
        ArrayList<Fragment> result = new ArrayList<Fragment>();
        Bundle topArgs = new Bundle();
        WebCommonFragment top = ViewUtils.createFragmentWithArguments(topArgs, arguments, "Title", "FAQ TOP5", topArgs);
        Bundle memberArgs = new Bundle();
        WebCommonFragment member = ViewUtils.createFragmentWithArguments(memberArgs, arguments, "Title", "FAQ 회원서비스", memberArgs);
        Bundle pointArgs = new Bundle();
        WebCommonFragment point = ViewUtils.createFragmentWithArguments(pointArgs, arguments, "Title", "FAQ M-포인트", pointArgs);
        Bundle guideArgs = new Bundle();
        UiUtils.copyMenuArgs(guideArgs, arguments);
        guideArgs.putString("Title", "FAQ 이용안내");
        Fragment guide = new WebCommonFragment();
        guide.setArguments(guideArgs);
        result.add(top);
        result.add(member);
        result.add(point);
        result.add(guide);

        return result;
    }

    /**
     * Every callback is empty, so this only satisfies the listener interface.
     */
    private class PagerAdapter implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageSelected(int position) {
        }
    }
}
