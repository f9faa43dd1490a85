/*
 * Runs a two-step phone check. The request button sends the entered number to the server, whose
 * reply fields are kept in the argument bundle. The cert button then compares the user's entry
 * with the returned CertNo before making a second server call. Both buttons share one click
 * listener that dispatches by view id. Each server call runs in an AsyncTask that shows progress
 * and turns the reply into an integer: 0 for success, positive for a server error carrying errmsg,
 * and -1 for any failure. After success the number is saved in PrefsStore, and the dialog opens
 * menu 1016 and finishes the activity.
 */
package app.mitavo;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import androidx.appcompat.app.AppCompatActivity;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.systemmore.MyCarCert;

import app.json.ViewUtils;
import app.net2.ApiClient;
import app.ui.AlertDialogView;
import app.ui.PrefsStore;
import app.ui.UiUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class CertFragment extends Fragment {
    public AppCompatActivity activity;
    public EditText empHandEdit;
    public Button requestButton;
    public EditText certNumberEdit;
    public Button certButton;
    public Bundle arguments = new Bundle();
    /**
     * Created in onCreateView; CertNumberTask uses it for the leading request fields and saves the
     * confirmed number into it.
     */
    public PrefsStore certStorage = null;

    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int dialogMessage;
            if (view.getId() == requestButton.getId()) {
                ViewUtils.storeEditTextValue(empHandEdit, arguments, "CertMobileNo");
                // Number rules: an empty entry shows message 500, more than 10 characters starts
                // the SMS request, and 1 to 10 characters shows 501. For example, 01012345678 (11
                // characters) is sent and 0101234567 (10 characters) is rejected.
                if (arguments.getString("CertMobileNo").matches("")) {
                    dialogMessage = R.string.DIALOG_MESSAGE_500;
                } else if (arguments.getString("CertMobileNo").length() > 10) {
                    // Disabled so the request cannot be repeated while it runs; SmsRequestTask
                    // re-enables it only when it fails.
                    requestButton.setEnabled(false);
                    new SmsRequestTask().execute();
                    return;
                } else {
                    dialogMessage = R.string.DIALOG_MESSAGE_501;
                }
            } else if (view.getId() == certButton.getId()) {
                ViewUtils.storeEditTextValue(certNumberEdit, arguments, "CertNumber");
                if (arguments.getString("CertNumber").matches("")) {
                    dialogMessage = R.string.DIALOG_MESSAGE_502;
                } else if (arguments.getString("CertNumber").equals(arguments.getString("CertNo"))) {
                    new CertNumberTask().execute();
                    return;
                } else {
                    dialogMessage = R.string.DIALOG_MESSAGE_503;
                }
            } else {
                return;
            }
            // Reached only through the validation failures above, each of which has set
            // dialogMessage.
            UiUtils.showAlertDialogRes(dialogMessage, arguments.getString("MenuTitle"),
                    activity, arguments.getString("MenuColor"));
        }
    };

    /**
     * Both paths open menu 1016 and finish the activity, which must be a MyCarCert; onConfirm does
     * so only for button 0.
     */
    public AlertDialogView.AlertListener dialogListener = new AlertDialogView.AlertListener() {
        @Override
        public void onConfirm(int button) {
            if (button == 0) {
                ((MyCarCert) activity).navigationFragment.openMenu("1016");
                activity.finish();
            }
        }

        @Override
        public void onClose() {
            ((MyCarCert) activity).navigationFragment.openMenu("1016");
            activity.finish();
        }
    };

    public class CertNumberTask extends AsyncTask<String, Void, Integer> {

        CertNumberTask() {
        }

        @Override
        protected void onPreExecute() {
            UiUtils.showProgress(activity);
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... params) {
            // Stays -1 when the reply is missing or has no numeric errcode, and onPostExecute
            // reports that as the general failure message 901.
            int errCode = -1;
            StringBuilder param = new StringBuilder();

            // The request string is the stored fields and then the phone number, each followed by
            // the |:| separator.
            ViewUtils.appendInfoAndSuffix(certStorage, param, "|:|");
            String raw = ViewUtils.appendBundleValueWithSuffix(arguments, "CertMobileNo", param, "|:|");
            JSONObject object = ApiClient.fetchJsonObject(ApiClient.buildMobileUri(activity,
                    "isp_MobileMemberDemoCert_A", raw));
            try {
                // ErrMsg is stored before errcode is parsed, so a positive code can be shown with
                // the server's own message.
                arguments.putString("ErrMsg", object.getString("errmsg"));
                errCode = Integer.valueOf(object.getString("errcode").trim());
            } catch (Exception e) {
                // errCode stays -1
            }
            return errCode;
        }

        @Override
        protected void onPostExecute(Integer result) {
            UiUtils.dismissProgressDelayed();
            if (result == 0) {
                // The number is saved only after the server returns 0; the dialog's listener then
                // handles leaving the screen.
                certStorage.setCertMobileNo(arguments.getString("CertMobileNo"));
                AlertDialogView dialog = new AlertDialogView(activity, activity.getResources().
                        getString(R.string.DIALOG_MESSAGE_504), arguments.getString("MenuTitle"),
                        arguments.getString("MenuColor"), 0);
                dialog.listener = dialogListener;
            } else if (result > 0) {
                UiUtils.showAlertDialog(arguments.getString("ErrMsg"),
                        arguments.getString("MenuTitle"), activity,
                        arguments.getString("MenuColor"));
            } else if (result < 0) {
                UiUtils.showAlertDialogRes(R.string.DIALOG_MESSAGE_901,
                        arguments.getString("MenuTitle"), activity,
                        arguments.getString("MenuColor"));
            }
            super.onPostExecute(result);
        }
    }

    public class SmsRequestTask extends AsyncTask<String, Void, Integer> {

        SmsRequestTask() {
        }

        @Override
        protected void onPreExecute() {
            UiUtils.showProgress(activity);
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... params) {
            int errCode = -1;
            // The request string starts with SMS and the separator, then the number followed by
            // two separators.
            StringBuilder param = ViewUtils.newStringBuilder("SMS|:|");
            String raw = ViewUtils.appendBundleValueWithSuffix(arguments, "CertMobileNo", param, "|:||:|");
            JSONObject object = ApiClient.fetchJsonObject(ApiClient.buildMobileUri(activity,
                    "isp_SMSCert_Q", raw));
            try {
                // Only an errcode equal to 0 after trimming reads the result rows, and the first
                // row supplies Message, CertNo and TransCallback.
                if (object.getString("errcode").trim().matches("0")) {
                    JSONArray array = ApiClient.extractRssArray(object);
                    if (array != null && array.length() != 0) {
                        JSONObject json = array.getJSONObject(0);
                        arguments.putString("Message", json.getString("message").trim());
                        arguments.putString("CertNo", json.getString("certno").trim());
                        arguments.putString("TransCallback", json.getString("transcallback").trim());
                    } else {
                        // An empty or missing row list returns 0 at once, without setting ErrMsg
                        // or a new CertNo.
                        return 0;
                    }
                }

                // Reached on success with a row and on any nonzero errcode; a nonzero code leaves
                // any earlier CertNo untouched.
                arguments.putString("ErrMsg", object.getString("errmsg"));
                errCode = Integer.valueOf(object.getString("errcode").trim());
            } catch (Exception e) {
                // errCode stays -1
            }
            return errCode;
        }

        @Override
        protected void onPostExecute(Integer result) {
            UiUtils.dismissProgressDelayed();
            // Success leaves the request button disabled and moves focus to the code field; both
            // failure branches re-enable it for another try.
            if (result == 0) {
                certNumberEdit.requestFocus();
            } else if (result > 0) {
                requestButton.setEnabled(true);
                UiUtils.showAlertDialog(arguments.getString("ErrMsg"),
                        arguments.getString("MenuTitle"), activity,
                        arguments.getString("MenuColor"));
            } else if (result < 0) {
                requestButton.setEnabled(true);
                UiUtils.showAlertDialogRes(R.string.DIALOG_MESSAGE_901,
                        arguments.getString("MenuTitle"), activity,
                        arguments.getString("MenuColor"));
            }
            super.onPostExecute(result);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must hold MenuColor and MenuTitle, which are used for the button colours and for every
        // dialog.
        arguments = getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sm_mycarcert2fragment, container, false);
        activity = (AppCompatActivity) getActivity();

        certStorage = new PrefsStore(activity.getApplicationContext());

        empHandEdit = (EditText) view.findViewById(R.id.edittext_MyCarCertFragment_EmpHand);
        requestButton = (Button) view.findViewById(R.id.button_MyCarCertFragment_Request);
        certNumberEdit = (EditText) view.findViewById(R.id.edittext_MyCarCertFragment_CertNumber);
        certButton = (Button) view.findViewById(R.id.button_MyCarCertFragment_Cert);

        // MenuColor must parse as a color, otherwise building the view throws.
        requestButton.setBackgroundColor(Color.parseColor(arguments.getString("MenuColor")));
        ViewUtils.setButtonBackgroundFromBundle(arguments, "MenuColorText", certButton);
        // Both buttons share clickListener, which tells them apart by view id.
        requestButton.setOnClickListener(clickListener);
        certButton.setOnClickListener(clickListener);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

}
