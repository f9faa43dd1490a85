/*
 * Shows one server page in a WebView and turns messages from that page into native screens,
 * dialogs and server calls. The args bundle is the state everything shares. onCreate takes it from
 * the fragment arguments, and buildUrl turns its Title, its MenuSeq or a ready URL into the "uri"
 * entry that reloadPage loads. The JavaScript bridge, the save tasks and the history-point
 * callback write more keys into the same bundle. onCreateView sets up the WebView and starts a
 * WebTask on a background thread, and UiHandler posts a LoadUrlTask to the view when it gets a
 * message whose arg1 is 1. The page hooks keep a progress indicator in step with loading and
 * decide at each page start whether bridge calls are honoured.
 */
package app.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.MailTo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.board.photo.PopupFragment;
import app.mitavo.MyCarPhotoFragment;
import app.json.ViewUtils;
import app.net2.ApiClient;

import com.syvanor.mcarman.Main;
import com.syvanor.mcarman.R;
import com.syvanor.mcarman.board.DealerBoard;
import com.syvanor.mcarman.privira.PriviRaMain;
import com.syvanor.mcarman.privira.PriviRaView;
import com.syvanor.mcarman.carsearch.CarDetail;
import com.syvanor.mcarman.carsearch.CarList;
import com.syvanor.mcarman.carsearch.EmpCarList;
import com.syvanor.mcarman.catalog.CatalogDemo;
import com.syvanor.mcarman.common.CarNoInput;
import com.syvanor.mcarman.common.WebCommon;
import com.syvanor.mcarman.estimate.EstimateDemo;
import com.syvanor.mcarman.kbcar.AuctionPrice;
import com.syvanor.mcarman.member.MemberBenefit;
import com.syvanor.mcarman.newcarprice.NewCarDetail;
import com.syvanor.mcarman.payment.PaymentMain;
import com.syvanor.mcarman.systemmore.MyCarRegi;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The inner classes and anonymous callbacks read and write this instance's args, activity, session
 * and webView directly, so each one acts on whatever page and host this fragment has at the moment
 * it runs.
 */
public class WebCommonFragment extends Fragment {
    /**
     * Set in onCreateView. onResume, onPause, reloadPage and the runnables the bridge posts all
     * expect it to be set by then.
     */
    public WebView webView;
    /**
     * The host, cast once to AppCompatActivity. Bridge branches cast it again to specific screen
     * classes, most of them after an instanceof test, and reach into that screen's fields.
     */
    public AppCompatActivity activity;
    /**
     * Built when the fragment is constructed and holds only a weak link back to it, so a message
     * that arrives after the fragment has been collected is dropped.
     */
    public UiHandler uiHandler = new UiHandler(this);
    /**
     * Keeps a reference to the runnable that onCreateView starts on its own thread.
     */
    public Runnable detailLoader;
    /**
     * The default empty bundle lasts only until onCreate replaces it with getArguments. From then
     * on this one object is read and written from the UI thread, the bridge thread, AsyncTask
     * workers and the HTTP callback thread.
     */
    public Bundle args = new Bundle();
    /**
     * Preferences wrapper built from the application context in onCreateView. It supplies
     * MobileIdx, UUID, AppKind, phone, name and login state to the request builders.
     */
    public PrefsStore session;
    /**
     * Shared client taken from ApiClient.instance. loadPriviRa sends the point request through it.
     */
    public ApiClient apiClient;
    /** False while the page now loading is not on the app's server; the bridge then ignores its calls. */
    public volatile boolean appPage = true;

    /**
     * The no-argument constructor is the one the platform uses when it recreates a fragment, so
     * any setup the fragment needs must come from its arguments and not from constructor
     * parameters.
     */
    public WebCommonFragment() {
        this.apiClient = ApiClient.instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the default bundle with the fragment arguments, so every creator must call
        // setArguments before adding the fragment. All later reads of args depend on this bundle.
        args = getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.co_webcommonfragment, container, false);

        this.activity = (AppCompatActivity) getActivity();
        // The application context keeps the preferences wrapper from holding on to the activity.
        session = new PrefsStore(activity.getApplicationContext());

