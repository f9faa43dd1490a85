/*
 * Hosts three PartnerListFragment pages in a ViewPager, one per ListKind value. Each page gets its
 * own copy of the menu args, the forwarded GoodGbn and its own title. The TabLayout builds its
 * tabs from the pager and takes its colour from the MenuColor argument. args is filled in
 * onCreate, which runs before onCreateView reads it.
 */
package app.credit.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.syvanor.mcarman.R;

import app.ui.FragmentTabAdapter;
import app.ui.UiUtils;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

public class PartnerRequestFragment extends Fragment {
    public AppCompatActivity activity;
    public Bundle args = new Bundle();
    public FragmentTabAdapter pagerAdapter;
    public TabLayout tabLayout;
    public ViewPager viewPager;


    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View layout = inflater.inflate(R.layout.ko_partnerrequestfragment, container, false);
        this.activity = (AppCompatActivity) getActivity();
        Toolbar toolbar = (Toolbar) this.activity.findViewById(R.id.toolbar);
        SharedPreferences savedUserData = this.activity.getApplicationContext().getSharedPreferences("MCarManPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = savedUserData.edit();

        this.viewPager = (ViewPager) layout.findViewById(R.id.viewpager_PartnerRequestFragment);
        // With only three pages, a limit of 4 keeps every page alive once created, so switching
        // tabs does not rebuild the lists.
        this.viewPager.setOffscreenPageLimit(4);
        // The child manager is used because the pages are nested inside this fragment rather than
        // in the activity.
        FragmentManager supportFragmentManager = getChildFragmentManager();
        ArrayList<Fragment> arrayList = new ArrayList<>();
        Bundle bundle = new Bundle();
        // Each page needs a separate Bundle; a shared one would give all three the same ListKind.
        // GoodGbn is put again explicitly after the copy, so the pages always receive it.
        UiUtils.copyMenuArgs(bundle, this.args);
        bundle.putString("Title", "신청");
        bundle.putString("GoodGbn", this.args.getString("GoodGbn"));
        bundle.putString("ListKind", "신청");
        PartnerListFragment fragment = new PartnerListFragment();
        fragment.setArguments(bundle);

        Bundle bundle2 = new Bundle();
        UiUtils.copyMenuArgs(bundle2, this.args);
        bundle2.putString("Title", "승인");
        bundle2.putString("GoodGbn", this.args.getString("GoodGbn"));
        bundle2.putString("ListKind", "승인");
        PartnerListFragment fragment2 = new PartnerListFragment();
        fragment2.setArguments(bundle2);

        Bundle bundle3 = new Bundle();
        UiUtils.copyMenuArgs(bundle3, this.args);
        bundle3.putString("Title", "거절");
        bundle3.putString("GoodGbn", this.args.getString("GoodGbn"));
        bundle3.putString("ListKind", "거절");
        PartnerListFragment fragment3 = new PartnerListFragment();
        fragment3.setArguments(bundle3);

        // Insertion order is the page order, and therefore the tab order as well.
        arrayList.add(fragment);
        arrayList.add(fragment2);
        arrayList.add(fragment3);

        this.pagerAdapter = new FragmentTabAdapter(supportFragmentManager, arrayList);
        this.viewPager.setAdapter(this.pagerAdapter);
        this.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float f, int position2) {
            }

            @Override
            public void onPageScrollStateChanged(int position) {
            }

            @Override
            public void onPageSelected(int position) {
            }
        });
        this.tabLayout = (TabLayout) layout.findViewById(R.id.tabLayout_PartnerRequestFragment);
        // Tabs are created from the adapter's pages, so this must come after setAdapter.
        this.tabLayout.setupWithViewPager(this.viewPager);

        // MenuColor must be present and in a form Color.parseColor accepts, such as "#RRGGBB";
        // otherwise the call throws and the view is not returned.
        this.tabLayout.setBackgroundColor(Color.parseColor(this.args.getString("MenuColor")));

        return layout;
    }

    public void onDetach() {
        super.onDetach();
    }

    /**
     * Stores the creation arguments; onCreateView reads GoodGbn and MenuColor from them.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.args = getArguments();
    }
}
