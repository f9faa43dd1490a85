/*
 * Shows three benefit pages in a swipeable ViewPager with tabs, each page a WebCommonFragment
 * given its own Title. The tab strip's background color follows the selected page. The first page
 * shown is picked by matching the Title argument against the second and third page titles, and any
 * other Title opens page 0. The activity toolbar shows the SubTitle argument each time the
 * fragment resumes.
 */
package app.member.register;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.syvanor.mcarman.R;

import app.ui.FragmentTabAdapter;
import app.ui.WebCommonFragment;

import java.util.ArrayList;

public class MemberBenefitFragment extends Fragment
{
    public AppCompatActivity activity;
    public Toolbar toolbar;
    public Bundle args = new Bundle();
    public ViewPager viewPager;
    public TabLayout tabLayout;

    /**
     * An empty public constructor, which the framework needs to recreate the fragment; all input
     * arrives through the arguments.
     */
    public MemberBenefitFragment()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        args = getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.mn_memberbenefitfragment, parent, false);

        activity = (AppCompatActivity) getActivity();
        toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        SharedPreferences prefs = activity.getApplicationContext().getSharedPreferences("MCarManPref", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        viewPager = (ViewPager) view.findViewById(R.id.viewPager_MemberBenefitFragment);

        // A child manager is used because the pages are nested fragments owned by this fragment,
        // not by the activity.
        FragmentManager fm = getChildFragmentManager();

        ArrayList<Fragment> frags = new ArrayList<>();
        Bundle bundle = null;
        Fragment page = null;

        // Insertion order fixes the page indices 0, 1 and 2, which both the color switch and the
        // initial-page check below depend on.
        bundle = new Bundle();
        bundle.putString("Title", "개인회원 혜택");
        page = new WebCommonFragment();
        page.setArguments(bundle);
        frags.add(page);

        bundle = new Bundle();
        bundle.putString("Title", "딜러회원 혜택");
        page = new WebCommonFragment();
        page.setArguments(bundle);
        frags.add(page);

        bundle = new Bundle();
        bundle.putString("Title", "파워딜러 혜택");
        page = new WebCommonFragment();
        page.setArguments(bundle);
        frags.add(page);

        ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                // Each page index has its own color, and index 0 uses the same color that is set
                // at startup. Any other index leaves the color unchanged.
                if (i == 0){
                    tabLayout.setBackgroundColor(Color.parseColor("#117AB1"));
                } else if (i == 1) {
                    tabLayout.setBackgroundColor(Color.parseColor("#F9644E"));
                } else if (i == 2) {
                    tabLayout.setBackgroundColor(Color.parseColor("#FFBC37"));
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        };

        FragmentTabAdapter listPagerAdapter = new FragmentTabAdapter(fm, frags);
        // A limit of 3 covers all three pages, so every page stays alive instead of being rebuilt
        // when swiped out of view.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(listPagerAdapter);
        viewPager.addOnPageChangeListener(pageChangeListener);

        // tabLayout must be assigned before setCurrentItem below, because that call can fire
        // onPageSelected, which reads this field.
        tabLayout = (TabLayout) view.findViewById(R.id.tabLayout_MemberBenefitFragment);
        tabLayout.setupWithViewPager(viewPager);
        // Sets the color for page 0, which is on screen before any selection event occurs.
        tabLayout.setBackgroundColor(Color.parseColor("#117AB1"));

        // matches takes a regular expression, but these titles contain no special characters, so
        // it works as an exact comparison with the second and third page titles.
        if (args.getString("Title").matches("딜러회원 혜택"))
            viewPager.setCurrentItem(1);
        else if (args.getString("Title").matches("파워딜러 혜택"))
            viewPager.setCurrentItem(2);

        return view;
    }

    @Override
    public void onResume()
    {
        // The toolbar belongs to the activity, so its title is set from SubTitle on every resume.
        toolbar.setTitle(args.getString("SubTitle"));

        super.onResume();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }
}
