/*
 * Shows the screen that closes member registration and routes the user onward. onCreate takes the
 * caller's arguments bundle and sets the subtitle. onCreateView wires all three buttons to one
 * listener that branches on the clicked view's id. For the general-member kind it hides the
 * power-dealer section and the cancel button and shows a completion message. For any other kind,
 * confirm hands the same bundle to MemberPowerFragment. The host activity is cast to Login for
 * back-stack calls.
 */
package app.member.register;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.json.ViewUtils;
import app.ui.UiUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.member.Login;
import com.syvanor.mcarman.member.MemberBenefit;

public class MemberConfirmFragment extends Fragment {
	public AppCompatActivity activity;
	public Bundle args;
	public Toolbar toolbar;

	public TextView messageView;
	public LinearLayout powerLayout;
	public Button powerButton;
	public Button confirmButton;
	public Button cancelButton;

	/**
	 * Starts with an empty bundle so args is never null before onCreate replaces it with the
	 * fragment arguments.
	 */
	public MemberConfirmFragment() {
		args = new Bundle();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.mn_memberconfirmfragment, container, false);
		activity = (AppCompatActivity)getActivity();
		toolbar = activity.findViewById(R.id.toolbar);
		messageView = (TextView)ViewUtils.findViewWithPrefs(activity, "MCarManPref", Context.MODE_PRIVATE, view, R.id.textview_MemberConfirmFragment_Message);
		powerLayout = view.findViewById(R.id.linearlayout_MemberConfirmFragment_Power);
		powerButton = view.findViewById(R.id.button_MemberConfirmFragment_Power);
		confirmButton = view.findViewById(R.id.button_MemberConfirmFragment_Confirm);
		cancelButton = view.findViewById(R.id.button_MemberConfirmFragment_Cancel);

		ViewUtils.setTextColorFromBundle(args, "MenuColor", messageView);
		ViewUtils.setButtonBackgroundFromBundle(args, "MenuColorText", confirmButton);

		// 파워딜러 혜택보기
		powerButton.setOnClickListener(clickListener);

		// 확인
		confirmButton.setOnClickListener(clickListener);

		// 취소
		cancelButton.setOnClickListener(clickListener);

		// Exact text check against the general-member kind; any other AppKind keeps the layout's
		// power-dealer section, confirm label and cancel button. AppKind must already be in args.
		if(args.getString("AppKind").matches("일반회원")) {
			messageView.setText("일반회원 가입이 완료되었습니다.");
			powerLayout.setVisibility(View.GONE);
			confirmButton.setText("확인");
			cancelButton.setVisibility(View.GONE);
		}

		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// onCreate runs before onCreateView, so args here is the caller's own bundle, and the
		// SubTitle written to it is visible to every holder of that bundle.
		args = getArguments();
		args.putString("SubTitle", "회원가입");
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onResume() {
		// toolbar is assigned in onCreateView, which runs before onResume.
		toolbar.setTitle(args.getString("SubTitle"));
		super.onResume();
	}

	/**
	 * The confirm branch makes the same general-member check as onCreateView, so the button's
	 * label and its action stay consistent.
	 */
	public View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(v.getId() == powerButton.getId()) {
				// 파워딜러 혜택보기
				Bundle b = new Bundle();
				// A fresh bundle, so the SubTitle and Title overrides go to the new activity
				// without changing this fragment's args.
				UiUtils.copyMenuArgs(b, args);
				b.putString("SubTitle", "회원혜택보기");
				b.putString("Title", "파워딜러 혜택");
				Intent i = new Intent(activity, MemberBenefit.class);
				i.putExtras(b);
				// CLEAR_TOP: if a MemberBenefit instance is already in the task, the activities
				// above it close and that instance is reused instead of another being stacked.
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			}
			else if(v.getId() == confirmButton.getId()) {
				// 확인
				if(args.getString("AppKind").matches("일반회원")) {
					((Login)activity).clearBackStack();
				}
				else {
					// The power-dealer application shares this args bundle, so its changes are visible here.
					Fragment f = new MemberPowerFragment();
					f.setArguments(args);
					((Login)activity).replaceFragment(f);
				}
			}
			else if(v.getId() == cancelButton.getId()) {
				// 취소
				if(activity instanceof Login) {
					((Login)activity).clearBackStack();
				}
				else {
					// A host other than Login has no back stack to clear here, so the whole
					// activity closes.
					activity.finish();
				}
			}
		}
	};

}
