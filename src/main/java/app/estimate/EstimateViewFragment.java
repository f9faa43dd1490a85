/*
 * Shows the estimate as a web page by placing a WebCommonFragment in its webcontainer view. It
 * writes a fixed Title into its own arguments and hands that same bundle to the web fragment,
 * committing a new child transaction each time the view is created.
 */
package app.estimate;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.syvanor.mcarman.R;

import app.ui.WebCommonFragment;

public class EstimateViewFragment extends Fragment {
	public androidx.appcompat.app.AppCompatActivity activity;
	public Bundle arguments = new Bundle();

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		arguments = getArguments();

	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.st_estimateviewfragment, container, false);

        activity = (androidx.appcompat.app.AppCompatActivity)getActivity();
        SharedPreferences preferences = activity.getApplicationContext().getSharedPreferences("MCarManPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        androidx.fragment.app.FragmentManager fragmentManager;
        androidx.fragment.app.FragmentTransaction fragmentTransaction;

        // 웹 화면 표시
        Fragment webCommonFragment = new WebCommonFragment();
        arguments.putString("Title", "모바일견적서");

        // The same Bundle instance is passed on, so the Title just written and every incoming key
        // reach the web fragment.
        webCommonFragment.setArguments(arguments);

        // The child fragment manager ties the web fragment to this fragment's lifecycle rather
        // than to the activity's.
        fragmentManager = getChildFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.webcontainer, webCommonFragment);
        fragmentTransaction.commit();

        return view;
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
