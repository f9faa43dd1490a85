/*
 * Hosts a WebCommonFragment in the webcontainer child container, handing it this fragment's own
 * arguments with a "Title" entry added.
 */
package app.catalog.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.syvanor.mcarman.R;

import app.ui.WebCommonFragment;

// 모바일전단지 웹 화면을 담는 Fragment
public class CatalogViewFragment extends Fragment {
    public AppCompatActivity activity;
    public Bundle args = new Bundle();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle saved) {
        View root = inflater.inflate(R.layout.st_catalogviewfragment, parent, false);

        activity = (AppCompatActivity) getActivity();
        SharedPreferences pref = activity.getApplicationContext().getSharedPreferences("MCarManPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = pref.edit();

        // A new WebCommonFragment is built on every view creation, but it is committed only when
        // the container is empty.
        Fragment fragment = new WebCommonFragment();
        // The title is written into args, which onCreate set to this fragment's arguments Bundle,
        // so the child receives that same Bundle with the title added.
        args.putString("Title", "\ubaa8\ubc14\uc77c\uc804\ub2e8\uc9c0");// 타이틀
        fragment.setArguments(args);

        FragmentManager fragmentManager = getChildFragmentManager();
        // After recreation the child FragmentManager restores the existing child into the
        // container, so this check avoids adding a second copy on top of it.
        if (fragmentManager.findFragmentById(R.id.webcontainer) == null) {
            androidx.fragment.app.FragmentTransaction ft = fragmentManager.beginTransaction(); // 요렇게 트랜젝션을 받아준다.
            ft.replace(R.id.webcontainer, fragment);
            ft.commit();
        }

        return root;
    }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        args = getArguments();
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
