/*
 * Shows the member's point balance in a ticker and offers three ways to request points: an SMS, or
 * a share through one of two messengers. onResume stores MobileIdx and UUID and starts
 * MemberInfoRequestThread; memberInfoCallback parses the reply and posts it to mainHandler for
 * display. A share tap records sharegbn and sendgbn, then runs ShareUriTask on a background
 * thread. That task writes the share URL to resultBundle["uri"] and messages ShareResultHandler,
 * which loads the URL into the WebView through UrlLoadRunnable. ShareWebViewClient then sends the
 * app-scheme links the page emits to external apps, or to a market listing when no app handles
 * them.
 */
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
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.syvanor.mcarman.R;
import com.robinhood.ticker.TickerView;

import app.net2.ApiClient;
import app.ui.PrefsStore;
import app.ui.UiUtils;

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

public class PriviRaRequestFragment extends Fragment {
	
	/*
	 *	Local Values	
	 */
	public Bundle resultBundle = new Bundle();
	
	// 사용자 세션정보 
	public PrefsStore userSession = null;
	
	// REST FULL API Call Handler
	public ApiClient apiClient = ApiClient.instance;
	
	public Handler mainHandler = new Handler(Looper.getMainLooper());
	
	// 이 화면을 Child로 가지고 있는 Activity
	public AppCompatActivity activity;

