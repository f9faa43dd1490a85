/*
 * Shows a form that sends a credit inquiry request with a fax number. On view creation it loads
 * the option lists and a default fax number on a background thread, then the user fills car
 * details, picks a license use and a household option, enters a fax number and confirms. Form
 * values collect in the arguments bundle, while creditData holds the UUID and the identifiers from
 * the first loaded row. fetchFaxInfo fills the two spinner lists, and exportCreditInquiry uploads
 * two images and then posts every collected value. CreditFaxHandler applies results on its thread
 * by reading a status in arg1 (negative, zero or positive) and dismisses the shared
 * progressDialog.
 */
package app.credit.fragment;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.kbonly.CreditMain;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import app.ui.PrefsStore;
import app.ui.TaggedConfirmDialog;
import app.ui.AlertDialogView;
import app.ui.UiUtils;
import app.json.ViewUtils;
import app.menu.DrawerMenuItem;
import app.net.PhotoUploader;
import app.net2.ApiClient;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreditFaxFragment extends Fragment {
    /**
     * Used as the zero result of fetchFaxInfo and exportCreditInquiry, as the code passed to the
     * confirm dialog, and as row index 0 when reading the send response.
     */
    public static final int DEFAULT_CODE = 0;
    public AppCompatActivity activity;
    /**
     * The initial empty Bundle is overwritten in onCreate by getArguments(). From then on it
     * collects the form values that exportCreditInquiry posts and the ErrCode and ErrMsg it copies
     * back from the response.
     */
    public Bundle arguments = new Bundle();
    /**
     * Holds UUID, set in onCreateView, and the MobileIdx, MobileNo and CreditFaxNo values copied
     * from the first row that fetchFaxInfo reads.
     */
    public Bundle creditData = new Bundle();
    public PrefsStore deviceInfo = null;
    public ImageView tagImage;
    public EditText carKindField;
    public EditText yymmField;
    public EditText amountField;
    public Spinner licenseSpinner;
    public Spinner householdSpinner;
    public EditText faxNoField;
    public Button sendButton;
    /**
     * Backing lists for the two spinner adapters. fetchFaxInfo appends to them, and
     * CreditFaxHandler attaches the adapters only after a positive load count.
     */
    public ArrayList<String> licenseItems = new ArrayList<>();
    public ArrayList<String> householdItems = new ArrayList<>();
    public ArrayAdapter<String> licenseAdapter;
    public ArrayAdapter<String> householdAdapter;
    /**
     * Shared by the load and the send. Whichever one runs shows it, and CreditFaxHandler dismisses
     * it for arg2 0 or 1.
     */
    public ProgressDialog progressDialog = null;
    public Runnable inquiryTask;
    public Runnable faxInfoTask;
    /**
     * Handler's no-argument constructor binds it to the Looper of the thread that constructs the
     * fragment, so handleMessage runs there.
     */
    public CreditFaxHandler handler = new CreditFaxHandler(this);
    public View.OnClickListener sendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == CreditFaxFragment.this.sendButton.getId()) {
                // The three car fields are stored before any check, so they are kept in arguments
                // even when a check below stops the send.
                ViewUtils.storeEditTextValue(CreditFaxFragment.this.carKindField, CreditFaxFragment.this.arguments, "CarName");
                ViewUtils.storeEditTextValue(CreditFaxFragment.this.yymmField, CreditFaxFragment.this.arguments, "YYMM");
                ViewUtils.storeEditTextValue(CreditFaxFragment.this.amountField, CreditFaxFragment.this.arguments, "CarAmt");
                // Without loaded options a spinner has nothing selected, so a toast says so and
                // nothing is sent.
                if (CreditFaxFragment.this.licenseSpinner.getSelectedItem() == null || CreditFaxFragment.this.householdSpinner.getSelectedItem() == null) {
                    Toast.makeText(CreditFaxFragment.this.activity, R.string.DIALOG_MESSAGE_301, Toast.LENGTH_LONG).show();
                    return;
                }
                // Both selections are read again at click time, so the posted values match what
                // the spinners show even if no selection callback has run yet.
                CreditFaxFragment.this.arguments.putString("LicenseUse", CreditFaxFragment.this.licenseSpinner.getSelectedItem().toString());
                CreditFaxFragment.this.arguments.putString("HouseHold", CreditFaxFragment.this.householdSpinner.getSelectedItem().toString());
                ViewUtils.storeEditTextValue(CreditFaxFragment.this.faxNoField, CreditFaxFragment.this.arguments, "FaxNo");
                // The fax number is the only field the user must fill. A missing or empty value
                // shows a toast and nothing is sent.
                if (CreditFaxFragment.this.arguments.getString("FaxNo") == null || CreditFaxFragment.this.arguments.getString("FaxNo").matches("")) {
                    Toast.makeText(CreditFaxFragment.this.activity, R.string.DIALOG_MESSAGE_179, Toast.LENGTH_LONG).show();
                    return;
                }
                // The callback is assigned right after the dialog is constructed, so the user's
                // answer reaches inquiryListener.
                new TaggedConfirmDialog(CreditFaxFragment.this.activity, "동의서를 전송 하시겠습니까?", CreditFaxFragment.this.arguments.getString("MenuTitle"), CreditFaxFragment.this.arguments.getString("MenuColor"), DEFAULT_CODE).callback = CreditFaxFragment.this.inquiryListener;
            }
        }
    };
    public TaggedConfirmDialog.ConfirmCallback inquiryListener = new TaggedConfirmDialog.ConfirmCallback() {
        @Override
        public void onResult(Boolean confirmed, int index) {
            if (confirmed) {
                // Each confirmation starts a new ResendWorker on its own thread. The progress
                // dialog shown next is dismissed only by CreditFaxHandler's arg2 1 branch.
                CreditFaxFragment.this.inquiryTask = new ResendWorker(CreditFaxFragment.this);
                new Thread(null, CreditFaxFragment.this.inquiryTask, "viewCreditInquiry_Background").start();
                CreditFaxFragment fragment = CreditFaxFragment.this;
                fragment.progressDialog = ProgressDialog.show(fragment.activity, null, "신용조회동의서를 전송중입니다.", true);
            }
        }

        @Override
        public void onClose() {
        }
    };

    /**
     * Returns the number of rows read when errcode is "0", 0 when that response carries no rows,
     * and -1 after toasting errmsg otherwise. JSONException from row reads propagates to the
     * caller.
     */
    public static int fetchFaxInfo(CreditFaxFragment fragment) throws JSONException {
        StringBuilder params = new StringBuilder();
        // Device info and then the UUID are appended to one builder, each followed by the "|:|"
        // separator, and the result is the request's parameter string.
        ViewUtils.appendInfoAndSuffix(fragment.deviceInfo, params, "|:|");
        params.append(fragment.deviceInfo.getUuid()).append("|:|");

        JSONObject response = ApiClient.fetchJsonObject(
                ApiClient.buildMobileUri(fragment.activity, "isp_CreditFaxInfo_Q", params.toString()));

        if (ViewUtils.jsonValueMatches(response, "errcode", "0")) {
            JSONArray rows = ApiClient.extractRssArray(response);
            if (rows == null || rows.length() == 0) {
                return DEFAULT_CODE;
            }

            // Every row is counted, including rows whose groupcode is neither 208 nor 209. For
            // example, groupcodes 208, 208, 209, 300 add two license items and one household item,
            // and the method returns 4.
            int i = 0;
            while (i < rows.length()) {
                JSONObject row = rows.getJSONObject(i);
                // String.matches needs the whole groupcode to equal "208" (or "209" below). Option
                // names are trimmed before they are added.
                if (row.getString("groupcode").matches("208")) {
                    fragment.licenseItems.add(row.getString("commonname").trim());
                } else if (row.getString("groupcode").matches("209")) {
                    fragment.householdItems.add(row.getString("commonname").trim());
                }
                // Only the first row supplies the mobile identifiers and the default fax number;
                // later rows only add options.
                if (i == 0) {
                    ViewUtils.putTrimmedJsonString(row, "mobileidx", fragment.creditData, "MobileIdx");
                    ViewUtils.putTrimmedJsonString(row, "mobileno", fragment.creditData, "MobileNo");
                    ViewUtils.putTrimmedJsonString(row, "creditfaxno", fragment.creditData, "CreditFaxNo");
                }
                i++;
            }
            // Here i equals rows.length(), which is at least 1.
            return i;
        }

        // Any other errcode shows the server's errmsg as a toast, and -1 marks the failure.
        ViewUtils.showTrimmedJsonToast(response, "errmsg", fragment.activity, Toast.LENGTH_LONG);
        return -1;
    }




    /**
     * Uploads the sign image, then the license image, then posts the form. Returns 1 when the
     * server sent back a row (its errcode and errmsg are copied to ErrCode and ErrMsg) and 0 when
     * it sent none. A failed upload is only printed and sets no image path, and the post still
     * happens. Any other exception is rethrown unchanged.
     */
    public static int exportCreditInquiry(CreditFaxFragment fragment) {
        try {
            try {
                // The upload prefix is "CreditInquirySign_" plus MobileIdx, or the bare prefix
                // when MobileIdx is absent. For example, MobileIdx "17" gives
                // "CreditInquirySign_17".
                StringBuilder sb = new StringBuilder();
                sb.append("CreditInquirySign_");
                DrawerMenuItem[] menuItems = UiUtils.menus;
                String mobileIdx = fragment.creditData.getString("MobileIdx");
                if (mobileIdx == null) {
                    mobileIdx = "";
                }
                sb.append(mobileIdx);
                String signPrefix = sb.toString();
                String signFileName = PhotoUploader.uploadPhoto("https://files.example/CreditInquiry/CreditInquiryimgSign.aspx", signPrefix, new File(fragment.activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), fragment.arguments.getString("SignFilePath")).getPath());
                Bundle bundle = fragment.arguments;
                // The returned file name is appended to a fixed base to form the path that is
                // later posted as imgSignPath.
                String filePath = "https://files.example/CreditInquiry/imgCreditInquiry/imgSign/" + signFileName;
                bundle.putString("ImgSignPath", filePath);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                StringBuilder sb = new StringBuilder();
                sb.append("CreditInquiryLicense_");
                String mobileIdx = fragment.creditData.getString("MobileIdx");
                if (mobileIdx == null) {
                    mobileIdx = "";
                }
                sb.append(mobileIdx);
                String licensePrefix = sb.toString();
                // If PhotoFilePath is absent, getString returns null and replace throws. The catch
                // below swallows this, so ImgSSNPath keeps whatever value arguments already held.
                String licenseFileName = PhotoUploader.uploadPhoto("https://files.example/CreditInquiry/CreditInquiryimgLicense.aspx", licensePrefix, fragment.arguments.getString("PhotoFilePath").replace("file://", ""));
                Bundle bundle = fragment.arguments;
                String filePath = "https://files.example/CreditInquiry/imgCreditInquiry/imgLicense/" + licenseFileName;
                bundle.putString("ImgSSNPath", filePath);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Each value falls back to an empty string when its key is absent, so the request
            // always carries all fifteen parameters. Some keys are renamed on the way: UserName is
            // sent as RegiName, JuminNo as SSN, HouseHold as Household and Addr as addr.
            ArrayList params = new ArrayList();
            String mobileNo = fragment.creditData.getString("MobileNo");
            // str is only overwritten at the last field, with Addr, so every earlier fallback
            // stays empty.
            String str = "";
            if (mobileNo == null) {
                mobileNo = str;
            }
            params.add(new BasicNameValuePair("MobileNo", mobileNo));
            String mobileIdx = fragment.creditData.getString("MobileIdx");
            if (mobileIdx == null) {
                mobileIdx = str;
            }
            params.add(new BasicNameValuePair("MobileIdx", mobileIdx));
            String uuid = fragment.creditData.getString("UUID");
            if (uuid == null) {
                uuid = str;
            }
            params.add(new BasicNameValuePair("UUID", uuid));
            String userName = fragment.arguments.getString("UserName");
            if (userName == null) {
                userName = str;
            }
            params.add(new BasicNameValuePair("RegiName", userName));
            String juminNo = fragment.arguments.getString("JuminNo");
            if (juminNo == null) {
                juminNo = str;
            }
            params.add(new BasicNameValuePair("SSN", juminNo));
            String carNo = fragment.arguments.getString("CarNo");
            if (carNo == null) {
                carNo = str;
            }
            params.add(new BasicNameValuePair("CarNo", carNo));
            String carName = fragment.arguments.getString("CarName");
            if (carName == null) {
                carName = str;
            }
            params.add(new BasicNameValuePair("CarName", carName));
            String yymm = fragment.arguments.getString("YYMM");
            if (yymm == null) {
                yymm = str;
            }
            params.add(new BasicNameValuePair("YYMM", yymm));
            String carAmt = fragment.arguments.getString("CarAmt");
            if (carAmt == null) {
                carAmt = str;
            }
            params.add(new BasicNameValuePair("CarAmt", carAmt));
            String licenseUse = fragment.arguments.getString("LicenseUse");
            if (licenseUse == null) {
                licenseUse = str;
            }
            params.add(new BasicNameValuePair("LicenseUse", licenseUse));
            String houseHold = fragment.arguments.getString("HouseHold");
            if (houseHold == null) {
                houseHold = str;
            }
            params.add(new BasicNameValuePair("Household", houseHold));
            String faxNo = fragment.arguments.getString("FaxNo");
            if (faxNo == null) {
                faxNo = str;
            }
            params.add(new BasicNameValuePair("FaxNo", faxNo));
            String imgSignPath = fragment.arguments.getString("ImgSignPath");
            if (imgSignPath == null) {
                imgSignPath = str;
            }
            params.add(new BasicNameValuePair("imgSignPath", imgSignPath));
            String imgSsnPath = fragment.arguments.getString("ImgSSNPath");
            if (imgSsnPath == null) {
                imgSsnPath = str;
            }
            params.add(new BasicNameValuePair("imgSSNPath", imgSsnPath));
            String addr = fragment.arguments.getString("Addr");
            if (addr != null) {
                str = addr;
            }
            params.add(new BasicNameValuePair("addr", str));
            JSONArray rows = ApiClient.fetchRssArray(ApiClient.buildUri(fragment.activity, "/CreditInquiry/ExportCreditInquiry.asp", params));
            int status;

            // A missing or empty row array yields 0, which CreditFaxHandler treats as no data.
            if (rows == null || rows.length() == 0) {
                status = DEFAULT_CODE;
            } else {
                // Only the first row is read. Its errcode and errmsg are stored in arguments under
                // ErrCode and ErrMsg for CreditFaxHandler to check.
                JSONObject row = rows.getJSONObject(DEFAULT_CODE);
                ViewUtils.putTrimmedJsonString(row, "errcode", fragment.arguments, "ErrCode");
                ViewUtils.putTrimmedJsonString(row, "errmsg", fragment.arguments, "ErrMsg");
                status = 1;
            }
            return status;
        } catch (Throwable undeclaredThrowable) {
            throw sneakyThrow(undeclaredThrowable);
        }
    }

    @Override // androidx.fragment.app.Fragment
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ko_creditfaxsendfragment, container, false);
        this.activity = (AppCompatActivity) getActivity();
        this.deviceInfo = new PrefsStore(this.activity.getApplicationContext());
        // UUID goes into creditData before the load starts, because exportCreditInquiry posts it
        // from there.
        this.creditData.putString("UUID", this.deviceInfo.getUuid());
        this.tagImage = (ImageView) view.findViewById(R.id.imageview_CreditFaxSendFragment_Tag);
        // arguments must hold MenuColor as a string Color.parseColor accepts, such as "#RRGGBB";
        // otherwise this throws and no view is returned.
        this.tagImage.setBackgroundColor(Color.parseColor(this.arguments.getString("MenuColor")));
        this.carKindField = (EditText) view.findViewById(R.id.edittext_CreditFaxSendFragment_CarKind);
        this.yymmField = (EditText) view.findViewById(R.id.edittext_CreditFaxSendFragment_YYMM);
        this.amountField = (EditText) view.findViewById(R.id.edittext_CreditFaxSendFragment_Amount);
        this.licenseSpinner = (Spinner) view.findViewById(R.id.spinner_CreditFaxSendFragment_License);
        this.householdSpinner = (Spinner) view.findViewById(R.id.spinner_CreditFaxSendFragment_Generation);
        this.faxNoField = (EditText) view.findViewById(R.id.edittext_CreditFaxSendFragment_FaxNo);
        this.sendButton = (Button) view.findViewById(R.id.button_CreditFaxSendFragment_Send);
        this.sendButton.setBackgroundResource(UiUtils.getColorButtonRes(this.arguments.getString("MenuColorText")));
        // The adapters wrap the live option lists, so options added by fetchFaxInfo appear once
        // CreditFaxHandler sets the adapters on the spinners.
        this.licenseAdapter = new ArrayAdapter<>(this.activity.getApplicationContext(), R.layout.ko_credit_spinner_item, this.licenseItems);
        this.licenseAdapter.setDropDownViewResource(R.layout.ko_credit_dropdown_item);
        // Keeps LicenseUse in arguments in step with the spinner. The household listener below
        // does the same for HouseHold.
        this.licenseSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int index, long id) {
                CreditFaxFragment.this.arguments.putString("LicenseUse", CreditFaxFragment.this.licenseSpinner.getSelectedItem().toString());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        this.householdAdapter = new ArrayAdapter<>(this.activity.getApplicationContext(), R.layout.ko_credit_spinner_item, this.householdItems);
        this.householdAdapter.setDropDownViewResource(R.layout.ko_credit_dropdown_item);
        this.householdSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int index, long id) {
                CreditFaxFragment.this.arguments.putString("HouseHold", CreditFaxFragment.this.householdSpinner.getSelectedItem().toString());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        this.sendButton.setOnClickListener(this.sendClickListener);
        this.faxInfoTask = new InquiryWorker(this);
        new Thread(null, this.faxInfoTask, "viewCreditFaxInfo_Background").start();
        // The dialog is shown with no title or message, and co_loader then becomes its content.
        // The arg2 0 branch of CreditFaxHandler dismisses it.
        this.progressDialog = ProgressDialog.show(this.activity, null, null);
        this.progressDialog.setContentView(R.layout.co_loader);
        return view;
    }

    @Override // androidx.fragment.app.Fragment
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be created with an arguments Bundle, because this replaces the initial
        // empty one and every later read and write goes through it.
        this.arguments = getArguments();
    }

    @Override // androidx.fragment.app.Fragment
    public void onDetach() {
        super.onDetach();
    }

    @Override // androidx.fragment.app.Fragment
    public void onResume() {
        super.onResume();
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // arg2 tells the loaded fax info (0) from the sent inquiry (1).
    public static class CreditFaxHandler extends Handler {
        /**
         * Weak, so a queued message does not keep a finished fragment alive. Messages that arrive
         * after the fragment is collected are dropped.
         */
        public final WeakReference<CreditFaxFragment> fragment;

        @Override // android.os.Handler
        public void handleMessage(Message msg) {
            CreditFaxFragment host = fragment.get();
            if (host != null) {
                Toast toast;
                int action = msg.arg2;
                // Any arg2 other than 0 or 1 returns without dismissing the progress dialog or
                // showing anything.
                if (action != 0) {
                    if (action != 1) {
                        return;
                    }
                    host.progressDialog.dismiss();
                    int result = msg.arg1;
                    // For the send, a negative arg1 toasts DIALOG_MESSAGE_300, 0 toasts
                    // DIALOG_MESSAGE_301, and a positive value checks ErrCode from arguments.
                    if (result >= 0) {
                        if (result != 0) {
                            // ErrCode "0" shows a success alert whose confirm goes to
                            // backListener. Any other code shows the trimmed ErrMsg in an alert.
                            if (host.arguments.getString("ErrCode").matches("0")) {
                                new AlertDialogView(host.activity, "정상적으로 전송되었습니다.", host.arguments.getString("MenuTitle"), host.arguments.getString("MenuColor"), 0).listener = host.backListener;
                                return;
                            } else {
                                UiUtils.showAlertDialog(host.arguments.getString("ErrMsg").trim(), host.arguments.getString("MenuTitle"), host.activity, host.arguments.getString("MenuColor"));
                                return;
                            }
                        } else {
                            toast = Toast.makeText(host.activity, R.string.DIALOG_MESSAGE_301, Toast.LENGTH_LONG);
                        }
                    } else {
                        toast = Toast.makeText(host.activity, R.string.DIALOG_MESSAGE_300, Toast.LENGTH_LONG);
                    }
                } else {
                    host.progressDialog.dismiss();
                    int status = msg.arg1;
                    // A positive count attaches the adapters, selects the first option in each
                    // spinner and pre-fills the fax number from CreditFaxNo. For 0 or a negative
                    // count the spinners stay without adapters, so a later Send click stops at the
                    // selection check.
                    if (status >= 0) {
                        if (status != 0) {
                            host.licenseSpinner.setAdapter(host.licenseAdapter);
                            host.householdSpinner.setAdapter(host.householdAdapter);
                            host.licenseSpinner.setSelection(0);
                            host.householdSpinner.setSelection(0);
                            host.faxNoField.setText(host.creditData.getString("CreditFaxNo"));
                            return;
                        }
                        toast = Toast.makeText(host.activity, R.string.DIALOG_MESSAGE_301, Toast.LENGTH_LONG);
                    } else {
                        toast = Toast.makeText(host.activity, R.string.DIALOG_MESSAGE_300, Toast.LENGTH_LONG);
                    }
                }
                // Shared by the four toast branches; the success paths return before reaching it.
                toast.show();
            }
        }

        public CreditFaxHandler(CreditFaxFragment fragment) {
            this.fragment = new WeakReference<>(fragment);
        }
    }

 

    /**
     * A result of 0 from the success alert pops back stack entries synchronously until none are
     * left. The cast requires the host activity to be a CreditMain.
     */
    public AlertDialogView.AlertListener backListener = new AlertDialogView.AlertListener() {
        @Override
        public void onConfirm(int result) {
            if (result == 0) {
                FragmentManager manager = ((CreditMain) CreditFaxFragment.this.activity).getSupportFragmentManager();
                while (manager.getBackStackEntryCount() != 0) {
                    manager.popBackStackImmediate();
                }
            }
        }

        @Override
        public void onClose() {
        }
    };
}
