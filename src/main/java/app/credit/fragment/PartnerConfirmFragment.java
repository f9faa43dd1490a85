/*
 * Builds a three-tab pager of partner lists: applied ("신청"), approved ("승인") and rejected ("거절").
 * Each page gets its own bundle, made of the menu arguments plus "GoodGbn", "Title" and
 * "ListKind". The applied page is always a selectable list, and the rejected page is always a
 * plain list. The approved page is a plain list for two GoodGbn values and a selectable list for
 * any other value. The tabs are bound to the pager and tinted with MenuColor.
 */
package app.credit.fragment;

import static android.content.Context.MODE_PRIVATE;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.ui.FragmentTabAdapter;
import app.ui.UiUtils;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import com.google.android.material.tabs.TabLayout;
import com.syvanor.mcarman.R;

import java.util.ArrayList;

public class PartnerConfirmFragment extends Fragment {
    public AppCompatActivity activity;
    public Bundle args = new Bundle();

    public ViewPager viewPager;
    public TabLayout tabLayout;
    public FragmentTabAdapter pagerAdapter;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are required: GoodGbn and MenuColor are read from this bundle without null
        // checks.
        this.args = getArguments();
    }

    @Override public void onDetach() {
        super.onDetach();
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ko_partnerconfirmfragment, container, false);
        activity = (AppCompatActivity)getActivity();

        Toolbar toolbar = (Toolbar)activity.findViewById(R.id.toolbar);

        SharedPreferences appPrefs = activity.getApplicationContext().getSharedPreferences("MCarManPref", MODE_PRIVATE);
        SharedPreferences.Editor ed = appPrefs.edit();

        viewPager = (ViewPager)view.findViewById(R.id.viewpager_PartnerConfirmFragment);
        // A limit of 4 is more than the three pages, so once built, all pages stay alive while
        // tabs change.
        viewPager.setOffscreenPageLimit(4);

        // The child manager makes the pages belong to this fragment rather than to the host
        // activity.
        FragmentManager manager = getChildFragmentManager();

        ArrayList<Fragment> fragments = new ArrayList<>();

        // Each page gets a new bundle, so a change to one page's arguments does not reach the
        // others.
        Bundle args = new Bundle();
        UiUtils.copyMenuArgs(args, this.args);
        args.putString("Title", "신청");
        args.putString("GoodGbn", this.args.getString("GoodGbn"));
        args.putString("ListKind", "신청");
        PartnerListSelectFragment selectFragment = new PartnerListSelectFragment();
        selectFragment.setArguments(args);

        args = new Bundle();
        UiUtils.copyMenuArgs(args, this.args);
        args.putString("Title", "승인");
        args.putString("GoodGbn", this.args.getString("GoodGbn"));
        args.putString("ListKind", "승인");
        Fragment listFragment = null;
        // matches() with a literal needs a full match: "동부" or "선물" picks PartnerListFragment, and
        // any other value, such as "", picks PartnerListSelectFragment. A null GoodGbn throws.
        if (this.args.getString("GoodGbn").matches("동부") || this.args.getString("GoodGbn").matches("선물")) {
            listFragment = new PartnerListFragment();
        } else {
            listFragment = new PartnerListSelectFragment();
        }
        listFragment.setArguments(args);

        args = new Bundle();
        UiUtils.copyMenuArgs(args, this.args);
        args.putString("Title", "거절");
        args.putString("GoodGbn", this.args.getString("GoodGbn"));
        args.putString("ListKind", "거절");
        Fragment rejectFragment = new PartnerListFragment();
        rejectFragment.setArguments(args);

        // The order of adding sets the tab order: applied, approved, rejected.
        fragments.add(selectFragment);
        fragments.add(listFragment);
        fragments.add(rejectFragment);

        pagerAdapter = new FragmentTabAdapter(manager, fragments);
        viewPager.setAdapter(pagerAdapter);
        // All three callbacks are empty, so changing pages does nothing beyond the pager's own
        // switch.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int value) {
            }

            @Override
            public void onPageSelected(int value) {
            }
        });

        tabLayout = (TabLayout)view.findViewById(R.id.tabLayout_PartnerConfirmFragment);
        // setupWithViewPager builds the tabs from the adapter's page titles and keeps the tab
        // selection and the page in step.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setBackgroundColor(Color.parseColor(this.args.getString("MenuColor")));

        return view;
    }
}
