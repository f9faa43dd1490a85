/*
 * Shows one terms document. The tag strip is coloured from MenuColor, the tag text shows Title,
 * and the body text is one of two string resources picked by name, depending on whether Title
 * equals the service-terms label. The arguments read in onCreate must carry MenuColor, Title and
 * SubTitle.
 */
package app.member.register;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.syvanor.mcarman.R;

import androidx.appcompat.app.AppCompatActivity;

public class MemberTermsDetailFragment extends Fragment {
	
	public AppCompatActivity activity;
	
	public Toolbar toolbar;
	public Bundle args = new Bundle();

    public ImageView tagImageView;
    public TextView tagTextView, termsTextView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.mn_membertermsdetailfragment, container, false);

		activity = (AppCompatActivity) getActivity();
		toolbar = activity.findViewById(R.id.toolbar);

        SharedPreferences prefs = activity.getApplicationContext().getSharedPreferences("MCarManPref", activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        tagImageView = view.findViewById(R.id.imageview_MemberTermsDetailFragment_Tag);
        tagTextView = view.findViewById(R.id.textview_MemberTermsDetailFragment_Tag);
        termsTextView = view.findViewById(R.id.textview_MemberTermsDetailFragment);

        // MenuColor must be a colour string such as "#3366CC", because Color.parseColor throws on
        // anything it cannot parse.
        tagImageView.setBackgroundColor(Color.parseColor(args.getString("MenuColor")));
        tagTextView.setText(args.getString("Title"));

        Resources resources = getResources();
        // The label contains no regex metacharacters, so matches works as an exact whole-string
        // comparison. Any other Title shows the agreement_person resource.
        if (args.getString("Title").matches("이용약관")) {
            // The resources are found by name at run time, so renaming them in the resource files
            // breaks this lookup without a compile error.
            termsTextView.setText(resources.getIdentifier("agreement_service", "string", activity.getPackageName()));
        } else {
            termsTextView.setText(resources.getIdentifier("agreement_person", "string", activity.getPackageName()));
        }

		return view;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requires arguments; onCreateView and onResume read from them.
		args = getArguments();
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
	}
	
	@Override
	public void onResume() {
		toolbar.setTitle(args.getString("SubTitle"));
		
		super.onResume();
	}	

}
