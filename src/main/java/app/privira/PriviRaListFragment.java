/*
 * Builds a two-tab screen of WebCommonFragment pages, KB history and paid history. Both tabs share
 * the menu arguments from this fragment's own arguments and differ only by Title and ItemID. The
 * ViewPager holds both pages through FragmentTabAdapter. The TabLayout takes its tabs from the
 * pager and its background from MenuColor.
 */
package app.privira;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.syvanor.mcarman.R;

import app.ui.FragmentTabAdapter;
import app.ui.UiUtils;
import app.ui.WebCommonFragment;

import java.util.ArrayList;

public class PriviRaListFragment extends Fragment {

    public AppCompatActivity activity;

    public ViewPager viewPager;
    public TabLayout tabLayout;

    public Bundle arguments = new Bundle();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.ch_carhistorylistfragment, container, false);

        activity = (AppCompatActivity) getActivity();

        SharedPreferences prefs = activity.getApplicationContext().getSharedPreferences("MCarManPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        viewPager = (ViewPager) v.findViewById(R.id.viewPager_PriviRaListFragment);

        FragmentManager fm = activity.getSupportFragmentManager();
        ArrayList<Fragment> fragments = new ArrayList<>();
        Bundle KBSang = new Bundle();
        UiUtils.copyMenuArgs(KBSang, arguments);
        KBSang.putString("MenuTitle", arguments.getString("MenuTitle"));
        KBSang.putString("Title", "KB사고이력");
        // The ItemID values must match the ones PriviRaRequestTask checks, or that tab posts no
        // request.
        KBSang.putString("ItemID", "30000001");
        Fragment tp1 = new WebCommonFragment();
        tp1.setArguments(KBSang);

        Bundle ilbanSangi = new Bundle();
        UiUtils.copyMenuArgs(ilbanSangi, arguments);
        ilbanSangi.putString("MenuTitle", arguments.getString("MenuTitle"));
        ilbanSangi.putString("Title", "유료사고이력");
        ilbanSangi.putString("ItemID", "20000001");
        Fragment tp2 = new WebCommonFragment();
        tp2.setArguments(ilbanSangi);


        // Position in the fragments list sets tab order: KB history first, paid history second.
        fragments.add(tp1);
        fragments.add(tp2);

        FragmentTabAdapter adapter = new FragmentTabAdapter(fm, fragments);
        // A limit of 2 covers both pages, so neither is destroyed while the other is shown.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(adapter);

        tabLayout = (TabLayout) v.findViewById(R.id.tabLayout_PriviRaListFragment);
        tabLayout.setupWithViewPager(viewPager);
        // MenuColor must be a string Color.parseColor accepts, such as #RRGGBB, or
        // IllegalArgumentException is thrown.
        tabLayout.setBackgroundColor(Color.parseColor(arguments.getString("MenuColor")));

        // Opens on the KB history tab.
        viewPager.setCurrentItem(0);

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the default empty Bundle with the fragment's arguments; onCreate runs before
        // onCreateView reads them.
        arguments = getArguments();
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
