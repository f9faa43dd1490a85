/*
 * Lets a member change the password after confirming a code sent by SMS. Both buttons share
 * clickListener. The request button runs SmsCertThread, and its reply in certCallback stores the
 * expected code in args as CertNo. The confirm button checks the typed code against CertNo and
 * validates both password fields, then runs PassChangeThread. The reply to that, in
 * passSaveCallback, sets auto-login off and clears the back stack. args is shared by the UI
 * thread, the worker threads and the callbacks, and a code must be requested before a confirmation
 * can pass.
 */
package app.member.register;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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
import app.ui.PrefsStore;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PassChangeFragment extends Fragment {
	public AppCompatActivity activity;
	public Toolbar toolbar;
	/**
	 * Replaced in onCreate by the caller's arguments; MobileNo, MobileIdx, SubTitle and MenuColor
	 * are read from it but never set in this class.
	 */
	public Bundle args = new Bundle();

	/**
	 * Created in onCreateView from the application context; passSaveCallback writes the auto-login
	 * flag through its editor.
	 */
	public PrefsStore prefs = null;

	public EditText certInput, passInput, rePassInput;
	public Button  requestButton, confirmButton;
	
	public ApiClient api = ApiClient.instance;
	public Handler handler = new Handler(Looper.getMainLooper());

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/*-- recv args ... Default 값 --*/
		args = getArguments();
		// Each visit starts with both password keys empty in args.
		args.putString("LoginPass", "");
		args.putString("ReLoginPass", "");
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.mn_memberpasschangefragment, container, false);
		activity = (AppCompatActivity) getActivity();
		toolbar = (Toolbar) activity.findViewById(R.id.toolbar);

		prefs = new PrefsStore(activity.getApplicationContext());
		
		certInput = (EditText) view.findViewById(R.id.edittext_MemberPassChangeFragment_CertNumber);

		requestButton = (Button) view.findViewById(R.id.button_MemberPassChangeFragment_Request);
		/* customize color */	
		String strRgb = args.getString("MenuColorText");
		// Unlike the confirm button, the request button takes its background resource straight
		// from UiUtils.getColorButtonRes.
		requestButton.setBackgroundResource(UiUtils.getColorButtonRes(strRgb));

		passInput = (EditText) view.findViewById(R.id.edittext_MemberPassChangeFragment_Password);
		rePassInput = (EditText) view.findViewById(R.id.edittext_MemberPassChangeFragment_RePassword);

		confirmButton = (Button) view.findViewById(R.id.button_MemberPassChangeFragment_Confirm);
		ViewUtils.setButtonBackgroundFromBundle(args, "MenuColorText", confirmButton);

		/* event handler */
		requestButton.setOnClickListener(clickListener);
		confirmButton.setOnClickListener(clickListener);
		
		return view;
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onResume() {
		toolbar.setTitle(args.getString("SubTitle"));
		super.onResume();
	}

	/* passSave 호출에 대한 응답 */
	public final Callback passSaveCallback = new Callback() {
		// A transport failure leaves args unchanged and only shows the network error for the save
		// call.
		@Override
		public void onFailure(Call call, IOException ex) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					String message = ApiClient.networkErrorMessage("MemberPassSave");
					UiUtils.showAlert(message, activity);
				}
			});
		}

		@Override
		public void onResponse(Call call, Response response) throws IOException {
			// Parses errcode and errmsg into args on the network thread, with malformed JSON
			// making ApiClient.putNetworkError fill args instead; the posted block then reads args
			// on the UI thread.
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
					String code = args.getString("ErrCode") != null ? args.getString("ErrCode")
							: "";
					// Success ("0") hides the keyboard, stores autologin as "N" with a synchronous
					// commit, and only then clears the Login activity's back stack.
					if (code.equals("0")) {
						InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(passInput.getWindowToken(), 0);
						
						/* sharedPreferences 에 자동로그인 설정 저장 */
						prefs.editor.putString("autologin", "N");
						prefs.editor.commit();
						
						((Login) activity).clearBackStack();
					} else {
						code = args.getString("ErrCode") != null ?
								args.getString("ErrCode") : "";
						// Other codes are parsed as integers: a positive code shows the server's
						// ErrMsg, and zero or a negative code shows DIALOG_MESSAGE_901.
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

	/* smsCert 호출에 대한 응답 */
	public final Callback certCallback = new Callback() {
		@Override
		public void onFailure(Call call, IOException ex) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Re-enables the request button that clickListener disabled, so a new code can
					// be requested.
					requestButton.setEnabled(true);
					String message = ApiClient.networkErrorMessage("SMSCert");
					UiUtils.showAlert(message, activity);
				}
			});
		}

		@Override
		public void onResponse(Call call, Response response) throws IOException {
			final String body = response.body().string();
			try {
				final JSONObject jobj = new JSONObject(body);

				String s = jobj.getString("errcode");
				args.putString("ErrCode", s != null ? s : "");

				s = jobj.getString("errmsg");
				args.putString("ErrMsg", s != null ? s : "");

				// The reply must also carry a non-empty array, of which only the first element is
				// read; a null or empty array is treated as a network error.
				JSONArray arCmd = ApiClient.extractRssArray(jobj);
				if ((arCmd == null) || (arCmd.length() == 0)) {
					ApiClient.putNetworkError(args);
				} else {
					JSONObject jcmd = arCmd.getJSONObject(0);

					// Values are trimmed, so a CertNo of " 1234 " is stored as "1234" and matches
					// a typed "1234" at confirm time.
					s = jcmd.getString("message");
					args.putString("Message", s.trim());

					s = jcmd.getString("certno");
					args.putString("CertNo", s.trim());

					s = jcmd.getString("transcallback");
					args.putString("TransCallback", s.trim());
				}
			} catch (final JSONException e) {
				ApiClient.putNetworkError(args);
			}

			handler.post(new Runnable() {
				@Override
				public void run() {
					String code = args.getString("ErrCode") != null ? args.getString("ErrCode")
							: "";
					// On success the request button stays disabled and focus moves to the code
					// field.
					if (code.equals("0")) {
						/* 그대로 암호변경 페이지에 있는다. */
						certInput.requestFocus();
					} else {
						// On failure the button is enabled again and the error is reported the
						// same way as in passSaveCallback.
						requestButton.setEnabled(true);
						code = args.getString("ErrCode") != null ?
								args.getString("ErrCode") : "";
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
	
	public View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Confirm copies all three fields into args, then checks them in order, and the first
			// failing check picks the dialog.
			if (v.getId() == confirmButton.getId()) {
				ViewUtils.storeEditTextValue(certInput, args, "CertNumber");
				ViewUtils.storeEditTextValue(passInput, args, "LoginPass");
				ViewUtils.storeEditTextValue(rePassInput, args, "ReLoginPass");

				int msg_id = 0;

				if (args.getString("CertNumber").matches("")) {
					msg_id = R.string.DIALOG_MESSAGE_502;
				} else if (!args.getString("CertNumber").equals(args.getString("CertNo"))) {
					msg_id = R.string.DIALOG_MESSAGE_503;
				} else if (args.getString("LoginPass").matches("")) {
					msg_id = R.string.DIALOG_MESSAGE_425;
				} else if (args.getString("LoginPass").length() < 4) {
					msg_id = R.string.DIALOG_MESSAGE_438;
				} else if (args.getString("ReLoginPass").matches("")) {
					msg_id = R.string.DIALOG_MESSAGE_426;
				} else if (args.getString("LoginPass").equals(args.getString("ReLoginPass"))) {
					PassChangeThread thread = new PassChangeThread(PassChangeFragment.this);
					thread.start();
					return;
				} else {
					 msg_id = R.string.DIALOG_MESSAGE_427;
				}

				UiUtils.showAlertDialogRes(msg_id, args.getString("SubTitle"), activity, args.getString("MenuColor"));
			} else if (v.getId() == requestButton.getId()) {
				/* sms certification request */
				args.putString("CertMobileNo", args.getString("MobileNo"));

				// Stays disabled unless certCallback reports a failure, so repeated taps cannot
				// start overlapping code requests.
				requestButton.setEnabled(false);
				SmsCertThread thread = new SmsCertThread(PassChangeFragment.this);
				thread.start();
			}
		}
	};
}
