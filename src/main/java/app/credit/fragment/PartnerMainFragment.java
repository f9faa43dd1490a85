/*
 * Shows a partner's request summary with three image buttons that open detail screens. Every
 * onResume starts SummaryLoadTask, which calls the isp_PartnerReqSummary procedure through
 * ApiClient off the main thread, packs the first returned row into a Bundle and fills three groups
 * of text views. The member kind read from PrefsStore decides both the labels and which figures
 * appear, and which screen the first two buttons open. args is set in onCreate and userRole in
 * onCreateView, so both exist before onResume loads data.
 */
package app.credit.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.kbonly.PartnerConfirm;
import com.syvanor.mcarman.kbonly.PartnerFund;
import com.syvanor.mcarman.kbonly.PartnerRequest;

import app.ui.PrefsStore;
import app.ui.UiUtils;
import app.json.ViewUtils;
import app.net2.ApiClient;
import androidx.appcompat.app.AppCompatActivity;

import java.text.NumberFormat;

import org.json.JSONArray;
import org.json.JSONObject;

public class PartnerMainFragment extends Fragment {
    /**
     * Dispatches on the clicked view's id. For the first two buttons the member kind picks the
     * screen: "00001000" opens PartnerConfirm and "00002000" opens PartnerRequest, while any other
     * kind does nothing. The third button always opens PartnerFund, whatever the member kind.
     */
    public View.OnClickListener clickListener = (new View.OnClickListener() {
        @Override
        public void onClick(View view){

            Bundle menuBundle = new Bundle();

            if (view.getId() == priviRaButton.getId()) {
                // matches() must match the whole string, and the pattern holds only digits, so
                // this is an exact equality test on the stored member kind.
                if (userRole.getMemberKind().matches("00001000")) {
                    openConfirmScreen(PartnerMainFragment.this, view);
                } else if (userRole.getMemberKind().matches("00002000")) {
                    openRequestScreen(PartnerMainFragment.this, view);
                }
            } else if (view.getId() == giftButton.getId()) {
                if (userRole.getMemberKind().matches("00001000")) {
                    openConfirmScreen(PartnerMainFragment.this, view);
                } else if (userRole.getMemberKind().matches("00002000")) {
                    openRequestScreen(PartnerMainFragment.this, view);
                }
            } else if (view.getId() == buyMoneyButton.getId()) {
                // The menu keys are copied first so that the MenuTitle and GoodGbn put afterwards
                // replace any entries with the same key.
                UiUtils.copyMenuArgs(menuBundle, PartnerMainFragment.this.args);
                menuBundle.putString("MenuTitle", "매입자금 신청현황");
                menuBundle.putString("GoodGbn","매입");
                Intent intent = new Intent(activity, PartnerFund.class);
                intent.putExtras(menuBundle);
                startActivity(intent);
            }
        }
    });
    /**
     * Assigned in onCreateView; the click handlers compare against these ids, so clicks only work
     * once the view exists.
     */
    public ImageButton priviRaButton, giftButton, buyMoneyButton;

    public AppCompatActivity activity;
    public Bundle args = new Bundle();
    /**
     * Created in onCreateView and read again by the click handlers and by SummaryLoadTask when it
     * posts its result.
     */
    public PrefsStore userRole = null;
    public TextView chTitle2, chTitle3, chValue1, chValue2, chValue3;
    public TextView gsTitle2, gsTitle3, gsValue1, gsValue2, gsValue3;
    public TextView kbfValue1, kbfValue2;

    /**
     * Static helper that builds the extras for PartnerConfirm from the fragment's menu args, plus
     * a title and GoodGbn picked by which button was pressed. If the view matches none of the
     * three buttons, the activity still starts but without MenuTitle or GoodGbn.
     */
    public static void openConfirmScreen(PartnerMainFragment fragment, View view) {

        String goodgbn;
        Bundle menuBundle = new Bundle();
        UiUtils.copyMenuArgs(menuBundle, fragment.args);

        if (view.getId() == fragment.priviRaButton.getId()) {
            menuBundle.putString("MenuTitle", "동부화재포인트 신청현황");
            goodgbn="동부";
            menuBundle.putString("GoodGbn", goodgbn);
        } else if (view.getId() == fragment.giftButton.getId()) {
            menuBundle.putString("MenuTitle", "선물하기 신청현황");
            goodgbn="선물";
            menuBundle.putString("GoodGbn", goodgbn);
        } else if (view.getId() == fragment.buyMoneyButton.getId()) {
            menuBundle.putString("MenuTitle", "매입자금 신청현황");
            goodgbn="매입";
            menuBundle.putString("GoodGbn", goodgbn);
        }

        Intent intent = new Intent(fragment.activity, PartnerConfirm.class);
        intent.putExtras(menuBundle);
        fragment.startActivity(intent);
    }

