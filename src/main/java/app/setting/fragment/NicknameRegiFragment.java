/*
 * Lets the user edit a nickname and save it through the member-info save procedure. The field is
 * prefilled from the NickName entry of the arguments; the confirm button builds a "|:|"-delimited
 * query (session prefix, a SettingNickname field, the field text) and runs SaveNicknameTask. On
 * code 0 the task hides the keyboard and clears the SettingMain back stack; otherwise it shows a
 * generic or server-supplied alert.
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

import org.json.JSONArray;
import org.json.JSONObject;

public class NicknameRegiFragment extends Fragment {

	public AppCompatActivity activity;

	public Toolbar toolbar;

	public Bundle args = new Bundle();

	public Button confirmButton;

	public EditText nicknameEdit;

	public PrefsStore session = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments must be supplied; the SubTitle put here lands in the caller's bundle.
		args = getArguments();
		args.putString("SubTitle", "닉네임");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.se_nicknameregifragment, container, false);
		activity = (AppCompatActivity) getActivity();
		toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
		session = new PrefsStore(activity.getApplicationContext());

		nicknameEdit = (EditText) v.findViewById(R.id.edittext_NicknameRegiFragment_Name);

		confirmButton = (Button) v.findViewById(R.id.button_NicknameRegiFragment_Confirm);
		ViewUtils.setButtonBackgroundFromBundle(args, "MenuColorText", confirmButton);
		confirmButton.setOnClickListener(confirmClickListener);
		confirmButton.setOnTouchListener(UiUtils.pressFeedbackListener);

		// Prefilled from the caller's NickName entry; a missing key leaves the field empty.
		nicknameEdit.setText(args.getString("NickName"));

		return v;
	}

	@Override
	public void onDetach() {

		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		// Depends on onCreateView having assigned activity and nicknameEdit.
		imm.hideSoftInputFromWindow(nicknameEdit.getWindowToken(), 0);
		super.onDetach();
	}

	@Override
	public void onResume() {

		toolbar.setTitle(args.getString("SubTitle"));

		super.onResume();
	}

	public class SaveNicknameTask extends AsyncTask<String, Void, Object> {
		@Override
		public void onPreExecute() {
			super.onPreExecute();
		}

		public Object doInBackground(String... args) {
			Integer errcode = -1;

			try {

				JSONObject retData = ApiClient.fetchJsonObject(ApiClient.buildMobileUri(activity, args[0], args[1]));

				// On code "0" the first row's nickname is written into the fragment's args; an
				// empty or missing row array returns -1, which onPostExecute reports with the
				// generic alert.
				if (retData.getString("errcode").trim().matches("0")) {
					JSONArray rows = ApiClient.extractRssArray(retData);
					if (rows == null || rows.length() == 0)
						return -1;
					JSONObject result = rows.getJSONObject(0);
					NicknameRegiFragment.this.args.putString("NickName", result.getString("nickname"));
				}
				NicknameRegiFragment.this.args.putString("ErrMsg", retData.getString("errmsg"));
				// Any exception, including a non-numeric code, leaves the -1 default.
				errcode = Integer.valueOf(retData.getString("errcode").trim());
			} catch (Exception e) {

			}

			return errcode;
		}

		@Override
		public void onPostExecute(Object errcode) {

			if ((Integer) errcode < 0) {
				String subTitle = NicknameRegiFragment.this.args.getString("SubTitle");
				UiUtils.showAlertDialogRes(R.string.DIALOG_MESSAGE_901, subTitle, activity,
						NicknameRegiFragment.this.args.getString("MenuColor"));
			} else if ((Integer) errcode == 0) {
				InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(nicknameEdit.getWindowToken(), 0);
				((SettingMain) NicknameRegiFragment.this.activity).clearBackStack();
			} else {
				String errMsg = NicknameRegiFragment.this.args.getString("ErrMsg");
				String subTitle = NicknameRegiFragment.this.args.getString("SubTitle");
				UiUtils.showAlertDialog(errMsg, subTitle, activity, NicknameRegiFragment.this.args
						.getString("MenuColor"));
			}
			super.onPostExecute(errcode);
		}

	}

	public OnClickListener confirmClickListener = new OnClickListener() {

		public void onClick(View v) {
			if (v.getId() == confirmButton.getId()) {

				StringBuilder qParam = new StringBuilder();

				// The SettingNickname literal sits between the session prefix and the nickname
				// value, so the save procedure receives it as the parameter before the name.
				ViewUtils.appendInfoAndSuffix(session, qParam, "|:|SettingNickname|:|");
				String query = ViewUtils.appendEditTextValue(nicknameEdit, qParam, "|:|");

				// No client-side check is made, so an empty field is sent as an empty value.
				new SaveNicknameTask().execute("isp_MemberInfoSave_A", query);
			}
		}
	};

}
