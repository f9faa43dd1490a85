/*
 * Collects a registrant's name and mobile number, looks the device up on the server and routes the
 * user by the result. The confirm click copies the filled fields into args, validates them, and
 * starts a DeviceSearchThread whose reply reaches searchCallback on a network thread. The callback
 * stores errcode, errmsg and the first result record in args, then posts to the main-thread
 * handler to show a tagged dialog. dialogListener branches on that tag: it either opens
 * PassChangeFragment with the same bundle or clears the Login back stack.
 */
package app.member.register;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.json.ViewUtils;
import app.net2.ApiClient;
import app.ui.AlertDialogView;
import app.ui.UiUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.member.Login;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MemberDeviceFragment extends Fragment {
	public AppCompatActivity activity;
	public Bundle args;
	public Toolbar toolbar;

	public EditText nameEdit;
	public EditText telEdit;
	public EditText appKindEdit;
	public Button confirmButton;

	public ApiClient memberApi;
	public Handler handler;

	/**
	 * The handler is bound to the main looper so network callbacks can reach views through it.
	 */
	public MemberDeviceFragment() {
		args = new Bundle();
		memberApi = ApiClient.instance;
		handler = new Handler(Looper.getMainLooper());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.mn_memberdevicefragment, container, false);
		activity = (AppCompatActivity)getActivity();
		toolbar = activity.findViewById(R.id.toolbar);
		nameEdit = (EditText)ViewUtils.findViewWithPrefs(activity, "MCarManPref", Context.MODE_PRIVATE, view, R.id.edittext_MemberDeviceFragment_Name);
		telEdit = view.findViewById(R.id.edittext_MemberDeviceFragment_Tel);
		appKindEdit = view.findViewById(R.id.edittext_MemberDeviceFragment_AppKind);
		confirmButton = view.findViewById(R.id.button_MemberDeviceFragment_Confirm);

		ViewUtils.setButtonBackgroundFromBundle(args, "MenuColorText", confirmButton);

		// 확인
		confirmButton.setOnClickListener(clickListener);

		// AppKind is display-only; it is filled from the lookup response.
		appKindEdit.setEnabled(false);

		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		args = getArguments();
		args.putString("SubTitle", "기기등록");
		// Blank defaults, so the validation below can read RegiName and MobileNo even if the user
		// never typed anything.
		args.putString("RegiName", "");
		args.putString("MobileNo", "");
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

	public View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(v.getId() == confirmButton.getId()) {
				// Only non-empty input overwrites args, so an empty field keeps the earlier value,
				// such as the blank default from onCreate.
				if(!ViewUtils.editTextMatches(nameEdit, "")) {
					ViewUtils.storeEditTextValue(nameEdit, args, "RegiName");
				}
				if(!ViewUtils.editTextMatches(telEdit, "")) {
					ViewUtils.storeEditTextValue(telEdit, args, "MobileNo");
				}
				// err stays -1 when the request is sent; otherwise it holds the message for the
				// first missing field, with the name checked before the phone.
				int err = -1;
				if(args.getString("RegiName").matches("")) {
					err = R.string.DIALOG_MESSAGE_420;
				}
				else if(args.getString("MobileNo").matches("")) {
					err = R.string.DIALOG_MESSAGE_421;
				}
				else {
					args.putString("SearchGbn", "device");
					// The reply is handled in searchCallback, not here.
					new DeviceSearchThread(MemberDeviceFragment.this).start();
				}
				if(err >= 0) {
					UiUtils.showAlertDialogRes(err, args.getString("SubTitle"), activity, args.getString("MenuColor"));
				}
			}
		}
	};

	public final Callback searchCallback = new Callback() {
		@Override
		public void onResponse(Call call, Response response) throws java.io.IOException {
			// Runs on the HTTP client's background thread, so only args is written here and all
			// view work waits for the handler.
			String body = response.body().string();
			try {
				JSONObject jsObject = new JSONObject(body);
				args.putString("ErrCode", jsObject.getString("errcode"));
				args.putString("ErrMsg", jsObject.getString("errmsg"));
				JSONArray rss = ApiClient.extractRssArray(jsObject);
				// Only the first record is used; an empty or absent array goes to putNetworkError,
				// as a JSON parse failure does.
				if(rss != null && rss.length() != 0) {
					JSONObject rec = rss.getJSONObject(0);
					args.putString("MobileIdx", rec.getString("mobileidx"));
					args.putString("AppKind", rec.getString("appkind"));
					args.putString("AppKindName", rec.getString("appkindname"));
					args.putString("LoginPass", rec.getString("loginpass"));
				}
				else {
					ApiClient.putNetworkError(args);
				}
			}
			catch(JSONException exp) {
				ApiClient.putNetworkError(args);
			}

			handler.post(new Runnable() {
				@Override
				public void run() {
					// A missing ErrCode counts as empty, so only the literal "0" is success.
					if((args.getString("ErrCode") != null ? args.getString("ErrCode") : "").equals("0")) {
						appKindEdit.setText(args.getString("AppKindName"));
						AlertDialogView d;
						// Tags: no ErrMsg and no LoginPass gives 0, no ErrMsg with a LoginPass
						// gives 1, and a server message gives 2.
						if(args.getString("ErrMsg").matches("")) {
							if(args.getString("LoginPass").matches("")) {
								d = new AlertDialogView(activity, getResources().getString(R.string.DIALOG_MESSAGE_429), args.getString("SubTitle"), args.getString("MenuColor"), 0);
							}
							else {
								d = new AlertDialogView(activity, getResources().getString(R.string.DIALOG_MESSAGE_428), args.getString("SubTitle"), args.getString("MenuColor"), 1);
							}
						}
						else {
							d = new AlertDialogView(activity, args.getString("ErrMsg"), args.getString("SubTitle"), args.getString("MenuColor"), 2);
						}
						d.listener = dialogListener;
					}
					else if(Integer.valueOf(args.getString("ErrCode") != null ? args.getString("ErrCode") : "") > 0) {
						appKindEdit.setText(args.getString("AppKindName"));
						UiUtils.showAlertDialog(args.getString("ErrMsg"), args.getString("SubTitle"), activity, args.getString("MenuColor"));
					}
					else {
						UiUtils.showAlertDialogRes(R.string.DIALOG_MESSAGE_901, args.getString("SubTitle"), activity, args.getString("MenuColor"));
					}
				}
			});
		}

		@Override
		public void onFailure(Call call, java.io.IOException exp) {
			handler.post(new Runnable() {
				@Override public void run() {
					// On a transport failure args is left untouched and only a generic alert for
					// the MemberSearch request is shown.
					UiUtils.showAlert(ApiClient.networkErrorMessage("MemberSearch"), activity);
				}
			});
		}
	};

	public AlertDialogView.AlertListener dialogListener = new AlertDialogView.AlertListener() {
		@Override
		public void onClose() {
		}

		@Override
		public void onConfirm(int aTag) {
			// Tag 0, where no login password exists yet, opens PassChangeFragment with this
			// bundle, which carries MobileIdx and the other lookup fields. Tags 1 and 2 clear the
			// back stack, and any other tag does nothing.
			if(aTag == 0) {
				Fragment f = new PassChangeFragment();
				f.setArguments(args);
				((Login)activity).replaceFragment(f);
			}
			else if(aTag == 1 || aTag == 2) {
				((Login)activity).clearBackStack();
			}
		}
	};
}
