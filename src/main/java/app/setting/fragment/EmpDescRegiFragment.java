/*
 * Lets the user edit a self-introduction text and saves it to the server through
 * isp_MemberInfoSave_A on a background task. A click copies the field into the EmpDesc entry of
 * the shared arguments Bundle and builds the query from that Bundle value. The task stores only
 * errmsg and errcode from the reply. A result of 0 hides the keyboard and clears the SettingMain
 * back stack; any other result shows a dialog. onCreateView must run before any click, because the
 * listener relies on prefs and the views it assigns.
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

import org.json.JSONObject;

public class EmpDescRegiFragment extends Fragment {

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

				// The text is stored in arguments first, because the query below reads EmpDesc
				// from the Bundle. The typed text stays there even if the save fails. Empty text
				// is not checked and is sent as it is.
				arguments.putString("EmpDesc", editText.getText().toString());

				StringBuilder strBuilder = new StringBuilder();
				String query = "";

				ViewUtils.appendInfoAndSuffix(prefs, strBuilder, "|:|SettingEmpDesc|:|");
				// The query is the prefs info and the SettingEmpDesc marker, followed by the
				// Bundle's EmpDesc value and a |:| separator. The returned string is what the task
				// sends.
				query = ViewUtils.appendBundleValueWithSuffix(arguments, "EmpDesc", strBuilder, "|:|");

				EmpDescSaveTask empDescSaveTask = new EmpDescSaveTask();
				empDescSaveTask.execute("isp_MemberInfoSave_A", query);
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
		arguments.putString("SubTitle", "내 소개글");	// 내 소개글
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	//
	//	Fragment Lifecycle :: onCreateView
	//
	////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.se_empdescfragment, container, false);

		baseActivity = (AppCompatActivity) getActivity();
		toolbar = (Toolbar) baseActivity.findViewById(R.id.toolbar);

		prefs = new PrefsStore(baseActivity.getApplicationContext());

		editText = (EditText) view.findViewById(R.id.edittext_EmpDescFragment_Desc);

		confirmButton = (Button) view.findViewById(R.id.button_EmpDescFragment_Confirm);
		ViewUtils.setButtonBackgroundFromBundle(arguments, "MenuColorText", confirmButton);
		confirmButton.setOnClickListener(clickListener);
		confirmButton.setOnTouchListener(UiUtils.pressFeedbackListener);

		// Fills the field from EmpDesc in arguments. After a click this is the last text the user
		// typed, whatever the save result was.
		editText.setText(arguments.getString("EmpDesc"));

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
	//	1. 내 소개글 저장 AsyncTask :: isp_MemberInfoSave_A
	//
	////////////////////////////////////////////////////////////////////////////////////////////////
	public class EmpDescSaveTask extends AsyncTask<String, Integer, Integer> {

		@Override
		public void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		public Integer doInBackground(String... params) {
			// Starts at -1, so an exception while fetching or parsing reaches onPostExecute as a
			// failure.
			int errorCode = -1;

			try {
				java.net.URI uri = ApiClient.buildMobileUri(baseActivity, params[0], params[1]);

				JSONObject jsonData = ApiClient.fetchJsonObject(uri);
				// Unlike the other settings saves, the reply's data array is not read here. Only
				// errmsg and the numeric errcode are taken, so a successful reply with no data
				// still counts as 0.
				arguments.putString("ErrMsg", jsonData.getString("errmsg"));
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