        webView = view.findViewById(R.id.webView_WebCommonFragment_Html);
        // For the main page the WebView cache, disk files included, is cleared before anything
        // loads, so the main page content is fetched again every time the view is created.
        if (UiUtils.nullToEmpty(args.getString("Title")).matches("메인")) webView.clearCache(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setBackgroundColor(Color.TRANSPARENT);

        // Mixed-content mode exists only from Lollipop on. Compatibility mode lets an https page
        // still load some http resources such as images.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        if (UiUtils.nullToEmpty(args.getString("Title")).matches("메인")) {
            // Blanking URL on the main page makes buildUrl always build the main-page address from
            // MobileIdx, even if a URL was passed in. Software layer rendering is also chosen only
            // for this page.
            args.putString("URL", "");
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // Page script reaches the bridge as the global PBApp, for example PBApp.setMessage(...).
        // The object is exposed to every page this view loads, so setMessage checks appPage before
        // acting.
        webView.addJavascriptInterface(new JsBridge(activity), "PBApp");
        webView.setWebChromeClient(new ChromeClient());
        webView.setWebViewClient(new PageClient());

        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // On the main page the parent views are asked not to intercept the gesture, so an
                // enclosing scroller or pager does not take over swipes meant for the page.
                if (UiUtils.nullToEmpty(args.getString("Title")).matches("메인")) {
                    webView.requestDisallowInterceptTouchEvent(true);
                }
                // Returning false leaves the event to the WebView's own touch handling.
                return false;
            }
        });

        detailLoader = new WebTask(this);
        // The WebTask runs on its own named thread, started before the view is returned, so
        // onCreateView does not wait for it.
        Thread thread = new Thread(null, detailLoader, "viewWebDetail_Background");
        thread.start();

        return view;
    }

    /**
     * Built with the no-argument Handler constructor, so it delivers on the looper of the thread
     * that constructed the fragment.
     */
    public static class UiHandler extends Handler {
        public final WeakReference<WebCommonFragment> ownerRef;

        public UiHandler(WebCommonFragment owner) {
            ownerRef = new WeakReference<WebCommonFragment>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            // get() returns null once the fragment has been collected. In that case the message is
            // ignored and nothing touches a dead view.
            WebCommonFragment owner = ownerRef.get();
            if (owner != null) {
                // The progress indicator is closed for every message the handler gets, before arg1
                // is looked at.
                UiUtils.dismissProgressDelayed();
                // Only a message whose arg1 is 1 goes on to the load step. Any other value just
                // closes the progress indicator.
                if (msg.arg1 == 1) {
                    if (msg.arg1 < 0) {
                        Toast.makeText(owner.activity, "조회중 에러 발생했습니다.\n다시 조회하시기 바랍니다.", Toast.LENGTH_SHORT).show();
                    } else {
                        // Posting through the WebView queues the LoadUrlTask on the UI thread that
                        // owns the view.
                        owner.webView.post(new LoadUrlTask(owner));
                    }
                }
            }

        }
    }

    /**
     * Works out the page address and stores it in args under "uri". Every path returns 1. A
     * non-empty URL is copied as it is. Otherwise Title is tested against fixed labels with
     * String.matches, which must match the whole string, and MenuSeq codes are tried only after
     * all title labels fail. For example, Title "사고이력조회" with MenuSeq "1004" takes the title
     * branch. A combination with no branch, or a branch whose inner test fails, stores an empty
     * uri.
     */
    public static int buildUrl(WebCommonFragment owner) {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        URI myUri = null;

        if (ViewUtils.bundleValueMatches(owner.args, "URL", "")) {

            // Title is first replaced by an empty string if missing, so none of the matches calls
            // below sees null.
            owner.args.putString("Title", UiUtils.nullToEmpty(owner.args.getString("Title")));
            if (owner.args.getString("Title").matches("메인")) {
                // The main page sends only MobileIdx, taken from the stored session.
                nameValuePairs.add(new BasicNameValuePair("MobileIdx", owner.session.getMobileIdx()));

                myUri = ApiClient.buildUri(owner.activity, "V5/main/main_slide_51.asp", nameValuePairs);
            } else if (owner.args.getString("Title").matches("상담내용보기")) {
                nameValuePairs.add(new BasicNameValuePair("ConsIdx", owner.args.getString("ConsIdx")));
                nameValuePairs.add(new BasicNameValuePair("MobileIdx", owner.session.getMobileIdx()));
                // This branch takes UUID from args, not from the session as most other branches
                // do, so the caller must supply it along with ConsIdx.
                nameValuePairs.add(new BasicNameValuePair("UUID", owner.args.getString("UUID")));
                myUri = ApiClient.buildUri(owner.activity, "V3/CarConsult/ConsultView.asp", nameValuePairs);
            } else if (owner.args.getString("Title").matches("사용설명서")) {
                myUri = ApiClient.buildUri(owner.activity, "V3/Manual/Manual.html", nameValuePairs);
            } else if (owner.args.getString("Title").matches("차량정보")) {
                // Several car-detail pages set the WebView not focusable in touch mode, so
                // touching those pages does not give the view focus.
                owner.webView.setFocusableInTouchMode(false);
                nameValuePairs.add(new BasicNameValuePair("DemoNo", owner.args.getString("DemoNo")));
                myUri = ApiClient.buildUri(owner.activity, "V5/search/car_info.asp", nameValuePairs);
            } else if (owner.args.getString("Title").matches("성능점검")) {
                owner.webView.setFocusableInTouchMode(false);
                nameValuePairs.add(new BasicNameValuePair("DemoNo", owner.args.getString("DemoNo")));
                myUri = ApiClient.buildUri(owner.activity, "V5/search/inspect.asp", nameValuePairs);
            } else if (owner.args.getString("Title").matches("성능점검기록부")) {
                nameValuePairs.add(new BasicNameValuePair("DemoNo", owner.args.getString("DemoNo")));
                myUri = ApiClient.buildUri(owner.activity, "V5/search/inspect_zoom.asp", nameValuePairs);
            } else if (owner.args.getString("Title").matches("거리뷰")) {
                // Street view and store location use the same location.asp page. Only MapGbn
                // differs: "street" here, "map" in the next branch.
                nameValuePairs.add(new BasicNameValuePair("DemoNo", owner.args.getString("DemoNo")));
                nameValuePairs.add(new BasicNameValuePair("MapGbn", "street"));
                myUri = ApiClient.buildUri(owner.activity, "V5/search/location.asp", nameValuePairs);
            } else if (owner.args.getString("Title").matches("매장위치")) {
                owner.webView.setFocusableInTouchMode(false);
                nameValuePairs.add(new BasicNameValuePair("DemoNo", owner.args.getString("DemoNo")));
                nameValuePairs.add(new BasicNameValuePair("MapGbn", "map"));
                myUri = ApiClient.buildUri(owner.activity, "V5/search/location.asp", nameValuePairs);
            } else if (owner.args.getString("Title").matches("판매자정보")) {
                owner.webView.setFocusableInTouchMode(false);
                nameValuePairs.add(new BasicNameValuePair("DemoNo", owner.args.getString("DemoNo")));
                myUri = ApiClient.buildUri(owner.activity, "V5/search/sellers.asp", nameValuePairs);
            } else if (owner.args.getString("Title").matches("차량가격")) {
                owner.webView.setFocusableInTouchMode(false);
                // The new-car price, option and spec pages all send NewCode and NewItem from args
                // and differ only in the page path.
                nameValuePairs.add(new BasicNameValuePair("NewCode", owner.args.getString("NewCode")));
                nameValuePairs.add(new BasicNameValuePair("NewItem", owner.args.getString("NewItem")));
                myUri = ApiClient.buildUri(owner.activity, "V5/new/detail_price.asp", nameValuePairs);
            } else if (owner.args.getString("Title").matches("옵션정보")) {
                owner.webView.setFocusableInTouchMode(false);
                nameValuePairs.add(new BasicNameValuePair("NewCode", owner.args.getString("NewCode")));
                nameValuePairs.add(new BasicNameValuePair("NewItem", owner.args.getString("NewItem")));
                myUri = ApiClient.buildUri(owner.activity, "V5/new/detail_option.asp", nameValuePairs);
            } else if (owner.args.getString("Title").matches("제원정보")) {
                owner.webView.setFocusableInTouchMode(false);
                nameValuePairs.add(new BasicNameValuePair("NewCode", owner.args.getString("NewCode")));
                nameValuePairs.add(new BasicNameValuePair("NewItem", owner.args.getString("NewItem")));
                myUri = ApiClient.buildUri(owner.activity, "V5/new/detail_data.asp", nameValuePairs);
            } else if (owner.args.getString("Title").matches("과세표준금액")) {
                // The transfer-tax form sends MobileIdx. The car-number and purchase-price pages
                // below send no parameters.
                nameValuePairs.add(new BasicNameValuePair("MobileIdx", owner.session.getMobileIdx()));
                myUri = ApiClient.buildUri(owner.activity, "V5/transfer/form.asp", nameValuePairs);
            } else if (owner.args.getString("Title").matches("차량번호")) {
                myUri = ApiClient.buildUri(owner.activity, "V5/transfer/number.asp", nameValuePairs);
            } else if (owner.args.getString("Title").matches("구입가격")) {
                myUri = ApiClient.buildUri(owner.activity, "V5/transfer/price.asp", nameValuePairs);
            } else if (owner.args.getString("Title").matches("단지소개")) {
                // Both area pages send CalvovioNo taken as it is from args.
                nameValuePairs.add(new BasicNameValuePair("CalvovioNo", owner.args.getString("CalvovioNo")));
                myUri = ApiClient.buildUri(owner.activity, "V5/area/complex.asp", nameValuePairs);
            } else if (owner.args.getString("Title").matches("매매상사")) {
                nameValuePairs.add(new BasicNameValuePair("CalvovioNo", owner.args.getString("CalvovioNo")));
                myUri = ApiClient.buildUri(owner.activity, "V5/area/affiliated.asp", nameValuePairs);
            } else if (owner.args.getString("Title").matches("명의이전")) {
                myUri = ApiClient.buildUri(owner.activity, "V5/support/nominal.asp", nameValuePairs);
            } else if (owner.args.getString("Title").matches("폐차/말소")) {
                myUri = ApiClient.buildUri(owner.activity, "V5/support/cancellation.asp", nameValuePairs);
            } else if (owner.args.getString("Title").matches("행정연락처")) {
                myUri = ApiClient.buildUri(owner.activity, "V5/support/contact_num.asp", nameValuePairs);
            } else if (owner.args.getString("Title").matches("과태료정보")) {
                myUri = ApiClient.buildUri(owner.activity, "V5/support/penalty.asp", nameValuePairs);
            } else if (owner.args.getString("Title").matches("단지/상사정보")) {
                myUri = ApiClient.buildUri(owner.activity, "V5/support/info_select.asp", nameValuePairs);
            } else if (owner.args.getString("Title").matches("사고이력조회")) {
                nameValuePairs.add(new BasicNameValuePair("MobileIdx", owner.session.getMobileIdx()));
                nameValuePairs.add(new BasicNameValuePair("UUID", owner.session.getUuid()));
                nameValuePairs.add(new BasicNameValuePair("ItemID", UiUtils.nullToEmpty(owner.args.getString("ItemID"))));
                // App kind "00003000" selects the user history page. Any other value, including an
                // empty one, selects the dealer page.
                if (UiUtils.nullToEmpty(owner.session.getAppKind()).matches("00003000")) {
                    myUri = ApiClient.buildUri(owner.activity, "V5/history/history_user.asp", nameValuePairs);
                } else {
                    myUri = ApiClient.buildUri(owner.activity, "V5/history/history_dealer.asp", nameValuePairs);
                }
            } else if (UiUtils.nullToEmpty(owner.args.getString("Title")).matches("KB사고이력") || UiUtils.nullToEmpty(owner.args.getString("Title")).matches("유료사고이력")) {
                nameValuePairs.add(new BasicNameValuePair("MobileIdx", owner.session.getMobileIdx()));
                nameValuePairs.add(new BasicNameValuePair("UUID", owner.session.getUuid()));
                nameValuePairs.add(new BasicNameValuePair("ItemID", UiUtils.nullToEmpty(owner.args.getString("ItemID"))));
                myUri = ApiClient.buildUri(owner.activity, "V5/history/accident_list.asp", nameValuePairs);
            } else if (UiUtils.nullToEmpty(owner.args.getString("Title")).matches("사고이력상세")) {
                nameValuePairs.add(new BasicNameValuePair("MobileIdx", owner.session.getMobileIdx()));
                nameValuePairs.add(new BasicNameValuePair("UUID", owner.session.getUuid()));
                nameValuePairs.add(new BasicNameValuePair("ItemID", UiUtils.nullToEmpty(owner.args.getString("ItemID"))));
                // The detail page adds Seq to the list parameters. A missing Seq or ItemID is sent
                // as an empty value, not left out.
                nameValuePairs.add(new BasicNameValuePair("Seq", UiUtils.nullToEmpty(owner.args.getString("Seq"))));
                myUri = ApiClient.buildUri(owner.activity, "V5/history/accident_view.asp", nameValuePairs);
            } else if (owner.args.getString("Title").matches("카카오톡상담")) {
                nameValuePairs.add(new BasicNameValuePair("MobileIdx", owner.session.getMobileIdx()));
                // AppKind is sent with its stored value only when LoginYn is "Y". A logged-out
                // user sends it as an empty string, so the page still receives the key.
                if (owner.session.getLoginYn().matches("Y")) {
                    nameValuePairs.add(new BasicNameValuePair("AppKind", owner.session.getAppKind()));
                } else {
                    nameValuePairs.add(new BasicNameValuePair("AppKind", ""));
                }
                nameValuePairs.add(new BasicNameValuePair("DemoNo", owner.args.getString("DemoNo")));
                myUri = ApiClient.buildUri(owner.activity, "V5/search/kakaotalk.asp", nameValuePairs);
            } else if (owner.args.getString("Title").matches("이전비용")) {
                // The price stored as DemoAmt goes out under the name NewPrice, both here and in
                // the installment calculator branch.
                nameValuePairs.add(new BasicNameValuePair("NewPrice", owner.args.getString("DemoAmt")));
                nameValuePairs.add(new BasicNameValuePair("DemoNo", owner.args.getString("DemoNo")));
                myUri = ApiClient.buildUri(owner.activity, "V5/search/transfer.asp", nameValuePairs);
            } else if (owner.args.getString("Title").matches("할부계산")) {
                nameValuePairs.add(new BasicNameValuePair("NewPrice", owner.args.getString("DemoAmt")));
                myUri = ApiClient.buildUri(owner.activity, "V5/search/estimate.asp", nameValuePairs);
            } else if (owner.args.getString("Title").matches("보험상담")) {
                myUri = ApiClient.buildUri(owner.activity, "V5/search/insurance_user.asp", nameValuePairs);
            } else if (owner.args.getString("Title").matches("테마검색")) {
                myUri = ApiClient.buildUri(owner.activity, "V5/search/theme.asp", nameValuePairs);
            } else if (owner.args.getString("Title").matches("나의상담내역")) {
                nameValuePairs.add(new BasicNameValuePair("MobileIdx", owner.session.getMobileIdx()));
                nameValuePairs.add(new BasicNameValuePair("UUID", owner.session.getUuid()));
                myUri = ApiClient.buildUri(owner.activity, "V5/mypage/counsel_check.asp", nameValuePairs);
            } else if (owner.args.getString("Title").matches("문의하기")) {
                nameValuePairs.add(new BasicNameValuePair("MobileIdx", owner.session.getMobileIdx()));
                nameValuePairs.add(new BasicNameValuePair("UUID", owner.session.getUuid()));
                myUri = ApiClient.buildUri(owner.activity, "V5/mypage/inquiry_write.asp", nameValuePairs);
            } else if (owner.args.getString("Title").matches("문의내역확인")) {
                nameValuePairs.add(new BasicNameValuePair("MobileIdx", owner.session.getMobileIdx()));
                nameValuePairs.add(new BasicNameValuePair("UUID", owner.session.getUuid()));
                myUri = ApiClient.buildUri(owner.activity, "V5/mypage/inquiry_check.asp", nameValuePairs);
            } else if (owner.args.getString("Title").matches("KB할부점")) {
                nameValuePairs.add(new BasicNameValuePair("CalvovioNo", owner.args.getString("CalvovioNo")));
                // This label opens the same affiliated.asp page as the dealer-company label, with
                // the same CalvovioNo parameter.
                myUri = ApiClient.buildUri(owner.activity, "V5/area/affiliated.asp", nameValuePairs);                                        //----KB할부점
            } else if (owner.args.getString("Title").matches("모바일견적서과세표준액")) {
                // The three estimate labels need a whole-string match, so the longer labels never
                // fall into the plain estimate branch whatever order the tests are in. All three
                // send EstimateSeq.
                nameValuePairs.add(new BasicNameValuePair("EstimateSeq", owner.args.getString("EstimateSeq")));
                myUri = ApiClient.buildUri(owner.activity, "V5/estimate/estimate0301.asp", nameValuePairs);
            } else if (owner.args.getString("Title").matches("모바일견적서판매가액")) {
                nameValuePairs.add(new BasicNameValuePair("EstimateSeq", owner.args.getString("EstimateSeq")));
                myUri = ApiClient.buildUri(owner.activity, "V5/estimate/estimate0302.asp", nameValuePairs);
            } else if (owner.args.getString("Title").matches("모바일견적서")) {
                nameValuePairs.add(new BasicNameValuePair("EstimateSeq", owner.args.getString("EstimateSeq")));
                myUri = ApiClient.buildUri(owner.activity, "V5/estimate/estimate_view.asp", nameValuePairs);
            } else if (owner.args.getString("Title").matches("모바일전단지")) {
                nameValuePairs.add(new BasicNameValuePair("CatalogSeq", owner.args.getString("CatalogSeq")));
                myUri = ApiClient.buildUri(owner.activity, "V5/catalog/catalog.asp", nameValuePairs);
            } else if (owner.args.getString("Title").matches("차량정보수정")) {
                nameValuePairs.add(new BasicNameValuePair("MobileIdx", owner.session.getMobileIdx()));
                nameValuePairs.add(new BasicNameValuePair("DemoNo", owner.args.getString("DemoNo")));
                myUri = ApiClient.buildUri(owner.activity, "V5/mypage/modify_car.asp", nameValuePairs);
            } else if (owner.args.getString("Title").matches("옵션정보수정")) {
                nameValuePairs.add(new BasicNameValuePair("MobileIdx", owner.session.getMobileIdx()));
                nameValuePairs.add(new BasicNameValuePair("DemoNo", owner.args.getString("DemoNo")));
                myUri = ApiClient.buildUri(owner.activity, "V5/mypage/modify_option.asp", nameValuePairs);
            } else if (owner.args.getString("Title").matches("개인회원 혜택")) {
                myUri = ApiClient.buildUri(owner.activity, "V5/member/individual.asp", nameValuePairs);
            } else if (owner.args.getString("Title").matches("딜러회원 혜택")) {
                myUri = ApiClient.buildUri(owner.activity, "V5/member/dealer.asp", nameValuePairs);
            } else if (owner.args.getString("Title").matches("파워딜러 혜택")) {
                myUri = ApiClient.buildUri(owner.activity, "V5/member/power.asp", nameValuePairs);
            } else if (owner.args.getString("Title").matches("FAQ TOP5")) {
                // The four FAQ labels share faq_all.asp and differ only in the BoardClass code
                // they send.
                nameValuePairs.add(new BasicNameValuePair("BoardClass", "112006"));
                myUri = ApiClient.buildUri(owner.activity, "V5/mypage/faq_all.asp", nameValuePairs);
            } else if (owner.args.getString("Title").matches("FAQ 회원서비스")) {
                nameValuePairs.add(new BasicNameValuePair("BoardClass", "112008"));
                myUri = ApiClient.buildUri(owner.activity, "V5/mypage/faq_all.asp", nameValuePairs);
            } else if (owner.args.getString("Title").matches("FAQ M-포인트")) {
                nameValuePairs.add(new BasicNameValuePair("BoardClass", "112009"));
                myUri = ApiClient.buildUri(owner.activity, "V5/mypage/faq_all.asp", nameValuePairs);
            } else if (owner.args.getString("Title").matches("FAQ 이용안내")) {
                nameValuePairs.add(new BasicNameValuePair("BoardClass", "112010"));
                myUri = ApiClient.buildUri(owner.activity, "V5/mypage/faq_all.asp", nameValuePairs);
            } else if (owner.args.getString("Title").matches("받은쿠폰")) {
                nameValuePairs.add(new BasicNameValuePair("MobileIdx", owner.session.getMobileIdx()));
                nameValuePairs.add(new BasicNameValuePair("UUID", owner.session.getUuid()));
                // Received coupons and usable coupons build exactly the same address. Only used
                // coupons point to coupon_use.asp.
                myUri = ApiClient.buildUri(owner.activity, "V5/coupon/coupon_get.asp", nameValuePairs);
            } else if (owner.args.getString("Title").matches("사용가능쿠폰")) {
                nameValuePairs.add(new BasicNameValuePair("MobileIdx", owner.session.getMobileIdx()));
                nameValuePairs.add(new BasicNameValuePair("UUID", owner.session.getUuid()));
                myUri = ApiClient.buildUri(owner.activity, "V5/coupon/coupon_get.asp", nameValuePairs);
            } else if (owner.args.getString("Title").matches("사용쿠폰")) {
                nameValuePairs.add(new BasicNameValuePair("MobileIdx", owner.session.getMobileIdx()));
                nameValuePairs.add(new BasicNameValuePair("UUID", owner.session.getUuid()));
                myUri = ApiClient.buildUri(owner.activity, "V5/coupon/coupon_use.asp", nameValuePairs);
            } else if (owner.args.getString("Title").matches("수출상담")) {
                // The export and scrapping inquiry forms send the session's MobileIdx and UUID.
                nameValuePairs.add(new BasicNameValuePair("MobileIdx", owner.session.getMobileIdx()));
                nameValuePairs.add(new BasicNameValuePair("UUID", owner.session.getUuid()));
                myUri = ApiClient.buildUri(owner.activity, "V5/support/export_inquiry.asp", nameValuePairs);
            } else if (owner.args.getString("Title").matches("폐차상담")) {
                nameValuePairs.add(new BasicNameValuePair("MobileIdx", owner.session.getMobileIdx()));
                nameValuePairs.add(new BasicNameValuePair("UUID", owner.session.getUuid()));
                myUri = ApiClient.buildUri(owner.activity, "V5/support/junk_inquiry.asp", nameValuePairs);
            } else if (owner.args.getString("Title").matches("가상계좌결제")) {
                nameValuePairs.add(new BasicNameValuePair("MobileIdx", owner.session.getMobileIdx()));
                nameValuePairs.add(new BasicNameValuePair("MobileNo", owner.session.getMobileNo()));
                nameValuePairs.add(new BasicNameValuePair("RegiName", owner.session.getUsername()));
                nameValuePairs.add(new BasicNameValuePair("UUID", owner.session.getUuid()));
                // Bundle.getInt gives 0 when Amount is missing or not stored as an int, so "0" is
                // sent in that case.
                nameValuePairs.add(new BasicNameValuePair("Amount", String.valueOf(owner.args.getInt("Amount"))));
                // GroupItemID picks the approval folder. Any value other than the two listed
                // leaves myUri null, so the stored uri is empty.
                if (owner.args.getString("GroupItemID").matches("20000001")) {
                    myUri = ApiClient.buildUri(owner.activity, "V5/privira_Approval/vacct.asp", nameValuePairs);
                } else if (owner.args.getString("GroupItemID").matches("10000001")) {
                    myUri = ApiClient.buildUri(owner.activity, "V5/MPoint_Approval/vacct.asp", nameValuePairs);
                }
            } else if (owner.args.getString("Title").matches("현금전환신청")) {
                nameValuePairs.add(new BasicNameValuePair("MobileIdx", owner.session.getMobileIdx()));
                nameValuePairs.add(new BasicNameValuePair("UUID", owner.session.getUuid()));
                myUri = ApiClient.buildUri(owner.activity, "V5/mpoint/cash01.asp", nameValuePairs);
            } else if (owner.args.getString("Title").matches("web차량정보")) {
                // The web-variant car pages match their mobile branches above but use the V5/web
                // folder.
                owner.webView.setFocusableInTouchMode(false);
                nameValuePairs.add(new BasicNameValuePair("DemoNo", owner.args.getString("DemoNo")));
                myUri = ApiClient.buildUri(owner.activity, "V5/web/car_info.asp", nameValuePairs);
            } else if (owner.args.getString("Title").matches("web성능점검")) {
                owner.webView.setFocusableInTouchMode(false);
                nameValuePairs.add(new BasicNameValuePair("DemoNo", owner.args.getString("DemoNo")));
                myUri = ApiClient.buildUri(owner.activity, "V5/web/inspect.asp", nameValuePairs);
            } else if (owner.args.getString("Title").matches("web매장위치")) {
                owner.webView.setFocusableInTouchMode(false);
                nameValuePairs.add(new BasicNameValuePair("DemoNo", owner.args.getString("DemoNo")));
                nameValuePairs.add(new BasicNameValuePair("MapGbn", "map"));
                myUri = ApiClient.buildUri(owner.activity, "V5/web/location.asp", nameValuePairs);
            } else if (owner.args.getString("Title").matches("web판매자정보")) {
                owner.webView.setFocusableInTouchMode(false);
                nameValuePairs.add(new BasicNameValuePair("DemoNo", owner.args.getString("DemoNo")));
                myUri = ApiClient.buildUri(owner.activity, "V5/web/sellers.asp", nameValuePairs);
            } else if (owner.args.getString("Title").matches("내담카가입")) {
                nameValuePairs.add(new BasicNameValuePair("MobileIdx", owner.session.getMobileIdx()));
                myUri = ApiClient.buildUri(owner.activity, "V5/nextcar/method.asp", nameValuePairs);
            } else if (ViewUtils.bundleValueMatches(owner.args, "MenuSeq", "1000")) {
                nameValuePairs.add(new BasicNameValuePair("MobileIdx", owner.session.getMobileIdx()));
                nameValuePairs.add(new BasicNameValuePair("UUID", owner.session.getUuid()));
                myUri = ApiClient.buildUri(owner.activity, "V5/mpoint/mpoint.asp", nameValuePairs);
            } else if (ViewUtils.bundleValueMatches(owner.args, "MenuSeq", "1001")) {
                myUri = ApiClient.buildUri(owner.activity, "V5/search/issue_used.asp", nameValuePairs);
            } else if (ViewUtils.bundleValueMatches(owner.args, "MenuSeq", "1002")) {
                myUri = ApiClient.buildUri(owner.activity, "V5/search/issue_truck.asp", nameValuePairs);
            } else if (ViewUtils.bundleValueMatches(owner.args, "MenuSeq", "1030")) {
                myUri = ApiClient.buildUri(owner.activity, "V5/support/export.asp", nameValuePairs);
            } else if (ViewUtils.bundleValueMatches(owner.args, "MenuSeq", "1031")) {
                myUri = ApiClient.buildUri(owner.activity, "V5/support/junk.asp", nameValuePairs);
            } else if (ViewUtils.bundleValueMatches(owner.args, "MenuSeq", "1007")) {
                myUri = ApiClient.buildUri(owner.activity, "V5/used/main_used.asp", nameValuePairs);
            } else if (ViewUtils.bundleValueMatches(owner.args, "MenuSeq", "1008")) {
                myUri = ApiClient.buildUri(owner.activity, "V5/new/main_board.asp", nameValuePairs);
            } else if (ViewUtils.bundleValueMatches(owner.args, "MenuSeq", "1037")) {
                nameValuePairs.add(new BasicNameValuePair("MobileIdx", owner.session.getMobileIdx()));
                nameValuePairs.add(new BasicNameValuePair("DemoNo", UiUtils.nullToEmpty(owner.args.getString("DemoNo"))));
                nameValuePairs.add(new BasicNameValuePair("DemoType", "광고"));
                // advertise_register.asp is shared by MenuSeq 1037, 1014 and 1018. The DemoType
                // value tells them apart, and a missing DemoNo is sent empty.
                myUri = ApiClient.buildUri(owner.activity, "V5/catalog/advertise_register.asp", nameValuePairs);
            } else if (ViewUtils.bundleValueMatches(owner.args, "MenuSeq", "1004") || ViewUtils.bundleValueMatches(owner.args, "MenuSeq", "1025") || ViewUtils.bundleValueMatches(owner.args, "MenuSeq", "1015")) {
                nameValuePairs.add(new BasicNameValuePair("MobileIdx", owner.session.getMobileIdx()));
                nameValuePairs.add(new BasicNameValuePair("UUID", owner.session.getUuid()));
                nameValuePairs.add(new BasicNameValuePair("ItemID", owner.args.getString("ItemID")));
                if (ViewUtils.bundleValueMatches(owner.args, "Title", "조회내역")) {
                    if (ViewUtils.bundleValueMatches(owner.args, "Seq", "")) {
                        myUri = ApiClient.buildUri(owner.activity, "V5/history/accident_list.asp", nameValuePairs);
                    } else {
                        nameValuePairs.add(new BasicNameValuePair("Seq", UiUtils.nullToEmpty(owner.args.getString("Seq"))));
                        myUri = ApiClient.buildUri(owner.activity, "V5/history/accident_view.asp", nameValuePairs);
                    }
                } else {
                    if (owner.session.getAppKind().matches("00003000")) {
                        myUri = ApiClient.buildUri(owner.activity, "V5/history/history_user.asp", nameValuePairs);
                    } else {
                        myUri = ApiClient.buildUri(owner.activity, "V5/history/history_dealer.asp", nameValuePairs);                    //------사고이력조회
                    }
                }
            } else if (ViewUtils.bundleValueMatches(owner.args, "MenuSeq", "1021")) {    //딜러게시판
                // Without the detail title this code lists the board. The detail title is the one
                // the bridge's DealerBoardView branch puts on the fragment it creates.
                if (ViewUtils.bundleValueMatches(owner.args, "Title", "딜러게시판상세")) {
                    nameValuePairs.add(new BasicNameValuePair("BoardID", owner.args.getString("BoardID")));
                    nameValuePairs.add(new BasicNameValuePair("MobileIdx", owner.session.getMobileIdx()));
                    myUri = ApiClient.buildUri(owner.activity, "V5/community/board_view.asp", nameValuePairs);
                } else {
                    nameValuePairs.add(new BasicNameValuePair("MobileIdx", owner.session.getMobileIdx()));
                    myUri = ApiClient.buildUri(owner.activity, "V5/community/board_list.asp", nameValuePairs);
                }
            } else if (ViewUtils.bundleValueMatches(owner.args, "MenuSeq", "1035")) {    //중고차컬럼
                if (ViewUtils.bundleValueMatches(owner.args, "Title", "중고차칼럼상세")) {
                    nameValuePairs.add(new BasicNameValuePair("BoardID", owner.args.getString("BoardID")));
                    nameValuePairs.add(new BasicNameValuePair("MobileIdx", owner.session.getMobileIdx()));
                    myUri = ApiClient.buildUri(owner.activity, "V5/community/column_view.asp", nameValuePairs);
                } else {
                    nameValuePairs.add(new BasicNameValuePair("MobileIdx", owner.session.getMobileIdx()));
                    myUri = ApiClient.buildUri(owner.activity, "V5/community/column_list.asp", nameValuePairs);
                }
            } else if (ViewUtils.bundleValueMatches(owner.args, "MenuSeq", "1014")) {
                // Codes 1014, 1018, 1026, 1041 and 1044 to 1046 build an address only for one
                // expected Title. Any other title leaves myUri null and the stored uri empty.
                if (ViewUtils.bundleValueMatches(owner.args, "Title", "직접등록")) {
                    nameValuePairs.add(new BasicNameValuePair("MobileIdx", owner.session.getMobileIdx()));
                    nameValuePairs.add(new BasicNameValuePair("DemoNo", UiUtils.nullToEmpty(owner.args.getString("DemoNo"))));
                    nameValuePairs.add(new BasicNameValuePair("DemoType", "전단지"));
                    myUri = ApiClient.buildUri(owner.activity, "V5/catalog/advertise_register.asp", nameValuePairs);
                }
            } else if (ViewUtils.bundleValueMatches(owner.args, "MenuSeq", "1018")) {    //견적서등록 
                if (ViewUtils.bundleValueMatches(owner.args, "Title", "직접등록")) {
                    nameValuePairs.add(new BasicNameValuePair("MobileIdx", owner.session.getMobileIdx()));
                    nameValuePairs.add(new BasicNameValuePair("DemoNo", UiUtils.nullToEmpty(owner.args.getString("DemoNo"))));
                    nameValuePairs.add(new BasicNameValuePair("DemoType", "견적서"));
                    myUri = ApiClient.buildUri(owner.activity, "V5/catalog/advertise_register.asp", nameValuePairs);
                }
            } else if (ViewUtils.bundleValueMatches(owner.args, "MenuSeq", "1026")) {
                if (ViewUtils.bundleValueMatches(owner.args, "Title", "평가상담")) {
                    nameValuePairs.add(new BasicNameValuePair("MobileIdx", owner.session.getMobileIdx()));
                    nameValuePairs.add(new BasicNameValuePair("ConsSeq", UiUtils.nullToEmpty(owner.args.getString("ConsSeq"))));
                    // The ParentSeq argument is sent under the name ParentConsSeq. The bridge's
                    // MycarEstimateDealer branch fills ConsSeq and ParentSeq under exactly these
                    // keys with Title "평가상담".
                    nameValuePairs.add(new BasicNameValuePair("ParentConsSeq", UiUtils.nullToEmpty(owner.args.getString("ParentSeq"))));
                    myUri = ApiClient.buildUri(owner.activity, "V5/mycar/form_requisition.asp", nameValuePairs);
                }
            } else if (ViewUtils.bundleValueMatches(owner.args, "MenuSeq", "1034")) {
                nameValuePairs.add(new BasicNameValuePair("MobileIdx", owner.session.getMobileIdx()));
                nameValuePairs.add(new BasicNameValuePair("UUID", owner.session.getUuid()));
                myUri = ApiClient.buildUri(owner.activity, "V5/mypage/notice_list.asp", nameValuePairs);
            } else if (ViewUtils.bundleValueMatches(owner.args, "MenuSeq", "1040")) {
                nameValuePairs.add(new BasicNameValuePair("MobileIdx", owner.session.getMobileIdx()));
                nameValuePairs.add(new BasicNameValuePair("UUID", owner.session.getUuid()));
                myUri = ApiClient.buildUri(owner.activity, "V5/mypage/push.asp", nameValuePairs);
            } else if (ViewUtils.bundleValueMatches(owner.args, "MenuSeq", "1041")) {
                if (ViewUtils.bundleValueMatches(owner.args, "Title", "이용안내")) {
                    // The guide pages send no parameters. Titles other than these two leave the
                    // uri empty.
                    myUri = ApiClient.buildUri(owner.activity, "V5/guide/guide01.asp", nameValuePairs);
                } else if (ViewUtils.bundleValueMatches(owner.args, "Title", "특허안내")) {
                    myUri = ApiClient.buildUri(owner.activity, "V5/guide/guide02.asp", nameValuePairs);
                }
            } else if (ViewUtils.bundleValueMatches(owner.args, "MenuSeq", "1043")) {
                nameValuePairs.add(new BasicNameValuePair("MobileIdx", owner.session.getMobileIdx()));
                myUri = ApiClient.buildUri(owner.activity, "V5/mycar/mycar.asp", nameValuePairs);
            } else if (ViewUtils.bundleValueMatches(owner.args, "MenuSeq", "1044")) {
                if (ViewUtils.bundleValueMatches(owner.args, "Title", "상세보기")) {
                    nameValuePairs.add(new BasicNameValuePair("MobileIdx", owner.session.getMobileIdx()));
                    nameValuePairs.add(new BasicNameValuePair("ItemCode", UiUtils.nullToEmpty(owner.args.getString("ItemCode"))));
                    myUri = ApiClient.buildUri(owner.activity, "V5/zalnotra/detail_gift.asp", nameValuePairs);
                }
            } else if (ViewUtils.bundleValueMatches(owner.args, "MenuSeq", "1045")) {
                if (ViewUtils.bundleValueMatches(owner.args, "Title", "가입안내")) {
                    nameValuePairs.add(new BasicNameValuePair("MobileIdx", owner.session.getMobileIdx()));
                    myUri = ApiClient.buildUri(owner.activity, "V5/dealer/supporter_guide.asp", nameValuePairs);
                }
            } else if (ViewUtils.bundleValueMatches(owner.args, "MenuSeq", "1046")) {
                if (ViewUtils.bundleValueMatches(owner.args, "Title", "신청내역")) {
                    nameValuePairs.add(new BasicNameValuePair("MobileIdx", owner.session.getMobileIdx()));
                    nameValuePairs.add(new BasicNameValuePair("FundSeq", UiUtils.nullToEmpty(owner.args.getString("FundSeq"))));
                    myUri = ApiClient.buildUri(owner.activity, "V5/KBsmart/details.asp", nameValuePairs);
                }
            } else if (owner.args.getString("Title").matches("개인정보처리방침")) {
                owner.webView.setFocusableInTouchMode(false);
                myUri = URI.create("http://www.carsite.example/terms/agreement02.asp");
            } else {
                myUri = null;
            }

            // An empty uri is what reloadPage reads as "nothing to load".
            if (myUri == null) {
                owner.args.putString("uri", "");
                return 1;
            }
            owner.args.putString("uri", myUri.toString());
        } else {
            // A caller-supplied URL is used as it is, with no session parameters added.
            owner.args.putString("uri", owner.args.getString("URL"));
        }

        return 1;
    }

    /**
     * Loads the stored uri. If the view already shows that exact address it reloads in place,
     * otherwise it navigates to it. For example, after DealerBoardLocation stores a new address
     * the current URL differs, so loadUrl runs. With no view or an empty uri nothing happens, and
     * any exception raised here is dropped.
     */
    public void reloadPage() {
        try {
            if (webView != null && !UiUtils.nullToEmpty(args.getString("uri")).matches("")) {
                if (UiUtils.nullToEmpty(webView != null ? webView.getUrl() : "").equals(args.getString("uri"))) {
                    webView.reload();
                } else {
                    webView.loadUrl(args.getString("uri"));
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns false while the view does not exist yet, so the host can ask before onCreateView has
     * run.
     */
    public boolean canGoBack() {
        return webView != null && webView.canGoBack();
    }

    public void goBack() {
        if (webView != null) webView.goBack();
    }

    /**
     * Opens a new WebCommon screen for a given address. MenuSeq is set empty, and the title and
     * three colours are passed through as strings, unchanged.
     */
    public static void openWebCommon(WebCommonFragment owner, String Title, String menuColor, String colorText, String subColor, String url) {
        Intent intentUser = new Intent(owner.getActivity(), WebCommon.class);
        Bundle bundleUser = new Bundle();
        bundleUser.putString("MenuSeq", "");
        bundleUser.putString("MenuTitle", Title);
        bundleUser.putString("MenuColor", menuColor);
        bundleUser.putString("MenuColorText", colorText);
        bundleUser.putString("MenuSubColor", subColor);
        bundleUser.putString("URL", url);
        intentUser.putExtras(bundleUser);
        owner.startActivity(intentUser);
    }

    public class JsBridge {
        /**
         * The context argument is not kept.
         */
        public JsBridge(Context context) {
        }

        @JavascriptInterface
        public void setMessage(String message) {
            // Every message is logged before the appPage test, including messages that are then
            // ignored.
            Log.e("*******", message);
            if (!appPage) return;

            // The appended sentinel keeps a trailing empty field. For example,
            // "jscall|@|MainBanner|@|1000|@|" becomes ["jscall","MainBanner","1000","","end"],
            // because split drops only trailing empty strings and "end" now comes last.
            String[] parts = (message + "|@|end|@|").split("\\|@\\|");

            // Messages whose first field is not "jscall" are ignored. The second field names the
            // action and the fields after it are its values.
            if (parts[0].matches("jscall")) {
                if (parts[1].matches("MainBanner")) {
                    String menuTitle;
                    String menuColor;
                    String menuTitleColor;
                    String menuSubColor;

                    // A menu code in parts[2] wins over the URL in parts[3]. Both are written into
                    // args, so a later buildUrl would take the ready-URL path. Title and colours
                    // come from parts[4] to parts[7].
                    args.putString("MenuSeq", parts[2]);
                    args.putString("URL", parts[3]);
                    if (!args.getString("MenuSeq").matches("")) {
                        ((Main) activity).navigationFragment.openMenu(args.getString("MenuSeq"));
                    } else {
                        if (!args.getString("URL").matches("")) {
                            menuTitle = parts[4];
                            menuColor = parts[5];
                            menuTitleColor = parts[6];
                            menuSubColor = parts[7];

                            openWebCommon(WebCommonFragment.this, menuTitle, menuColor, menuTitleColor, menuSubColor, parts[3]);
                        }
                    }

                } else if (parts[1].matches("docHeight")) {
                    // The page reports its height in parts[2]. It is forwarded only for these
                    // Title values, and each group assumes its matching host class. Other titles
                    // ignore it.
                    if (args.getString("Title").matches("차량정보") || args.getString("Title").matches("성능점검") || args.getString("Title").matches("매장위치") || args.getString("Title").matches("판매자정보")) {
                        ((CarDetail) activity).onFragmentResult(args.getString("Title"), parts[2]);

                    } else if (args.getString("Title").matches("차량가격") || args.getString("Title").matches("옵션정보") || args.getString("Title").matches("제원정보")) {
                        ((NewCarDetail) activity).setFilterValue(args.getString("Title"), parts[2]);

                    }

                } else if (parts[1].matches("EmpCarSearch") && activity instanceof CarDetail) {
                    // The EmpCarSearch test above already requires a CarDetail host. In any other
                    // host the message falls through to the later EmpCarSearch branch, which opens
                    // EmpCarList instead.
                    if (activity instanceof CarDetail) {
                        Bundle info = new Bundle();
                        info.putString("ShopNo", parts[2]);
                        ((CarDetail) activity).navigateFromFragment("EmpCarSearch", info);
                    }

                } else if (parts[1].matches("EmpCarDetail")) {
                    // The seller-detail jump needs a CarDetail host. In other hosts the message
                    // does nothing.
                    if (activity instanceof CarDetail) {
                        Bundle info = new Bundle();

                        info.putString("ShopNo", parts[2]);
                        info.putString("EmpNo", parts[3]);
                        info.putString("DemoNo", parts[4]);
                        ((CarDetail) activity).navigateFromFragment("EmpCarDetail", info);
                    }

                } else if (parts[1].matches("NewCarSearch")) {
                    // The two new-car jumps act only inside a NewCarDetail host and pass NewCode
                    // and NewItem, plus DemoNo for the detail jump.
                    if (activity instanceof NewCarDetail) {
                        Bundle info = new Bundle();
                        info.putString("NewCode", parts[2]);
                        info.putString("NewItem", parts[3]);
                        ((NewCarDetail) activity).navigateTo("NewCarSearch", info);
                    }
                } else if (parts[1].matches("NewCarDetail")) {
                    if (activity instanceof NewCarDetail) {
                        Bundle info = new Bundle();

                        info.putString("NewCode", parts[2]);
                        info.putString("NewItem", parts[3]);
                        info.putString("DemoNo", parts[4]);
                        ((NewCarDetail) activity).navigateTo("NewCarDetail", info);
                    }
                } else if (parts[1].matches("NewCarPrice")) {
                    Bundle bundleUser = new Bundle();
                    // Opens a fresh NewCarDetail screen built from args, with NewCode and NewItem
                    // from parts[2] and parts[3].
                    ViewUtils.mergeBundlesAndPut(bundleUser, args, "MenuTitle", "신차가격", "NewCode", parts[2]);
                    bundleUser.putString("NewItem", parts[3]);
                    Intent intentUser = new Intent(getActivity(), NewCarDetail.class);
                    intentUser.putExtras(bundleUser);
                    startActivity(intentUser);

                } else if (parts[1].matches("ShopCarSearch")) {
                    Bundle bundleUser = new Bundle();
                    // The shop, theme, used-car and truck searches below all open CarList. They
                    // differ in the Country value and the search keys they add from the message.
                    ViewUtils.mergeBundlesAndPut(bundleUser, args, "SubTitle", "", "Country", "상사");
                    bundleUser.putString("ShopNo", parts[2]);
                    bundleUser.putString("ShopName", parts[3]);
                    Intent intentUser = new Intent(activity, CarList.class);
                    intentUser.putExtras(bundleUser);
                    startActivity(intentUser);

                } else if (parts[1].matches("ThemeSearch")) {
                    Bundle bundleUser = new Bundle();
                    ViewUtils.mergeBundlesAndPut(bundleUser, args, "SubTitle", parts[3], "Country", "테마");
                    bundleUser.putString("SearchGbn", parts[2]);
                    Intent intentUser = new Intent(activity, CarList.class);
                    intentUser.putExtras(bundleUser);
                    startActivity(intentUser);

                } else if (parts[1].matches("EmpCarSearch")) {
                    Bundle bundleUser = new Bundle();
                    ViewUtils.mergeBundlesAndPut(bundleUser, args, "MenuTitle", "판매자 매물조회", "DemoNo", parts[2]);
                    bundleUser.putString("ShopNo", parts[3]);
                    bundleUser.putString("EmpHand", parts[4]);
                    Intent intentUser = new Intent(getActivity(), EmpCarList.class);
                    intentUser.putExtras(bundleUser);
                    // CLEAR_TOP closes any activities above an existing EmpCarList in the task
                    // instead of stacking another copy on top.
                    intentUser.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intentUser);

                } else if (parts[1].matches("MainUsedSearch")) {
                    Bundle bundleUser = new Bundle();
                    ViewUtils.mergeBundlesAndPut(bundleUser, args, "SubTitle", "", "Country", "");
                    bundleUser.putString("MakerCode", parts[2]);
                    bundleUser.putString("ClassCode", parts[3]);
                    bundleUser.putString("CarCode", parts[4]);
                    bundleUser.putString("MakerName", parts[5]);
                    bundleUser.putString("ClassName", parts[6]);
                    bundleUser.putString("CarName", parts[7]);
                    // Model and grade are cleared, so the list filters by maker, class and car
                    // only.
                    bundleUser.putString("ModelCode", "");
                    bundleUser.putString("ModelName", "");
                    bundleUser.putString("GradeCode", "");
                    bundleUser.putString("GradeName", "");
                    Intent intentUser = new Intent(activity, CarList.class);
                    intentUser.putExtras(bundleUser);
                    startActivity(intentUser);

                } else if (parts[1].matches("MainTruckSearch")) {
                    Bundle bundleUser = new Bundle();
                    ViewUtils.mergeBundlesAndPut(bundleUser, args, "SubTitle", "", "Country", "화물");
                    bundleUser.putString("CatTopCode", parts[2]);
                    bundleUser.putString("CatCode", parts[3]);
                    bundleUser.putString("CatTopName", parts[4]);
                    bundleUser.putString("CatName", parts[5]);
                    Intent intentUser = new Intent(activity, CarList.class);
                    intentUser.putExtras(bundleUser);
                    startActivity(intentUser);

                } else if (parts[1].matches("LoginCheck")) {
                    // Runs on the UI thread and acts only in a WebCommon host: it opens menu
                    // "1036", then backs out of this screen.
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (activity instanceof WebCommon) {
                                ((WebCommon) activity).navigationFragment.openMenu("1036");
                                ((WebCommon) activity).onBackPressed();
                            }
                        }
                    });
                } else if (parts[1].matches("LoginCancel")) {
                    // A cancelled login just backs out of the WebCommon host, on the UI thread.
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            ((WebCommon) activity).onBackPressed();
                        }
                    });
                } else if (parts[1].matches("DealerBoardLocation")) {
                    // The new address is stored as both URL and uri but not loaded here. The next
                    // reloadPage call picks it up.
                    args.putString("URL", parts[2]);
                    args.putString("uri", args.getString("URL"));

                } else if (parts[1].matches("DealerBoardView") || parts[1].matches("ColumnBoardView")) {
                    // parts[4] goes into this fragment's URL. The new fragment gets the menu
                    // arguments plus its own Title, BoardID from parts[2] and MobileIdx from
                    // parts[3].
                    args.putString("URL", parts[4]);

                    Bundle bundleGo = new Bundle();
                    UiUtils.copyMenuArgs(bundleGo, args);
                    if (parts[1].matches("DealerBoardView")) {
                        bundleGo.putString("Title", "딜러게시판상세");
                    } else if (parts[1].matches("ColumnBoardView")) {
                        bundleGo.putString("Title", "중고차칼럼상세");
                    }
                    bundleGo.putString("BoardID", parts[2]);
                    bundleGo.putString("MobileIdx", parts[3]);

                    Fragment fragGo = new WebCommonFragment();
                    fragGo.setArguments(bundleGo);
                    // The fragment swap is handed to BoardTransitionTask on the UI thread because
                    // this method runs on the bridge thread.
                    webView.post(new BoardTransitionTask(WebCommonFragment.this, fragGo));

                } else if (parts[1].matches("DealerBoardModify")) {
                    ((DealerBoard) activity).requestWriteAccess(parts[2]);

                } else if (parts[1].matches("DealerBoardUser")) {
                    // Fields parts[2] to parts[11] describe the tapped user and are stored for the
                    // popup.
                    Bundle bundle = new Bundle();
                    bundle.putString("MobileIdx", parts[2]);
                    bundle.putString("ImgURL", parts[3]);
                    bundle.putString("AppKindName", parts[4]);
                    bundle.putString("RegiName", parts[5]);
                    bundle.putString("MobileNo", parts[6]);
                    bundle.putString("EMail", parts[7]);
                    bundle.putString("City", parts[8]);
                    bundle.putString("Area", parts[9]);
                    bundle.putString("CalvovioName", parts[10]);
                    bundle.putString("ShopName", parts[11]);

                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            // Toggle logic for the popup: tapping the user already shown slides it
                            // out and hides it. Tapping another user while it is open stores the
                            // new info and plays the slide-out-end animation. When it is hidden,
                            // the info is stored and it slides in. Hosts other than DealerBoard
                            // ignore the message.
                            if (activity instanceof DealerBoard) {
                                PopupFragment fragDialog = (PopupFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
                                if (fragDialog.popupLayout.getVisibility() == View.VISIBLE) {
                                    if (bundle.getString("MobileIdx").equals(fragDialog.arguments.getString("PopupMobileIdx"))) {
                                        fragDialog.popupLayout.startAnimation(fragDialog.slideOutAnimation);
                                        fragDialog.popupLayout.setVisibility(View.GONE);
                                    } else {
                                        fragDialog.storePopupInfo(bundle);
                                        fragDialog.popupLayout.startAnimation(fragDialog.slideOutEndAnimation);
                                    }
                                } else {
                                    fragDialog.storePopupInfo(bundle);
                                    fragDialog.popupLayout.setVisibility(View.VISIBLE);
                                    fragDialog.popupLayout.startAnimation(fragDialog.slideInAnimation);
                                }
                            }
                        }
                    });

                } else if (parts[1].matches("ColumnBoardUser")) {
                    // Opens the column-writer page in a new WebCommon screen, with parts[5]
                    // appended to the fixed address as RegiUser. The menu title and colours are
                    // reused from args.
                    WebCommonFragment.openWebCommon(WebCommonFragment.this, args.getString("MenuTitle"), args.getString("MenuColor"), args.getString("MenuColorText"), args.getString("MenuSubColor"), "https://m5.mobileweb.example/V5/community/column_writer.asp?RegiUser=" + parts[5]);

                } else if (parts[1].matches("DemoPhoto")) {
                    // DemoNo goes into args and into the host's extras. The args bundle itself
                    // then becomes the photo fragment's arguments.
                    args.putString("DemoNo", parts[2]);
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (activity instanceof CatalogDemo) {
                                ((CatalogDemo) activity).extras.putString("DemoNo", args.getString("DemoNo"));
                                Fragment fragGo = new MyCarPhotoFragment();
                                fragGo.setArguments(args);
                                ((CatalogDemo) activity).showFragment(fragGo);
                            } else if (activity instanceof EstimateDemo) {
                                ((EstimateDemo) activity).extras.putString("DemoNo", args.getString("DemoNo"));

                                Fragment fragGo = new MyCarPhotoFragment();
                                fragGo.setArguments(args);
                                ((EstimateDemo) activity).replaceFragment(fragGo);

                            } else if (activity instanceof MyCarRegi) {
                                ((MyCarRegi) activity).extras.putString("DemoNo", args.getString("DemoNo"));

                                Fragment fragGo = new MyCarPhotoFragment();
                                fragGo.setArguments(args);
                                ((MyCarRegi) activity).replaceFragment(fragGo);

                            }

                        }
                    });

                } else if (parts[1].matches("DemoSave")) {
                    args.putString("DemoNo", parts[2]);
                    // Saving runs the catalog or estimate save task depending on the host. In any
                    // other host only DemoNo is stored.
                    if (activity instanceof CatalogDemo) {
                        new CatalogSaveTask().execute(new String[]{args.getString("DemoNo")});
                    } else if (activity instanceof EstimateDemo) {
                        new EstimateSaveTask().execute(new String[]{args.getString("DemoNo")});
                    }

                } else if (parts[1].matches("PriviRaSearch")) {
                    // A search with a car number and no history type takes the third, combined
                    // path in requestCallback's car-number branch.
                    loadPriviRa(parts[2], "");

                } else if (parts[1].matches("PriviRaDetail")) {
                    Bundle bundleHistory = new Bundle();
                    ViewUtils.mergeBundlesAndPut(bundleHistory, args, "MenuTitle", "사고이력상세", "Title", "사고이력상세");
                    String itemId = args.getString("ItemID");
                    // A missing ItemID is passed on as an empty string. Seq from parts[2] picks
                    // the record to show.
                    bundleHistory.putString("ItemID", itemId == null ? "" : itemId);
                    bundleHistory.putString("Seq", parts[2]);
                    Intent intentPrivira = new Intent(activity, PriviRaView.class);
                    intentPrivira.putExtras(bundleHistory);
                    startActivity(intentPrivira);

                } else if (parts[1].matches("ChargePriviRa")) {
                    Bundle bundleUser = new Bundle();
                    // Opens the payment screen with the menu arguments and an empty subtitle.
                    UiUtils.copyMenuArgs(bundleUser, args);
                    bundleUser.putString("SubTitle", "");
                    Intent intentUser = new Intent(activity, PaymentMain.class);
                    intentUser.putExtras(bundleUser);
                    startActivity(intentUser);

                } else if (parts[1].matches("ViewBenefit")) {
                    Bundle bundleUser = new Bundle();
                    UiUtils.copyMenuArgs(bundleUser, args);
                    bundleUser.putString("SubTitle", "회원혜택보기");
                    bundleUser.putString("Title", "개인회원 혜택");
                    Intent intentUser = new Intent(activity, MemberBenefit.class);
                    intentUser.putExtras(bundleUser);
                    startActivity(intentUser);

                } else if (parts[1].matches("GoDBPriviRa")) {
                    // With no car number, the point check in requestCallback decides whether to
                    // ask for one or show a message.
                    loadPriviRa("", "DBPriviRa");

                } else if (parts[1].matches("GoPriviRa")) {
                    loadPriviRa("", "PriviRa");

                } else if (parts[1].matches("PowerDealer")) {
                    // App kind "00004000" gets an information dialog. Any other kind opens menu
                    // "1022", but only in a PriviRaMain host.
                    if (session.getAppKind().matches("00004000")) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                UiUtils.showAlertDialog("현재 파워딜러 회원입니다.\n감사합니다.", args.getString("MenuTitle"), activity, args.getString("MenuColor"));
                            }
                        });
                    } else {
                        if (activity instanceof PriviRaMain) {
                            ((PriviRaMain) activity).navigationFragment.openMenu("1022");
                        }
                    }
                } else if (parts[1].matches("KakaoIDCopy")) {
                    // Copies parts[2] to the system clipboard as plain text and confirms it with a
                    // long toast.
                    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Copied Text", parts[2]);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(activity, R.string.DIALOG_MESSAGE_510, Toast.LENGTH_LONG).show();

                } else if (parts[1].matches("MycarEstimateDealer")) {
                    Bundle bundleUser = new Bundle();
                    // Opens AuctionPrice with ConsSeq and ParentSeq under the keys buildUrl's
                    // MenuSeq 1026 branch reads.
                    ViewUtils.mergeBundlesAndPut(bundleUser, args, "SubTitle", "평가상담", "Title", "평가상담");
                    bundleUser.putString("ConsSeq", parts[2]);
                    bundleUser.putString("ParentSeq", parts[3]);
                    Intent intentUser = new Intent(activity, AuctionPrice.class);
                    intentUser.putExtras(bundleUser);
                    startActivity(intentUser);

                } else if (parts[1].matches("ApplySupporter")) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Dialog id 0 is the value supporterCallback checks before it starts
                            // DealerSupporterTask.
                            TaggedConfirmDialog dialog = new TaggedConfirmDialog(activity, "엠카맨서포터 가입을 신청합니다.\n가입하시겠습니까?", args.getString("MenuTitle"), args.getString("MenuColor"), 0);
                            dialog.callback = supporterCallback;
                        }
                    });

                } else if (parts[1].matches("DaumMemberFinish")) {
                    // The login id is stored straight away on the bridge thread. Opening menu
                    // "1016" and closing the screen are posted to the UI thread and happen only in
                    // a WebCommon host.
                    session.setMncLoginId(parts[2]);
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (activity instanceof WebCommon) {
                                ((WebCommon) activity).navigationFragment.openMenu("1016");
                                ((WebCommon) activity).finish();
                            }
                        }
                    });
                }
            }

        }
    }

    /**
     * Keeps navigation inside the view for web addresses, hands phone and mail links to other
     * apps, and keeps the progress indicator and appPage in step with page loads.
     */
    public class PageClient extends WebViewClient {
        @Override
        public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
            int keyCode = event.getKeyCode();

            // Left and right directional keys move through the page history. Returning true
            // consumes the key; false lets the WebView handle it normally.
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && webView.canGoBack()) {
                webView.goBack();
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && webView.canGoForward()) {
                webView.goForward();
                return true;
            }

            return false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView load http and https addresses itself.
            if (url.startsWith("http:") || url.startsWith("https:")) {
                return false;
            }

            Intent intent = null;
            if (url.startsWith("tel:")) {
                // ACTION_DIAL only opens the dialer with the number filled in; it does not place
                // the call.
                intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            } else if (url.startsWith("mailto:")) {
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("application/octet-stream");
                // MailTo splits the link into recipient, subject and body, which become the send
                // intent's extras.
                MailTo mailTo = MailTo.parse(url);
                String[] email = {mailTo.getTo()};
                intent.putExtra(Intent.EXTRA_EMAIL, email);
                intent.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
                intent.putExtra(Intent.EXTRA_TEXT, mailTo.getBody());
            }

            // Any other scheme also returns true, so the WebView neither loads it nor opens
            // anything for it.
            if (intent != null) {
                startActivity(intent);
            }
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // The view is made visible and the progress indicator closed as each page finishes.
            webView.setVisibility(View.VISIBLE);
            UiUtils.dismissProgressDelayed();

            String historyState;
            // Reaching history_dealer2.asp clears the back list, so back navigation cannot return
            // to the pages loaded before it.
            if ((webView != null ? webView.getUrl().toString() : "").contains("history_dealer2.asp")) {
                webView.clearHistory();
                historyState = "clearHistory";
            } else {
                historyState = "not clearHistory";
            }
            Log.e("*****", historyState);

            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Load errors appear only as a short toast with the platform's description. The page
            // is not retried.
            Toast.makeText(activity, "로딩오류" + description, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The page host is compared, ignoring case, with the host of the app's base address
            // from buildUri. A URL with no host, such as about:blank, gives null from getHost and
            // so sets appPage false. Since this runs as the load starts, a foreign page cannot use
            // the bridge even while it is still loading.
            appPage = ApiClient.buildUri(activity, "", new ArrayList<NameValuePair>()).getHost().equalsIgnoreCase(Uri.parse(url).getHost());
            // Each page start shows the indicator. onPageFinished, onProgressChanged at 100 or
            // UiHandler closes it.
            UiUtils.showProgress(activity);
            super.onPageStarted(view, url, favicon);
        }
    }

    /**
     * Replaces the page's alert and confirm boxes with the app's own dialogs and forwards load
     * progress to the activity.
     */
    public class ChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Console messages and new-window requests get the default handling.
            return super.onConsoleMessage(consoleMessage);
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            // Returning true tells the WebView the app shows the alert itself. The page's script
            // waits until the JsResult is confirmed or cancelled, which alertCallback does.
            new CoAlertDialog(activity, message, args.getString("MenuTitle"), args.getString("MenuColor"), result).listener = alertCallback;
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            // The same hand-off for confirm boxes: confirmCallback turns the user's answer into
            // confirm or cancel on the JsResult.
            new ConfirmDialog(activity, message, args.getString("MenuTitle"), args.getString("MenuColor"), result).listener = confirmCallback;
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int progress) {
            // Reaching 100 closes the indicator even if onPageFinished comes later.
            if (progress == 100) {
                UiUtils.dismissProgressDelayed();
            }

            // WebView progress runs from 0 to 100, while the activity's progress scale runs to
            // 10000. For example, 37 becomes 3700.
            activity.setProgress(progress * 100);
        }
    }

    /**
     * Confirming an alert releases the page script. Closing the dialog cancels the result so the
     * script is released anyway.
     */
    public CoAlertDialog.CoDialogListener alertCallback = new CoAlertDialog.CoDialogListener() {
        @Override
        public void onConfirm(JsResult result) {
            result.confirm();
        }

        @Override
        public void onClose(JsResult result) {
            result.cancel();
        }
    };

    /**
     * A true answer makes the page's confirm() return true. A false answer or closing the dialog
     * cancels, so confirm() returns false.
     */
    public ConfirmDialog.ConfirmListener confirmCallback = new ConfirmDialog.ConfirmListener() {
        @Override
        public void onAnswer(Boolean answer, JsResult result) {
            if (answer)
                result.confirm();
            else
                result.cancel();
        }

        @Override
        public void onClose(JsResult result) {
            result.cancel();
        }
    };

    /**
     * Saves the chosen car into a catalog on the server and keeps the server's catalog number. The
     * result is 1 on success, 0 when the reply has an error code or no rows, and -1 on an
     * exception.
     */
    public class CatalogSaveTask extends AsyncTask {
        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Object doInBackground(Object[] params) {
            // The DemoNo sent by the bridge arrives as the first element of the String array
            // passed to execute.
            String[] strings = (String[]) params;
            // CatalogSeq is empty before the first successful save. After that it holds the number
            // the server returned, so later saves name the same catalog.
            String Seq = args.getString("CatalogSeq");
            String DemoNo = strings[0];

            StringBuilder sb = new StringBuilder();
            // The request body joins session fields, CatalogSeq and DemoNo with "|:|" separators,
            // in that order.
            ViewUtils.appendInfoAndSuffix(session, sb, "|:|");
            ViewUtils.appendAltInfoAndSuffix(session, sb, "|:|");
            sb.append(UiUtils.nullToEmpty(Seq)).append("|:|");
            String body = ViewUtils.appendTwoAndGet(sb, DemoNo, "|:|");

            int i = 0;
            JSONObject jo = ApiClient.fetchJsonObject(ApiClient.buildMobileUri(activity, "isp_MobileCatalogDetailSave_A", body));

            try {
                // Only error code "0" counts as success. Any other code leaves the result at 0 and
                // shows no alert.
                if (jo.getString("errcode").trim().matches("0")) {
                    JSONArray rss = ApiClient.extractRssArray(jo);
                    // A success code with no rows also ends with 0, so the user sees nothing.
                    if (rss == null || rss.length() == 0) {
                        return 0;
                    }
                    JSONObject jr = rss.getJSONObject(0);
                    // The new number is stored in args, so the next DemoSave sends it.
                    args.putString("CatalogSeq", jr.getString("catalogseq").trim());
                    i = 1;
                }
            } catch (Exception e) {
                // Any exception while reading the reply, such as a missing errcode key, gives -1,
                // which shows the generic error dialog.
                i = -1;
            }
            return i;
        }

        @Override
        public void onPostExecute(Object o) {
            Integer i = (Integer) o;
            // On success the catalog number is also copied into CatalogDemo's extras. A result of
            // 0 shows nothing.
            if (i > 0) {
                if (activity instanceof CatalogDemo) {
                    ((CatalogDemo) activity).extras.putString("CatalogSeq", args.getString("CatalogSeq"));

                }
            } else if (i < 0) {
                UiUtils.showAlertDialogRes(R.string.DIALOG_MESSAGE_901, args.getString("MenuTitle"), activity, args.getString("MenuColor"));
            }
            super.onPostExecute(o);
        }
    }

    /**
     * Works like CatalogSaveTask but for estimates: it sends and stores EstimateSeq and calls the
     * isp_MobileEstimateImsiSave_A procedure.
     */
    public class EstimateSaveTask extends AsyncTask {
        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Object doInBackground(Object[] params) {
            String[] strings = (String[]) params;
            String Seq = args.getString("EstimateSeq");
            String DemoNo = strings[0];

            StringBuilder sb = new StringBuilder();
            ViewUtils.appendInfoAndSuffix(session, sb, "|:|");
            ViewUtils.appendAltInfoAndSuffix(session, sb, "|:|");
            sb.append(UiUtils.nullToEmpty(Seq)).append("|:|");
            String body = ViewUtils.appendTwoAndGet(sb, DemoNo, "|:|");

            int i = 0;
            JSONObject jo = ApiClient.fetchJsonObject(ApiClient.buildMobileUri(activity, "isp_MobileEstimateImsiSave_A", body));

            try {
                if (jo.getString("errcode").trim().matches("0")) {
                    JSONArray rss = ApiClient.extractRssArray(jo);
                    if (rss == null || rss.length() == 0) {
                        return 0;
                    }
                    JSONObject jr = rss.getJSONObject(0);
                    // The returned estimate number replaces the one in args, so the next save
                    // updates the same estimate.
                    args.putString("EstimateSeq", jr.getString("estimateseq").trim());
                    i = 1;
                }
            } catch (Exception e) {
                i = -1;
            }
            return i;
        }

        @Override
        public void onPostExecute(Object o) {
            Integer i = (Integer) o;
            // Success copies EstimateSeq into EstimateDemo's extras. -1 shows the generic error
            // and 0 stays silent.
            if (i > 0) {
                if (activity instanceof EstimateDemo) {
                    ((EstimateDemo) activity).extras.putString("EstimateSeq", args.getString("EstimateSeq"));

                }
            } else if (i < 0) {
                UiUtils.showAlertDialogRes(R.string.DIALOG_MESSAGE_901, args.getString("MenuTitle"), activity, args.getString("MenuColor"));
            }
            super.onPostExecute(o);
        }
    }

    /**
     * Sends the supporter application with only the session fields and shows the server's message.
     */
    public class DealerSupporterTask extends AsyncTask {
        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Object doInBackground(Object[] params) {
            String[] strings = (String[]) params;

            StringBuilder sb = new StringBuilder();
            String body = ViewUtils.appendInfoAndSuffixToString(session, sb, "|:|");

            JSONObject jo = ApiClient.fetchJsonObject(ApiClient.buildMobileUri(activity, "isp_DealerSupporterReq_A", body));

            // The result stays -1 unless both errcode and errmsg were read, in which case it
            // becomes 0.
            int i = -1;
            try {
                // The error code is stored, but the dialog below shows ErrMsg whether the server
                // accepted or refused.
                args.putString("ErrCode", jo.getString("errcode").trim());
                args.putString("ErrMsg", jo.getString("errmsg").trim());
                i = 0;
            } catch (Exception e) {
            }

            return i;
        }

        @Override
        public void onPostExecute(Object o) {
            Integer i = (Integer) o;

            // A failed read shows the generic error text. Otherwise the server's own message is
            // shown.
            if (i < 0) {
                UiUtils.showAlertDialogRes(R.string.DIALOG_MESSAGE_901, args.getString("MenuTitle"), activity, args.getString("MenuColor"));
            } else {
                UiUtils.showAlertDialog(args.getString("ErrMsg").trim(), args.getString("MenuTitle"), activity, args.getString("MenuColor"));
            }

            super.onPostExecute(o);
        }
    }

    /**
     * Starts the supporter request only when the user confirms and the dialog id is 0, the id the
     * ApplySupporter branch uses.
     */
    public TaggedConfirmDialog.ConfirmCallback supporterCallback = new TaggedConfirmDialog.ConfirmCallback() {
        @Override
        public void onResult(Boolean result, int id) {
            if (result) {
                if (id == 0) {
                    WebCommonFragment.DealerSupporterTask task = new WebCommonFragment.DealerSupporterTask();
                    // The task ignores its parameters, so an empty array is enough.
                    task.execute(new String[0]);
                }
            }

        }

        // Closing the dialog does nothing.
        @Override
        public void onClose() {

        }
    };

    /**
     * Opens the accident-history detail screen for the car number stored in args. The item id
     * chosen by requestCallback tells the detail screen which kind of history to show.
     */
    public static void openPriviRaView(WebCommonFragment owner, String ItemID) {
        Bundle b = new Bundle();
        ViewUtils.mergeBundlesAndPut(b, owner.args, "MenuTitle", "사고이력상세", "Title", "사고이력상세");
        b.putString("CarNo", owner.args.getString("CarNo"));
        b.putString("ItemID", ItemID);
        Intent intentPrivira = new Intent(owner.activity, PriviRaView.class);
        intentPrivira.putExtras(b);
        owner.startActivity(intentPrivira);
    }

    /**
     * Asks the user for a car number. Request code 100 is the one onActivityResult checks.
     */
    public static void openCarNoInput(WebCommonFragment owner) {
        Bundle bundles = new Bundle();
        ViewUtils.mergeBundlesAndPut(bundles, owner.args, "MenuTitle", "사고이력조회", "Title", "차량번호입력");
        bundles.putString("PriviRaGbn", owner.args.getString("PriviRaGbn"));
        Intent intentCarnoinput = new Intent(owner.activity, CarNoInput.class);
        intentCarnoinput.putExtras(bundles);
        owner.startActivityForResult(intentCarnoinput, 100);
    }

    /**
     * Stores car number, history type and MobileIdx in args, where requestCallback reads them back
     * when the reply arrives. The request is built and sent on a new thread so the UI thread does
     * not block.
     */
    public final void loadPriviRa(String carNo, String historyType) {
        args.putString("CarNo", carNo);
        args.putString("PriviRaGbn", historyType);
        args.putString("MobileIdx", session.getMobileIdx());
        new Thread() {
            @Override
            public void run() {
                JSONObject jsonObject = new JSONObject();
                // The request JSON is filled from args by putJsonFromBundle, using MobileIdx and
                // the procedure name isp_PriviRaPoint.
                ViewUtils.putJsonFromBundle(args, "MobileIdx", "", jsonObject, "isp_PriviRaPoint");
                // The reply comes back to requestCallback on the HTTP client's thread.
                apiClient.sendJsonBody(activity, jsonObject.toString(), requestCallback);
            }
        }.start();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Lets the WebView resume and pause its own processing along with the fragment.
        webView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        webView.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 100) {
            // -1 is Activity.RESULT_OK. The returned car number and type feed loadPriviRa again,
            // and because the car number is now set, the reply takes requestCallback's car-number
            // path.
            if (resultCode == -1) {
                if (data != null) {
                    Bundle bundle = data.getExtras();
                    loadPriviRa(bundle.getString("CarNo"), bundle.getString("PriviRaGbn"));
                }
            }
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes any open progress indicator when the view goes away.
        UiUtils.dismissProgressDelayed();

        // For a retained fragment the WebView is taken out of its parent so it is not left
        // attached to the old view hierarchy.
        if (this.getRetainInstance()) {
            if (webView.getParent() instanceof ViewGroup) {
                ((ViewGroup) webView.getParent()).removeView(webView);
            }
        }
    }

    /**
     * Posts back to the main looper, because the HTTP callbacks run on the client's own threads.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Handles the point-check reply. Parsing happens on the HTTP thread and the decision runs on
     * the main thread.
     */
    public final Callback requestCallback = new Callback() {
        @Override
        public void onFailure(final Call call, final IOException e) {
            // A transport failure shows the network error alert on the main thread.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    UiUtils.showAlert(ApiClient.networkErrorMessage("PriviRaPoint"), activity);
                }
            });
        }

        @Override
        public void onResponse(final Call call, final Response response) throws IOException {
            // Runs on the HTTP callback thread: JSON parsing
            final String bodyString = response.body().string();

            // A parse error or an empty row list stores a network error in args instead of the
            // point fields.
            try {
                JSONObject root = new JSONObject(bodyString);
                JSONArray rss = ApiClient.extractRssArray(root);

                if (rss == null || rss.length() == 0) {
                    ApiClient.putNetworkError(args);
                } else {
                    JSONObject json = rss.getJSONObject(0);
                    // Error code, message, coupon count, cash points and the two permission flags
                    // are stored as strings. Any missing value becomes an empty string.
                    args.putString("ErrCode", UiUtils.nullToEmpty(json.getString("errcode")));
                    args.putString("ErrMsg", UiUtils.nullToEmpty(json.getString("errmsg")));
                    args.putString("CouponCount", UiUtils.nullToEmpty(json.getString("couponcount")));
                    args.putString("CashPoint", UiUtils.nullToEmpty(json.getString("cashpoint")));
                    args.putString("UsePriviRa", UiUtils.nullToEmpty(json.getString("usecarhistory")));
                    args.putString("UseDBPriviRa", UiUtils.nullToEmpty(json.getString("usedbcarhistory")));
                }
            } catch (JSONException e) {
                ApiClient.putNetworkError(args);
            }

            // Post result back to UI thread
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Nothing below runs unless ErrCode is "0". Any other code shows ErrMsg.
                    if (UiUtils.nullToEmpty(args.getString("ErrCode")).equals("0")) {
                        // With no car number yet, the check decides whether to ask for one, using
                        // the history type given by loadPriviRa.
                        if (args.getString("CarNo").matches("")) {
                            if (args.getString("PriviRaGbn").matches("DBPriviRa")) {
                                // For the coupon-based type, a positive coupon count with
                                // permission "Y" opens the car-number input. Permission without
                                // coupons gives message 480, and no permission gives 481.
                                if (ViewUtils.parseBundleInt(args, "CouponCount") > 0 && args.getString("UseDBPriviRa").matches("Y")) {
                                    openCarNoInput(WebCommonFragment.this);
                                } else if (args.getString("UseDBPriviRa").matches("Y")) {
                                    UiUtils.showAlertDialogRes(R.string.DIALOG_MESSAGE_480, args.getString("MenuTitle"), activity, args.getString("MenuColor"));
                                } else {
                                    UiUtils.showAlertDialogRes(R.string.DIALOG_MESSAGE_481, args.getString("MenuTitle"), activity, args.getString("MenuColor"));
                                }
                            } else if (args.getString("PriviRaGbn").matches("PriviRa")) {
                                // For the point-based type at least 2000 points are needed. For
                                // example, 2500 points with "Y" asks for the car number, 1500
                                // points gives 480, and 2500 points without "Y" gives 481.
                                if ((ViewUtils.parseBundleInt(args, "CashPoint") >= 2000) && args.getString("UsePriviRa").matches("Y")) {
                                    openCarNoInput(WebCommonFragment.this);
                                } else if (ViewUtils.parseBundleInt(args, "CashPoint") < 2000) {
                                    UiUtils.showAlertDialogRes(R.string.DIALOG_MESSAGE_480, args.getString("MenuTitle"), activity, args.getString("MenuColor"));
                                } else {
                                    UiUtils.showAlertDialogRes(R.string.DIALOG_MESSAGE_481, args.getString("MenuTitle"), activity, args.getString("MenuColor"));
                                }
                            }
                        } else {
                            // With a car number, the same checks open the detail screen directly
                            // with a different item id for each type. A failed check shows message
                            // 480.
                            if (args.getString("PriviRaGbn").matches("DBPriviRa")) {
                                if (ViewUtils.parseBundleInt(args, "CouponCount") > 0 && args.getString("UseDBPriviRa").matches("Y")) {
                                    openPriviRaView(WebCommonFragment.this, "30000001");
                                } else {
                                    UiUtils.showAlertDialogRes(R.string.DIALOG_MESSAGE_480, args.getString("MenuTitle"), activity, args.getString("MenuColor"));
                                }
                            } else if (args.getString("PriviRaGbn").matches("PriviRa")) {
                                if (ViewUtils.parseBundleInt(args, "CashPoint") >= 2000 && args.getString("UsePriviRa").matches("Y")) {
                                    openPriviRaView(WebCommonFragment.this, "20000001");
                                } else {
                                    UiUtils.showAlertDialogRes(R.string.DIALOG_MESSAGE_480, args.getString("MenuTitle"), activity, args.getString("MenuColor"));
                                }
                            } else {
                                // With no type, as after PriviRaSearch, coupons are used before
                                // points. For example, 0 coupons and 2500 points with UsePriviRa
                                // "Y" opens the point-based detail. Having some coupons or points
                                // without permission gives 481, and having neither gives 480.
                                if (ViewUtils.parseBundleInt(args, "CouponCount") > 0 && args.getString("UseDBPriviRa").matches("Y")) {
                                    openPriviRaView(WebCommonFragment.this, "30000001");
                                } else if (ViewUtils.parseBundleInt(args, "CashPoint") >= 2000 && args.getString("UsePriviRa").matches("Y")) {
                                    openPriviRaView(WebCommonFragment.this, "20000001");
                                } else if (ViewUtils.parseBundleInt(args, "CouponCount") > 0 || ViewUtils.parseBundleInt(args, "CashPoint") >= 2000) {
                                    UiUtils.showAlertDialogRes(R.string.DIALOG_MESSAGE_481, args.getString("MenuTitle"), activity, args.getString("MenuColor"));
                                } else {
                                    UiUtils.showAlertDialogRes(R.string.DIALOG_MESSAGE_480, args.getString("MenuTitle"), activity, args.getString("MenuColor"));
                                }
                            }
                        }
                    } else {
                        // A non-zero error code shows the server's message as it is.
                        UiUtils.showAlert(args.getString("ErrMsg"), activity);
                    }
                }
            });
        }
    };
}
