/*
 * Lets the user edit an e-mail address and saves it to the server through isp_MemberInfoSave_A. A
 * click first trims the text and checks it against a pattern. Only an input that matches goes into
 * the query, which a background task sends. The task writes EMail and ErrMsg into the shared
 * arguments Bundle, and onPostExecute reads them back. A result of 0 hides the keyboard and clears
 * the SettingMain back stack; any other result shows a dialog. onCreateView must run before any
 * click, because the listener relies on the views and prefs it assigns.
 */
package app.setting.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.menu.DrawerMenuItem;
import app.json.ViewUtils;
import app.net2.ApiClient;
import app.ui.PrefsStore;
import app.ui.UiUtils;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.setting.SettingMain;

import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class EmailRegiFragment extends Fragment {

	public Bundle arguments = new Bundle();

	public PrefsStore prefs = null;

	public AppCompatActivity baseActivity;
	public Toolbar toolbar;

	public EditText editText;
	public Button confirmButton;

	public View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {

			if (view.getId() == confirmButton.getId()) {
				String email = editText.getText().toString();
				DrawerMenuItem[] menus = UiUtils.menus;
				// The input is trimmed before matching. The local part allows word characters, ~,
				// - and . and is followed by @, then a label with no dots and at least one .label
				// group. For example, "a.b@x-y.co.kr" matches, while "user@host" fails because it
				// has no dotted group.
				if ((email == null) ? false : Pattern.matches("[\\w\\~\\-\\.]+@[\\w\\~\\-]+(\\.[\\w\\~\\-]+)+", email.trim())) {	// 정규식 이메일체크
					StringBuilder strBuilder = new StringBuilder();
					String query = "";

					ViewUtils.appendInfoAndSuffix(prefs, strBuilder, "|:|SettingEMail|:|");
					// The trimmed text is written back into the field because the query is built
					// from the field's text, not from the local string.
					editText.setText(email.trim());
					query = ViewUtils.appendEditTextValue(editText, strBuilder, "|:|");

					EmailSaveTask emailSaveTask = new EmailSaveTask();
					emailSaveTask.execute("isp_MemberInfoSave_A", query);
				} else {
					// 빈값이면 430, 형식이 틀리면 441 메시지
					int msgID = ViewUtils.editTextMatches(editText, "") ? R.string.DIALOG_MESSAGE_430 : R.string.DIALOG_MESSAGE_441;
					UiUtils.showAlertDialogRes(msgID, arguments.getString("SubTitle"), baseActivity, arguments.getString("MenuColor"));
				}
			}
		}
	};

	////////////////////////////////////////////////////////////////////////////////////////////////
	//
	//	Fragment Lifecycle
	//
	////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		arguments = getArguments();
		arguments.putString("SubTitle", "이메일");	// 이메일
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	//
	//	Fragment Lifecycle :: onCreateView
	//
	////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Unlike the save path, the field is filled without any check, so any stored EMail value
		// is shown as it is.
		View view = inflater.inflate(R.layout.se_emailregifragment, container, false);

		baseActivity = (AppCompatActivity) getActivity();
		toolbar = (Toolbar) baseActivity.findViewById(R.id.toolbar);

		prefs = new PrefsStore(baseActivity.getApplicationContext());

		editText = (EditText) view.findViewById(R.id.edittext_EMailRegiFragment_ID);

		confirmButton = (Button) view.findViewById(R.id.button_EMailRegiFragment_Confirm);
		ViewUtils.setButtonBackgroundFromBundle(arguments, "MenuColorText", confirmButton);
		confirmButton.setOnClickListener(clickListener);
		confirmButton.setOnTouchListener(UiUtils.pressFeedbackListener);

		editText.setText(arguments.getString("EMail"));

		return view;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	//
	//	Fragment Lifecycle :: onDetach
	//
	////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onDetach() {
		InputMethodManager imm = (InputMethodManager)this.baseActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

		super.onDetach();
	}

	@Override
	public void onResume() {
		toolbar.setTitle(arguments.getString("SubTitle"));

		super.onResume();
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	//
	//	AsyncTask
	//
	//	1. 이메일 저장 AsyncTask :: isp_MemberInfoSave_A
	//
	////////////////////////////////////////////////////////////////////////////////////////////////
	public class EmailSaveTask extends AsyncTask<String, Integer, Integer> {

		@Override
		public void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		public Integer doInBackground(String... params) {
			// Starts at -1, so an exception anywhere below reaches onPostExecute as a failure.
			int errorCode = -1;

			try {
				java.net.URI uri = ApiClient.buildMobileUri(baseActivity, params[0], params[1]);

				JSONObject jsonData = ApiClient.fetchJsonObject(uri);
				// On errcode 0 the reply must also carry a non-empty array, and the email of its
				// first element replaces the EMail value in arguments. A 0 reply without that
				// array returns -1.
				if (jsonData.getString("errcode").trim().matches("0")) {
					JSONArray mobileArray = ApiClient.extractRssArray(jsonData);
					if (mobileArray == null) {
						return Integer.valueOf(-1);
					}
					if (mobileArray.length() == 0) {
						return Integer.valueOf(-1);
					}
					JSONObject rssObject = mobileArray.getJSONObject(0);
					arguments.putString("EMail", rssObject.getString("email"));
				}
				arguments.putString("ErrMsg", jsonData.getString("errmsg"));
				// For example, errcode " 7 " becomes 7. onPostExecute then shows the stored
				// errmsg.
				errorCode = Integer.valueOf(jsonData.getString("errcode").trim()).intValue();
			} catch (Exception exception) {

			}

			return Integer.valueOf(errorCode);
		}

		@Override
		public void onPostExecute(Integer result) {
			// A negative result gets the generic 901 dialog, 0 closes the screen, and a positive
			// result shows the server's message.
			if (result.intValue() < 0) {
				UiUtils.showAlertDialogRes(R.string.DIALOG_MESSAGE_901, arguments.getString("SubTitle"), baseActivity, arguments.getString("MenuColor"));
			} else if (result.intValue() == 0) {
				InputMethodManager imm = (InputMethodManager)baseActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

				((SettingMain)baseActivity).clearBackStack();
			} else {
				String msg = arguments.getString("ErrMsg");
				UiUtils.showAlertDialog(msg, arguments.getString("SubTitle"), baseActivity, arguments.getString("MenuColor"));
			}

			super.onPostExecute(result);
		}
	}

}
