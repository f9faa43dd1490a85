/*
 * Shows the main screen as a swipeable tab strip of four menu pages. The first page is a
 * MenuGridFragment and the other three are MenuFragment instances; each gets a Bundle whose Title
 * and MenuGbn hold the same label. onCreateView builds the pages, hands them to a
 * FragmentTabAdapter, links the TabLayout to the ViewPager and reopens the tab stored under the
 * preference key maincurretitem. onDetach writes the current tab back under that key, so the two
 * calls pair up across visits.
 */
package app.menu;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import androidx.fragment.app.FragmentManager;

import com.google.android.material.tabs.TabLayout;
import com.syvanor.mcarman.R;

import app.ui.FragmentTabAdapter;
import app.ui.PrefsStore;

import java.util.ArrayList;

public class MainTabFragment extends Fragment {
    public ViewPager viewPager;
    public TabLayout tabLayout;
    /**
     * Replaced in onCreate by the fragment's arguments, which are null when the fragment was
     * created without any.
     */
    Bundle params = new Bundle();
    public androidx.appcompat.app.AppCompatActivity activity;
    public FragmentTabAdapter pagerAdapter;

    /**
     * Created in onCreateView and read again in onDetach to save the selected tab.
     */
    public PrefsStore userInfo = null;

    // 초기화 부분(액티블리 생성시 Invoked)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        params = getArguments();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mn_mainfragment, container, false);
        // The host activity must be a androidx.appcompat.app.AppCompatActivity, or this cast throws.
        activity = (androidx.appcompat.app.AppCompatActivity) getActivity();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        Context mContext = activity.getApplicationContext();

        userInfo = new PrefsStore(mContext);

        viewPager = (ViewPager) view.findViewById(R.id.viewPager_MainFragment);

        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        ArrayList<Fragment> fragments = new ArrayList<>();
        Fragment slideFragment00 = null;
        Fragment slideFragment01 = null;
        Fragment slideFragment02 = null;
        Fragment slideFragment03 = null;
        // Each page gets its own Bundle, set as that page's arguments; Title and MenuGbn carry the
        // same label.
        Bundle args00 = new Bundle();
        args00.putString("Title", "중고차검색");
        args00.putString("MenuGbn", "중고차검색");
        slideFragment00 = new MenuGridFragment();
        slideFragment00.setArguments(args00);

        Bundle args01 = new Bundle();
        args01.putString("Title", "내차팔기");
        args01.putString("MenuGbn", "내차팔기");
        slideFragment01 = new MenuFragment();
        slideFragment01.setArguments(args01);

        Bundle args02 = new Bundle();
        args02.putString("Title", "매매지원");
        args02.putString("MenuGbn", "매매지원");
        slideFragment02 = new MenuFragment();
        slideFragment02.setArguments(args02);

        Bundle args03 = new Bundle();
        args03.putString("Title", "KB캐피탈");
        args03.putString("MenuGbn", "KB캐피탈");
        slideFragment03 = new MenuFragment();
        slideFragment03.setArguments(args03);

        // Insertion order is tab order, so the grid page is index 0, which is also the index used
        // when no tab was saved.
        fragments.add(slideFragment00);
        fragments.add(slideFragment01);
        fragments.add(slideFragment02);
        fragments.add(slideFragment03);

        pagerAdapter = new FragmentTabAdapter(fragmentManager, fragments);

        // With only four pages, a limit of four keeps every page alive while swiping, so none is
        // torn down and rebuilt.
        viewPager.setOffscreenPageLimit(4);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }

            @Override
            public void onPageSelected(int i) {
            }
        });

        tabLayout = (TabLayout)view.findViewById(R.id.tabLayout_MainFragment);
        // Tabs are built from the adapter already set on the pager, one tab per page.
        tabLayout.setupWithViewPager(viewPager);

        // 마지막으로 사용한 index로... 설정...
        viewPager.setCurrentItem(userInfo.preferences.getInt("maincurretitem", 0));

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDetach() {
        // Stores the selected index so the next onCreateView can restore it; commit writes it
        // before detaching completes.
        userInfo.editor.putInt("maincurretitem", viewPager.getCurrentItem());
        userInfo.editor.commit();

        super.onDetach();
    }
}
