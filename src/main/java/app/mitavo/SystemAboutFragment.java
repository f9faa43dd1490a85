/*
 * Builds a two-tab about screen. The first page comes from ViewUtils.createFragmentWithArguments
 * with Title "이용안내", and the second is a WebCommonFragment given a copy of the menu arguments with
 * Title "특허안내". The pages go into a pager through FragmentTabAdapter. The TabLayout follows the
 * pager and takes its background from the MenuColor argument.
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

import com.google.android.material.tabs.TabLayout;
import com.syvanor.mcarman.R;

import app.json.ViewUtils;
import app.ui.FragmentTabAdapter;
import app.ui.UiUtils;
import app.ui.WebCommonFragment;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

public class SystemAboutFragment extends Fragment {

    public Bundle arguments = new Bundle();
    public AppCompatActivity activity;
    public TabLayout tabLayout;
    public ViewPager viewPager;

    public SystemAboutFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        arguments = getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.sm_systemaboutfragment, container, false);

        activity = (AppCompatActivity) getActivity();
        viewPager = (ViewPager) ViewUtils.findViewWithPrefs(activity,"MCarManPref", Context.MODE_PRIVATE, rootView, R.id.viewPager_SystemAboutFragment);
        // Pages are registered with the activity's fragment manager rather than
        // getChildFragmentManager, so they live with the host activity.
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        ArrayList<Fragment> listFragment = new ArrayList<Fragment>();

        Bundle loopBundle = new Bundle();
        Fragment fragment = ViewUtils.createFragmentWithArguments(loopBundle, arguments, "Title", "이용안내", loopBundle);
        listFragment.add(fragment);

        // The second page gets its own Bundle so setting its Title leaves the first page's bundle
        // unchanged.
        loopBundle = new Bundle();
        UiUtils.copyMenuArgs(loopBundle,arguments);
        loopBundle.putString("Title", "특허안내");
        fragment = new WebCommonFragment();
        fragment.setArguments(loopBundle);
        listFragment.add(fragment);

        FragmentTabAdapter adapter = new FragmentTabAdapter(fragmentManager, listFragment);
        // A limit of 2 with only two pages means neither page is destroyed when the user swipes
        // between them.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(adapter);
        // All three callbacks are empty; selecting a tab has no extra effect here.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) { }

            @Override
            public void onPageScrollStateChanged(int i) { }

            @Override
            public void onPageSelected(int i){ }
        });

        //탭레이아웃 바인딩 + 색상변경
        tabLayout = (TabLayout) rootView.findViewById(R.id.tabLayout_SystemAboutFragment);
        tabLayout.setupWithViewPager(viewPager);
        // A missing or malformed MenuColor makes Color.parseColor throw, so this fragment needs
        // that argument.
        tabLayout.setBackgroundColor(Color.parseColor(arguments.getString("MenuColor")));

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
