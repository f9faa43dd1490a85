/*
 * Shows and saves three cost settings (BondRate, FeeAmt, SaleFeeAmt) through server stored
 * procedures. Each onResume runs LoadMoveAmtTask, which fetches the current row and, on the UI
 * thread, copies it into the shared args bundle and the three EditTexts. The confirm button copies
 * the fields back into args, joins them with the session prefix into a "|:|"-delimited query and
 * runs SaveMoveAmtTask. Both tasks read a negative code as a failed call, zero as success and a
 * positive code as a server message kept in args under ErrMsg.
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
import androidx.fragment.app.FragmentManager;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.estimate.EstimateWrite;
import com.syvanor.mcarman.setting.SettingMain;

import app.json.ViewUtils;
import app.net2.ApiClient;
import app.ui.PrefsStore;
import app.ui.UiUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class MoveAmtRegiFragment extends Fragment {

	public AppCompatActivity activity;

	public Toolbar toolbar;

	/**
	 * Replaced in onCreate by the fragment's arguments, so everything written here (SubTitle,
	 * loaded values, ErrMsg) goes into the bundle the caller supplied.
	 */
	public Bundle args = new Bundle();

	public Button confirmButton;

	public EditText bondRateEdit;
	public EditText feeAmtEdit;
	public EditText saleFeeAmtEdit;

	public PrefsStore session = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments() must be non-null here; a fragment created without arguments fails on the
		// next putString.
		args = getArguments();
		args.putString("SubTitle", "이전등록비용");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.se_moveamtregifragment, container, false);
		activity = (AppCompatActivity) getActivity();
		toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
		session = new PrefsStore(activity.getApplicationContext());

		bondRateEdit = (EditText) v.findViewById(R.id.edittext_MoveAmtRegiFragment_BondRate);
		feeAmtEdit = (EditText) v.findViewById(R.id.edittext_MoveAmtRegiFragment_FeeAmt);
		saleFeeAmtEdit = (EditText) v.findViewById(R.id.edittext_MoveAmtRegiFragment_SaleFeeAmt);

		confirmButton = (Button) v.findViewById(R.id.button_MoveAmtRegiFragment_Confirm);
		// The button colour comes from the MenuColorText entry the caller put in the arguments.
		ViewUtils.setButtonBackgroundFromBundle(args, "MenuColorText", confirmButton);
		confirmButton.setOnClickListener(confirmClickListener);
		confirmButton.setOnTouchListener(UiUtils.pressFeedbackListener);

		return v;
	}

	@Override
	public void onDetach() {

		// Relies on onCreateView having run, since activity and bondRateEdit are only assigned
		// there.
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(bondRateEdit.getWindowToken(), 0);
		super.onDetach();
	}

	@Override
	public void onResume() {

		toolbar.setTitle(args.getString("SubTitle"));

		StringBuilder queryParams = new StringBuilder();

		String query = ViewUtils.appendInfoAndSuffixToString(session, queryParams, "|:|");
		// Runs on every resume, so coming back to this screen reloads the server values over any
		// unsaved edits.
		new LoadMoveAmtTask().execute("isp_SettingMoveAmtSearch_Q", query);

		super.onResume();
	}

	public class LoadMoveAmtTask extends AsyncTask<String, Void, Object> {
		/**
		 * Filled on the background thread and merged into the fragment's args only in
		 * onPostExecute, which runs on the UI thread.
		 */
		private final Bundle loaded = new Bundle();

		@Override
		public void onPreExecute() {
			super.onPreExecute();
		}

		public Object doInBackground(String... args) {
			Integer errcode = -1;

			try {
				JSONObject retData = ApiClient.fetchJsonObject(ApiClient.buildMobileUri(activity, args[0], args[1]));

				// Rows are read only when the code is exactly "0"; for any other code only the
				// message and code are kept. An empty or missing row array returns -1 directly,
				// which onPostExecute reports like a failed call.
				if (retData.getString("errcode").trim().matches("0")) {
					JSONArray rows = ApiClient.extractRssArray(retData);
					if (rows == null || rows.length() == 0)
						return -1;
					JSONObject result = rows.getJSONObject(0);
					loaded.putString("BondRate", result.getString("bondrate"));
					loaded.putString("FeeAmt", result.getString("feeamt"));
					loaded.putString("SaleFeeGbn", result.getString("salefeegbn"));
					loaded.putString("SaleFeeAmt", result.getString("salefeeamt"));
				}
				loaded.putString("ErrMsg", retData.getString("errmsg"));
				// A non-numeric code throws NumberFormatException and, like any network or JSON
				// error, leaves errcode at -1.
				errcode = Integer.valueOf(retData.getString("errcode").trim());
			} catch (Exception e) {

			}

			return errcode;
		}

		@Override
		public void onPostExecute(Object errcode) {
			// Merged before the branch so the reads of BondRate, FeeAmt, SaleFeeAmt and ErrMsg
			// below see the newly loaded values.
			MoveAmtRegiFragment.this.args.putAll(loaded);

			// Example: a network failure gives -1 and the generic DIALOG_MESSAGE_901 alert, code 0
			// fills the three fields, code 3 shows the server's errmsg text.
			if ((Integer) errcode < 0) {
				String subTitle = args.getString("SubTitle");
				UiUtils.showAlertDialogRes(R.string.DIALOG_MESSAGE_901, subTitle, activity,
						args.getString("MenuColor"));
			} else if ((Integer) errcode == 0) {
				bondRateEdit.setText(args.getString("BondRate"));
				feeAmtEdit.setText(args.getString("FeeAmt"));
				saleFeeAmtEdit.setText(args.getString("SaleFeeAmt"));
			} else {
				String errMsg = MoveAmtRegiFragment.this.args.getString("ErrMsg");
				String subTitle = args.getString("SubTitle");
				UiUtils.showAlertDialog(errMsg, subTitle, activity, args.getString("MenuColor"));
			}
			super.onPostExecute(errcode);
		}

	}

	public class SaveMoveAmtTask extends AsyncTask<String, Void, Object> {
		/**
		 * Only ErrMsg is collected here; the saved values are already in args from the click
		 * handler.
		 */
		private final Bundle loaded = new Bundle();

		@Override
		public void onPreExecute() {
			super.onPreExecute();
		}

		public Object doInBackground(String... args) {
			Integer errcode = -1;

			try {

				JSONObject retData = ApiClient.fetchJsonObject(ApiClient.buildMobileUri(activity, args[0], args[1]));
				loaded.putString("ErrMsg", retData.getString("errmsg"));
				errcode = Integer.valueOf(retData.getString("errcode").trim());
			} catch (Exception e) {

			}

			return errcode;
		}

		@Override
		public void onPostExecute(Object errcode) {
			MoveAmtRegiFragment.this.args.putAll(loaded);

			if ((Integer) errcode < 0) {
				String subTitle = MoveAmtRegiFragment.this.args.getString("SubTitle");
				UiUtils.showAlertDialogRes(R.string.DIALOG_MESSAGE_901, subTitle, activity,
						MoveAmtRegiFragment.this.args.getString("MenuColor"));
			} else if ((Integer) errcode == 0) {
				InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(MoveAmtRegiFragment.this.bondRateEdit.getWindowToken(), 0);
				// On success the host decides the next screen: SettingMain clears its back stack,
				// EstimateWrite pops every entry and re-shows its delete and new menu items, and
				// any other host stays on this screen.
				if (MoveAmtRegiFragment.this.activity instanceof SettingMain) {
					((SettingMain) MoveAmtRegiFragment.this.activity).clearBackStack();
				} else if (MoveAmtRegiFragment.this.activity instanceof EstimateWrite) {
					FragmentManager fm = ((EstimateWrite) activity).getSupportFragmentManager();
					// popBackStackImmediate acts synchronously, so the count drops on each pass
					// and the loop ends once the stack is empty.
					while (fm.getBackStackEntryCount() != 0) {
						fm.popBackStackImmediate();
					}
					((EstimateWrite) MoveAmtRegiFragment.this.activity).deleteItem.setVisible(true);
					((EstimateWrite) MoveAmtRegiFragment.this.activity).newItem.setVisible(true);
				}
			} else {
				String errMsg = MoveAmtRegiFragment.this.args.getString("ErrMsg");
				String subTitle = MoveAmtRegiFragment.this.args.getString("SubTitle");
				UiUtils.showAlertDialog(errMsg, subTitle, activity, MoveAmtRegiFragment.this.args
						.getString("MenuColor"));
			}
			super.onPostExecute(errcode);
		}

	}

	public OnClickListener confirmClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == confirmButton.getId()) {
				// Values go into args first so the query builders below can read them by key.
				ViewUtils.storeEditTextValue(bondRateEdit, args, "BondRate");
				ViewUtils.storeEditTextValue(feeAmtEdit, args, "FeeAmt");
				// SaleFeeGbn is always sent empty, whatever the load returned for it.
				args.putString("SaleFeeGbn", "");
				args.putString("SaleFeeAmt", saleFeeAmtEdit.getText().toString());

				StringBuilder qParam = new StringBuilder();
				ViewUtils.appendInfoAndSuffix(session, qParam, "|:|");
				ViewUtils.appendBundleString(args, "BondRate", qParam, "|:|");
				ViewUtils.appendBundleString(args, "FeeAmt", qParam, "|:|");
				ViewUtils.appendBundleString(args, "SaleFeeGbn", qParam, "|:|");
				// The query order is fixed: session prefix, BondRate, FeeAmt, SaleFeeGbn,
				// SaleFeeAmt, separated by "|:|"; this last call returns the finished string.
				String query = ViewUtils.appendBundleValueWithSuffix(args, "SaleFeeAmt", qParam, "|:|");

				new SaveMoveAmtTask().execute("isp_SettingMoveAmtSave_A", query);
			}
		}
	};

}
