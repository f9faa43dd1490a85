package app.export;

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

public class JunkConsultFragment extends Fragment {
	
	public AppCompatActivity activity;
	
	public Bundle args = new Bundle();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		args = getArguments();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View content = inflater.inflate(R.layout.ct_junkconsultfragment, container, false);
		
		activity = (AppCompatActivity) getActivity();
		
        SharedPreferences pref = activity.getApplicationContext().getSharedPreferences("MCarManPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        Fragment webFragment = new WebCommonFragment();
        // args is the Bundle from getArguments, so this also writes "Title" into this fragment's
        // own arguments before the same Bundle goes to the webFragment. Arguments must be set, or this
        // line fails on a null Bundle.
        args.putString("Title", "폐차상담");
        webFragment.setArguments(args);
        FragmentManager fm = getChildFragmentManager();
        androidx.fragment.app.FragmentTransaction ft = (fm.beginTransaction());
        ft.replace(R.id.webcontainer, webFragment);
        ft.commit();
		
		return content;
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