    /**
     * Same bundle building as openConfirmScreen, but it starts PartnerRequest, so the two target
     * screens receive identical extras for the same button.
     */
    public static void openRequestScreen(PartnerMainFragment fragment, View view) {
        String goodgbn;
        Bundle menuBundle = new Bundle();
        UiUtils.copyMenuArgs(menuBundle, fragment.args);

        if (view.getId() == fragment.priviRaButton.getId()) {
            menuBundle.putString("MenuTitle", "동부화재포인트 신청현황");
            goodgbn="동부";
            menuBundle.putString("GoodGbn", goodgbn);
        } else if (view.getId() == fragment.giftButton.getId()) {
            menuBundle.putString("MenuTitle", "선물하기 신청현황");
            goodgbn="선물";
            menuBundle.putString("GoodGbn", goodgbn);
        } else if (view.getId() == fragment.buyMoneyButton.getId()) {
            menuBundle.putString("MenuTitle", "매입자금 신청현황");
            goodgbn="매입";
            menuBundle.putString("GoodGbn", goodgbn);
        }

        Intent intent = new Intent(fragment.activity, PartnerRequest.class);
        intent.putExtras(menuBundle);
        fragment.startActivity(intent);

    }

    /**
     * The parameter string is built by ViewUtils from userRole with "|:|" as the suffix. The
     * procedure name and the parameters travel as strArr[0] and strArr[1] to doInBackground.
     */
    public void loadSummary() {
        new SummaryLoadTask().execute("isp_PartnerReqSummary", ViewUtils.appendInfoAndSuffixToString(this.userRole, new StringBuilder(), "|:|"));
    }

    /**
     * Replaces the empty default Bundle with the arguments the fragment was created with; the
     * click helpers copy their menu keys from it.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.args = getArguments();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View layout = inflater.inflate(R.layout.ko_partnermainfragment, container, false);
        this.activity = (AppCompatActivity) getActivity();
        Toolbar toolbar = (Toolbar) this.activity.findViewById(R.id.toolbar);
        // userRole is created here, before onResume can run loadSummary, which needs it to build
        // the request parameters.
        this.userRole = new PrefsStore(this.activity.getApplicationContext());

        this.priviRaButton = (ImageButton) layout.findViewById(R.id.imagebutton_PartnerMainFragment_PriviRa);
        this.giftButton = (ImageButton) layout.findViewById(R.id.imagebutton_PartnerMainFragment_Gift);
        this.buyMoneyButton = (ImageButton) layout.findViewById(R.id.imagebutton_PartnerMainFragment_BuyMoney);


        priviRaButton.setOnClickListener(clickListener);
        giftButton.setOnClickListener(clickListener);
        buyMoneyButton.setOnClickListener(clickListener);

        this.chTitle2 = (TextView) layout.findViewById(R.id.textview_PartnerMainFragment_ChTitle2);
        this.chTitle3 = (TextView) layout.findViewById(R.id.textview_PartnerMainFragment_ChTitle3);
        this.chValue1 = (TextView) layout.findViewById(R.id.textview_PartnerMainFragment_ChValue1);
        this.chValue2 = (TextView) layout.findViewById(R.id.textview_PartnerMainFragment_ChValue2);
        this.chValue3 = (TextView) layout.findViewById(R.id.textview_PartnerMainFragment_ChValue3);

        this.gsTitle2 = (TextView) layout.findViewById(R.id.textview_PartnerMainFragment_GsTitle2);
        this.gsTitle3 = (TextView) layout.findViewById(R.id.textview_PartnerMainFragment_GsTitle3);
        this.gsValue1 = (TextView) layout.findViewById(R.id.textview_PartnerMainFragment_GsValue1);
        this.gsValue2 = (TextView) layout.findViewById(R.id.textview_PartnerMainFragment_GsValue2);
        this.gsValue3 = (TextView) layout.findViewById(R.id.textview_PartnerMainFragment_GsValue3);

        this.kbfValue1 = (TextView) layout.findViewById(R.id.textview_PartnerMainFragment_KBFValue1);
        this.kbfValue2 = (TextView) layout.findViewById(R.id.textview_PartnerMainFragment_KBFValue2);

        // Only the "00002000" kind is relabelled, because its second and third figures are counts
        // rather than points. Other kinds keep the titles from the layout.
        if (this.userRole.getMemberKind().matches("00002000")) {
            this.chTitle2.setText("승인건수");
            this.chTitle3.setText("한도초과");
            this.gsTitle2.setText("승인건수");
            this.gsTitle3.setText("한도초과");
        }

        return layout;
    }

    public void onDetach() {
        super.onDetach();
    }

    /**
     * Reloads on every resume, so returning from a detail screen refreshes the counts.
     */
    public void onResume() {
        loadSummary();
        super.onResume();
    }

