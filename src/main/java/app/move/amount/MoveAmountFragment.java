/*
 * Embeds a WebCommonFragment in this fragment's webcontainer view. It passes the caller's
 * arguments bundle on after setting Title in it. Each view creation commits a new replace, so a
 * recreated view gets a new web fragment.
 */
package app.move.amount;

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
import androidx.fragment.app.FragmentTransaction;

import com.syvanor.mcarman.R;

import app.ui.WebCommonFragment;

public class MoveAmountFragment extends Fragment {
	public AppCompatActivity activity;
	public Bundle arguments = new Bundle();
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.ma_moveamtfragment, container, false);
		
		activity = (AppCompatActivity)getActivity();
		Toolbar toolbar = (Toolbar)activity.findViewById(R.id.toolbar);
		
		SharedPreferences prefs = activity.getApplicationContext().getSharedPreferences("MCarManPref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		
		// The same bundle object goes to the embedded fragment, which reads this Title; the
		// caller's bundle keeps the key too.
		arguments.putString("Title", "과세표준금액");
		
        WebCommonFragment webFragment = new WebCommonFragment();
        webFragment.setArguments(arguments);
        // The child fragment manager ties the web fragment's lifecycle to this fragment rather
        // than to the activity.
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.webcontainer, webFragment);
        fragmentTransaction.commit();
		
		return view;
    }
	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the caller to have set arguments; otherwise arguments becomes null and
        // putString in onCreateView throws.
        arguments = getArguments();
    }
	
	@Override
	public void onDetach() {
	    super.onDetach();
	}
}
