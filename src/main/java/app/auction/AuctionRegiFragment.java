/*
 * Collects a vehicle number, mileage and up to nine option flags, looks the vehicle up on the
 * server, and submits an auction registration. All form state lives in the params Bundle, which
 * starts from the fragment arguments, is filled by CarSearchTask or by the maker, car and model
 * pickers returned through onActivityResult, and is read when the confirm area is tapped. The
 * search must succeed before confirming, because success disables the number field and confirm
 * refuses while that field is still enabled. Maker, car and model are picked in that order, each
 * picker needing the code above it, and a new pick clears everything below it. Both tasks report
 * through a numeric errcode, where 0 is success and -1 covers any exception or empty result.
 */
package app.auction;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.common.SectionList;
import com.syvanor.mcarman.common.SingleList;
import com.syvanor.mcarman.common.WebOnlyCommon;

import app.json.ViewUtils;
import app.net2.ApiClient;
import app.ui.PrefsStore;
import app.ui.ThousandsTextWatcher;
import app.ui.UiUtils;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Form fragment for auction registration; its views are bound in onCreateView, so the click
 * handler and both tasks assume that method has already run.
 */
@SuppressWarnings("deprecation")
public class AuctionRegiFragment extends Fragment {

	/**
	 * Host activity, set in onCreateView; used for dialogs, the progress indicator, the input
	 * method service and finishing after a successful registration.
	 */
	public AppCompatActivity activity = null;
	/**
	 * Shared form state read and written by the click handler, both tasks and onActivityResult;
	 * onCreate replaces this empty Bundle with the fragment arguments.
	 */
	public Bundle params = new Bundle();
	/**
	 * Source of the device and GPS values added to the registration request.
	 */
	public PrefsStore deviceInfo = null;
	public EditText carNoInput;
	public EditText kmInput;
	public ToggleButton option1Toggle;
	public ToggleButton option2Toggle;
	public ToggleButton option3Toggle;
	public ToggleButton option4Toggle;
	public ToggleButton option5Toggle;
	public ToggleButton option6Toggle;
	public ToggleButton option7Toggle;
	public ToggleButton option8Toggle;
	public ToggleButton option9Toggle;
	public Button carSearchButton;
	public Button makerNameButton;
	public Button carNameButton;
	public Button modelNameButton;
	public FrameLayout confirmLayout;