    /**
     * Runs the summary request on a background thread and returns a Bundle whose int "errcode"
     * drives onPostExecute. A value of 1 means the figures are present, 0 means the call succeeded
     * but returned no rows, and -1 means the server reported an error or any exception occurred.
     */
    public class SummaryLoadTask extends AsyncTask<String, Void, Bundle> {

        public void onPreExecute() {
            super.onPreExecute();
        }

        public Bundle doInBackground(String... strArr) {
            String procedureName = strArr[0];
            String params = strArr[1];
            Bundle bundle = new Bundle();
            try {
                JSONObject response = ApiClient.fetchJsonObject(ApiClient.buildMobileUri(PartnerMainFragment.this.activity, procedureName, params));
                // The server's errcode is trimmed and must be exactly "0" to count as success; any
                // other code becomes -1.
                if (response.getString("errcode").trim().matches("0")) {
                    JSONArray rows = ApiClient.extractRssArray(response);
                    if (rows == null || rows.length() == 0) {
                        bundle.putInt("errcode", 0);
                    } else {
                        // Only the first row is read; each getInt throws if its key is missing or
                        // not numeric, and the catch below then turns that into -1.
                        JSONObject summary = rows.getJSONObject(0);
                        bundle.putInt("errcode", 1);
                        bundle.putInt("ChReqCnt", summary.getInt("chreqcnt"));
                        bundle.putInt("ChReqPoint", summary.getInt("chreqpoint"));
                        bundle.putInt("ChReMainPoint", summary.getInt("chremainpoint"));
                        bundle.putInt("ChConfirmCnt", summary.getInt("chconfirmcnt"));
                        bundle.putInt("ChCancelCnt", summary.getInt("chcancelcnt"));
                        bundle.putInt("GsReqCnt", summary.getInt("gsreqcnt"));
                        bundle.putInt("GsReqPoint", summary.getInt("gsreqpoint"));
                        bundle.putInt("GsReMainPoint", summary.getInt("gsremainpoint"));
                        bundle.putInt("GsConfirmCnt", summary.getInt("gsconfirmcnt"));
                        bundle.putInt("GsCancelCnt", summary.getInt("gscancelcnt"));
                        bundle.putInt("KbFreqCnt", summary.getInt("kbfreqcnt"));
                        bundle.putInt("KbFsendCnt", summary.getInt("kbfsendcnt"));
                    }
                } else {
                    bundle.putInt("errcode", -1);
                }
            } catch (Exception e) {
                // Catches everything, including network failures, a null response or JSON errors,
                // so onPostExecute always receives a Bundle with an errcode.
                bundle.putInt("errcode", -1);
            }
            return bundle;
        }

