/*
 * Shows a state page in the host activity and sets the activity toolbar's title from the SubTitle
 * argument on each resume. The toolbar is looked up in onCreateView, so onResume relies on the
 * view having been created first.
 */
package app.mitavo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.syvanor.mcarman.R;

public class StatePageFragment extends Fragment {
    public androidx.appcompat.app.AppCompatActivity activity;						    /* Activity Object */

    public Toolbar toolbar;

    public Bundle arguments = new Bundle();			    /* Arguments */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        arguments = getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sm_mykbstatefragment, container, false);

        activity = (androidx.appcompat.app.AppCompatActivity) getActivity();
        // Looked up on the activity, not the inflated view, so the activity's layout must contain
        // R.id.toolbar.
        toolbar = (Toolbar) activity.findViewById(R.id.toolbar);

        SharedPreferences pref = activity.getApplicationContext().getSharedPreferences("MCarManPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        return view;
    }

    @Override
    public void onResume() {
        // Set on every resume, so coming back to this page puts its own title back on the shared
        // toolbar.
        toolbar.setTitle(arguments.getString("SubTitle"));

        super.onResume();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
