/*
 * Shows the car title and number above a MoneyInputFragment that edits one income or expense
 * record. onCreate takes the arguments Bundle as params, and onCreateView fills the two header
 * texts, sets Title from MoneyGbn and passes that same Bundle on as the child fragment's
 * arguments.
 */
package app.melvovex.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;

import com.syvanor.mcarman.R;

public class MoneyModifyFragment extends Fragment {
    public Bundle params = new Bundle();
	public AppCompatActivity activity;
	public TextView carNameView;
	public TextView carNoView;
	
	@Override
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container, 
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.cb_carbookmoneymodifyfragment, container, false);

		activity = (AppCompatActivity)getActivity();
		SharedPreferences prefs = activity.getApplicationContext().getSharedPreferences("MCarManPref", Context.MODE_PRIVATE);
		Editor prefsPrivateEditor = prefs.edit();	    	
	    
	    carNameView = (TextView)view.findViewById(R.id.textview_MelvoVexMoneyModifyFragment_CarName);
	    carNoView = (TextView)view.findViewById(R.id.textview_MelvoVexMoneyModifyFragment_CarNo);
		carNameView.setText(params.getString("CarTitle"));
		carNoView.setText(params.getString("CarNo"));
   	
    	// MoneyGbn must be present in the arguments; any label other than income or expense leaves
    	// Title unset.
    	if (params.getString("MoneyGbn").matches("수입")) {
    		params.putString("Title", "수입등록");
    	} else if (params.getString("MoneyGbn").matches("지출")) {
    		params.putString("Title", "지출등록");
    	}
    	
    	// The child reads MoneyGbn, MoneySeq and the display values from these arguments, so they
    	// must already be in the Bundle here.
    	Fragment moneyInputFragment = new MoneyInputFragment();
    	moneyInputFragment.setArguments(params);
    	FragmentManager fragmentManager  = getChildFragmentManager();
    	FragmentTransaction transaction = fragmentManager.beginTransaction();
    	// replace puts the child into bookcontainer, so recreating this view swaps in a new child
    	// instead of adding another on top.
    	transaction.replace(R.id.bookcontainer, moneyInputFragment);
    	transaction.commit();

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
    	params = getArguments();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}
}
