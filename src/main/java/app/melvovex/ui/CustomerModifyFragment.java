/*
 * Edits a customer's name, phone, email and memo. The fields are filled from the fragment
 * arguments; the save button writes them back into that same Bundle, shows an alert for an empty
 * name or phone, and otherwise builds a "|:|"-separated parameter string for the
 * isp_BookCustomerSave call. SaveCustomerTask sends it off the UI thread and records the returned
 * customer sequence and message in the Bundle. Back on the UI thread it hides the keyboard, then
 * either closes the fragment through the host activity or shows the error.
 */
package app.melvovex.ui;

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

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.melvovex.CarCustomerDetail;
import com.syvanor.mcarman.melvovex.CarCustomerView;

import app.json.ViewUtils;
import app.net2.ApiClient;
import app.ui.PrefsStore;
import app.ui.UiUtils;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONObject;

//  고객정보 수정
public class CustomerModifyFragment extends Fragment {
    /**
     * Set in onCreateView; the click listener and SaveCustomerTask use it for dialogs, the request
     * URI and closing the fragment, so they depend on the view having been created.
     */
    public AppCompatActivity activity;
    /**
     * Replaced in onCreate by the fragment arguments, which supply the customer fields, BookSeq,
     * CustSeq, CustGbn and the menu title and colors that the save path reads.
     */
    public Bundle args = new Bundle();
    /**
     * Passed to ViewUtils.appendInfoAndSuffix to write the leading part of the request string.
     */
    public PrefsStore store = null;

