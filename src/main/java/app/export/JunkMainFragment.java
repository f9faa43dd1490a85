/*
 * Shows a fixed company name and phone number with two buttons, and embeds a WebCommonFragment in
 * the webcontainer view, passing it this fragment's arguments. The call button opens the phone
 * dialer with the shown number. The consult button starts the JunkConsult activity with the same
 * arguments as extras.
 */
package app.export;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.consult.JunkConsult;

import app.ui.WebCommonFragment;

public class JunkMainFragment extends Fragment {
	
	public AppCompatActivity activity;
	
	public TextView companyText;
	public TextView telText;
	
	public Button callButton;
	public Button consultButton;
	
	public Bundle args = new Bundle();
	
	/**
	 * Both buttons share this listener, which tells them apart by view id. It reads callButton and
	 * consultButton, so it must only be attached after onCreateView has assigned them.
	 */
	public View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			if (view.getId() == callButton.getId()) {
				// ACTION_DIAL only fills in the dialer without placing the call, using whatever
				// telText shows, for example "tel:070-0000-0000".
				Intent call = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+telText.getText().toString()));
				startActivity(call);
			} else if (view.getId() == consultButton.getId()) {
				openConsult();
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		args = getArguments();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View content = inflater.inflate(R.layout.ct_junkmainfragment, container, false);
		
		activity = (AppCompatActivity) getActivity();
		
        SharedPreferences pref = activity.getApplicationContext().getSharedPreferences("MCarManPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
		
		companyText = (TextView) content.findViewById(R.id.textview_JunkMainFragment_Company);
		telText = (TextView) content.findViewById(R.id.textview_JunkMainFragment_Tel);
		
		callButton = (Button) content.findViewById(R.id.button_JunkMainFragment_Tel);
		consultButton = (Button) content.findViewById(R.id.button_JunkMainFragment_Consult);
		
		companyText.setText("Sample Junkyard");
		telText.setText("070-0000-0000");
		
		callButton.setOnClickListener(clickListener);
		consultButton.setOnClickListener(clickListener);
		
        Fragment webFragment = new WebCommonFragment();
        // getChildFragmentManager scopes the web fragment to this fragment, and replace swaps out
        // whatever child already sits in webcontainer.
        webFragment.setArguments(args);
        FragmentManager fm = getChildFragmentManager();
        androidx.fragment.app.FragmentTransaction ft = (fm.beginTransaction());
        ft.replace(R.id.webcontainer, webFragment);
        ft.commit();
		
		return content;
	}
	
	public final void openConsult() {
		Intent intent = new Intent(getActivity(), JunkConsult.class);
		// The extras come from args, the arguments this fragment was created with, so JunkConsult
		// sees the same keys as the embedded web fragment.
		intent.putExtras(args);
		startActivity(intent);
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
