/*
 * Changes the login password: the user enters the old password, a new one and a repeat, and the
 * confirm handler checks them locally before calling the password-save procedure. Validation stops
 * at the first failing rule and shows its message, and SavePasswordTask runs only when all pass.
 * On code 0 the new password is written into the PrefsStore session so later checks compare
 * against it, and the SettingMain back stack is cleared; other codes show the generic or server
 * alert.
 */
package app.setting.fragment;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.setting.SettingMain;

import app.json.ViewUtils;
import app.net2.ApiClient;
import app.ui.PrefsStore;
import app.ui.UiUtils;

import org.json.JSONObject;

/**
 * 
 * 설정 비밀번호 변경 화면
 *
 */
public class PasswordChangeFragment extends Fragment {
	
	public AppCompatActivity activity;

	public Toolbar toolbar;
	
	public Bundle args = new Bundle();
	
	public Button confirmButton;
	
	public EditText passEdit;
	public EditText rePassEdit;
	public EditText oldPassEdit;
	
	public PrefsStore session = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		args = getArguments();
		args.putString("SubTitle", "비밀번호 변경");
		// The three password keys start empty so the checks in the click handler always find a
		// string.
		args.putString("OldLoginPass", "");
		args.putString("LoginPass", "");
		args.putString("ReLoginPass", "");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.se_passwordchangefragment,container, false);
		activity = (AppCompatActivity) getActivity();
		toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
		session = new PrefsStore(activity.getApplicationContext());		
		
		oldPassEdit = (EditText)v.findViewById(R.id.edittext_PasswordChangeFragment_OldPassword);		
		passEdit = (EditText)v.findViewById(R.id.edittext_PasswordChangeFragment_Password);
		rePassEdit = (EditText)v.findViewById(R.id.edittext_PasswordChangeFragment_RePassword);
		
		confirmButton = (Button) v
				.findViewById(R.id.button_PasswordChangeFragment_Confirm);
		ViewUtils.setButtonBackgroundFromBundle(args, "MenuColorText", confirmButton);
		confirmButton.setOnClickListener(confirmClickListener);
		confirmButton.setOnTouchListener(UiUtils.pressFeedbackListener);
		
		return v;
	}

	@Override
	public void onDetach() {
		
		InputMethodManager imm = (InputMethodManager)activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		// Only passEdit's window token is used; all three fields sit in the same window.
		imm.hideSoftInputFromWindow(passEdit.getWindowToken(), 0);	
	
		
		super.onDetach();
	}

	@Override
	public void onResume() {
		toolbar.setTitle(args.getString("SubTitle"));	
		super.onResume();
	}
	
	public class SavePasswordTask extends AsyncTask<String, Void, Object> {
		@Override
		public void onPreExecute() {
			super.onPreExecute();
		}

		public Object doInBackground(String... args) {
			Integer errcode = -1;

			try {

				JSONObject retData = ApiClient.fetchJsonObject(ApiClient.buildMobileUri(activity, args[0], args[1]));				
				PasswordChangeFragment.this.args.putString("ErrMsg", retData.getString("errmsg"));			
				// A network, JSON or number-format error leaves the -1 default, which is shown as
				// the generic alert.
				errcode = Integer.valueOf(retData.getString("errcode").trim());				
			} catch (Exception e) {
				
			}

			return errcode;
		}

		@Override
		public void onPostExecute(Object errcode) {	
			
			if ((Integer)errcode < 0) {
				String subTitle = args.getString("SubTitle");
				UiUtils.showAlertDialogRes(R.string.DIALOG_MESSAGE_901,subTitle,activity,
										args.getString("MenuColor"));
			} else if ((Integer) errcode == 0) {
				InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(passEdit.getWindowToken(), 0);		
				
				// The new password is stored only after the server accepts it, so the old-password
				// check on the next change compares against it.
				session.setLoginPass(PasswordChangeFragment.this.args.getString("LoginPass"));				
				((SettingMain)activity).clearBackStack();
				
			} else {
				String errMsg = args.getString("ErrMsg");
				String subTitle = args.getString("SubTitle");
				UiUtils.showAlertDialog(errMsg, subTitle, activity, args.getString("MenuColor"));
			}		
			super.onPostExecute(errcode);
		}

	}
	
	public OnClickListener confirmClickListener = new OnClickListener() {
		public void onClick(View v) {
			if (v.getId() == confirmButton.getId()) {				
				
				// Reset on each click so a field cleared since the last attempt does not keep its
				// earlier value.
				args.putString("OldLoginPass", "");
				args.putString("LoginPass", "");
				args.putString("ReLoginPass", "");
				if(!ViewUtils.editTextMatches(oldPassEdit, ""))
                    ViewUtils.storeEditTextValue(oldPassEdit, args, "OldLoginPass");
				if(!ViewUtils.editTextMatches(passEdit, ""))
                    ViewUtils.storeEditTextValue(passEdit, args, "LoginPass");
				if(!ViewUtils.editTextMatches(rePassEdit, ""))
                    ViewUtils.storeEditTextValue(rePassEdit, args, "ReLoginPass");				
				int msgKey = 0;				
				// Checks run in order and the first hit wins; e.g. a correct old password with new
				// "abc" gives length 3 < 4 and DIALOG_MESSAGE_438 before the repeat is looked at,
				// while new "abcd" with repeat "abce" reaches DIALOG_MESSAGE_427.
				if(args.getString("OldLoginPass").matches("")){
					msgKey=R.string.DIALOG_MESSAGE_439;
				}else if(!session.getLoginPass().equals(args.getString("OldLoginPass"))){
					msgKey=R.string.DIALOG_MESSAGE_440;					
				}else if(args.getString("LoginPass").matches("")){
					msgKey=R.string.DIALOG_MESSAGE_425;
				}else if(args.getString("LoginPass").length() < 4){
					msgKey=R.string.DIALOG_MESSAGE_438;
				}else if(args.getString("ReLoginPass").matches("")){
					msgKey=R.string.DIALOG_MESSAGE_426;
				}else if(!args.getString("LoginPass").equals(args.getString("ReLoginPass"))){
					msgKey=R.string.DIALOG_MESSAGE_427;				
				}
				
				// Zero marks that no rule failed, since generated R.string ids are never zero.
				if(msgKey != 0){
					UiUtils.showAlertDialogRes(msgKey, args.getString("SubTitle")
												, activity, args.getString("MenuColor"));
					return;
				}				
				
				StringBuilder qParam = new StringBuilder();
				
				ViewUtils.appendInfoAndSuffix(session, qParam, "|:|");
				// Only the new password goes into the query, after the two session-derived
				// prefixes; the old and repeated values stay on the device.
				ViewUtils.appendAltInfoAndSuffix(session, qParam, "|:|");				
				String query = ViewUtils.appendBundleValueWithSuffix(args, "LoginPass", qParam, "|:|");
				
				new SavePasswordTask().execute("isp_MobileMemberPassSave_A", query);			 
			}
		}
	};
	
}
