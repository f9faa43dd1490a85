/*
 * Shows a sign-up form that takes a name and a phone number, fills in the number from the device
 * when permission allows, and submits both to the server. Every value passes through the shared
 * args Bundle. onCreate swaps in the caller's arguments and onCreateView seeds defaults. The click
 * listener validates the fields and starts MemberJoinThread, and responseCallback writes the
 * server's errcode and errmsg back into args. The outcome is handled on the main thread through
 * handler, and on success the same Bundle goes to MemberTermsFragment.
 */
package app.member.register;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.member.Login;

import androidx.appcompat.app.AppCompatActivity;
import app.json.ViewUtils;
import app.net2.ApiClient;
import app.ui.UiUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class MemberJoinFragment extends Fragment {
	public AppCompatActivity activity;
	public Toolbar toolbar;
	/**
	 * Replaced in onCreate by getArguments, which the fragment lifecycle runs before onCreateView,
	 * so the defaults written later land in the caller's Bundle.
	 */
	public Bundle  args = new Bundle();
	public EditText nameInput, telInput;
	public Button searchButton;

	public ApiClient api = ApiClient.instance;
	/**
	 * Bound to the main looper so the network callbacks can post their view and dialog work onto
	 * the UI thread.
	 */
	public Handler handler = new Handler(Looper.getMainLooper());

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.mn_memberjoinfragment, container, false);
		activity = (AppCompatActivity) getActivity();
		// The toolbar belongs to the hosting activity, not this layout, and onResume needs it for
		// the title, so it must be found here first.
		toolbar = (Toolbar) activity.findViewById(R.id.toolbar);

		nameInput = (EditText) ViewUtils.findViewWithPrefs(activity,
				"MCarManPref", Context.MODE_PRIVATE, view, R.id.edittext_MemberJoinFragment_Name);

		/* 자동으로 전화번호 취득 */
		telInput = (EditText) view.findViewById(R.id.edittext_MemberJoinFragment_Tel);
		String tel_no = "";
		TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		// From Android R the line number needs READ_PHONE_NUMBERS, and earlier releases need
		// READ_PHONE_STATE. Without the matching permission tel_no stays empty and the field
		// starts blank.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			if (androidx.core.content.ContextCompat.checkSelfPermission(activity, android.Manifest.permission.READ_PHONE_NUMBERS) == PackageManager.PERMISSION_GRANTED) {
				tel_no = telephonyManager.getLine1Number();
				// getLine1Number can return null, so it is normalised to empty before the
				// matches("") test.
				if (tel_no == null) tel_no = "";
				if (!tel_no.matches("")) {
					// replace swaps every "+82" for "0", so "+821012345678" becomes "01012345678".
					tel_no = tel_no.replace("+82", "0");
				}
			}
		} else {
			if (androidx.core.content.ContextCompat.checkSelfPermission(activity, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
				tel_no = telephonyManager.getLine1Number();
				if (tel_no == null) tel_no = "";
				if (!tel_no.matches("")) {
					tel_no = tel_no.replace("+82", "0");
				}
			}
		}
		telInput.setText(tel_no);

		// Seeds both keys so the click listener's validation always finds them: RegiName starts
		// empty and MobileNo starts as the filled-in number.
		args.putString("RegiName", "");
		args.putString("MobileNo", telInput.getText().toString());

		/* only Main Button */
		searchButton = (Button) view.findViewById(R.id.button_MemberJoinFragment_Search);
		ViewUtils.setButtonBackgroundFromBundle(args, "MenuColorText", searchButton);

		searchButton.setOnClickListener(searchClickListener);
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/*-- recv args ... Default 값 --*/
		args = getArguments();
		// Written after getArguments, so it overrides any SubTitle the caller passed; the toolbar
		// and every dialog use it as the title.
		args.putString("SubTitle", "회원가입");
	}

	@Override
	public void onResume() {
		// Relies on onCreateView having already set toolbar.
		toolbar.setTitle(args.getString("SubTitle"));
		super.onResume();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	/* member join 호출에 대한 응답 */
	public final Callback responseCallback = new Callback() {
		// A transport failure leaves args untouched and only shows the network error message,
		// posted to the UI thread.
		@Override
		public void onFailure(Call call, IOException ex) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					String message = ApiClient.networkErrorMessage("MemberSearch");
					UiUtils.showAlert(message, activity);
				}
			});
		}

		@Override
		public void onResponse(Call call, Response response) throws IOException {
			// Runs on the network thread. It parses errcode and errmsg into args, or lets
			// ApiClient.putNetworkError fill args when the JSON is malformed, and only then posts,
			// so args is complete before the UI thread reads it.
			final String body = response.body().string();
			try {
				final JSONObject jobj = new JSONObject(body);

				String s = jobj.getString("errcode");
				args.putString("ErrCode", s != null ? s : "");

				s = jobj.getString("errmsg");
				args.putString("ErrMsg", s != null ? s : "");
			} catch (final JSONException e) {
				ApiClient.putNetworkError(args);
			}

			handler.post(new Runnable() {
				@Override
				public void run() {
					InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					// Hides the keyboard before either a dialog or a fragment switch.
					imm.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);

					String code = args.getString("ErrCode") != null ? args.getString("ErrCode")
							: "";
					// Code "0" is success: args, now holding the name, number and server fields,
					// goes to MemberTermsFragment through the Login activity, so the host must be
					// a Login.
					if (code.equals("0")) {
						Fragment f = new MemberTermsFragment();
						f.setArguments(args);
						((Login) activity).replaceFragment(f);
					} else {
						code = args.getString("ErrCode") != null ?
								args.getString("ErrCode") : "";
						// Any other code is parsed as an integer. A positive code such as "12"
						// shows the server's ErrMsg, while zero or a negative code such as "-1"
						// shows the DIALOG_MESSAGE_901 text.
						int nCode = Integer.valueOf(code).intValue();
						if (nCode > 0) {
							UiUtils.showAlertDialog(args.getString("ErrMsg"), args.getString("SubTitle") ,
									activity, args.getString("MenuColor"));
						} else {
							UiUtils.showAlertDialogRes(R.string.DIALOG_MESSAGE_901, args.getString("SubTitle") ,
									activity, args.getString("MenuColor"));
						}
					}
				}
			});
		}
	};

	public View.OnClickListener searchClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (v.getId() == searchButton.getId()) {
				// Field text is copied only when ViewUtils.editTextMatches says it differs from
				// the empty pattern; otherwise args keeps its earlier value, which for RegiName is
				// the empty default.
				if (!ViewUtils.editTextMatches(nameInput, "")) {
					ViewUtils.storeEditTextValue(nameInput, args, "RegiName");
				}
				if (!ViewUtils.editTextMatches(telInput, "")) {
					ViewUtils.storeEditTextValue(telInput, args, "MobileNo");
				}
				int msg_id = 0;
				// Checks run in order, so a missing name is reported ahead of a missing number.
				if (args.getString("RegiName").matches("")) {
					msg_id = R.string.DIALOG_MESSAGE_420;
				} else if (args.getString("MobileNo").matches("")) {
					msg_id = R.string.DIALOG_MESSAGE_421;
				} else {
					// SearchGbn is set just before the thread builds its request from args; the
					// return skips the dialog below.
					args.putString("SearchGbn", "join");
					MemberJoinThread thread = new MemberJoinThread(MemberJoinFragment.this);
					thread.start();
					return;
				}

				UiUtils.showAlertDialogRes(msg_id, args.getString("SubTitle"), activity, args.getString("MenuColor"));
			}
		}
	};
}
