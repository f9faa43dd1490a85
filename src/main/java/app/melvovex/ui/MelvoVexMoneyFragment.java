/*
 * Shows two MoneyInputFragment pages in a tabbed ViewPager, expense first and income second. Each
 * page gets a copy of the menu arguments, a title and the BookSeq this fragment received. The
 * TabLayout is linked to the pager, so tabs and swipes stay in step.
 */
package app.melvovex.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.tabs.TabLayout;
import com.syvanor.mcarman.R;

import app.ui.FragmentTabAdapter;
import app.ui.UiUtils;

import java.util.ArrayList;

public class MelvoVexMoneyFragment extends Fragment {
	public Bundle mArgs = new Bundle();
	public AppCompatActivity activity;
	
	public TabLayout tabLayout;
	 public ViewPager viewPager;
	 
	@Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.cb_carbookmoneyfragment, container, false);
		activity = (AppCompatActivity) getActivity();
		// The editor is only obtained, and nothing is written or committed.
		activity.getApplicationContext().getSharedPreferences("MCarManPref", Context.MODE_PRIVATE).edit();
	
		 viewPager = v.findViewById(R.id.viewPager_MelvoVexMoneyFragment);
		 FragmentManager fm = getChildFragmentManager();	
	      ArrayList<Fragment> fragments = new ArrayList<Fragment>();

	        Bundle expenseArgs = new Bundle();
	        // Each page gets its own Bundle, so setting Title on one does not change the other.
	        UiUtils.copyMenuArgs(expenseArgs, mArgs);
			expenseArgs.putString("Title", "지출등록");
			// BookSeq comes from mArgs, which onCreate set from the arguments before the view is
			// built.
			expenseArgs.putString("BookSeq", mArgs.getString("BookSeq"));
	        Fragment expenseFragment = new MoneyInputFragment();
	        expenseFragment.setArguments(expenseArgs);

	        Bundle incomeArgs = new Bundle();
	        UiUtils.copyMenuArgs(incomeArgs, mArgs);
			incomeArgs.putString("Title", "수입등록");
			incomeArgs.putString("BookSeq", mArgs.getString("BookSeq"));
	        Fragment incomeFragment = new MoneyInputFragment();
	        incomeFragment.setArguments(incomeArgs);
	        
	        fragments.add(expenseFragment);
	        fragments.add(incomeFragment);
	        
	        FragmentTabAdapter adapter = new FragmentTabAdapter(fm,
	                fragments);
	        
	        // A limit of 3 is above the two pages, so neither page's fragment is destroyed when
	        // the user swipes.
	        viewPager.setOffscreenPageLimit(3);
	        viewPager.setAdapter(adapter);
	        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

	            @Override
	            public void onPageScrolled(int arg0, float arg1, int arg2) {
	            }
	            
	            @Override
	            public void onPageScrollStateChanged(int arg0) { 	          
	            }
	            
	            @Override
	            public void onPageSelected(int arg0) {
	            }
	        });
	        tabLayout = (TabLayout) v.findViewById(R.id.tabLayout_MelvoVexMoneyFragment);
	        // Called after setAdapter, so the tabs are built from the two pages already in the
	        // adapter.
	        tabLayout.setupWithViewPager(viewPager);
	        
		return v;
    }
	
	@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);							
			// Arguments are required here: onCreateView reads BookSeq from mArgs and copies it
			// into each page.
			mArgs = getArguments();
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