        /**
         * Runs on the UI thread. For a positive errcode, counts get the " 건" suffix and points get
         * " P", formatted with the default-locale NumberFormat; in an English locale, for example,
         * ChReMainPoint 15000 shows "15,000 P".
         */
        public void onPostExecute(Bundle result) {
            if (result.getInt("errcode") > 0) {
                NumberFormat decimalFormat = NumberFormat.getNumberInstance();
                PartnerMainFragment.this.chValue1.setText(ViewUtils.appendFormattedInteger(decimalFormat, result.getInt("ChReqCnt"), new StringBuilder(), " 건"));
                // For "00001000" the second and third fields show requested and remaining points.
                // For "00002000" they show confirmed and cancelled counts. Any other kind leaves
                // these fields unchanged.
                if (PartnerMainFragment.this.userRole.getMemberKind().matches("00001000")) {
                    PartnerMainFragment.this.chValue2.setText(ViewUtils.appendFormattedInteger(decimalFormat, result.getInt("ChReqPoint"), new StringBuilder(), " P"));
                    PartnerMainFragment.this.chValue3.setText(decimalFormat.format((long) result.getInt("ChReMainPoint")) + " P");
                } else if (PartnerMainFragment.this.userRole.getMemberKind().matches("00002000")) {
                    PartnerMainFragment.this.chValue2.setText(ViewUtils.appendFormattedInteger(decimalFormat, result.getInt("ChConfirmCnt"), new StringBuilder(), " 건"));
                    PartnerMainFragment.this.chValue3.setText(decimalFormat.format((long) result.getInt("ChCancelCnt")) + " 건");
                }

                PartnerMainFragment.this.gsValue1.setText(ViewUtils.appendFormattedInteger(decimalFormat, result.getInt("GsReqCnt"), new StringBuilder(), " 건"));
                if (PartnerMainFragment.this.userRole.getMemberKind().matches("00001000")) {
                    PartnerMainFragment.this.gsValue2.setText(ViewUtils.appendFormattedInteger(decimalFormat, result.getInt("GsReqPoint"), new StringBuilder(), " P"));
                    PartnerMainFragment.this.gsValue3.setText(decimalFormat.format((long) result.getInt("GsReMainPoint")) + " P");
                } else if (PartnerMainFragment.this.userRole.getMemberKind().matches("00002000")) {
                    PartnerMainFragment.this.gsValue2.setText(ViewUtils.appendFormattedInteger(decimalFormat, result.getInt("GsConfirmCnt"), new StringBuilder(), " 건"));
                    PartnerMainFragment.this.gsValue3.setText(decimalFormat.format((long) result.getInt("GsCancelCnt")) + " 건");
                }

                PartnerMainFragment.this.kbfValue1.setText(ViewUtils.appendFormattedInteger(decimalFormat, result.getInt("KbFreqCnt"), new StringBuilder(), " 건"));
                PartnerMainFragment.this.kbfValue2.setText(ViewUtils.appendFormattedInteger(decimalFormat, result.getInt("KbFsendCnt"), new StringBuilder(), " 건"));
            } else {
                // On failure or an empty result every field is reset to zero with the unit suffix
                // that matches the member kind, so stale figures from an earlier load are cleared.
                PartnerMainFragment.this.chValue1.setText("0 건");
                if (PartnerMainFragment.this.userRole.getMemberKind().matches("00001000")) {
                    PartnerMainFragment.this.chValue2.setText("0 P");
                    PartnerMainFragment.this.chValue3.setText("0 P");
                } else if (PartnerMainFragment.this.userRole.getMemberKind().matches("00002000")) {
                    PartnerMainFragment.this.chValue2.setText("0 건");
                    PartnerMainFragment.this.chValue3.setText("0 건");
                }

                PartnerMainFragment.this.gsValue1.setText("0 건");
                if (PartnerMainFragment.this.userRole.getMemberKind().matches("00001000")) {
                    PartnerMainFragment.this.gsValue2.setText("0 P");
                    PartnerMainFragment.this.gsValue3.setText("0 P");
                } else if (PartnerMainFragment.this.userRole.getMemberKind().matches("00002000")) {
                    PartnerMainFragment.this.gsValue2.setText("0 건");
                    PartnerMainFragment.this.gsValue3.setText("0 건");
                }

                PartnerMainFragment.this.kbfValue1.setText("0 건");
                PartnerMainFragment.this.kbfValue2.setText("0 건");
                // The toast appears only for -1. An empty result (0) shows the zeros silently.
                if (result.getInt("errcode") < 0) {
                    Toast.makeText(PartnerMainFragment.this.activity, "신청현황을 불러오지 못했습니다.", Toast.LENGTH_SHORT).show();
                }

            }
            super.onPostExecute(result);
        }
    }
}
