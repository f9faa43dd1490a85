/*
 * Embeds a web page panel and a confirm button that leads to the registration screen. onCreate
 * takes the caller's arguments, and onCreateView inflates the layout, wires the button and places
 * a WebCommonFragment in the container with that same Bundle. A click builds a separate Bundle
 * from the menu arguments and starts AuctionRegi with it as extras, so onCreate must have run
 * before either step.
 */
package app.auction;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.kbcar.AuctionRegi;

import app.ui.WebCommonFragment;
import app.ui.UiUtils;

/**
 * Shows a WebCommonFragment in R.id.webcontainer with this fragment's own arguments. The confirm button
 * opens AuctionRegi.
 */
public class AuctionMainFragment extends Fragment {
	public Bundle args = new Bundle();
	public androidx.appcompat.app.AppCompatActivity activity;
	public FrameLayout confirmLayout;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// args is replaced by the caller's arguments Bundle; the same object is given to the web
		// fragment and read later by the click listener.
		args = getArguments();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.kc_auctionmainfragment, container,false);
		
		activity = (androidx.appcompat.app.AppCompatActivity) getActivity();
		SharedPreferences prefs = activity.getApplicationContext().getSharedPreferences("MCarManPref", Context.MODE_PRIVATE);
		prefs.edit();
		
		confirmLayout = (FrameLayout) view.findViewById(R.id.framelayout_AuctionMainFragment_Confirm);
		confirmLayout.setOnClickListener(confirmClickListener);
		
		Fragment webFragment = new WebCommonFragment();
		webFragment.setArguments(args);
		// The child fragment manager ties the web fragment to this fragment's lifecycle, and
		// replace swaps out whatever already sits in the container, so rebuilding the view does
		// not stack copies.
		androidx.fragment.app.FragmentManager manager = getChildFragmentManager();
		androidx.fragment.app.FragmentTransaction fragmentTransaction = manager.beginTransaction();
		fragmentTransaction.replace(R.id.webcontainer, webFragment);
		fragmentTransaction.commit();
		
		return view;
	}
	
	public View.OnClickListener confirmClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The id check limits this listener to the confirm frame; clicks from any other view
			// are ignored.
			if (v.getId() == confirmLayout.getId()) {
				// The new activity gets a fresh Bundle filled by copyMenuArgs, not args itself.
				Bundle args = new Bundle();
				UiUtils.copyMenuArgs(args, AuctionMainFragment.this.args);

				Intent regiIntent = new Intent(getActivity(), AuctionRegi.class);
				regiIntent.putExtras(args);
				startActivity(regiIntent);
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}
}