    public EditText nameInput;
    public EditText telInput;
    public EditText emailInput;
    public EditText memoInput;
    public Button saveButton;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        args = getArguments();
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, final Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.cb_carcustomermodifyfragment, container, false);

        // The host activity must be a AppCompatActivity, or this cast throws ClassCastException.
        activity = (AppCompatActivity)getActivity();
        // Built from the application context rather than the activity.
        store = new PrefsStore(activity.getApplicationContext());

        nameInput = (EditText)view.findViewById(R.id.edittext_CarCustomerModifyFragment_Name);
        telInput = (EditText)view.findViewById(R.id.edittext_CarCustomerModifyFragment_Tel);
        emailInput = (EditText)view.findViewById(R.id.edittext_CarCustomerModifyFragment_EMail);
        memoInput = (EditText)view.findViewById(R.id.edittext_CarCustomerModifyFragment_Memo);

        saveButton = (Button)view.findViewById(R.id.button_CarCustomerModifyFragment_Save);

        // The save button's color comes from the MenuColorText argument.
        ViewUtils.setButtonBackgroundFromBundle(args, "MenuColorText", saveButton);

        saveButton.setOnClickListener(mClickListener);
        saveButton.setOnTouchListener(UiUtils.pressFeedbackListener);

        // The inputs start with the values passed in by the caller.
        nameInput.setText(args.getString("CustName"));
        telInput.setText(args.getString("CustHand"));
        emailInput.setText(args.getString("CustEMail"));
        memoInput.setText(args.getString("CustMemo"));

        return view;
    }//end onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)

    @Override
    public void onDetach() {

        super.onDetach();
    }//end onDetach()

    @Override
    public void onResume() {

        super.onResume();
    }//end onResume()

    public View.OnClickListener mClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            if (view.getId() == saveButton.getId()) {
                // The edits are copied into args first, so the checks and the request below read
                // what the user typed.
                ViewUtils.storeEditTextValue(nameInput, args, "CustName");
                ViewUtils.storeEditTextValue(telInput, args, "CustHand");
                ViewUtils.storeEditTextValue(emailInput, args, "CustEMail");
                ViewUtils.storeEditTextValue(memoInput, args, "CustMemo");

                // Name is checked before phone, so only the first missing field is reported.
                if (args.getString("CustName").matches("")) {
                    UiUtils.showAlertDialogRes(R.string.DIALOG_MESSAGE_420, args.getString("MenuTitle"), activity, args.getString("MenuColor"));

                } else if (args.getString("CustHand").matches("")) {
                    UiUtils.showAlertDialogRes(R.string.DIALOG_MESSAGE_421, args.getString("MenuTitle"), activity, args.getString("MenuColor"));

                } else {

                    //	저장
                    StringBuilder sb = new StringBuilder();
                    // Field order matters: the prefix, then BookSeq, CustSeq, CustGbn, name,
                    // phone, email and memo, each followed by "|:|". A null BookSeq or CustSeq is
                    // sent as an empty field, so later fields keep their positions.
                    ViewUtils.appendInfoAndSuffix(store, sb, "|:|");

                    String bookSeq = args.getString("BookSeq");
                    sb.append(bookSeq == null ? "" : bookSeq).append("|:|");
                    String custSeq = args.getString("CustSeq");
                    sb.append(custSeq != null ? custSeq : "").append("|:|");
                    ViewUtils.appendBundleString(args, "CustGbn", sb, "|:|");
                    ViewUtils.appendBundleString(args, "CustName", sb, "|:|");
                    ViewUtils.appendBundleString(args, "CustHand", sb, "|:|");
                    ViewUtils.appendBundleString(args, "CustEMail", sb, "|:|");
                    // The memo call also returns the finished string, which becomes the request
                    // parameters.
                    String params = ViewUtils.appendBundleValueWithSuffix(args, "CustMemo", sb, "|:|");

                    // The first argument names the server procedure; the second is the parameter
                    // string.
                    new SaveCustomerTask().execute("isp_BookCustomerSave", params);
                }
            }

        }
    };//end mClickListener

    public class SaveCustomerTask extends AsyncTask <String, Void, Integer>  {

        @Override
        public void onPreExecute() {

            super.onPreExecute();
        }//end onPreExecute()

        @Override
        public Integer doInBackground(String... param) {
            // -1 marks a failure before a server code could be read: an exception, or a "0" reply
            // with no rows.
            int errcode = -1;

            try {
                java.net.URI uri = ApiClient.buildMobileUri(activity, param[0], param[1]);

                JSONObject response = ApiClient.fetchJsonObject(uri);

                // Only a "0" reply carries the saved row; its custseq replaces CustSeq in the
                // fragment's arguments.
                if (response.getString("errcode").trim().matches("0") ) {
                    JSONArray rows = ApiClient.extractRssArray(response);
                    if (rows == null || rows.length() == 0) {
                        return errcode;
                    }

                    JSONObject json = rows.getJSONObject(0);

                    args.putString("CustSeq", json.getString("custseq"));

                }

                // The message is kept for the error dialog in onPostExecute.
                args.putString("ErrMsg", response.getString("errmsg"));

                // A non-numeric code throws here, and the catch leaves errcode at -1.
                errcode = Integer.valueOf(response.getString("errcode").trim());
            }
            catch (Exception e) {
            }

            return errcode;
        }//end doInBackground(String... param)

        @Override
        public void onPostExecute(Integer errcode) {

            //키보드 감추기
            InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides the keyboard from the name field; a result below zero selects the generic
            // DIALOG_MESSAGE_901 alert.
            if (ViewUtils.hideKeyboardAndReturn(nameInput, imm, 0, errcode) < 0) {

                UiUtils.showAlertDialogRes(R.string.DIALOG_MESSAGE_901, args.getString("MenuTitle"), activity, args.getString("MenuColor"));

            } else {

                // On success the host closes this fragment; only the two listed host types are
                // handled, and any other host leaves the form open.
                if (errcode == 0) {
                    if ( activity instanceof CarCustomerDetail ) {
                        ((CarCustomerDetail)activity).cancelFragment();
                    } else if ( activity instanceof CarCustomerView ) { 
                    	((CarCustomerView)activity).cancelFragment();
                    }

                } else {
                    // A nonzero server code shows the server's own message.
                    UiUtils.showAlertDialog(args.getString("ErrMsg"), args.getString("MenuTitle"), activity, args.getString("MenuColor"));

                }

            }
            super.onPostExecute(errcode);
        }//end onPostExecute(Integer errcode)

    }//end SaveCustomerTask
	
}
