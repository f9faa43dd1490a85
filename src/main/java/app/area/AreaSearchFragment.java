/*
 * Inflates the area search layout and keeps the hosting activity and the arguments bundle; it
 * starts no loading and wires no views. Because onCreate runs before onCreateView, arguments is
 * already set when the view is built.
 */
package app.area;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.syvanor.mcarman.R;

public class AreaSearchFragment extends Fragment {
	public androidx.appcompat.app.AppCompatActivity activity;
	private Bundle arguments = new Bundle();

	public AreaSearchFragment() { }

	@Override
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.as_areasearchfragment,
				container, false);
		activity = (androidx.appcompat.app.AppCompatActivity) getActivity();

		SharedPreferences prefs = activity.getApplicationContext()
				.getSharedPreferences("MCarManPref", Activity.MODE_PRIVATE);
		Editor editor = prefs.edit();

		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// getArguments returns null when no bundle was supplied, so this can replace the empty
		// default Bundle with null.
		arguments = getArguments();		
	}


	@Override
	public void onResume() {
		super.onResume();
	}

}
