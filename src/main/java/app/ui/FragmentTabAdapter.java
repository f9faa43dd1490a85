package app.ui;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentManager;

import java.util.List;

public class FragmentTabAdapter extends FragmentStatePagerAdapter {
    public FragmentManager fragmentManager;
    public Fragment primaryFragment;
    public List<Fragment> fragments;

    public FragmentTabAdapter(FragmentManager fragmentManager, List<Fragment> fragments) {
        super(fragmentManager, BEHAVIOR_SET_USER_VISIBLE_HINT);
        // The list is kept by reference, not copied, so getCount() and getItem() see later
        // changes the caller makes to it.
        this.fragments = fragments;
        this.fragmentManager = fragmentManager;
    }

    // 페이지 수
    @Override
    public int getCount() {
        return fragments.size();
    }

    // 포지션 날라가게
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    // 현재 보이는 페이지의 프래그먼트를 기억
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        if (primaryFragment != object) {
            primaryFragment = (Fragment) object;
        }
        super.setPrimaryItem(container, position, object);
    }

    // 탭 제목: 각 페이지 인자의 Title
    @Override
    public CharSequence getPageTitle(int position) {
        android.os.Bundle args = fragments.get(position).getArguments();
        return args == null ? null : args.getString("Title");
    }

    // 포지션의 프래그먼트
    @Override
    public Fragment getItem(int position) {
        // Positions outside 0 to size minus one throw IndexOutOfBoundsException.
        return fragments.get(position);
    }

}
