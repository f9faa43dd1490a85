/*
 * Shows a web page fragment inside this one, passing on the fragment's arguments with a fixed
 * Title added so WebCommonFragment can read it.
 */
package app.calvovio.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.syvanor.mcarman.R;

import app.ui.WebCommonFragment;

public class CalvovioShopListFragment
        extends    Fragment
{
    public Bundle args = new Bundle();

    public AppCompatActivity              activity;

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be created with arguments, since onCreateView writes into this bundle
        // without a null check.
        args = this.getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Fragment                webCommonFragment;
        View                    view = inflater.inflate(R.layout.ds_danjishoplistfragment, container, false);
        SharedPreferences       preferences;
        SharedPreferences.Editor editor;

        activity = (AppCompatActivity) getActivity();
        preferences = activity.getApplicationContext().getSharedPreferences("MCarManPref", Context.MODE_PRIVATE);
        editor = preferences.edit();

        // The Title is written into the bundle that is then given to WebCommonFragment, so it is
        // set before setArguments.
        args.putString("Title", "매매상사");
        webCommonFragment = new WebCommonFragment();
        webCommonFragment.setArguments(args);
        // The child fragment manager ties the web fragment to this fragment's lifecycle and
        // replaces anything already in webcontainer.
        FragmentManager fm = getChildFragmentManager();
        androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.webcontainer, webCommonFragment);
        ft.commit();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
