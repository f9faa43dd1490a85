/*
 * Shows the sign-up terms screen inside a Login activity: two required consent checkboxes, a
 * select-all checkbox, buttons that open each policy text, and cancel and confirm buttons. One
 * listener serves every clickable view by comparing view ids. Cases that stay on this screen
 * return early; the rest fall through and hand the shared arguments bundle to the next fragment
 * through the activity's replaceFragment. The bundle comes from getArguments in onCreate and gains
 * a SubTitle, used for the toolbar and dialogs. It also supplies MenuColor and MenuColorText for
 * styling.
 */
package app.member.register;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.common.WebCommon;
import com.syvanor.mcarman.member.Login;

import app.json.ViewUtils;
import app.ui.UiUtils;

public class MemberTermsFragment extends Fragment {
	public AppCompatActivity activity;
	public Toolbar toolbar;
	public Bundle arguments = new Bundle();
	public ImageView tagImage;
	public Button allViewUseButton;
	public CheckBox useCheckBox;
	public Button allViewPersonButton;
	public CheckBox personCheckBox;
	public CheckBox allCheckBox;
	public Button cancelButton;
	public Button confirmButton;
	
	/**
	 * Ids are compared against the fields assigned in onCreateView, so each view needs a distinct
	 * id. Only the use-terms detail case and a confirm with both boxes ticked reach the fragment
	 * switch at the bottom.
	 */
	public View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
			Fragment fragment = null;
        	if (v.getId() == allViewUseButton.getId()) {
				fragment = new MemberTermsDetailFragment();
				// Title is written into the same bundle that is passed on, so the key stays in
				// arguments afterwards.
				arguments.putString("Title", "이용약관");
        	} else if (v.getId() == allViewPersonButton.getId()) {
            	// The privacy policy opens in a separate WebCommon activity with a new bundle
            	// built from arguments plus MenuTitle and Title, so this fragment stays in place.
            	Intent intent = new Intent(activity, WebCommon.class);
            	Bundle bundle = new Bundle();
            	ViewUtils.mergeBundlesAndPut(bundle, arguments, "MenuTitle", "개인정보처리방침", "Title", "개인정보처리방침");
            	intent.putExtras(bundle);
            	startActivity(intent);
				return;
        	} else if (v.getId() == cancelButton.getId()) {
        		((Login)activity).finish();
				return;
        	} else if (v.getId() == confirmButton.getId()) {
        		// Checks run in order, so with both boxes unticked only the use-terms message
        		// appears; each dialog uses SubTitle and MenuColor.
        		if (!useCheckBox.isChecked()) {
        			UiUtils.showAlertDialogRes(R.string.DIALOG_MESSAGE_422, arguments.getString("SubTitle"), activity, arguments.getString("MenuColor"));
					return;
        		} else if (!personCheckBox.isChecked()) {
        			UiUtils.showAlertDialogRes(R.string.DIALOG_MESSAGE_423, arguments.getString("SubTitle"), activity, arguments.getString("MenuColor"));
					return;
        		} else {
					fragment = new MemberSelectFragment();
				}
        	} else if (v.getId() == allCheckBox.getId()) {
				// Ticking select-all ticks both boxes; unticking it returns without changing them.
				if (allCheckBox.isChecked()) {
					useCheckBox.setChecked(true);
					personCheckBox.setChecked(true);
				}
				return;
        	} else if (v.getId() == useCheckBox.getId()) {
        		// Select-all mirrors whether both boxes are now ticked, so unticking either one
        		// clears it.
        		allCheckBox.setChecked(useCheckBox.isChecked() && personCheckBox.isChecked());
				return;
        	} else if (v.getId() == personCheckBox.getId()) {
				allCheckBox.setChecked(useCheckBox.isChecked() && personCheckBox.isChecked());
				return;
        	} else {
				return;
			}
			// The next fragment receives this bundle itself, so later screens see SubTitle, Title
			// and the colors.
			fragment.setArguments(arguments);
			((Login)activity).replaceFragment(fragment);
        }
    };
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.mn_membertermsfragment, container, false);
		
		activity = (AppCompatActivity)getActivity();
		toolbar = (Toolbar)activity.findViewById(R.id.toolbar);
		
		tagImage = (ImageView)ViewUtils.findViewWithPrefs(activity, "MCarManPref", Context.MODE_PRIVATE, view, R.id.imageview_MemberTermsFragment_Tag);
		allViewUseButton = (Button)view.findViewById(R.id.button_MemberTermsFragment_AllViewUse);
		useCheckBox = (CheckBox)view.findViewById(R.id.checkbox_MemberTermsFragment_Use);
		allViewPersonButton = (Button)view.findViewById(R.id.button_MemberTermsFragment_AllViewPerson);
		personCheckBox = (CheckBox)view.findViewById(R.id.checkbox_MemberTermsFragment_Person);
		allCheckBox = (CheckBox)view.findViewById(R.id.checkbox_MemberTermsFragment_All);
		cancelButton = (Button)view.findViewById(R.id.button_MemberTermsFragment_Cancel);
		confirmButton = (Button)view.findViewById(R.id.button_MemberTermsFragment_Confirm);
		
		allViewUseButton.setOnClickListener(clickListener);
		allViewPersonButton.setOnClickListener(clickListener);
		cancelButton.setOnClickListener(clickListener);
		confirmButton.setOnClickListener(clickListener);
		useCheckBox.setOnClickListener(clickListener);
		personCheckBox.setOnClickListener(clickListener);
		allCheckBox.setOnClickListener(clickListener);
		
		// MenuColor must be a string that Color.parseColor accepts, such as a #RRGGBB value, or
		// view creation throws.
		tagImage.setBackgroundColor(Color.parseColor(arguments.getString("MenuColor")));
		ViewUtils.setButtonBackgroundFromBundle(arguments, "MenuColorText", allViewUseButton);
		ViewUtils.setButtonBackgroundFromBundle(arguments, "MenuColorText", allViewPersonButton);
		ViewUtils.setButtonBackgroundFromBundle(arguments, "MenuColorText", confirmButton);
		
		return view;
    }
	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the empty default bundle with the caller's; putString throws if the caller set
        // no arguments.
        arguments = getArguments();
        arguments.putString("SubTitle", "회원가입");
    }
	
	@Override
	public void onDetach() {
	    super.onDetach();
	}
	
	@Override
	public void onResume() {
		// The toolbar field is assigned in onCreateView, which the fragment lifecycle runs before
		// onResume.
		toolbar.setTitle(arguments.getString("SubTitle"));
		
		super.onResume();
	}
}
