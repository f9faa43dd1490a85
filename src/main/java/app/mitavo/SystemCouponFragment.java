/*
 * Shows coupons as two swipeable tabs backed by WebCommonFragment pages. The pages are built from
 * this fragment's arguments, one titled as usable coupons and one as used coupons. A ViewPager
 * with a FragmentTabAdapter holds the pages, and a TabLayout is linked to it and tinted with the
 * "MenuColor" argument. The page change listener it registers has empty bodies, so tab switches
 * trigger nothing beyond the pager's own behaviour.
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

public class SystemCouponFragment extends Fragment {

    public AppCompatActivity activity;
    public Bundle arguments = new Bundle();
    public ViewPager viewPager;
    public TabLayout tabLayout;

    public SystemCouponFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This replaces the empty default Bundle. onCreateView then needs the arguments to exist
        // and to hold a "MenuColor" string that Color.parseColor accepts, or it throws.
        arguments = getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View v = inflater.inflate(R.layout.sm_systemcouponfragment, container, false);

        activity = (AppCompatActivity) getActivity();

        // The pager is looked up through the helper, passing the "MCarManPref" preference name,
        // the inflated root and the pager id.
        viewPager =  (ViewPager) ViewUtils.findViewWithPrefs(activity, "MCarManPref", Context.MODE_PRIVATE, v, R.id.viewPager_SystemCouponFragment);

        FragmentTabAdapter adapter = new FragmentTabAdapter(activity.getSupportFragmentManager(), createCouponFragments());

        // With only two pages, a limit of 2 keeps both in memory, so switching tabs never
        // recreates a page.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new PagerAdapter());

        tabLayout = (TabLayout) v.findViewById(R.id.tabLayout_SystemCouponFragment);
        // The tabs are generated from the pager's adapter pages, one tab per fragment, in list
        // order.
        tabLayout.setupWithViewPager(viewPager);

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
     * The list order sets the tab order. The first page is made by the ViewUtils helper. The
     * second copies the menu arguments and then sets its own "Title". Each page gets its own
     * Bundle, so titles do not leak between pages.
     */
    private ArrayList<Fragment> createCouponFragments() {
        ArrayList<Fragment> result = new ArrayList<Fragment>();
        Bundle availableArgs = new Bundle();
        WebCommonFragment available = ViewUtils.createFragmentWithArguments(availableArgs, arguments, "Title", "사용가능쿠폰", availableArgs);
        Bundle usedArgs = new Bundle();
        UiUtils.copyMenuArgs(usedArgs, arguments);
        usedArgs.putString("Title", "사용쿠폰");
        Fragment used = new WebCommonFragment();
        used.setArguments(usedArgs);
        result.add(available);
        result.add(used);

        return result;
    }

    /**
     * Despite its name this is only a no-op page change listener.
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
