/*
 * Shows one web page inside a WebView and turns messages from that page into native navigation.
 * onCreateView sets up the view, installs a JavaScript bridge named PBApp with page and chrome
 * clients, shows progress and starts loadRunnable on a new thread. UiHandler posts LoadUrlRunnable
 * to the view when a message with arg2 of 1 carries a non-negative arg1. resolveUri stores the
 * start address as the "uri" argument, and isPageFromStartHost compares that value with pageUrl
 * before the bridge acts. Page alerts and confirms appear as native dialogs, and their listeners
 * settle each JsResult.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.net2.ApiClient;

import androidx.appcompat.app.AppCompatActivity;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.carsearch.CarDetail;
import com.syvanor.mcarman.carsearch.CarList;
import com.syvanor.mcarman.carsearch.EmpCarList;
import com.syvanor.mcarman.newcarprice.NewCarDetail;

import app.json.ViewUtils;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class CarInfoWebFragment extends Fragment {
    /**
     * Set from getActivity() in onCreateView and null before that; the bridge casts it to
     * CarDetail or NewCarDetail depending on the page title.
     */
    public AppCompatActivity activity;
    public WebView webView;
    public Runnable loadRunnable;
    /**
     * Replaced in onCreate by getArguments(), which can be null; resolveUri also writes "Title"
     * and "uri" back into it, so later readers see those normalized values.
     */
    public Bundle arguments = new Bundle();
    /**
     * Created with the fragment, so it is bound to the looper of the thread that constructs the
     * fragment, and it holds the fragment only weakly.
     */
    public UiHandler handler = new UiHandler(this);
    /**
     * Written by PageClient.onPageStarted on the UI thread and read by the bridge on the WebView's
     * JavaScript thread, hence volatile.
     */
    private volatile String pageUrl;

    public static final int DEFAULT_INDEX = 0;

    /**
     * Every path settles the JsResult exactly once; closing the dialog counts as cancel, so the
     * page's confirm() returns false unless the user answers yes.
     */
    public ConfirmDialog.ConfirmListener confirmListener = new ConfirmDialog.ConfirmListener() {
        @Override
        public void onClose(final JsResult jsResult) {
            jsResult.cancel();
        }

        @Override
        public void onAnswer(final Boolean resultValue, final JsResult jsResult) {
            if (resultValue) {
                jsResult.confirm();
            } else {
                jsResult.cancel();
            }
        }
    };

    /**
     * Closing the alert without pressing its button still cancels the result, so the waiting page
     * script is released.
     */
    public CoAlertDialog.CoDialogListener alertListener = new CoAlertDialog.CoDialogListener() {
        @Override
        public void onClose(final JsResult jsResult) {
            jsResult.cancel();
        }

        @Override
        public void onConfirm(final JsResult jsResult) {
            jsResult.confirm();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.co_webscrollfragment, container, false);
        activity = (AppCompatActivity) getActivity();

        activity.getApplicationContext().getSharedPreferences("MCarManPref", Context.MODE_PRIVATE).edit();
        webView = view.findViewById(R.id.webView_WebScrollFragment);

        // JavaScript must be on for the page to reach the PBApp bridge registered below.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setBackgroundColor(Color.TRANSPARENT);

        // Mixed-content settings exist from Lollipop on; compatibility mode lets a secure page
        // load some insecure subresources instead of blocking all of them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        webView.addJavascriptInterface(new JsBridge(activity), "PBApp"); // 페이지의 자바스크립트 코드에서 접근할 수 있도록 자바 브릿지 작성된 클래스 주입한다.
        webView.setWebChromeClient(new WebChromeListener());
        webView.setWebViewClient(new PageClient());

        // Returning false consumes nothing, so every touch still reaches the WebView's own
        // handling.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        // Progress is shown before the load thread starts; onPageFinished, onProgressChanged at
        // 100 and UiHandler's error path dismiss it.
        UiUtils.showProgress(activity);
        // The load work runs off the UI thread; its result comes back through handler, which then
        // posts LoadUrlRunnable to the web view.
        loadRunnable = new MessageRunnable(this);
        new Thread(null, loadRunnable, "viewWebDetail_Background").start();

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Callers must supply arguments: getArguments() returns null when none were set, and only
        // isPageFromStartHost checks for that.
        arguments = getArguments();
    }

    @Override
    public void onPause() {
        super.onPause(); // 일시중지
        // Forwarding pause and resume lets the WebView suspend and restart its own processing
        // along with the fragment.
        webView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();
    }

    /**
     * Accepts a bridge call only when the current page's host equals, ignoring case, the host of
     * the "uri" argument stored by resolveUri. A missing start uri, a missing current URL or a
     * start uri without a host all give false.
     */
    private boolean isPageFromStartHost() {
        String start = arguments == null ? null : arguments.getString("uri");
        String current = pageUrl;
        if (start == null || current == null) return false;
        String startHost = Uri.parse(start).getHost();
        String host = Uri.parse(current).getHost();
        return startHost != null && startHost.equalsIgnoreCase(host);
    }

    public class JsBridge{
        @JavascriptInterface
        public void setMessage(String param) {
            Log.e("*******", param);
            if (!isPageFromStartHost()) return;

            // Appending the sentinel keeps at least two fields even for a bare job name, because
            // split drops only trailing empty strings. For example "jscall|@|docHeight|@|1200"
            // becomes jscall, docHeight, 1200, end, so talks[2] is 1200. No further padding
            // happens, so the page must send as many fields as the chosen action reads.
            String[] talks = (param+"|@|end|@|").split("\\|@\\|");
            String job  = talks[0];
            String job2 = talks[1];
            String sub = talks[2];
            // String.matches tests the whole string as a regular expression, so for these plain
            // words it acts as an exact comparison.
            if(job.matches("jscall")){
                // 웹페이지 높이 값을 타이틀에 맞는 액티비티로 전달
                if(job2.matches("docHeight") == true){
                    // The four used-car detail titles go to CarDetail and the three new-car titles
                    // to NewCarDetail; each cast assumes the hosting activity fits the title, and
                    // any other title is ignored.
                    if(arguments.getString("Title").matches("차량정보") == true
                            || arguments.getString("Title").matches("성능점검") == true
                            || arguments.getString("Title").matches("매장위치") == true
                            || arguments.getString("Title").matches("판매자정보") == true){
                        ((CarDetail) activity).onFragmentResult(arguments.getString("Title"), talks[2]);

                    } else if (arguments.getString("Title").matches("차량가격") == true
                            || arguments.getString("Title").matches("옵션정보") == true
                            || arguments.getString("Title").matches("제원정보") == true) {
                         ((NewCarDetail) activity).setFilterValue(arguments.getString("Title"), talks[2]);
                    }
                } else {
                    // The host-activity checks come before each cast, which would otherwise throw;
                    // a mismatch drops the message without feedback.
                    if(job2.matches("EmpCarSearch") == true){
                        if (!(activity instanceof CarDetail)) return; // carDetail 일 시에만
                        final Bundle bundle = new Bundle();
                        bundle.putString("ShopNo", talks[2]);
                        ((CarDetail) activity).navigateFromFragment(job2, bundle);

                    } else if(job2.matches("EmpCarDetail") == true){
                        if (!(activity instanceof CarDetail)) return; // carDetail 일 시에만
                        final Bundle bundle = new Bundle();
                        bundle.putString("ShopNo", talks[2]);
                        // EmpCarDetail needs shop, employee and demo numbers at indexes 2 to 4.
                        bundle.putString("EmpNo", talks[3]);
                        bundle.putString("DemoNo", talks[4]);
                        ((CarDetail) activity).navigateFromFragment(job2, bundle);

                    } else if(job2.matches("NewCarSearch") == true || job2.matches("NewCarDetail") == true){
                        if (!(activity instanceof NewCarDetail)) return; // NewCarDetail 일 시에만
                        final Bundle bundle = new Bundle();
                        bundle.putString("NewCode", talks[2]);
                        bundle.putString("NewItem", talks[3]);
                        // Only the detail action carries a DemoNo in talks[4]; the search action
                        // sends just the code and item.
                        if(job2.matches("NewCarDetail") == true) {
                            bundle.putString("DemoNo", talks[4]);
                        }
                        ((NewCarDetail) activity).navigateTo(job2, bundle);

                    } else if(job2.matches("NewCarPrice") == true){
                        // The remaining actions start a new activity from the fragment instead of
                        // calling into the host, so they do not depend on the host activity's
                        // type.
                        final Bundle bundle = new Bundle();
                        ViewUtils.mergeBundlesAndPut(bundle, arguments, "MenuTitle", "신차가격", "NewCode", talks[2]);
                        bundle.putString("NewItem", talks[3]);
                        Intent intent = new Intent(getActivity(), NewCarDetail.class);
                        intent.putExtras(bundle);
                        startActivity(intent);

                    } else if(job2.matches("ShopCarSearch") == true){
                        final Bundle bundle = new Bundle();
                        ViewUtils.mergeBundlesAndPut(bundle, arguments, "SubTitle", "", "Country", "상사");
                        bundle.putString("ShopNo", talks[2]);
                        bundle.putString("ShopName", talks[3]);
                        Intent intent = new Intent(activity, CarList.class);
                        intent.putExtras(bundle);
                        startActivity(intent);

                    } else if(job2.matches("ThemeSearch") == true){
                        final Bundle bundle = new Bundle();
                        ViewUtils.mergeBundlesAndPut(bundle, arguments, "SubTitle", talks[3], "Country", "테마");
                        bundle.putString("SearchGbn", talks[2]);
                        Intent intent = new Intent(activity, CarList.class);
                        intent.putExtras(bundle);
                        startActivity(intent);

                    } else if(job2.matches("EmpCarSearch") == true){
                        final Bundle bundle = new Bundle();
                        ViewUtils.mergeBundlesAndPut(bundle, arguments, "MenuTitle", "판매자 매물조회", "DemoNo", talks[2]);
                        bundle.putString("ShopNo", talks[3]);
                        bundle.putString("EmpHand", talks[4]);
                        Intent intent = new Intent(getActivity(), EmpCarList.class);
                        intent.putExtras(bundle);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);

                    } else if(job2.matches("MainUsedSearch") == true) {
                        // Needs eight fields: maker, class and car codes and names at indexes 2 to
                        // 7. The model and grade keys are present but empty, so the list receives
                        // only those three upper levels.
                        final Bundle bundle = new Bundle();
                        ViewUtils.mergeBundlesAndPut(bundle, arguments, "SubTitle", "", "Country", "");
                        bundle.putString("MakerCode", talks[2]);
                        bundle.putString("ClassCode", talks[3]);
                        bundle.putString("CarCode", talks[4]);
                        bundle.putString("MakerName", talks[5]);
                        bundle.putString("ClassName", talks[6]);
                        bundle.putString("CarName", talks[7]);
                        bundle.putString("ModelCode", "");
                        bundle.putString("ModelName", "");
                        bundle.putString("GradeCode", "");
                        bundle.putString("GradeName", "");
                        Intent intent = new Intent(activity, CarList.class);
                        intent.putExtras(bundle);
                        startActivity(intent);

                    } else if(job2.matches("MainTruckSearch") == true) {
                        // The truck search carries category codes and names at indexes 2 to 5.
                        final Bundle bundle = new Bundle();
                        ViewUtils.mergeBundlesAndPut(bundle, arguments, "SubTitle", "", "Country", "화물");
                        bundle.putString("CatTopCode", talks[2]);
                        bundle.putString("CatCode", talks[3]);
                        bundle.putString("CatTopName", talks[4]);
                        bundle.putString("CatName", talks[5]);
                        Intent intent = new Intent(activity, CarList.class);
                        intent.putExtras(bundle);
                        startActivity(intent);

                    }
                }
            }
        }

        /**
         * The context is not kept; the bridge reads the enclosing fragment's activity and
         * arguments instead.
         */
        public JsBridge(Context context) {
        }
    }

    /**
     * Records each new page's URL for the bridge's host check, sends tel and mailto links to other
     * apps, and ties the progress indicator to page loading.
     */
    public class PageClient extends WebViewClient {

        /* shouldOverrideUrlLoading
         * WebView 내부에서 링크가 클릭될때 발생함. TRUE시 앱에서 직접 처리하게 됨
         * FLASE시 WebView 에서 페이지를 읽게 됨.*/
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("http:") || url.startsWith("https:")) {
                return false; // WebView 에서 웹문서 읽는다.
            }
            // tel: opens the dialer prefilled and mailto: an email composer; any other scheme is
            // consumed with no action, so the WebView neither loads it nor reports an error.
            Intent intent = null;
            if (url.startsWith("tel:")) // 전화걸기 포킹
                intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            else if (url.startsWith("mailto:")) { // 메일 포킹
                MailTo mailTo = MailTo.parse(url);
                intent = new Intent(Intent.ACTION_SEND);
                // The message/rfc822 type narrows the app chooser to email clients.
                intent.setType("message/rfc822");
                // getTo() is null for a mailto without recipients; the empty fallback keeps split
                // from failing. A comma-separated recipient list becomes one array entry per
                // address.
                String address = mailTo.getTo() == null ? "" : mailTo.getTo();
                String subject = mailTo.getSubject();
                String text = mailTo.getBody();
                intent.putExtra(Intent.EXTRA_EMAIL, address.split(","));
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                intent.putExtra(Intent.EXTRA_TEXT, text);
            } else {
                return true;
            }
            startActivity(intent);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Stored before any script on the new page can run, so bridge calls are checked
            // against the page that is actually loading.
            pageUrl = url;
            UiUtils.showProgress(activity);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // 로딩이 끝나면 웹뷰를 보여줌
            webView.setVisibility(View.VISIBLE);
            UiUtils.dismissProgressDelayed();
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Only a toast is shown here; the progress indicator is left to onPageFinished and
            // onProgressChanged to dismiss.
            Toast.makeText(activity, "로딩오류" + description, Toast.LENGTH_SHORT).show();
        }

        @Override
        public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
            // Left and right D-pad keys walk the WebView's history when there is a page to go to;
            // otherwise false lets the key reach the page.
            int keyCode = event.getKeyCode();
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && webView.canGoBack()) { // 페이지 뒤로가기(쌓아진 페이지)
                webView.goBack();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && webView.canGoForward()) { // 페이지 앞으로가기(쌓아진 페이지)
                webView.goForward();
                return true;
            }
            return false;
        }
    }

    /**
     * Turns page alerts and confirms into native dialogs and mirrors load progress on the
     * activity.
     */
    public class WebChromeListener extends WebChromeClient {

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            return super.onConsoleMessage(consoleMessage);
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
            return super.onCreateWindow(view, dialog, userGesture, resultMsg);
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            // The dialog takes the menu title and colour from arguments; returning true leaves
            // result pending until confirmListener calls confirm or cancel, and the page's script
            // waits until then.
            new ConfirmDialog(activity, message, arguments.getString("MenuTitle"), arguments.getString("MenuColor"), result)
                    .listener = confirmListener;
            return true;    // 확인창이 출력되고 개발자가 직접 처리한다.
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            new CoAlertDialog(activity, message, arguments.getString("MenuTitle"), arguments.getString("MenuColor"), result)
                    .listener = alertListener;
            return true;    // Alert 창이 출력되고 개발자가 직접 처리한다.
        }

        @Override
        public void onProgressChanged(WebView view, int progress) {
            // Progress runs 0 to 100 while the activity's scale runs 0 to 10000, so 42 is sent as
            // 4200 and 100 as 10000. Any value below 100 shows the indicator again.
            if (progress == 100) {
                UiUtils.dismissProgressDelayed();
            } else {
                UiUtils.showProgress(activity);
            }
            activity.setProgress(progress * 100);
        }
    }

    /**
     * Static with a weak reference, so a queued message does not keep a destroyed fragment alive;
     * once the fragment is collected, messages are dropped.
     */
    public static class UiHandler extends Handler {
        public final WeakReference<CarInfoWebFragment> fragmentRef;

        public UiHandler(CarInfoWebFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            final CarInfoWebFragment fragment = fragmentRef.get();
            if (fragment == null) return;
            // arg2 selects the job and arg1 holds its result; only job 1 is handled, and a
            // negative result shows an error toast instead of loading.
            final int resultCode = msg.arg1;
            switch (msg.arg2) {
                case 1:
                    if (resultCode < 0) {
                        UiUtils.dismissProgressDelayed();
                        Toast.makeText(fragment.activity, "조회중 에러 발생했습니다.\n다시 조회하시기 바랍니다.", Toast.LENGTH_SHORT).show();

                    } else {
                        // Posting to the web view runs the load on the view's own thread.
                        fragment.webView.post(new LoadUrlRunnable(fragment));
                    }
                    break;
            }
        }
    }

    /**
     * Writes the start address into arguments as "uri". An explicit "URL" argument is used as
     * given; otherwise the title picks an endpoint built by ApiClient with the DemoNo argument. It
     * returns 1 on every path.
     */
    public static int resolveUri(CarInfoWebFragment self) {
        final ArrayList nameValuePairs = new ArrayList<>();
        String url = self.arguments.getString("URL");
        // Null and empty both count as no URL: null is replaced by an empty string, which matches
        // the empty pattern.
        if ((url == null ? "" : url).matches("")) {
            // A missing Title is stored as an empty string so the matches calls below do not
            // dereference null.
            self.arguments.putString("Title", self.arguments.getString("Title") != null ? self.arguments.getString("Title") : "");
            URI uri;
            if (self.arguments.getString("Title").matches("차량정보")) {
                // 부모스크롤이 있는 탭전환 뷰페이지이면 웹상에서 스크롤 생성시 해당포커스가 붙어이동되는 경우 처리
                self.webView.setFocusableInTouchMode(false);
                nameValuePairs.add(new BasicNameValuePair("DemoNo", self.arguments.getString("DemoNo")));
                uri = ApiClient.buildUri(self.activity, "V5/search/car_info.asp", nameValuePairs);

            } else if (self.arguments.getString("Title").matches("성능점검")) {
                self.webView.setFocusableInTouchMode(false);
                nameValuePairs.add(new BasicNameValuePair("DemoNo", self.arguments.getString("DemoNo")));
                uri = ApiClient.buildUri(self.activity, "V5/search/inspect.asp", nameValuePairs);

            } else if (self.arguments.getString("Title").matches("매장위치")) {
                // The location page also gets MapGbn=map alongside the DemoNo.
                self.webView.setFocusableInTouchMode(false);
                nameValuePairs.add(new BasicNameValuePair("DemoNo", self.arguments.getString("DemoNo")));
                nameValuePairs.add(new BasicNameValuePair("MapGbn", "map"));
                uri = ApiClient.buildUri(self.activity, "V5/search/location.asp", nameValuePairs);


            } else if (self.arguments.getString("Title").matches("판매자정보")) {
                self.webView.setFocusableInTouchMode(false);
                nameValuePairs.add(new BasicNameValuePair("DemoNo", self.arguments.getString("DemoNo")));
                uri = ApiClient.buildUri(self.activity, "V5/search/sellers.asp", nameValuePairs);
            } else {
                uri = null;
            }
            // An unknown title stores an empty string rather than null.
            self.arguments.putString("uri", uri == null ? "" : uri.toString());
        } else {
            self.arguments.putString("uri", self.arguments.getString("URL"));  // 기본은 지정한 url이 바로 들어감.
        }
        return 1;
    }
}
