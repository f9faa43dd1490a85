/*
 * Shows three swipeable tabs for editing one car: two WebCommonFragment pages and a
 * MyCarPhotoFragment page. Each page gets its own copy of this fragment's menu arguments plus its
 * own title and the "DemoNo" value. onCreate replaces args with the fragment arguments, so these
 * must be set before the fragment is created. onCreateView then places the pages in a
 * FragmentTabAdapter on the child fragment manager and links the TabLayout to the ViewPager, and
 * showPhotoTab later jumps to the photo page.
 */
package app.mitavo;

import android.content.Context;
import android.content.SharedPreferences;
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

import java.util.ArrayList;

import app.ui.FragmentTabAdapter;
import app.ui.UiUtils;
import app.ui.WebCommonFragment;

public class MyCarWriteFragment extends Fragment
{	
    public AppCompatActivity activity;
    public ViewPager viewPager;
    public TabLayout tabLayout;
    public FragmentTabAdapter pagerAdapter;
    /**
     * Replaced in onCreate by getArguments(); without arguments it becomes null, and the getString
     * calls in onCreateView would throw.
     */
    public Bundle args = new Bundle();
    
    @Override public void onDetach()
    {
        super.onDetach();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        View root = inflater.inflate(R.layout.sm_mycarwritefragment, container, false);

        activity = (AppCompatActivity)getActivity();
        Toolbar mToolbar = (Toolbar)activity.findViewById(R.id.toolbar);

        SharedPreferences sharedPref = activity.getApplicationContext().getSharedPreferences("MCarManPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        
        viewPager = (ViewPager)root.findViewById(R.id.viewpager_MyCarWrite_Fragment);
        // A limit of 3 keeps up to three pages on each side alive, so with only three pages none
        // of them is destroyed while the user swipes between tabs.
        viewPager.setOffscreenPageLimit(3);
        // The child manager ties the pages to this fragment's lifecycle rather than the
        // activity's.
        FragmentManager fm = getChildFragmentManager();
        ArrayList fragmentList = new ArrayList<Fragment>();
        
        Bundle fragmentData = new Bundle();
        UiUtils.copyMenuArgs(fragmentData, args);
        fragmentData.putString("Title", "차량정보수정");
        fragmentData.putString("DemoNo", args.getString("DemoNo"));
        
        WebCommonFragment carWriteInfoFragment = new WebCommonFragment();
        carWriteInfoFragment.setArguments(fragmentData);
        
        // A fresh Bundle for each page keeps one page's title and values from overwriting
        // another's.
        fragmentData = new Bundle();
        UiUtils.copyMenuArgs(fragmentData, args);
        fragmentData.putString("Title", "옵션정보수정");
        fragmentData.putString("DemoNo", args.getString("DemoNo"));
        
        WebCommonFragment carWriteOptionFragment = new WebCommonFragment();
        carWriteOptionFragment.setArguments(fragmentData);
        
        fragmentData = new Bundle();
        UiUtils.copyMenuArgs(fragmentData, args);
        fragmentData.putString("Title", "사진등록");
        fragmentData.putString("DemoNo", args.getString("DemoNo"));
        
        MyCarPhotoFragment carPhotoFragment = new MyCarPhotoFragment();
        carPhotoFragment.setArguments(fragmentData);
        
        // The order of the list sets the tab order; showPhotoTab relies on the photo page being at
        // index 2.
        fragmentList.add(carWriteInfoFragment);
        fragmentList.add(carWriteOptionFragment);
        fragmentList.add(carPhotoFragment);

        pagerAdapter = new FragmentTabAdapter(fm, fragmentList);
        viewPager.setAdapter(pagerAdapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {			
            @Override
            public void onPageSelected(int arg0) {	
            }			
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {							
            }
            @Override
            public void onPageScrollStateChanged(int arg0) {			
            }
        });

        tabLayout = (TabLayout)root.findViewById(R.id.tabLayout_MyCarWriteFragment);
        // One tab is created for each adapter page and kept in step with swipes and taps.
        tabLayout.setupWithViewPager(viewPager);
        
        return root;
    }
    
    /**
     * Needs onCreateView to have run first, since it uses pagerAdapter and viewPager; index 2 is
     * the photo page added last above.
     */
    public void showPhotoTab()
    {
        pagerAdapter.notifyDataSetChanged();
        viewPager.setCurrentItem(2);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        args = getArguments();
    }
}
