/*
 * Shows one used coupon's details and lets the user resend or cancel it. onCreateView fills the
 * text views from the arguments and starts UseDetailFetcher on a thread. fetchUseDetail copies the
 * server's fields into args, and UiHandler's arg2 1 branch shows them. A button's dialog choice
 * reaches startIssue, which runs issueCoupon on another thread; on success UiHandler's arg2 2
 * branch builds a request from args and starts IssueTask, whose result either shows an alert or
 * pops the back stack. The args bundle is the shared state: background threads write keys before
 * sending a message, and the handler reads them afterwards.
 */
package app.zalnotra;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.zalnotra.ZalnoTraList;

import app.image.ImageDownloader;
import app.json.ViewUtils;
import app.net2.ApiClient;
import app.ui.UiUtils;
import app.ui.TaggedConfirmDialog;
import app.ui.PrefsStore;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZalnoTraListDetailFragment extends Fragment {

    public AppCompatActivity activity;
    /**
     * onCreate replaces this with getArguments(), so the fragment must be given setArguments
     * before it is added. The bundle then holds the caller's keys plus those written by the fetch
     * and issue steps.
     */
    public Bundle args = new Bundle();
    public PrefsStore userInfo = null;

    public Button sendButton, cancelButton;
    public TextView messageView, priceView;
    public ImageView goodImageView;
    public TextView titleView, line1View, line2View, line3View;
    public static final int DEFAULT_ARG = 0;


    /**
     * Built with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that constructs the fragment; the background runnables send their results through it.
     */
    public final UiHandler handler = new UiHandler(this);
    public Runnable fetchTask;
    public Runnable issueTask;

    /* Thread Target */
    public static int fetchUseDetail(ZalnoTraListDetailFragment f) throws JSONException {

        StringBuilder params = new StringBuilder();
        // The request parameter string is built from the GoodUseID argument, with "|:|" as the
        // field separator.
        String paramString = ViewUtils.appendBundleValueWithSuffix(f.args, "GoodUseID", params, "|:|");
        // GoodUseID

        URI uri = ApiClient.buildMobileUri(f.activity, "isp_ZalnoTraUseListDetail", paramString);
        JSONObject obj = ApiClient.fetchJsonObject(uri);

        // There are three outcomes. If errcode is "0" and at least one rss row comes back, the row
        // is copied into args and the method returns 1. If errcode is "0" and no row comes back,
        // it returns 0. Any other errcode toasts errmsg and returns -1. UiHandler treats both 0
        // and -1 as failure.
        if(ViewUtils.jsonValueMatches(obj,"errcode", "0")) {

            JSONArray rssArray = ApiClient.extractRssArray(obj);

            if(! (rssArray == null || rssArray.length() == 0)) {

                // Only the first row is used.
                JSONObject jsonObj = rssArray.getJSONObject(DEFAULT_ARG);

                // Readers of these keys: UiHandler reads UseQty and Message, and issueCoupon reads
                // ItemCode, CouponID, CustHand and Message.
                ViewUtils.putTrimmedJsonString(jsonObj, "useqty", f.args, "UseQty");
                ViewUtils.putTrimmedJsonString(jsonObj, "itemmessage", f.args, "Message");
                ViewUtils.putTrimmedJsonString(jsonObj, "couponid", f.args, "CouponID");
                ViewUtils.putTrimmedJsonString(jsonObj, "itemcode", f.args, "ItemCode");
                ViewUtils.putTrimmedJsonString(jsonObj, "custhand",f.args,"CustHand");

                return 1;
            }

        } else {
            ViewUtils.showTrimmedJsonToast(obj, "errmsg", f.activity, Toast.LENGTH_LONG);
            return -1;
        }

        return 0;
    }

    @SneakyThrows
    public static int issueCoupon(ZalnoTraListDetailFragment f, String gbn) {

        JSONObject jsonObj;
        List<NameValuePair> params = new ArrayList<>();

        // gbn is the IssueGbn value chosen in confirmListener. These literals contain no regex
        // metacharacters, so matches is an exact string comparison. An unrecognised gbn leaves
        // params empty.
        if (gbn.matches("재발송")) {

            // Resend request: the coupon identity comes from the detail fetch, the recipient from
            // CustHand, and the sender number and title name from the stored user info.
            params.add(new BasicNameValuePair("Ecd", "CouponSend"));
            params.add(new BasicNameValuePair("CmpCode", "YOUR_CMP_CODE"));
            params.add(new BasicNameValuePair("ReSend_Cd", "2"));
            params.add(new BasicNameValuePair("Issu_Req_Val", f.args.getString("ItemCode")));
            params.add(new BasicNameValuePair("Cupn_No", f.args.getString("CouponID")));
            params.add(new BasicNameValuePair("Rcvr_Telno", f.args.getString("CustHand" )));
            params.add(new BasicNameValuePair("Sndr_Telno", f.userInfo.getMobileNo()));

            String title = f.userInfo.getUsername() + "님이 보낸 모바일 쿠폰" ;

            params.add(new BasicNameValuePair("Title", title));
            params.add(new BasicNameValuePair("Body_Top_Add_Msg", f.args.getString("Message")));
            params.add(new BasicNameValuePair("Send_Req_Dt", ""));

        } else if (gbn.matches("환불")) {

            // The cancel request carries only the item code and the coupon id.
            params.add(new BasicNameValuePair("ecd", "CouponCancel"));
            params.add(new BasicNameValuePair("CmpCode", "YOUR_CMP_CODE"));
            params.add(new BasicNameValuePair("Issu_Req_Val", f.args.getString("ItemCode")));
            params.add(new BasicNameValuePair("Cupn_No", f.args.getString("CouponID")));

        }

        URI uri = ApiClient.buildHttpsUri("netraapi.g72.biz", "ZalnoTra/couponIssue.aspx", params);
        jsonObj = ApiClient.fetchJsonObject(uri);

        int rc = 0;
        // This service signals success with errcode "00000", not the "0" used by the mobile
        // endpoints. rc stays 0 when the code matches but no rss row returns; UiHandler then
        // toasts ErrMsg if it is set, or else DIALOG_MESSAGE_901.
        if(ViewUtils.jsonValueMatches(jsonObj, "errcode", "00000")) {
            JSONArray rssArray = ApiClient.extractRssArray(jsonObj);

            if(! (rssArray == null || rssArray.length() == 0)) {
                JSONObject rssObj = rssArray.getJSONObject(DEFAULT_ARG);

                // EncOut is sent as the last field of the isp_ZalnoTraGoodUseIssue request once
                // the handler sees rc 1.
                ViewUtils.putTrimmedJsonString(rssObj, "encout", f.args,"EncOut");

                rc = 1;
            }
        } else {
            // Stored for UiHandler's failure branch, which toasts it when it is non-empty.
            ViewUtils.putTrimmedJsonString(jsonObj, "errmsg", f.args,"ErrMsg");
            rc = -1;
        }
        return rc;
    }

    /**
     * Static, and holds the fragment only through a weak reference, so pending messages do not
     * keep the fragment reachable. Messages that arrive after the fragment is collected are
     * ignored.
     */
    public static class UiHandler extends Handler {
        public final WeakReference<ZalnoTraListDetailFragment> fragmentRef;

        public UiHandler(ZalnoTraListDetailFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }
        @Override
        public void handleMessage(Message msg) {
            ZalnoTraListDetailFragment f = fragmentRef.get();

            if(f != null) {
                // Every message marks the end of a background step, so the progress shown by
                // onCreateView or startIssue is dismissed first.
                UiUtils.dismissProgressDelayed();

                // arg2 tells which background job finished: 1 = detail fetch, 2 = coupon issue
                switch (msg.arg2) {
                    case 1:
                        // Example: UseQty "12000" is parsed to 12000 and shown as "12,000P" in a
                        // locale that groups digits by thousands.
                        if (msg.arg1 > 0) {
                            NumberFormat numberFormat = NumberFormat.getNumberInstance();
                            f.priceView.setText(numberFormat.format(Integer.valueOf(f.args.getString("UseQty")))+"P");
                            f.messageView.setText(f.args.getString("Message"));
                        } else {
                            Toast.makeText(f.activity, R.string.DIALOG_MESSAGE_901, Toast.LENGTH_LONG).show();
                        }
                        break;
                    case 2:
                        if(msg.arg1 > 0) {

                            // The issue request consists of the user info fields, then GoodUseID,
                            // IssueGbn and EncOut, each followed by "|:|". IssueTask sends it to
                            // isp_ZalnoTraGoodUseIssue.
                            StringBuilder params = new StringBuilder();
                            ViewUtils.appendInfoAndSuffix(f.userInfo, params, "|:|");
                            params.append(UiUtils.nullToEmpty(f.args.getString("GoodUseID"))).append("|:|");
                            ViewUtils.appendBundleString(f.args, "IssueGbn", params, "|:|");
                            String text = ViewUtils.appendBundleValueWithSuffix(f.args, "EncOut", params, "|:|");
                            (f.new IssueTask()).execute("isp_ZalnoTraGoodUseIssue", text);
                        } else {
                            String errMsg = f.args.getString("ErrMsg");
                            if(errMsg != null && !errMsg.matches("")) {
                                Toast.makeText(f.activity, errMsg, Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(f.activity, R.string.DIALOG_MESSAGE_901, Toast.LENGTH_LONG).show();
                            }
                        }
                        break;

                }
            }
        }

    }

    /**
     * Receives the dialog choice. Result 0 (the send button's id) maps to 재발송 and result 1 (the
     * cancel button's id) maps to 환불. The choice is stored as IssueGbn because UiHandler's
     * coupon-issue branch reads it back when it builds the request. A declined dialog or any other
     * result does nothing.
     */
    public TaggedConfirmDialog.ConfirmCallback confirmListener = new TaggedConfirmDialog.ConfirmCallback() {
        @Override
        public void onResult(Boolean check, int result) {
            if (check) {
                String gbn = "";
                if(result==0) {
                    gbn = "재발송";
                    args.putString("IssueGbn", gbn);
                } else if(result==1) {
                    gbn = "환불";
                    args.putString("IssueGbn", gbn);
                } else {
                    return;
                }

                startIssue(gbn);
            }

        }

        @Override
        public void onClose() {

        }
    };

    /**
     * The last step of an issue: it sends the isp_ZalnoTraGoodUseIssue request on the AsyncTask's
     * worker thread and turns the returned errcode into a UI outcome.
     */
    public class IssueTask extends AsyncTask<String, Void, Integer> {
        IssueTask() { }

        @Override
        public void onPreExecute() {
            UiUtils.showProgress(activity);
            super.onPreExecute();
        }

        @Override
        public Integer doInBackground(String... urls) {
            // Starts at -1, so any exception, including a missing or non-numeric errcode, yields
            // the generic error alert.
            int rc = -1;
            try {
                URI uri = ApiClient.buildMobileUri(activity, urls[0], urls[1]);
                JSONObject obj = ApiClient.fetchJsonObject(uri);

                // errcode "0" with no rss rows is treated as failure (-1). Otherwise the numeric
                // errcode itself becomes the result and errmsg is kept for display. Example: "0"
                // with rows returns 0, and "3" returns 3.
                if(obj.getString("errcode").trim().matches("0")) {
                    JSONArray rssArray = ApiClient.extractRssArray(obj);
                    if(rssArray == null || rssArray.length() == 0) {
                        return -1;
                    }
                }

                args.putString("ErrMsg", obj.getString("errmsg"));

                rc = Integer.valueOf(obj.getString("errcode").trim());

            } catch (Exception e) {
                return rc;
            }
            return rc;
        }

        @Override
        public void onPostExecute(Integer result) {
            UiUtils.dismissProgressDelayed();

            // A negative result shows the generic message; a positive one shows the server's
            // errmsg. Zero is success: every back-stack entry is popped, which removes this detail
            // screen.
            if(result < 0) {
                UiUtils.showAlertDialogRes(R.string.DIALOG_MESSAGE_901, args.getString("MenuTitle"), activity, args.getString("MenuColor"));
            } else if(result == 0) {
                FragmentManager fm = ((ZalnoTraList)activity).getSupportFragmentManager();
                // popBackStackImmediate runs synchronously, so the entry count drops on each pass
                // and the loop ends.
                while(fm.getBackStackEntryCount() != 0)
                    fm.popBackStackImmediate();
            } else {
                UiUtils.showAlertDialog(args.getString("ErrMsg"), args.getString("MenuTitle"), activity, args.getString("MenuColor"));

            }

            super.onPostExecute(result);
        }

    }

    /**
     * Downloads one bitmap on the task's worker thread and puts it into the view on the main
     * thread.
     */
    public class ImageLoadTask extends AsyncTask<String, Object, Bitmap> {
        /**
         * Held weakly so a finished download does not keep a detached view alive; if the view is
         * gone, the result is dropped.
         */
        public final WeakReference<ImageView> imageViewRef;

        public ImageLoadTask(ImageView imageView, int unused) {
            imageViewRef = new WeakReference<>(imageView);
        }

        @Override
        public Bitmap doInBackground(String... url) {
            return ImageDownloader.downloadBitmap(url[0]);
        }

        @Override
        public void onPostExecute(Bitmap bitmap) {
            // A cancelled task is treated like a failed download, so both cases show the
            // placeholder drawable.
            if (isCancelled()) {
                bitmap = null;
            }

            if(imageViewRef != null) {
                ImageView imageView = imageViewRef.get();
                if(imageView != null) {
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                    } else {
                        ViewUtils.setImageFromResource(imageView, R.drawable.co_noimage_zalnotra);
                    }

                }
            }
        }
    }

    /**
     * Maps the two buttons to dialog ids: 0 for resend and 1 for cancel. confirmListener later
     * receives these ids as result. Taps from any other view are ignored.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            TaggedConfirmDialog dialog;

            if (v.getId() == sendButton.getId()) {
                dialog = new TaggedConfirmDialog(activity, "쿠폰을 재발송합니다.\n재발송시마다 100P가 차감됩니다.",
                        args.getString("MenuTitle"), args.getString("MenuColor"), 0);

            } else if (v.getId() == cancelButton.getId()) {
                dialog = new TaggedConfirmDialog(activity, "발행된 쿠폰을 취소합니다.\n진행하시겠습니까?",
                        args.getString("MenuTitle"), args.getString("MenuColor"), 1);

            } else {
                return;
            }

            dialog.callback = confirmListener;
        }
    };

    /**
     * Makes the image square by setting its height to its current width, then downloads GoodImgURL
     * only when a non-empty URL was passed. onResume posts it 500 ms late, so the width is read
     * after the view has had time to be laid out.
     */
    private Runnable imageLoadRunnable = new Runnable() {
        public void run() {

            android.view.ViewGroup.LayoutParams params;
            params = goodImageView.getLayoutParams();

            params.height = goodImageView.getWidth();
            goodImageView.requestLayout();

            String url = UiUtils.nullToEmpty(args.getString("GoodImgURL"));

            if (!url.matches("")) {
                new ImageLoadTask(goodImageView, 0).execute(args.getString("GoodImgURL"));
            }
        }
    };

    /**
     * The framework needs a public no-argument constructor to recreate a fragment; data arrives
     * through setArguments instead.
     */
    public ZalnoTraListDetailFragment() {
        /* Intentionally Blank */
    }

    /* Fragment Overrides */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {

        View layout = inflater.inflate(R.layout.gs_giftshoplistdetailfragment, container, false);

        activity = (AppCompatActivity)getActivity();

        Toolbar mToolbar = activity.findViewById(R.id.toolbar);

        userInfo = new PrefsStore(activity.getApplicationContext());

        goodImageView = layout.findViewById(R.id.imageview_ZalnoTraListDetailFragment_GoodImage);

        titleView = layout.findViewById(R.id.textview_ZalnoTraListDetailFragment_Title);
        line1View = layout.findViewById(R.id.textview_ZalnoTraListDetailFragment_Line1);
        line2View = layout.findViewById(R.id.textview_ZalnoTraListDetailFragment_Line2);
        line3View = layout.findViewById(R.id.textview_ZalnoTraListDetailFragment_Line3);

        // Title and Line1 to Line3 come straight from the list screen's arguments. The price and
        // message views stay empty until the detail fetch completes.
        titleView.setText(args.getString("Title"));
        line1View.setText(args.getString("Line1"));
        line2View.setText(args.getString("Line2"));
        line3View.setText(args.getString("Line3"));

        priceView = layout.findViewById(R.id.textview_ZalnoTraListDetailFragment_Price);
        messageView = layout.findViewById(R.id.textview_ZalnoTraListDetailFragment_Message);
        sendButton = layout.findViewById(R.id.button_ZalnoTraListDetailFragment_Send);
        cancelButton = layout.findViewById(R.id.button_ZalnoTraListDetailFragment_Cancel);

        ViewUtils.setButtonBackgroundFromBundle(args, "MenuColorText", cancelButton);

        sendButton.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);

        sendButton.setVisibility(View.GONE);

        // Each time the view is created, a new fetch thread starts with its own progress
        // indicator. UiHandler's arg2 1 branch dismisses the progress and fills priceView and
        // messageView.
        fetchTask = new UseDetailFetcher(this);
        Thread thread = new Thread(null, fetchTask, "viewUseListDetail_Background");
        thread.start();

        UiUtils.showProgress(activity);

        return layout;
    }

    /**
     * Runs issueCoupon on a new thread and reports to handler with arg2 2, sending -1 and the
     * exception text on failure; the handler dismisses the progress shown here.
     */
    public void startIssue(String gbn) {

        if(!activity.isFinishing()) {
            UiUtils.showProgress(activity);
        }

        issueTask = new Runnable() {
            @Override
            public void run() {

                int rc;
                try {

                    rc = issueCoupon(ZalnoTraListDetailFragment.this, gbn);

                } catch (Exception e) {

                    Message msg = Message.obtain();
                    msg.arg1 = -1;
                    msg.arg2 = 2;
                    msg.obj = e.getMessage();
                    handler.sendMessage(msg);

                    return;

                }

                Message msg = Message.obtain();
                msg.arg1 = rc;
                msg.arg2 = 2;
                handler.sendMessage(msg);
            }
        };

        Thread thread = new Thread(null, issueTask, "viewCouponIssue_Background");
        thread.start();

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Overwrites the field's empty default, so every later args read depends on the caller
        // having set arguments.
        args = getArguments();

    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    @Override
    public void onResume() {
        Handler myHandler = new Handler();

        // Posted to a Handler bound to the main looper, because imageLoadRunnable touches views.
        myHandler.postDelayed(imageLoadRunnable, 500);

        super.onResume();
    }


}
