/*
 * Runs the password-search screen. The change button checks the entered name and mobile number,
 * copies them into the argument bundle, and starts a PassSearchThread that sends the bundle as
 * JSON with responseCallback. The callback saves errcode, errmsg and the first result row's
 * mobileidx, appkind and appkindname into that same bundle, then posts the view work to the main
 * looper. The first success fills the read-only app-kind field, relabels the button and builds a
 * confirmation dialog whose confirm opens PassChangeFragment. A later success, with the field
 * already filled, opens PassChangeFragment directly. The bundle args is shared by the UI thread,
 * the worker thread and the network callback.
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
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.member.Login;

import app.json.ViewUtils;
import app.net2.ApiClient;
import app.ui.AlertDialogView;
import app.ui.UiUtils;

import androidx.appcompat.app.AppCompatActivity;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MemberPassSearchFragment extends Fragment {

    /**
     * Host activity, captured in onCreateView; the casts to Login further down expect the host to
     * be that activity type.
     */
    public AppCompatActivity activity;

    public Toolbar toolbar;
    /**
     * Replaced by getArguments() in onCreate, which runs before onCreateView, so every view
     * handler and the request thread read and write the caller's own argument bundle.
     */
    public Bundle args = new Bundle();

    public EditText nameEdit, mobileEdit, appKindEdit;
    public Button changeButton;

    /**
     * Shared client that PassSearchThread uses to send the request.
     */
    public ApiClient api = ApiClient.instance;
    /**
     * Views are touched only inside runnables posted here, because responseCallback may run off
     * the UI thread.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.mn_memberpasssearchfragment, container, false);

        activity = (AppCompatActivity) getActivity();
        // The toolbar belongs to the activity layout, not to this fragment's view; onResume sets
        // its title.
        toolbar = activity.findViewById(R.id.toolbar);

        nameEdit = (EditText) ViewUtils.findViewWithPrefs(activity, "MCarManPref", android.content.Context.MODE_PRIVATE, view, R.id.edittext_MemberPassChangeFragment_Name);
        mobileEdit = view.findViewById(R.id.edittext_MemberPassChangeFragment_Tel);
        appKindEdit = view.findViewById(R.id.edittext_MemberPassChangeFragment_AppKind);

        changeButton = view.findViewById(R.id.button_MemberPassChangeFragment_Change);
        // The button colour comes from the MenuColorText entry of the argument bundle.
        ViewUtils.setButtonBackgroundFromBundle(args, "MenuColorText", changeButton);

        changeButton.setOnClickListener(changeClickListener);

        LinearLayout appKindLineLayout = view.findViewById(R.id.linearlayout_MemberPassChangeFragment_AppKindLine);
        LinearLayout appKindLayout = view.findViewById(R.id.linearlayout_MemberPassChangeFragment_AppKind);
        // The app-kind field is display-only. It stays empty until the first successful lookup,
        // and the response handler tests that emptiness to choose between the confirmation step
        // and going straight to PassChangeFragment.
        appKindEdit.setEnabled(false);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires arguments to be supplied. The keys below overwrite any incoming values, so each
        // visit starts with an empty name and mobile number.
        args = getArguments();

        args.putString("SubTitle", "비밀번호찾기");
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

    public View.OnClickListener changeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int resId = 0;

            // The listener reacts only to the change button.
            if (view.getId() != changeButton.getId()) {
                return;
            }

            // Field text is stored only when it is not empty. If a field is cleared, the bundle
            // keeps its earlier value, which is empty from onCreate or a previous entry.
            if (!ViewUtils.editTextMatches(nameEdit, "")) {
                ViewUtils.storeEditTextValue(nameEdit, args, "RegiName");
            }

            if (!ViewUtils.editTextMatches(mobileEdit, "")) {
                ViewUtils.storeEditTextValue(mobileEdit, args, "MobileNo");
            }

            // The name is checked before the mobile number. With both missing, only message 420 is
            // shown.
            if (args.getString("RegiName").matches("")) {
                resId = R.string.DIALOG_MESSAGE_420;
            } else if (args.getString("MobileNo").matches("")) {
                resId = R.string.DIALOG_MESSAGE_421;
            } else {
                // SearchGbn is written into the bundle that PassSearchThread turns into the
                // request body. The thread returns at once, and the outcome arrives in
                // responseCallback.
                args.putString("SearchGbn", "change");

                new PassSearchThread(MemberPassSearchFragment.this).start();

                return;
            }

            // Reached only when validation fails.
            UiUtils.showAlertDialogRes(resId, args.getString("SubTitle"), activity, args.getString("MenuColor"));

        }
    };

    public final Callback responseCallback = new Callback() {
        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // The body can be read only once, so the whole text is taken here before parsing.
            String string = response.body().string();

            try {
                JSONObject json = new JSONObject(string);

                String errCode = json.getString("errcode");
                args.putString("ErrCode", errCode == null ? "" : errCode);
                String errMsg = json.getString("errmsg");
                args.putString("ErrMsg", errMsg == null ? "" : errMsg);

                // Only the first element of the result array is used. A missing or empty array
                // goes through putNetworkError, the same path as malformed JSON.
                JSONArray array = ApiClient.extractRssArray(json);
                if (array == null || array.length() == 0) {
                    ApiClient.putNetworkError(args);
                } else {
                    JSONObject item = array.getJSONObject(0);
                    args.putString("MobileIdx", item.getString("mobileidx"));
                    args.putString("AppKind", item.getString("appkind"));
                    args.putString("AppKindName", item.getString("appkindname"));
                }
            } catch (JSONException e) {
                ApiClient.putNetworkError(args);
            }

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // ErrCode "0" means success. A positive number shows the server's ErrMsg, and
                    // anything else shows generic message 901. For example, errcode "3" shows the
                    // ErrMsg dialog, and "-1" shows message 901.
                    String errCode = args.getString("ErrCode");
                    if (errCode == null) {
                        errCode = "";
                    }

                    if (errCode.equals("0")) {
                        // Hides the keyboard before a dialog appears or the screen is replaced.
                        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);

                        // An empty app-kind field means this is the first successful lookup, so
                        // the app kind name is shown and the user is asked to confirm. If the
                        // field is already filled, the user has seen it once and goes straight to
                        // PassChangeFragment.
                        if (ViewUtils.editTextMatches(appKindEdit, "")) {
                            appKindEdit.setText(args.getString("AppKindName"));

                            changeButton.setText("비밀번호 재설정");
                            String strMsg = getResources().getString(R.string.DIALOG_MESSAGE_424);
                            AlertDialogView alert = new AlertDialogView(activity, strMsg, args.getString("SubTitle"), args.getString("MenuColor"), 0);
                            // dialogCallback opens PassChangeFragment when the dialog reports
                            // value 0.
                            alert.listener = dialogCallback;

                        } else {
                            Fragment pf = new PassChangeFragment();
                            // PassChangeFragment receives the same bundle, now holding MobileIdx,
                            // AppKind and the entered name and number.
                            pf.setArguments(args);

                            ((Login)activity).replaceFragment(pf);
                        }

                    } else if (Integer.valueOf(errCode) > 0) {
                        UiUtils.showAlertDialog(args.getString("ErrMsg"), args.getString("SubTitle"), activity, args.getString("MenuColor"));
                    } else {
                        UiUtils.showAlertDialogRes(R.string.DIALOG_MESSAGE_901, args.getString("SubTitle"), activity, args.getString("MenuColor"));
                    }
                }
            });
        }

        @Override
        public void onFailure(Call call, IOException e) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A transport failure shows a network message tagged MemberSearch and leaves
                    // the bundle unchanged.
                    UiUtils.showAlert(ApiClient.networkErrorMessage("MemberSearch"), activity);
                }
            });
        }
    };

    /**
     * onClose does nothing, so dismissing the dialog keeps this screen with the app kind shown.
     * Pressing the button again then skips the dialog.
     */
    public AlertDialogView.AlertListener dialogCallback = new AlertDialogView.AlertListener() {
        @Override
        public void onConfirm(int value) {
            // Only value 0 moves on; any other value leaves the user here.
            if (value == 0) {
                Fragment pf = new PassChangeFragment();
                pf.setArguments(args);

                ((Login)activity).replaceFragment(pf);
            }
        }

        @Override
        public void onClose() {

        }
    };
}
