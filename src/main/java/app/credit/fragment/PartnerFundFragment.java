/*
 * Builds a two-tab pager of partner lists for the product in GoodGbn: the first tab lists
 * applications ("신청") and the second lists completed ones ("신청완료"). Both pages are
 * PartnerListFragment. Each gets its own bundle of the menu arguments plus "GoodGbn", "ListKind"
 * and "Title", with ListKind naming which list the page shows. The tab strip is tinted with
 * MenuColor.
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

public class PartnerFundFragment extends Fragment {
    public AppCompatActivity activity;
    public Bundle args = new Bundle();

    public ViewPager viewPager;
    public TabLayout tabLayout;
    public FragmentTabAdapter pagerAdapter;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be set before creation, because GoodGbn and MenuColor are read from this
        // bundle later.
        this.args = getArguments();
    }

    @Override public void onDetach() {
        super.onDetach();
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ko_partnerfundfragment, container, false);
        activity = (AppCompatActivity)getActivity();

        Toolbar toolbar = (Toolbar)activity.findViewById(R.id.toolbar);

        SharedPreferences appPrefs = activity.getApplicationContext().getSharedPreferences("MCarManPref", MODE_PRIVATE);
        SharedPreferences.Editor ed = appPrefs.edit();

        viewPager = (ViewPager)view.findViewById(R.id.viewpager_PartnerFundFragment);
        // A limit of 4 is more than the two pages, so both stay alive after they are first built.
        viewPager.setOffscreenPageLimit(4);

        // Pages are managed by the child fragment manager, so their lifetime follows this
        // fragment.
        FragmentManager manager = getChildFragmentManager();

        ArrayList<Fragment> fragments = new ArrayList<>();

        // A new bundle for each page keeps the pages' arguments apart.
        Bundle args = new Bundle();
        UiUtils.copyMenuArgs(args, this.args);
        args.putString("GoodGbn", this.args.getString("GoodGbn"));
        args.putString("ListKind", "신청");
        args.putString("Title", "신청");
        Fragment listFragment = new PartnerListFragment();
        listFragment.setArguments(args);

        args = new Bundle();
        UiUtils.copyMenuArgs(args, this.args);
        args.putString("GoodGbn", this.args.getString("GoodGbn"));
        args.putString("ListKind", "신청완료");
        args.putString("Title", "신청완료");
        Fragment paidFragment = new PartnerListFragment();
        paidFragment.setArguments(args);

        // The order of adding sets the tab order: applications first, completed second.
        fragments.add(listFragment);
        fragments.add(paidFragment);

        pagerAdapter = new FragmentTabAdapter(manager, fragments);
        viewPager.setAdapter(pagerAdapter);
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

        tabLayout = (TabLayout)view.findViewById(R.id.tabLayout_PartnerFundFragment);
        // The tabs come from the adapter's page titles, and selecting a tab moves the pager.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setBackgroundColor(Color.parseColor(this.args.getString("MenuColor")));

        return view;
    }
}
