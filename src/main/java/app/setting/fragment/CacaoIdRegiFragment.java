/*
 * Shows an edit screen for the CacaoID value and saves it to the server through
 * isp_MemberInfoSave_A on a background task. The arguments Bundle is the shared state: onCreate
 * adds SubTitle, onCreateView fills the field from CacaoID, and the task writes CacaoID and ErrMsg
 * back into the Bundle before onPostExecute reads them. A result of 0 hides the keyboard and
 * clears the SettingMain back stack. Any other result shows a dialog and leaves the screen open.
 * onCreateView must run before any click, because the listener uses the prefs, editText and
 * confirmButton it assigns.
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

import app.json.ViewUtils;
import app.net2.ApiClient;
import app.ui.PrefsStore;
import app.ui.UiUtils;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.setting.SettingMain;

import org.json.JSONArray;
import org.json.JSONObject;

public class CacaoIdRegiFragment extends Fragment {

	public Bundle arguments = new Bundle();

	public PrefsStore prefs = null;

	public AppCompatActivity baseActivity;
	public Toolbar toolbar;

	public EditText editText;
	public Button confirmButton;

	/**
	 * Created as a field initializer, before onCreateView has run, so it only works once
	 * confirmButton and prefs have been assigned there.
	 */
	public View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {

			if (view.getId() == confirmButton.getId()) {
				StringBuilder strBuilder = new StringBuilder();
				String query = "";

				// The query starts with what appendInfoAndSuffix writes from prefs plus the
				// SettingCacaoID marker. The field's text is appended last with a |:| separator,
				// and the returned string becomes the query.
				ViewUtils.appendInfoAndSuffix(prefs, strBuilder, "|:|SettingCacaoID|:|");
				query = ViewUtils.appendEditTextValue(editText, strBuilder, "|:|");

				// A fresh task is made on each click, because an AsyncTask instance can be
				// executed only once.
				CacaoIdSaveTask cacaoIdSaveTask = new CacaoIdSaveTask();
				cacaoIdSaveTask.execute("isp_MemberInfoSave_A", query);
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

		// Works on the caller's own Bundle, so SubTitle, and later CacaoID and ErrMsg, are written
		// into that object.
		arguments = getArguments();
		arguments.putString("SubTitle", "카카오톡ID");	// 카카오톡ID
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	//
	//	Fragment Lifecycle :: onCreateView
	//
	////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.se_cacaoregifragment, container, false);

		baseActivity = (AppCompatActivity) getActivity();
		toolbar = (Toolbar) baseActivity.findViewById(R.id.toolbar);

		prefs = new PrefsStore(baseActivity.getApplicationContext());

		editText = (EditText) view.findViewById(R.id.edittext_CacaoRegiFragment_ID);

		confirmButton = (Button) view.findViewById(R.id.button_CacaoRegiFragment_Confirm);
		ViewUtils.setButtonBackgroundFromBundle(arguments, "MenuColorText", confirmButton);
		confirmButton.setOnClickListener(clickListener);
		confirmButton.setOnTouchListener(UiUtils.pressFeedbackListener);

		// Reads CacaoID from arguments. After a successful save the task has replaced it with the
		// server's value, so a recreated view shows that value.
		editText.setText(arguments.getString("CacaoID"));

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
	//	1. 카카오톡ID 저장 AsyncTask :: isp_MemberInfoSave_A
	//
	////////////////////////////////////////////////////////////////////////////////////////////////
	public class CacaoIdSaveTask extends AsyncTask<String, Integer, Integer> {

		@Override
		public void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		public Integer doInBackground(String... params) {
			// Starts at -1, so any exception, such as a missing field or an errcode that isn't a
			// number, reaches onPostExecute as a negative code.
			int errorCode = -1;

			try {
				java.net.URI uri = ApiClient.buildMobileUri(baseActivity, params[0], params[1]);

				JSONObject jsonData = ApiClient.fetchJsonObject(uri);
				// On errcode 0 the reply must also carry a non-empty array, and the cacaoid of its
				// first element replaces the local value. A 0 reply without such an array returns
				// -1 and is reported as a failure.
				if (jsonData.getString("errcode").trim().matches("0")) {
					JSONArray mobileArray = ApiClient.extractRssArray(jsonData);
					if (mobileArray == null) {
						return Integer.valueOf(-1);
					}
					if (mobileArray.length() == 0) {
						return Integer.valueOf(-1);
					}
					JSONObject rssObject = mobileArray.getJSONObject(0);
					arguments.putString("CacaoID", rssObject.getString("cacaoid"));
				}
				arguments.putString("ErrMsg", jsonData.getString("errmsg"));
				// For example, errcode " 12 " trims to 12. onPostExecute then shows the stored
				// errmsg.
				errorCode = Integer.valueOf(jsonData.getString("errcode").trim()).intValue();
			} catch (Exception exception) {

			}

			return Integer.valueOf(errorCode);
		}

		@Override
		public void onPostExecute(Integer result) {
			// A negative result gets the generic 901 dialog, 0 closes the screen, and a positive
			// result shows the server's own message.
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