	/**
	 * Receives the picker results; request codes 2, 3 and 4 match the maker, car and model pickers
	 * started from clickListener, and any other code or a non-OK result leaves the form untouched.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK)
			switch (requestCode) {
			case 2:
				// Clearing first cascades down the chain, so a new maker wipes car and model and a
				// stale lower choice can't be sent with a different maker.
				clearMakerSelection();
				Bundle extras = data.getExtras();
				params.putString("MakerName", extras.getString("Title"));
				params.putString("MakerCode", extras.getString("Value"));
				makerNameButton.setText(params.getString("MakerName"));
				break;
			case 3:
				clearCarSelection();
				extras = data.getExtras();
				params.putString("CarName", extras.getString("Title"));
				params.putString("CarCode", extras.getString("Value"));
				// The car picker returns a group as well as an item, and the group becomes the
				// class, so ClassCode can be set even when CarCode comes back empty.
				params.putString("ClassName", extras.getString("GroupName"));
				params.putString("ClassCode", extras.getString("GroupCode"));
				String label = params.getString("ClassName");
				// The car name is added to the label only when a car code came back; otherwise the
				// button shows the class name alone.
				if (!params.getString("CarCode").matches("")) {
					label = ViewUtils.appendBundleValue(params, "CarName", ViewUtils.buildTwoStrings(label, "＞"));
				}
				carNameButton.setText(label);
				break;
			case 4:
				// Only the model level is cleared here, since maker and car stay valid.
				clearModelSelection();
				extras = data.getExtras();
				params.putString("GradeName", extras.getString("Title"));
				params.putString("GradeCode", extras.getString("Value"));
				params.putString("ModelName", extras.getString("GroupName"));
				params.putString("ModelCode", extras.getString("GroupCode"));
				label = params.getString("ModelName");
				if (!params.getString("GradeCode").matches("")) {
					label = ViewUtils.appendBundleValue(params, "GradeName", ViewUtils.buildTwoStrings(label, "＞"));
				}
				modelNameButton.setText(label);
				break;
			default:
				return;
			}
	}

	/**
	 * Requires an arguments Bundle; if getArguments returned null, the first putString would fail.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		params = getArguments();
		// Every selection key is seeded with an empty string so the later matches("") checks and
		// the server string never see null; keys such as MenuTitle, MenuColor and MenuColorText
		// are expected to come from the arguments.
		params.putString("CarNo", "");
		params.putString("CarSeq", "");
		params.putString("MakerCode", "");
		params.putString("MakerName", "");
		params.putString("ClassCode", "");
		params.putString("ClassName", "");
		params.putString("CarCode", "");
		params.putString("CarName", "");
		params.putString("ModelCode", "");
		params.putString("ModelName", "");
		params.putString("GradeCode", "");
		params.putString("GradeName", "");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.kc_auctionregifragment, container, false);
		activity = (AppCompatActivity)getActivity();
		deviceInfo = new PrefsStore(activity.getApplicationContext());
		carNoInput = (EditText)view.findViewById(R.id.edittext_AuctionRegiFragment_CarNo);
		kmInput = (EditText)view.findViewById(R.id.edittext_AuctionRegiFragment_Km);
		// The km field is reformatted while typing; confirm removes commas before sending, so
		// "12,300" is stored as AuctionKm "12300".
		kmInput.addTextChangedListener(new ThousandsTextWatcher(kmInput));
		option1Toggle = (ToggleButton)view.findViewById(R.id.togglebutton_AuctionRegiFragment_Option1);
		option2Toggle = (ToggleButton)view.findViewById(R.id.togglebutton_AuctionRegiFragment_Option2);
		option3Toggle = (ToggleButton)view.findViewById(R.id.togglebutton_AuctionRegiFragment_Option3);
		option4Toggle = (ToggleButton)view.findViewById(R.id.togglebutton_AuctionRegiFragment_Option4);
		option5Toggle = (ToggleButton)view.findViewById(R.id.togglebutton_AuctionRegiFragment_Option5);
		option6Toggle = (ToggleButton)view.findViewById(R.id.togglebutton_AuctionRegiFragment_Option6);
		option7Toggle = (ToggleButton)view.findViewById(R.id.togglebutton_AuctionRegiFragment_Option7);
		option8Toggle = (ToggleButton)view.findViewById(R.id.togglebutton_AuctionRegiFragment_Option8);
		option9Toggle = (ToggleButton)view.findViewById(R.id.togglebutton_AuctionRegiFragment_Option9);
		carSearchButton = (Button)view.findViewById(R.id.button_AuctionRegiFragment_CarSearch);
		makerNameButton = (Button)view.findViewById(R.id.button_AuctionRegiFragment_MakerName);
		carNameButton = (Button)view.findViewById(R.id.button_AuctionRegiFragment_CarName);
		modelNameButton = (Button)view.findViewById(R.id.button_AuctionRegiFragment_ModelName);
		ViewUtils.setButtonBackgroundFromBundle(params, "MenuColorText", carSearchButton);
		carSearchButton.setOnClickListener(clickListener);
		makerNameButton.setOnClickListener(clickListener);
		carNameButton.setOnClickListener(clickListener);
		modelNameButton.setOnClickListener(clickListener);
		confirmLayout = (FrameLayout)view.findViewById(R.id.framelayout_AuctionRegiFragment_Confirm);
		confirmLayout.setBackgroundResource(UiUtils.getColorButtonRes(params.getString("MenuColorText")));
		confirmLayout.setOnClickListener(clickListener);
		return view;
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * One listener serves the confirm area and all four buttons, telling them apart by view id;
	 * each branch returns, so only one branch runs per tap.
	 */
	public View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			String preString = "";
			if (view.getId() == confirmLayout.getId()) {
				// Spaces are removed from the vehicle number, so "12 AB 3456" becomes "12AB3456".
				params.putString("CarNo", carNoInput.getText().toString().replace(" ", ""));
				params.putString("AuctionKm", kmInput.getText().toString().replace(",", ""));
				// Comma-separated list of the selected option codes
				if (option1Toggle.isChecked()) preString = preString.matches("") ? "001" : ",001";
				// Options are checked in order 1 to 9, and each checked one after the first gets a
				// comma prefix; with options 2 and 5 on, the value goes from "" to "002" to
				// "002,005", and with none on it stays empty.
				if (option2Toggle.isChecked()) preString = preString.matches("") ? "002" : ViewUtils.concatTwoStrings(preString, ",002");
				if (option3Toggle.isChecked()) preString = preString.matches("") ? "003" : ViewUtils.concatTwoStrings(preString, ",003");
				if (option4Toggle.isChecked()) preString = preString.matches("") ? "004" : ViewUtils.concatTwoStrings(preString, ",004");
				if (option5Toggle.isChecked()) preString = preString.matches("") ? "005" : ViewUtils.concatTwoStrings(preString, ",005");
				if (option6Toggle.isChecked()) preString = preString.matches("") ? "006" : ViewUtils.concatTwoStrings(preString, ",006");
				if (option7Toggle.isChecked()) preString = preString.matches("") ? "007" : ViewUtils.concatTwoStrings(preString, ",007");
				if (option8Toggle.isChecked()) preString = preString.matches("") ? "008" : ViewUtils.concatTwoStrings(preString, ",008");
				if (option9Toggle.isChecked()) preString = preString.matches("") ? "009" : ViewUtils.concatTwoStrings(preString, ",009");
				params.putString("AuctionOpt", preString);
				// Validation order: the number must be non-empty, the lookup must have succeeded
				// (a successful CarSearchTask disables the field), and the mileage must be neither
				// empty nor exactly "0"; the first failed check picks the dialog and stops
				// submission.
				if (params.getString("CarNo").matches("")) UiUtils.showAlertDialogRes(R.string.DIALOG_MESSAGE_811, params.getString("MenuTitle"), activity, params.getString("MenuColor")); else
					if (carNoInput.isEnabled()) UiUtils.showAlertDialogRes(R.string.DIALOG_MESSAGE_817, params.getString("MenuTitle"), activity, params.getString("MenuColor")); else
						if (params.getString("AuctionKm").matches("") || params.getString("AuctionKm").matches("0")) UiUtils.showAlertDialogRes(R.string.DIALOG_MESSAGE_812, params.getString("MenuTitle"), activity, params.getString("MenuColor")); else {
							// Server parameters are joined with the "|:|" separator
							StringBuilder bld = new StringBuilder();
							// Fields go in a fixed order: the values from the two device helper
							// calls, then number, mileage, options, CarSeq, the five selection
							// codes, and last both GPS addresses, each followed by the separator.
							ViewUtils.appendInfoAndSuffix(deviceInfo, bld, "|:|");
							ViewUtils.appendAltInfoAndSuffix(deviceInfo, bld, "|:|");
							ViewUtils.appendBundleString(params, "CarNo", bld, "|:|");
							ViewUtils.appendBundleString(params, "AuctionKm", bld, "|:|");
							ViewUtils.appendBundleString(params, "AuctionOpt", bld, "|:|");
							ViewUtils.appendBundleString(params, "CarSeq", bld, "|:|");
							ViewUtils.appendBundleString(params, "MakerCode", bld, "|:|");
							ViewUtils.appendBundleString(params, "ClassCode", bld, "|:|");
							ViewUtils.appendBundleString(params, "CarCode", bld, "|:|");
							ViewUtils.appendBundleString(params, "ModelCode", bld, "|:|");
							ViewUtils.appendBundleString(params, "GradeCode", bld, "|:|");
							String serverParam = bld.append(deviceInfo.getGpsAddress1()).append("|:|").append(deviceInfo.getGpsAddress2()).append("|:|").toString();
							// Registration runs off the UI thread, and its result is handled in
							// AuctionRegiTask.onPostExecute.
							new AuctionRegiTask().execute("isp_KBCarAuctionRegi", serverParam);
						}
				return;
			}
			if (view.getId() == carSearchButton.getId()) {
				// Once a search has succeeded the field is disabled and further taps are ignored,
				// so the found vehicle can't be replaced on this screen.
				if (!carNoInput.isEnabled()) return;
				int messageRes;
				if (ViewUtils.editTextMatches(carNoInput, "")) messageRes = R.string.DIALOG_MESSAGE_815; else
					if (carNoInput.getText().toString().length() < 7) messageRes = R.string.DIALOG_MESSAGE_816; else {
						params.putString("CarNo", carNoInput.getText().toString().replace(" ", ""));
						preString = ViewUtils.appendBundleValueWithSuffix(params, "CarNo", new StringBuilder(), "|:|");
						new CarSearchTask().execute("isp_CarMasterSearch_Q", preString);
						return;
					}
				UiUtils.showAlertDialogRes(messageRes, params.getString("MenuTitle"), activity, params.getString("MenuColor"));
				return;
			}
			// Picker chain: maker needs a vehicle number, car needs a maker code, and model needs
			// a car code; each lower level passes the codes above it in ServerParam.
			if (view.getId() == makerNameButton.getId()) {
				if (params.getString("CarNo").matches("")) UiUtils.showAlertDialogRes(R.string.DIALOG_MESSAGE_817, params.getString("MenuTitle"), activity, params.getString("MenuColor")); else {
					Bundle listArgs = new Bundle();
					UiUtils.copyMenuArgs(listArgs, params);
					listArgs.putString("MenuTitle", "제조사조회");
					listArgs.putString("MenuColor", params.getString("MenuColor"));
					listArgs.putString("WorkType", "iconsingle");
					listArgs.putString("Param1", "maker");
					listArgs.putString("Param2", "전체");
					Intent intent = new Intent(getActivity(), SingleList.class);
					intent.putExtras(listArgs);
					// Request code 2 routes the chosen maker back to onActivityResult.
					startActivityForResult(intent, 2);
				}
				return;
			}
			if (view.getId() == carNameButton.getId()) {
				if (params.getString("CarNo").matches("")) UiUtils.showAlertDialogRes(R.string.DIALOG_MESSAGE_817, params.getString("MenuTitle"), activity, params.getString("MenuColor")); else
					if (params.getString("MakerCode").matches("")) UiUtils.showAlertDialogRes(R.string.DIALOG_MESSAGE_101, params.getString("MenuTitle"), activity, params.getString("MenuColor")); else {
						Bundle listArgs = new Bundle();
						UiUtils.copyMenuArgs(listArgs, params);
						listArgs.putString("MenuTitle", "모델조회");
						listArgs.putString("MenuColor", params.getString("MenuColor"));
						listArgs.putString("WorkType", "single");
						listArgs.putString("ServerID", "isp_CarModel_Q");
						StringBuilder bld = new StringBuilder();
						// The car picker query starts with the fixed "carname" kind and an empty
						// field, followed by the maker code.
						bld.append("carname|:||:|");
						preString = ViewUtils.appendBundleValueWithSuffix(params, "MakerCode", bld, "|:|");
						listArgs.putString("ServerParam", preString);
						Intent intent = new Intent(getActivity(), SectionList.class);
						intent.putExtras(listArgs);
						startActivityForResult(intent, 3);
					}
				return;
			}
			if (view.getId() == modelNameButton.getId()) {
				if (params.getString("CarNo").matches("")) UiUtils.showAlertDialogRes(R.string.DIALOG_MESSAGE_817, params.getString("MenuTitle"), activity, params.getString("MenuColor")); else
					if (params.getString("CarCode").matches("")) UiUtils.showAlertDialogRes(R.string.DIALOG_MESSAGE_102, params.getString("MenuTitle"), activity, params.getString("MenuColor")); else {
						Bundle listArgs = new Bundle();
						UiUtils.copyMenuArgs(listArgs, params);
						listArgs.putString("MenuTitle", "등급조회");
						listArgs.putString("MenuColor", params.getString("MenuColor"));
						listArgs.putString("WorkType", "single");
						listArgs.putString("ServerID", "isp_CarModel_Q");
						StringBuilder bld = new StringBuilder();
						// The model picker uses the same server id as the car picker and is told
						// apart by the "carmodel" kind; it sends the maker, class and car codes.
						bld.append("carmodel|:||:|");
						ViewUtils.appendBundleString(params, "MakerCode", bld, "|:|");
						ViewUtils.appendBundleString(params, "ClassCode", bld, "|:|");
						preString = ViewUtils.appendBundleValueWithSuffix(params, "CarCode", bld, "|:|");
						listArgs.putString("ServerParam", preString);
						Intent intent = new Intent(getActivity(), SectionList.class);
						intent.putExtras(listArgs);
						startActivityForResult(intent, 4);
					}
				return;
			}
		}
	};

	/**
	 * Submits the registration and, on success, stores the returned ConsSeq for the follow-up
	 * screen.
	 */
	public class AuctionRegiTask extends AsyncTask<String, Object, Integer> {
		@Override
		public Integer doInBackground(String... sParameters) {
			try {
				JSONObject jObject = ApiClient.fetchJsonObject(ApiClient.buildMobileUri(activity, sParameters[0], sParameters[1]));
				if (jObject.getString("errcode").trim().matches("0")) {
					JSONArray jArray = ApiClient.extractRssArray(jObject);
					if (jArray == null || jArray.length() == 0) return -1;
					JSONObject row = jArray.getJSONObject(0);
					params.putString("ConsSeq", row.getString("consseq"));
				}
				// ErrMsg is stored for every parsed response so that a non-zero errcode can be
				// shown to the user verbatim.
				params.putString("ErrMsg", jObject.getString("errmsg"));
				return Integer.valueOf(jObject.getString("errcode").trim());
			} catch (Exception e) {
				return -1;
			}
		}
		@Override
		public void onPostExecute(Integer result) {
			UiUtils.dismissProgressDelayed();
			InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			// A negative value gets the generic message 901, 0 moves on to the web screen, and any
			// other code shows the server's ErrMsg.
			if (ViewUtils.hideKeyboardAndReturn(carNoInput, imm, 0, result) < 0) UiUtils.showAlertDialogRes(R.string.DIALOG_MESSAGE_901, params.getString("MenuTitle"), activity, params.getString("MenuColor")); else
				if (result == 0) {
					// The hosting activity is finished before the web screen opens with ConsSeq,
					// so back navigation does not return to the filled form.
					activity.finish();
					Bundle bundle = new Bundle();
					ViewUtils.mergeBundlesAndPut(bundle, params, "MenuTitle", "내차평가", "Title", "내차평가신청");
					bundle.putString("ConsSeq", params.getString("ConsSeq"));
					Intent intent = new Intent(activity, WebOnlyCommon.class);
					intent.putExtras(bundle);
					startActivity(intent);
				} else UiUtils.showAlertDialog(params.getString("ErrMsg"), params.getString("MenuTitle"), activity, params.getString("MenuColor"));
			super.onPostExecute(result);
		}
		@Override
		public void onPreExecute() {
			UiUtils.showProgress(activity);
			super.onPreExecute();
		}
	}

	/**
	 * Looks the vehicle number up and copies the first row's master data into params: the sequence
	 * plus maker, class, car, model and grade codes and names.
	 */
	public class CarSearchTask extends AsyncTask<String, Object, Integer> {
		@Override
		public Integer doInBackground(String... sParameters) {
			try {
				JSONObject jObject = ApiClient.fetchJsonObject(ApiClient.buildMobileUri(activity, sParameters[0], sParameters[1]));
				if (jObject.getString("errcode").trim().matches("0")) {
					JSONArray jArray = ApiClient.extractRssArray(jObject);
					// An errcode of 0 with no rows is treated as failure (-1), so the number field
					// stays editable and the generic dialog is shown.
					if (jArray == null || jArray.length() == 0) return -1;
					JSONObject row = jArray.getJSONObject(0);
					params.putString("CarSeq", row.getString("carseq"));
					params.putString("MakerCode", row.getString("makercode"));
					params.putString("MakerName", row.getString("makername"));
					params.putString("ClassCode", row.getString("classcode"));
					params.putString("ClassName", row.getString("classname"));
					params.putString("CarCode", row.getString("carcode"));
					params.putString("CarName", row.getString("carname"));
					params.putString("ModelCode", row.getString("modelcode"));
					params.putString("ModelName", row.getString("modelname"));
					params.putString("GradeCode", row.getString("gradecode"));
					params.putString("GradeName", row.getString("gradename"));
				}
				params.putString("ErrMsg", jObject.getString("errmsg"));
				return Integer.valueOf(jObject.getString("errcode").trim());
			} catch (Exception e) {
				return -1;
			}
		}
		@Override
		public void onPostExecute(Integer result) {
			UiUtils.dismissProgressDelayed();
			InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (ViewUtils.hideKeyboardAndReturn(carNoInput, imm, 0, result) < 0) UiUtils.showAlertDialogRes(R.string.DIALOG_MESSAGE_901, params.getString("MenuTitle"), activity, params.getString("MenuColor")); else
				if (result == 0) {
					// Disabling the number field marks the lookup as done, and confirm checks this
					// state.
					carNoInput.setEnabled(false);
					// An empty CarSeq leaves the three pickers enabled for manual choice;
					// otherwise the found values fill their labels and the pickers are locked.
					if (params.getString("CarSeq").matches("")) {
						makerNameButton.setEnabled(true);
						carNameButton.setEnabled(true);
						modelNameButton.setEnabled(true);
					} else {
						makerNameButton.setText(params.getString("MakerName"));
						String label = params.getString("ClassName");
						if (!params.getString("CarCode").matches("")) {
							label = ViewUtils.appendBundleValue(params, "CarName", ViewUtils.buildTwoStrings(label, "＞"));
						}
						carNameButton.setText(label);
						label = params.getString("ModelName");
						if (!params.getString("GradeCode").matches("")) {
							label = ViewUtils.appendBundleValue(params, "GradeName", ViewUtils.buildTwoStrings(label, "＞"));
						}
						modelNameButton.setText(label);
						makerNameButton.setEnabled(false);
						carNameButton.setEnabled(false);
						modelNameButton.setEnabled(false);
					}
				} else UiUtils.showAlertDialog(params.getString("ErrMsg"), params.getString("MenuTitle"), activity, params.getString("MenuColor"));
			super.onPostExecute(result);
		}
		@Override
		public void onPreExecute() {
			UiUtils.showProgress(activity);
			super.onPreExecute();
		}
	}

	/**
	 * Resets class and car and, through clearModelSelection, everything below them.
	 */
	public void clearCarSelection() {
		params.putString("ClassCode", "");
		params.putString("ClassName", "");
		params.putString("CarCode", "");
		params.putString("CarName", "");
		carNameButton.setText("");
		clearModelSelection();
	}

	/**
	 * Top of the clearing cascade: maker, then car, then model.
	 */
	public void clearMakerSelection() {
		params.putString("MakerCode", "");
		params.putString("MakerName", "");
		makerNameButton.setText("");
		clearCarSelection();
	}

	/**
	 * Lowest level; clears model and grade together, since one picker result sets both.
	 */
	public void clearModelSelection() {
		params.putString("ModelCode", "");
		params.putString("ModelName", "");
		params.putString("GradeCode", "");
		params.putString("GradeName", "");
		modelNameButton.setText("");
	}

}