	/*
	 * Member Starts Here...
	 */	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		// The fragment must be created with arguments; otherwise resultBundle becomes null and the
		// writes in onResume throw.
		resultBundle = getArguments();
	}
	
	@Override
	public void onResume() {
		super.onResume();	

		// 세션에서 사용자 아이디, UUID
		resultBundle.putString("MobileIdx", userSession.getMobileIdx());
		// Both values must be in the bundle before the thread starts, because
		// MemberInfoRequestThread builds its request from this same bundle.
		resultBundle.putString("UUID", userSession.getUuid());
		
		// 포인트 정보 다시 조회 - Background
		new MemberInfoRequestThread(this).start();
	}

	public WebView webView;
    /**
     * Shared by ShareWebViewClient and ShareResultHandler. It is reset to null after each dismiss,
     * so null means no dialog is showing.
     */
    public ProgressDialog progressDialog = null;
	public TickerView pointsView;
	public ImageButton smsButton, talkButton, lineButton;
	public View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if ( v.getId() == smsButton.getId() ) {
				// No recipient is set; the messaging app opens with only the body filled in, and
				// the user picks the recipient there.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.putExtra("sms_body", "[사고이력포인트 요청] 예시금융 사고이력조회 포인트를 요청합니다.");
				intent.setType("vnd.android-dir/mms-sms");
				startActivity(intent);
			}
			else if ( v.getId() == talkButton.getId() ) {
				// buildShareUri reads sharegbn and sendgbn on the background thread, so they are
				// put before that thread starts.
				resultBundle.putString("sharegbn", "request");
		        resultBundle.putString("sendgbn", "kakaotalk");
		        // Each tap replaces shareTask with a new task; a task started earlier still runs
		        // to completion and posts its own message.
		        shareTask = new ShareUriTask(PriviRaRequestFragment.this);	        
		        new Thread(null, shareTask, "viewWebDetail_Background").start();
			}
			else if ( v.getId() == lineButton.getId() ) {
				resultBundle.putString("sharegbn", "request");
		        resultBundle.putString("sendgbn", "line");
		        shareTask = new ShareUriTask(PriviRaRequestFragment.this);	        
		        new Thread(null, shareTask, "viewWebDetail_Background").start();
			}
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(com.syvanor.mcarman.R.layout.dc_dbcarhistoryreqfragment, container, false);

		activity = (AppCompatActivity)getActivity();
		userSession = new PrefsStore(activity.getApplicationContext());

		pointsView = (TickerView)v.findViewById(com.syvanor.mcarman.R.id.textView_DBPriviRaReqFragment_DBPoint);
		// The ticker scrolls through these digit characters when the value changes.
		pointsView.setCharacterLists("0123456789");
		smsButton = (ImageButton)v.findViewById(com.syvanor.mcarman.R.id.imageButton_DBPriviRaReqFragment_SMS);
		talkButton = (ImageButton)v.findViewById(com.syvanor.mcarman.R.id.imageButton_DBPriviRaReqFragment_Talk);
		lineButton = (ImageButton)v.findViewById(com.syvanor.mcarman.R.id.imageButton_DBPriviRaReqFragment_Line);
		
		smsButton.setOnClickListener(clickListener);
		talkButton.setOnClickListener(clickListener);
		lineButton.setOnClickListener(clickListener);

		//sns 보내기 세팅
        webView = (WebView) v.findViewById(R.id.webView_ShareSNS);
        //팝업 오픈을 위해서 세팅.
        webView.getSettings().setJavaScriptEnabled(true);
        // With multiple windows enabled, window.open and target=_blank links reach
        // ShareChromeClient.onCreateWindow instead of loading in place.
        webView.getSettings().setSupportMultipleWindows(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // Color.alpha(0) yields 0, a fully transparent background, so the WebView draws nothing
        // behind its page.
        webView.setBackgroundColor(Color.alpha(0));
        webView.setWebViewClient(new ShareWebViewClient());
        webView.setWebChromeClient(new ShareChromeClient());
		
		return v;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
	}

	/**
	 * 포인트 정보 수신
	 */
	public final Callback memberInfoCallback = new Callback() {
		@SuppressWarnings("unused")
		@Override
		public void onResponse(Call call, @NonNull Response response) throws IOException {
			@NonNull String responseBody = response.body().string();
			String host = ApiClient.host;
			final Bundle result = new Bundle();
    		try {
    			@NonNull JSONObject resultJson = new JSONObject(responseBody);

   				// Unlike the list fragment, errcode, errmsg and dbpoint are all read from the
   				// first row of the result set, not from the top-level object.
   				@Nullable JSONArray rssArray = ApiClient.extractRssArray(resultJson); 
				if ( rssArray != null && rssArray.length() != 0 ) {
					@NonNull JSONObject item = rssArray.getJSONObject(0);
					String errCode = item.getString("errcode");
					result.putString("ErrCode", errCode != null ? errCode : "");
					String errMsg = item.getString("errmsg");
					result.putString("ErrMsg", errMsg != null ? errMsg : "");
					result.putInt("DBPoint", item.getInt("dbpoint"));    			
				} else {
					ApiClient.putNetworkError(result);
				}
    		} catch(JSONException e) { ApiClient.putNetworkError(result);	}

			mainHandler.post(new Runnable() { public void run() {
				resultBundle.putAll(result);
				String errCode = resultBundle.getString("ErrCode");
				errCode = errCode != null ? errCode : "";
				// Any code other than "0" shows zero points; on "0" the stored DBPoint is shown
				// with locale grouping, for example 1500 as "1,500".
				if ( errCode.equals("0") == false ) {
					pointsView.setText("0");
				} else {
					NumberFormat formatter = NumberFormat.getNumberInstance();
					pointsView.setText(formatter.format(resultBundle.getInt("DBPoint")));
				} 				
			}});
		}

		@Override
		public void onFailure(Call call, IOException e) {
			mainHandler.post(new Runnable() { public void run() {
				// Only an alert is shown on a transport failure; the ticker keeps its previous
				// value.
				String message = ApiClient.networkErrorMessage("MemberInfo");
				UiUtils.showAlert(message, activity);
			}});			
		}
	};

	//SNS 보내기 관련
	public String currentUrl;
    public Runnable shareTask;
    /**
     * Built by the no-argument Handler constructor while the fragment is being created, so it
     * binds to that thread's looper. It holds the fragment only weakly, and a message that arrives
     * after the fragment has been collected is ignored.
     */
    public static class ShareResultHandler extends Handler {
        public final WeakReference<PriviRaRequestFragment> fragmentRef;
        public ShareResultHandler(PriviRaRequestFragment fragment) { fragmentRef = new WeakReference<>(fragment); }
        @Override
        public void handleMessage(Message msg) {
            PriviRaRequestFragment fragment = fragmentRef.get();
            if (fragment != null) {
                // Any dialog left open by a page load is closed before the outcome is reported.
                if (fragment.progressDialog != null && fragment.progressDialog.isShowing()) {
                    fragment.progressDialog.dismiss();
                    fragment.progressDialog = null;
                }
                // ShareUriTask sends -1 when building the URL threw an exception, and 1 when it
                // succeeded.
                if (msg.arg1 < 0) {
                    Toast.makeText(fragment.activity, "조회중 에러 발생했습니다.\n다시 조회하시기 바랍니다.", Toast.LENGTH_LONG).show();
                } else {
                    // The load is posted to the WebView so that loadUrl runs on the UI thread.
                    fragment.webView.post(new UrlLoadRunnable(fragment));
                }
            }
        }
    }
    public ShareResultHandler handler = new ShareResultHandler(this);

    /**
     * Always returns 1; any exception propagates to ShareUriTask, which reports it as -1. For
     * example, sharegbn "request" and sendgbn "line" become the parameters Gbn=request and
     * SendGbn=line on the share page path.
     */
    public static int buildShareUri(PriviRaRequestFragment fragment) {
        List<NameValuePair> nvps = new ArrayList<>();
        nvps.add(new BasicNameValuePair("Gbn", fragment.resultBundle.getString("sharegbn")));
        nvps.add(new BasicNameValuePair("SendGbn", fragment.resultBundle.getString("sendgbn")));
        URI uri = ApiClient.buildUri(fragment.activity, "v5/share/dbcarhistory.asp", nvps);
        fragment.resultBundle.putString("uri", uri.toString());
        return 1;
    }

    public class ShareChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // Page alerts are confirmed at once without showing a dialog.
            result.confirm();
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            // Page confirm dialogs are answered as cancelled, so the script sees false.
            result.cancel();
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int progress) {
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
            // The popup gets a new WebView that is never added to the layout; sending resultMsg
            // hands it to the opener.
            WebView newWebView = new WebView(view.getContext());
            ((WebView.WebViewTransport) resultMsg.obj).setWebView(newWebView);
            resultMsg.sendToTarget();
            return true;
        }
    }

    public class ShareWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
            int keyCode = event.getKeyCode();
            // Left and right on the D-pad move back and forward through the WebView history when
            // there is history in that direction.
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
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            currentUrl = url;
            // Only one dialog is created while one is showing. It can be cancelled by the user,
            // and cancelling just dismisses it.
            if (progressDialog == null || !progressDialog.isShowing()) {
                progressDialog = ProgressDialog.show(activity, null, null, true, true, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                });
                // After show, the default content is swapped for a custom layout, and the window
                // background is made transparent.
                progressDialog.setContentView(R.layout.co_dialogprogress);
                progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("intent:kakaolink:")) {
                int idxIntentEnd = url.indexOf("#Intent;");
                // Without a "#Intent;" marker, returning false lets the WebView handle the URL
                // itself.
                if (idxIntentEnd < 0) return false;
                String intentUrl = url.substring(7, idxIntentEnd);
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(intentUrl));
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    int idxPkgBegin = idxIntentEnd + 8;
                    int idxPkgEnd = url.indexOf(";end;");
                    if (idxPkgEnd < 0) idxPkgEnd = url.length();
                    String pkg = url.substring(idxPkgBegin, idxPkgEnd).replace("package=", "");
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
                }
                return true;
            } else if (url.startsWith("kakaolink:")) {
                // Here the whole URL is handed to ACTION_VIEW unchanged. The package is searched
                // for only when no activity can open it.
                view.stopLoading();
                int idxIntentEnd = url.indexOf("#Intent;");
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    int idxPkgBegin = idxIntentEnd + 8;
                    int idxPkgEnd = url.indexOf(";end;");
                    if (idxPkgEnd < 0) idxPkgEnd = url.length();
                    String pkg = url.substring(idxPkgBegin, idxPkgEnd).replace("package=", "");
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
                }
                return true;
            } else if (url.startsWith("http://line.me")) {
                // Returning false lets this web link load inside the WebView as usual.
                return false;
            } else if (url.startsWith("intent://msg/text")) {
                view.stopLoading();
                // When the recorded page URL is the empty string, the link is consumed without
                // launching anything.
                if ("".equals(currentUrl)) return true;
                String urlStr = url.replace("intent://", "line://");
                int idxIntentEnd = urlStr.indexOf("#Intent;");
                if (idxIntentEnd < 0) idxIntentEnd = urlStr.length();
                String intentUrl = urlStr.substring(0, idxIntentEnd);
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(intentUrl));
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    // This branch finds the package by searching for "package=" directly, rather
                    // than by an offset from "#Intent;".
                    int idxPkgBegin = urlStr.indexOf("package=");
                    int idxPkgEnd = urlStr.indexOf(";end");
                    if (idxPkgEnd < 0) idxPkgEnd = urlStr.length();
                    String pkg = urlStr.substring(idxPkgBegin, idxPkgEnd).replace("package=", "");
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
                }
                return true;
            } else {
                // Every other URL is loaded in this same WebView, and returning true stops the
                // default handling from loading it a second time.
                view.loadUrl(url);
                return true;
            }
        }
    }
	
};
