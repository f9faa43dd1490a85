/*
 * Builds the main my-car screen: three shortcut buttons that open navigation menus, and a pager of
 * four MyCarListFragment tabs. Each tab gets a fresh copy of the menu arguments, with Title and
 * SearchGbn both set to the same status label; the list uses that label as its server filter.
 * Pages are supplied through FragmentTabAdapter with the child fragment manager. The TabLayout is
 * bound to the pager and coloured from MenuColor. The button handler casts the host activity to
 * MyCarMain, so the buttons only work inside that activity.
 */
package app.mitavo;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.syvanor.mcarman.R;
import com.syvanor.mcarman.systemmore.MyCarMain;

import app.ui.FragmentTabAdapter;
import app.ui.PrefsStore;
import app.ui.UiUtils;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

public class MyCarMainFragment extends Fragment
{
    public Bundle arguments = new Bundle();
    public AppCompatActivity activity;
    public ViewPager viewPager;
    public TabLayout tabLayout;

    public Button myBookButton;
    public Button catalogButton;
    public Button certDemoButton;

    public PrefsStore prefs = null;

    public MyCarMainFragment() { }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The bundle must hold MenuColor, which onCreateView parses, plus the menu entries that
        // copyMenuArgs passes on to each tab.
        arguments = getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.sm_mycarmainfragment, container, false);

        activity = (AppCompatActivity)getActivity();
        Context appContext = activity.getApplicationContext();
        // prefs is used by the certification button, which clears certmobileno.
        prefs = new PrefsStore(appContext);
        myBookButton = rootView.findViewById(R.id.button_MyCarMainFragment_MyBook);
        catalogButton = rootView.findViewById(R.id.button_MyCarMainFragment_Catalog);
        certDemoButton = rootView.findViewById(R.id.button_MyCarMainFragment_CertDemo);
        myBookButton.setOnClickListener(clickListener);
        catalogButton.setOnClickListener(clickListener);
        certDemoButton.setOnClickListener(clickListener);

        viewPager = (ViewPager)rootView.findViewById(R.id.viewpager_MyCarMainFragment);
        // The child fragment manager ties the four list pages to this fragment's lifecycle rather
        // than the activity's.
        FragmentManager fragmentManager = getChildFragmentManager();
        ArrayList<Fragment> listFragment = new ArrayList<Fragment>();

        // Each tab gets its own new Bundle: setArguments keeps the bundle it is given, so reusing
        // one would let the later putString calls overwrite the earlier tabs' SearchGbn.
        Bundle loopBundle = new Bundle();
        UiUtils.copyMenuArgs(loopBundle,arguments);
        // Title and SearchGbn carry the same label; SearchGbn is sent to the server and also
        // prefixes the list's count label.
        loopBundle.putString("Title","광고중");
        loopBundle.putString("SearchGbn","광고중");
        Fragment onSaleList = new MyCarListFragment();
        onSaleList.setArguments(loopBundle);
        listFragment.add(onSaleList);

        loopBundle = new Bundle();
        UiUtils.copyMenuArgs(loopBundle,arguments);
        loopBundle.putString("Title","광고보류");
        loopBundle.putString("SearchGbn","광고보류");
        Fragment heldList = new MyCarListFragment();
        heldList.setArguments(loopBundle);
        listFragment.add(heldList);

        loopBundle = new Bundle();
        UiUtils.copyMenuArgs(loopBundle,arguments);
        loopBundle.putString("Title","판매완료");
        loopBundle.putString("SearchGbn","판매완료");
        Fragment soldList = new MyCarListFragment();
        soldList.setArguments(loopBundle);
        listFragment.add(soldList);

        loopBundle = new Bundle();
        UiUtils.copyMenuArgs(loopBundle,arguments);
        loopBundle.putString("Title","전체");
        loopBundle.putString("SearchGbn","전체");
        Fragment allList = new MyCarListFragment();
        allList.setArguments(loopBundle);
        listFragment.add(allList);

        FragmentTabAdapter adapter = new FragmentTabAdapter(fragmentManager, listFragment);
        // With four pages, a limit of 4 keeps every page alive, so switching tabs does not destroy
        // and rebuild the list views.
        viewPager.setOffscreenPageLimit(4);
        viewPager.setAdapter(adapter);

        //탭레이아웃 바인딩 + 색상변경
        tabLayout = (TabLayout) rootView.findViewById(R.id.tabLayout_MyCarMainFragment);
        tabLayout.setupWithViewPager(viewPager);
        // Color.parseColor throws when MenuColor is missing or not a colour string.
        tabLayout.setBackgroundColor(Color.parseColor(arguments.getString("MenuColor")));

        // Opens on the first tab, the "광고중" list.
        viewPager.setCurrentItem(0);

        return rootView;
    }

    @Override
    public void onDetach() { super.onDetach(); }

    @Override
    public void onResume() { super.onResume(); }

    public View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view)
        {
            // Buttons are told apart by view id, so each click matches at most one branch, and an
            // unknown id does nothing.
            if(view.getId() == myBookButton.getId()) {

                ((MyCarMain) activity).navigationFragment.openMenu("1020");
            } else if(view.getId() == catalogButton.getId()) {

                ((MyCarMain) activity).navigationFragment.launchMenuWithParam("1014","CatalogWrite");
            } else if(view.getId() == certDemoButton.getId()) {     //인증

                // 인증시작
                prefs.editor.putString("certmobileno", "");
                // The cleared certmobileno is committed before menu 1016 opens; MyCarListFragment
                // checks the same key to choose its detail screen title.
                prefs.editor.commit();
                ((MyCarMain) activity).navigationFragment.openMenu("1016");
            }
        }
    };
}
