package app.albevo;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.dbcarhistory.DBPriviRaGift;

import app.ui.PrefsStore;
import app.ui.UiUtils;

import app.net2.ApiClient;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PriviRaGiftFragment extends Fragment {
    /**
     * Hosts the share page; it is set in onCreateView and used by UiHandler, UrlLoadTask and the
     * key handler.
     */
    public WebView shareWebView;
    /**
     * Holds the last ShareUrlTask started by a share button; it is replaced on every click.
     */
    public Runnable uriTask;
    public Button closeButton;
    public TextView dealerHandText;
    public TextView dbPointText;
    public TextView totalPointText;
    public ImageButton smsButton;
    public ImageButton talkButton;
    public ImageButton lineButton;
    /**
     * URL of the page most recently started, set in onPageStarted.
     */
    public String loadedUrl;

    public AppCompatActivity activity;
    /**
     * The empty default is replaced in onCreate by the fragment arguments. Afterwards it carries
     * request input (MobileIdx, sharegbn, sendgbn), parsed results (ErrCode, ErrMsg, DBPoint,
     * TotalPoint, DealerHand) and the built share "uri".
     */
    public Bundle params = new Bundle();

    public PrefsStore userSession = null;
    /**
     * Handler's no-argument constructor binds to the looper of the thread that constructs the
     * fragment, so ShareUrlTask's messages are handled on that thread.
     */
    public UiHandler uiHandler = new UiHandler(this);
    public ApiClient api = ApiClient.instance;
    /**
     * Bound to the main looper so that network callbacks arriving on OkHttp's worker thread can
     * post view updates.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Shared by onPageStarted, onPageFinished and UiHandler; it is set to null after each
     * dismissal so that a new dialog can be shown later.
     */
    public ProgressDialog progressDialog = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, since the fragment manager adds the returned view to
        // container itself.
        View contentView = inflater.inflate(R.layout.dc_dbcarhistorysendfragment, container, false);

        // 데이터소스 생성
        this.activity = (AppCompatActivity)this.getActivity();
        // activity must be set first, because the session store, the network callbacks and the
        // progress dialog all use it.
        this.userSession = new PrefsStore(this.activity.getApplicationContext());

        // 공통 인터페이스 컨트롤 생성
        this.dealerHandText = (TextView)contentView.findViewById(R.id.textView_DBPriviRaSendFragment_DealerHand);
        this.dbPointText = (TextView)contentView.findViewById(R.id.textView_DBPriviRaSendFragment_DBPoint);
        this.totalPointText = (TextView)contentView.findViewById(R.id.textView_DBPriviRaSendFragment_TotalPoint);
        this.smsButton = (ImageButton)contentView.findViewById(R.id.imageButton_DBPriviRaSendFragment_SMS);
        this.talkButton = (ImageButton)contentView.findViewById(R.id.imageButton_DBPriviRaSendFragment_Talk);
        this.lineButton = (ImageButton)contentView.findViewById(R.id.imageButton_DBPriviRaSendFragment_Line);

        // 이벤트 핸들러 등록
        this.smsButton.setOnClickListener(this.buttonClickListener);
        // One shared listener serves all four buttons; onClick tells them apart by view id.
        this.talkButton.setOnClickListener(this.buttonClickListener);
        this.lineButton.setOnClickListener(this.buttonClickListener);

        // 닫기 버튼 추가
        this.closeButton = (Button)contentView.findViewById(R.id.button_DBPriviRaSendFragment_Close);
        this.closeButton.setOnClickListener(this.buttonClickListener);

        // web view 생성하기
        this.shareWebView = (WebView) contentView.findViewById(R.id.webView_ShareSNS);
        // JavaScript is needed by the share page, and multiple-window support lets pages request
        // new windows, which reach ShareChromeClient.onCreateWindow.
        this.shareWebView.getSettings().setJavaScriptEnabled(true);
        this.shareWebView.getSettings().setSupportMultipleWindows(true);
        this.shareWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        // A transparent background lets the fragment's own layout show through the page.
        this.shareWebView.setBackgroundColor(Color.TRANSPARENT);
        this.shareWebView.setWebViewClient(new ShareWebViewClient());
        this.shareWebView.setWebChromeClient(new ShareChromeClient());

        return contentView;
    }

    // onResume
    @Override
    public void onResume() {
        super.onResume();

        // MobileIdx must be in params before the thread starts, because PointRequestThread
        // converts params to JSON; each resume sends a fresh request.
        this.params.putString("MobileIdx", this.userSession.getMobileIdx());
        new PointRequestThread(this).start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // onCreate runs before onCreateView and onResume, so the argument bundle replaces the
        // empty default params before anything writes to it.
        super.onCreate(savedInstanceState);

        // get arguments from parent
        this.params = this.getArguments();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    // 서버 응답 처리 콜백
    public final Callback apiCallback = new Callback() {
        // Called on OkHttp's worker thread, so the possibly blocking body read happens here and
        // only the parsing and display are posted to the main thread.
        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // json 문자열 생성
            final String strResult = response.body().string();
            String strUrl = ApiClient.host;

            // Views may only be touched on the main thread, so all result handling is posted to
            // mainHandler.
            PriviRaGiftFragment.this.mainHandler.post(new Runnable() {
                @Override
                public void run() {
            try {
                // 응답 결과 파싱하여 메모리에 읽기

                JSONObject jsonObj = new JSONObject(strResult);
                // JSONObject.getString throws JSONException when a key is missing, which sends
                // control to the catch below.
                String strErrCode = jsonObj.getString("errcode");
                PriviRaGiftFragment.this.params.putString("ErrCode", strErrCode == null ? "" : strErrCode);
                String strErrMsg = jsonObj.getString("errmsg");
                PriviRaGiftFragment.this.params.putString("ErrMsg", strErrMsg == null ? "" : strErrMsg);
                JSONArray jsonRss = ApiClient.extractRssArray(jsonObj);
                if (jsonRss != null && jsonRss.length() != 0) {
                    // Only the first rss element is read; for example
                    // {"dbpoint":1200,"totalpoint":5000} stores DBPoint 1200 and TotalPoint 5000.
                    JSONObject jsonDetail = jsonRss.getJSONObject(0);
                    // set data to bundle
                    PriviRaGiftFragment.this.params.putInt("DBPoint", jsonDetail.getInt("dbpoint"));
                    PriviRaGiftFragment.this.params.putInt("TotalPoint", jsonDetail.getInt("totalpoint"));
                    PriviRaGiftFragment.this.params.putString("DealerHand", jsonDetail.getString("dealerhand"));
                } else {
                    // An absent or empty rss array is handled the same way as a network error.
                    ApiClient.putNetworkError(PriviRaGiftFragment.this.params);
                }

            } catch (JSONException e) {
                // Malformed JSON, or any missing field, is also recorded through putNetworkError.
                ApiClient.putNetworkError(PriviRaGiftFragment.this.params);
            }

                    // Display depends on ErrCode alone: "0" shows the parsed values, and anything
                    // else, including a missing code, resets the views to empty text and zero
                    // points.
                    String strErrCode = PriviRaGiftFragment.this.params.getString("ErrCode");
                    strErrCode = strErrCode == null ? "" : strErrCode;
                    if (strErrCode.equals("0")) {
                        PriviRaGiftFragment.this.dealerHandText.setText(PriviRaGiftFragment.this.params.getString("DealerHand"));
                        // The formatter groups digits by locale, so 12345 becomes "12,345" in an
                        // English locale.
                        NumberFormat numberFormat = NumberFormat.getNumberInstance();
                        PriviRaGiftFragment.this.dbPointText.setText(numberFormat.format(PriviRaGiftFragment.this.params.getInt("DBPoint")));
                        PriviRaGiftFragment.this.totalPointText.setText(numberFormat.format(PriviRaGiftFragment.this.params.getInt("TotalPoint")));
                    } else {
                        PriviRaGiftFragment.this.dealerHandText.setText("");
                        PriviRaGiftFragment.this.dbPointText.setText("0");
                        PriviRaGiftFragment.this.totalPointText.setText("0");
                    }
                }
            });
        }

        // Connection failures leave params untouched and only show an alert, built by
        // networkErrorMessage with the key "PriviRaTempSum" and posted to the main thread.
        @Override
        public void onFailure(Call call, IOException ioException) {
            // 접속 실패 - 에러 메시지 표시
            PriviRaGiftFragment.this.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    String networkErrStr = ApiClient.networkErrorMessage("PriviRaTempSum");
                    UiUtils.showAlert(networkErrStr, PriviRaGiftFragment.this.activity);
                }
            });
        }
    };

    public View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Buttons are matched by comparing ids with the stored fields, so each button needs a
            // distinct id in the layout.
            if (v.getId() == PriviRaGiftFragment.this.smsButton.getId()) {
                // Opens a messaging composer whose text comes from the sms_body extra; no
                // recipient is set.
                Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                smsIntent.putExtra("sms_body", "[오토앱] 예시금융 사고이력포인트 선물이 전송되었습니다. 오토앱 사고이력 조회메뉴에서 포인트를 확인하세요.");
                smsIntent.setType("vnd.android-dir/mms-sms");
                PriviRaGiftFragment.this.startActivity(smsIntent);
            } else if (v.getId() == PriviRaGiftFragment.this.talkButton.getId()) {
                // 공유 URL 생성 작업 실행
                PriviRaGiftFragment.this.params.putString("sharegbn", "gift");
                // sharegbn and sendgbn must be written before the task starts, because
                // buildShareUri reads them into the Gbn and SendGbn query parameters.
                PriviRaGiftFragment.this.params.putString("sendgbn", "kakaotalk");
                PriviRaGiftFragment.this.uriTask = new ShareUrlTask(PriviRaGiftFragment.this);
                // Each click starts a new thread; buildShareUri runs off the main thread and
                // reports back through uiHandler.
                Thread t = new Thread(null, PriviRaGiftFragment.this.uriTask, "viewWebDetail_Background");
                t.start();
            } else if (v.getId() == PriviRaGiftFragment.this.lineButton.getId()) {
                //Line URL Link 부분
                PriviRaGiftFragment.this.params.putString("sharegbn", "gift");
                // Follows the same flow as the talk button and differs only in sendgbn.
                PriviRaGiftFragment.this.params.putString("sendgbn", "line");
                PriviRaGiftFragment.this.uriTask = new ShareUrlTask(PriviRaGiftFragment.this);
                Thread t = new Thread(null, PriviRaGiftFragment.this.uriTask, "viewWebDetail_Background");
                t.start();
            } else if (v.getId() == PriviRaGiftFragment.this.closeButton.getId()) {
                Bundle data = new Bundle();
                // Carries the menu arguments back. CLEAR_TOP finishes every activity above an
                // existing DBPriviRaGift in the task before it is shown.
                UiUtils.copyMenuArgs(data, PriviRaGiftFragment.this.params);
                // Set after copyMenuArgs so that this title replaces any MenuTitle copied from
                // params.
                data.putString("MenuTitle", "사고이력조회P 선물");
                Intent menuIntent = new Intent(PriviRaGiftFragment.this.getActivity(), DBPriviRaGift.class);
                menuIntent.putExtras(data);
                menuIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PriviRaGiftFragment.this.startActivity(menuIntent);
            }
        }
    };

    // 공유 URL 생성 결과를 처리하는 핸들러
    public static class UiHandler extends Handler {

        /**
         * The weak reference lets a queued message outlive the fragment without keeping it alive;
         * once the reference is cleared, the message does nothing.
         */
        public final WeakReference<PriviRaGiftFragment> fragmentRef;
        public UiHandler(PriviRaGiftFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            PriviRaGiftFragment fragment = fragmentRef.get();

            if (fragment != null) {
                // Any showing progress dialog is closed before the result is reported.
                if (fragment.progressDialog != null && fragment.progressDialog.isShowing()) {
                    fragment.progressDialog.dismiss();
                    fragment.progressDialog = null;
                }
                // ShareUrlTask sends arg1 -1 on failure and 1 on success.
                if (msg.arg1 < 0) {
                    Toast.makeText(fragment.activity, "조회중 에러 발생했습니다.\n다시 조회하시기 바랍니다." , Toast.LENGTH_LONG).show();
                } else {
                    // Posting to the WebView queues the load on the UI thread after any pending
                    // view work.
                    fragment.shareWebView.post(new UrlLoadTask(fragment));
                }
            }
        }
    };

    /**
     * Builds the share URI from sharegbn and sendgbn. For example, sharegbn "gift" and sendgbn
     * "line" become Gbn=gift and SendGbn=line on the v5/share/dbcarhistory.asp path, and the
     * string is stored under "uri". It runs on a ShareUrlTask thread, lets exceptions propagate to
     * that task, and returns 1 whenever it completes.
     */
    public static int buildShareUri(PriviRaGiftFragment frag) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("Gbn", frag.params.getString("sharegbn")));
        params.add(new BasicNameValuePair("SendGbn", frag.params.getString("sendgbn")));
        URI uri = ApiClient.buildUri(frag.activity, "v5/share/dbcarhistory.asp", params);
        frag.params.putString("uri", uri.toString());
        return 1;
    }

    /**
     * An inner class, so that it can reach the fragment's WebView, progress dialog and loadedUrl.
     */
    public class ShareWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideKeyEvent(WebView webView, KeyEvent keyEvent) {
            /*
                    BACK: keyCode=4, keyEvent.action=0
                    BACK: KEYUP keyCode=4, keyEvent.action=1
                    HOME: keyEvent.action=0, keyEvent.keyCode=3
                    HOME: keyEvent.action=1, keyEvent.keyCode=3
                    SEARCH: keyCode=84, keyEvent.action=0
                    LEFT: keyCode=21, keyEvent.action=0
                    RIGHT: keyCode=22, keyEvent.action=0
                    MENU: keyCode=82, keyEvent.action=0
                    MENU: keyCode=82, keyEvent.action=1
            */
            int keyCode = keyEvent.getKeyCode();
            // DPAD left and right step back and forward through the WebView's history when
            // possible; returning true consumes the key, and false leaves it to the WebView.
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && PriviRaGiftFragment.this.shareWebView.canGoBack()) {
                PriviRaGiftFragment.this.shareWebView.goBack();
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && PriviRaGiftFragment.this.shareWebView.canGoForward()){
                PriviRaGiftFragment.this.shareWebView.goForward();
                return true;
            }
            return false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {

            //intent로 들어오는 경우 처리
            if (url.startsWith("intent:kakaolink:")) {
                // 7 is the length of "intent:", so "intent:kakaolink:abc#Intent;package=p;end;"
                // yields the scheme "kakaolink:abc"; without "#Intent;" the URL is left to the
                // WebView.
                int startIdx = 7, endIdx = url.indexOf("#Intent;");
                if (endIdx < 0) {
                    return false;
                }
                String scheme = url.substring(startIdx, endIdx);
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(scheme));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    int idxPkgBegin = endIdx + "#Intent;".length();
                    int idxPkgEnd = url.indexOf(";end;");
                    String packageName = url.substring(idxPkgBegin, idxPkgEnd < 0 ? url.length() : idxPkgEnd)
                            .replace("package=", "");
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                    startActivity(intent);
                }
                return true;
            }

            //scheme 로 들어오는 경우 처리
            if (url.startsWith("kakaolink:")) {
                // Loading stops first so that the WebView does not try the custom scheme itself,
                // and the whole URL is handed to the system unchanged.
                webView.stopLoading();
                int endIdx = url.indexOf("#Intent;");
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    int idxPkgBegin = endIdx + "#Intent;".length();
                    int idxPkgEnd = url.indexOf(";end;");
                    String packageName = url.substring(idxPkgBegin, idxPkgEnd < 0 ? url.length() : idxPkgEnd)
                            .replace("package=", "");
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                    startActivity(intent);
                }
                return true;
            }

            if(url.startsWith("http://line.me"))
                return false;

            if (url.startsWith("intent://msg/text")) {
                webView.stopLoading();
                if (!"".equals(PriviRaGiftFragment.this.loadedUrl)) {
                    url = url.replace("intent://", "line://");
                    int start = url.indexOf("#Intent;");
                    if (start < 0) start = url.length();
                    String scheme = url.substring(0, start);
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(scheme));
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // The fallback takes the package from "package=" up to ";end" and strips
                        // the "package=" prefix.
                        int startIdx = url.indexOf("package=");
                        int endIdx = url.indexOf(";end");
                        String packageName = url.substring(startIdx, endIdx < 0 ? url.length() : endIdx)
                                .replace("package=", "");
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                        startActivity(intent);
                    }
                }
                return true;
            }

            // Keeps other URLs inside this WebView.
            webView.loadUrl(url);
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Records every started URL and shows a cancelable, indeterminate progress dialog
            // unless one is already showing, so redirects do not stack dialogs.
            PriviRaGiftFragment.this.loadedUrl = url;
            if (PriviRaGiftFragment.this.progressDialog == null || !PriviRaGiftFragment.this.progressDialog.isShowing()) {
                PriviRaGiftFragment.this.progressDialog = ProgressDialog.show(PriviRaGiftFragment.this.activity, null, null, true, true, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface di) {
                        di.dismiss();
                    }
                });
                // The custom layout replaces the default dialog content, and the transparent
                // window background leaves only that layout visible.
                PriviRaGiftFragment.this.progressDialog.setContentView(R.layout.co_dialogprogress);
                PriviRaGiftFragment.this.progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Clears the field after dismissing, so the next page start can open a fresh dialog.
            if (PriviRaGiftFragment.this.progressDialog != null && PriviRaGiftFragment.this.progressDialog.isShowing()) {
                PriviRaGiftFragment.this.progressDialog.dismiss();
                PriviRaGiftFragment.this.progressDialog = null;
            }
        }
    };

    /**
     * Hands new windows a fresh WebView and answers JavaScript dialogs without showing them.
     */
    public class ShareChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
        }

        @Override
        public boolean onCreateWindow(WebView webView, boolean dialog, boolean userGesture, Message resultMsg) {
            // The new WebView is passed back through the WebViewTransport, and sendToTarget
            // delivers it so the requested window loads there.
            WebView newWebView = new WebView(webView.getContext());
            WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
            transport.setWebView(newWebView);
            resultMsg.sendToTarget();
            return true;
        }

        @Override
        public boolean onJsAlert(WebView webView, String url, final String message, JsResult result) {
            // Alerts are confirmed at once without showing the message, so page scripts continue
            // without waiting.
            result.confirm();
            return true;
        }
        @Override
        public boolean onJsConfirm(WebView webView, String url, final String message, JsResult result) {
            // Confirm dialogs are always answered as cancelled, so scripts receive false.
            result.cancel();
            return true;
        }
    }

}
