/*
 * Shows a ring of share-target buttons that fly out around a central close control, stores the
 * user's pick in shareData under "SendGbn", then collapses the ring and starts the chosen share
 * flow. Placement happens twice: a view animation moves each button to its spot, and when the URL
 * button's animation ends a posted runnable lays out all eight at the same rotated offsets so they
 * stay there. The collapse reverses this and only then dispatches on SendGbn: an empty value
 * closes the activity, Fax opens a number dialog, and the other choices run ShareSNSWorker on a
 * new thread. Pages in the WebView hand app-specific URL schemes to other apps, falling back to a
 * market page, and can call back through the PBApp bridge to copy a link or close. FaxTask posts a
 * fax request and reports the server's message before closing.
 */
package com.syvanor.mcarman.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebView.WebViewTransport;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvanor.mcarman.R;

import app.json.ViewUtils;
import app.net2.ApiClient;
import app.ui.FaxNoSearchClickListener;
import app.ui.PrefsStore;
import app.ui.ShareSNSDismissListener;
import app.ui.ShareSNSExitListener;
import app.ui.ShareSNSWorker;
import app.ui.ShareWebLoader;
import app.ui.UiUtils;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareSNS extends Activity {
	
	public static final int resultCode = 0;
	
	public WebView webView;
	public PrefsStore deviceInfo;
	public RelativeLayout closeLayout;
	public ImageButton closeButton;
	public ImageButton kakaoTalkButton;
	public ImageButton kakaoStoryButton;
	public ImageButton facebookButton;
	public ImageButton lineButton;
	public ImageButton smsButton;
	public ImageButton emailButton;
	public ImageButton faxButton;
	public ImageButton urlButton;
	
	/**
	 * Default radius only; onCreate replaces it with a fifth of the screen width, e.g. 1080 px
	 * gives 216, and every ring position uses it.
	 */
	public int iconSize = 200;
	public Runnable backgroundTask;
	public ProgressDialog progressDialog = null;
	/**
	 * Written in onPageStarted on the UI thread and read by JsBridge on the bridge thread, hence
	 * volatile.
	 */
	public volatile String currentUrl;
	
	public ShareHandler handler = new ShareHandler(this);
	/**
	 * Holds the activity only through a weak reference, so a message still queued after the
	 * activity is gone finds null and is dropped.
	 */
	public static class ShareHandler extends Handler
    {
    	public final WeakReference<ShareSNS> activityRef;
        public ShareHandler (ShareSNS activity)
        {
        	activityRef = new WeakReference<ShareSNS>( activity );
        }

        @Override
        public void handleMessage (Message msg)
        {
        	ShareSNS activity = activityRef.get();
            if ( null != activity ) 
            {
                if ( null != activity.progressDialog && activity.progressDialog.isShowing() ) 
                { //Always close bar.
                    activity.progressDialog.dismiss();
                    activity.progressDialog = null;
                }

                // A negative arg1 means failure and shows an error toast; zero or more loads the
                // share page by posting ShareWebLoader onto the WebView's queue.
                if ( msg.arg1 < 0 ) 
                { //Error
                	Toast.makeText(activity, R.string.DIALOG_MESSAGE_901, Toast.LENGTH_LONG).show();
				}
				else
				{
					activity.webView.post(new ShareWebLoader(activity));
				}
            } 
        } // handleMessage 	
    }
	
	public Dialog dialog;
	public View dialogView;
	public LayoutInflater inflater;
	public ImageButton dialogCloseButton;
	public Button cancelButton;
	public Button confirmButton;
	
	/**
	 * Eight buttons times 45 degrees fill the circle: indices 0 to 7 sit at 0, 45, ... 315
	 * degrees.
	 */
	public int angleStep = 45;
	
	/**
	 * Device identifiers read once in onCreate; FaxTask sends MobileIdx from here.
	 */
	public Bundle sessionData = new Bundle();
	/**
	 * Replaced in onCreate by the intent extras; carries caller keys such as ShareGbn, MenuColor,
	 * MenuTitle and the sequence numbers, plus SendGbn, Uri, ErrCode and ErrMsg written by this
	 * class.
	 */
	public Bundle shareData = new Bundle();
	
	@Override
	public void onCreate(Bundle b) {
		shareData.clear();
		// The launching intent must carry extras with a ShareGbn string, since the Demo check
		// below calls matches on it directly.
		shareData = this.getIntent().getExtras();
		super.onCreate(b);
		
		// Android requires window features to be requested before setContentView, so this order
		// must stay.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.co_sharesns);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

		deviceInfo = new PrefsStore(getApplicationContext());
		sessionData.putString("UUID", deviceInfo.getUuid());
		sessionData.putString("MobileIdx", deviceInfo.getMobileIdx());
		
		FrameLayout framelayout_ShareSNS_Body = (FrameLayout) findViewById(R.id.framelayout_ShareSNS_Body);
		closeButton = (ImageButton) findViewById(R.id.imagebutton_ShareSNS_Close);
		closeLayout = (RelativeLayout) findViewById(R.id.relativelayout_ShareSNS_Close);
		kakaoTalkButton = (ImageButton) findViewById(R.id.imagebutton_ShareSNS_KakaoTalk);
		kakaoStoryButton = (ImageButton) findViewById(R.id.imagebutton_ShareSNS_KakaoStory);
		facebookButton = (ImageButton) findViewById(R.id.imagebutton_ShareSNS_Facebook);
		lineButton =  (ImageButton) findViewById(R.id.imagebutton_ShareSNS_Line);
		smsButton =  (ImageButton) findViewById(R.id.imagebutton_ShareSNS_SMS);
		emailButton =  (ImageButton) findViewById(R.id.imagebutton_ShareSNS_EMail);
		faxButton =  (ImageButton) findViewById(R.id.imagebutton_ShareSNS_Fax);
		urlButton =  (ImageButton) findViewById(R.id.imagebutton_ShareSNS_URL);
		
		// matches is a full regex match, so only the exact value "Demo" disables fax; a disabled
		// button keeps its listener but delivers no clicks.
		if (shareData.getString("ShareGbn").matches("Demo")) {
			faxButton.setEnabled(false); 
		}
		
		kakaoTalkButton.setOnClickListener(shareClickListener);
		kakaoStoryButton.setOnClickListener(shareClickListener);
		facebookButton.setOnClickListener(shareClickListener);
		lineButton.setOnClickListener(shareClickListener);
		smsButton.setOnClickListener(shareClickListener);
		emailButton.setOnClickListener(shareClickListener);
		faxButton.setOnClickListener(shareClickListener);
		urlButton.setOnClickListener(shareClickListener);
		closeButton.setOnClickListener(shareClickListener);
		
		webView = (WebView) findViewById(R.id.webview_ShareSNS);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		// With multiple windows on, a page's window.open reaches ShareChromeClient.onCreateWindow.
		settings.setSupportMultipleWindows(true);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.setBackgroundColor(Color.TRANSPARENT);
		//-- Allow JavaScript on this WebView
		webView.addJavascriptInterface(new JsBridge(this), "PBApp");

		webView.setWebViewClient(new ShareWebViewClient());
		webView.setWebChromeClient(new ShareChromeClient());
		
		int w = UiUtils.getScreenWidth(ShareSNS.this);
		iconSize = w/5;
		
        // Each button flies from the centre to its own angle; the shared timing makes them all
        // finish together.
        this.animateButtonsIn(kakaoTalkButton, angleStep * 0, iconSize);
        this.animateButtonsIn(kakaoStoryButton, angleStep * 1, iconSize);
        this.animateButtonsIn(facebookButton, angleStep * 2, iconSize);
        this.animateButtonsIn(lineButton, angleStep * 3, iconSize);
        this.animateButtonsIn(smsButton, angleStep * 4, iconSize);
        this.animateButtonsIn(emailButton, angleStep * 5, iconSize);
        this.animateButtonsIn(faxButton, angleStep * 6, iconSize);
        this.animateButtonsIn(urlButton, angleStep * 7, iconSize);
	}
	
	/**
	 * Maps the tapped view to a SendGbn value, with close giving the empty string that later means
	 * quit; any other view returns without collapsing. The chosen action only runs when the
	 * collapse started by hideAllButtons ends.
	 */
	public OnClickListener shareClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			if (view.getId() == closeButton.getId()) {
				shareData.putString("SendGbn", "");
			}
			else if (view.getId() == kakaoTalkButton.getId()) {
        		shareData.putString("SendGbn", "KakaoTalk");
			} 
			else if (view.getId() == kakaoStoryButton.getId()) {
				shareData.putString("SendGbn", "KakaoStory");
			} 
			else if (view.getId() == facebookButton.getId()) {
				shareData.putString("SendGbn", "Facebook");
			} 
			else if (view.getId() == lineButton.getId()) {
				shareData.putString("SendGbn", "Line");
			} 
			else if (view.getId() == smsButton.getId()) {
				shareData.putString("SendGbn", "SMS");
			} 
			else if (view.getId() == emailButton.getId()) {
				shareData.putString("SendGbn", "Email");
			} 
			else if (view.getId() == faxButton.getId()) {
				shareData.putString("SendGbn", "Fax");
			} 
			else if (view.getId() == urlButton.getId()) {
				shareData.putString("SendGbn", "URLLink");
			} 
			else {
				return;
			}
			
			hideAllButtons();
		}
	};
	
	/**
	 * Converts the degree angle to radians and moves the button from its layout position (the
	 * centre) to the ring point, then rotates it.
	 */
	public final void animateButtonsIn(final View target, int posAngle, int radius) {
		double angle = (float) (Math.PI * posAngle / 180.0f);
        // Rotates the point (r, r) by the angle: 0 degrees gives (r, r), 90 gives (-r, r), 45
        // gives about (0, 1.414r); with r = 216, 0 degrees gives (216, 216).
        double x = radius * Math.cos(angle) - radius * Math.sin(angle); 
        double y = radius * Math.sin(angle) + radius * Math.cos(angle); 
 
        AnimationSet animationSet = new AnimationSet(true);
        Animation rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate_sns);
        TranslateAnimation translateAnimation =  new TranslateAnimation(0, (float)(x), 0, (float)(y));
        			
        translateAnimation.setDuration(100);
        // The move runs from 500 to 600 ms and the spin starts at 600 ms, after arrival.
        translateAnimation.setStartOffset(500);
        rotateAnimation.setStartOffset(600);
        
        animationSet.addAnimation(translateAnimation);
		animationSet.addAnimation(rotateAnimation);

		target.startAnimation(animationSet);
		
		animationSet.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// Only the URL button, the last at 315 degrees, triggers the relayout, so it runs
				// once for the whole ring.
				if (target.getId() == urlButton.getId()) {
					// A view animation does not change layout bounds, so without this relayout
					// every button would snap back to the centre when its animation ends; the
					// zero-delay post runs after this callback returns.
					Handler h = new Handler();
					h.postDelayed(new Runnable() {
						
						@Override
						public void run() {	
							//-- spread buttons around main button
							int left = closeLayout.getLeft();
					        int top = closeLayout.getTop();
					        int right = closeLayout.getRight();
					        int bottom = closeLayout.getBottom();
							layoutRotated(kakaoTalkButton, angleStep * 0, iconSize, left, top, right, bottom);
							layoutRotated(kakaoStoryButton, angleStep * 1, iconSize, left, top, right, bottom);
							layoutRotated(facebookButton, angleStep * 2, iconSize, left, top, right, bottom);
							layoutRotated(lineButton, angleStep * 3, iconSize, left, top, right, bottom);
							layoutRotated(smsButton, angleStep * 4, iconSize, left, top, right, bottom);
							layoutRotated(emailButton, angleStep * 5, iconSize, left, top, right, bottom);
							layoutRotated(faxButton, angleStep * 6, iconSize, left, top, right, bottom);
							layoutRotated(urlButton, angleStep * 7, iconSize, left, top, right, bottom);
						}
					}, 0);
				}				
			}
		});
	}
	
	/**
	 * Reverses the fly-out: the button now sits on the ring, so translating by (-x, -y) brings it
	 * back to the centre. The spin has no offset and starts at once, while the move runs from 500
	 * to 600 ms.
	 */
	public final void animateButtonsOut(final View target, int posAngle, int radius) {
		double angle = (float) (Math.PI * posAngle / 180.0f);
        double x = radius * Math.cos(angle) - radius * Math.sin(angle); 
        double y = radius * Math.sin(angle) + radius * Math.cos(angle); 
        
        AnimationSet animationSet = new AnimationSet(true);
        Animation rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate_sns);
        TranslateAnimation translateAnimation =  new TranslateAnimation(0, (float)(-x), 0, (float)(-y));
        // The URL button's move ends last, so its callback resets the layout and then dispatches
        // the chosen share once.
        translateAnimation.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				if (target.getId() == urlButton.getId()) {
					Handler h = new Handler();
					h.postDelayed(new Runnable() {
						
						@Override
						public void run() {	
							//-- move buttons back to main button
							int left = closeLayout.getLeft();
					        int top = closeLayout.getTop();
					        int right = closeLayout.getRight();
					        int bottom = closeLayout.getBottom();
							// Returning every button to closeLayout's bounds keeps the next
							// fly-out starting from the centre.
							kakaoTalkButton.layout(left, top, right, bottom);
					        kakaoStoryButton.layout(left, top, right, bottom);
					        facebookButton.layout(left, top, right, bottom);
							lineButton.layout(left, top, right, bottom);
				        	smsButton.layout(left, top, right, bottom);
				        	emailButton.layout(left, top, right, bottom);
				        	faxButton.layout(left, top, right, bottom);
				        	urlButton.layout(left, top, right, bottom);
				        	
				        	// An empty regex matches only the empty string, the value stored for
				        	// the close button.
				        	if (shareData.getString("SendGbn").matches("")) {
				        		//-- Quit
								finish();
							}
						    else {
								// Facebook makes the WebView visible before the worker runs, and
								// from then on the back key closes the activity.
								if (shareData.getString("SendGbn").matches("Facebook")) {						
									webView.setVisibility(View.VISIBLE);
									backgroundTask = new ShareSNSWorker(ShareSNS.this);
									Thread t = new Thread (null, backgroundTask, "viewWebDetail_Background");
									t.start();
								}
								else if (shareData.getString("SendGbn").matches("Fax")) {
									// The fax dialog takes its colours and title from the caller's
									// MenuColor and MenuTitle extras.
									dialog = new Dialog(ShareSNS.this, R.style.myDialog);
									inflater = LayoutInflater.from(ShareSNS.this);
							        dialogView = inflater.inflate(R.layout.co_dialogsendfax, null);
							        dialog.setContentView(dialogView);
							        
									ViewUtils.setViewBackgroundFromBundle(shareData, "MenuColor", dialogView);
							        
					    	    	LinearLayout linearlayout_CoDialog_TitleLine = (LinearLayout) dialogView.findViewById(R.id.linearlayout_CoDialog_TitleLine); 
									// Color.parseColor throws IllegalArgumentException on an
									// unrecognised string, so MenuColor must be a value such as
									// "#RRGGBB".
									linearlayout_CoDialog_TitleLine.setBackgroundColor(Color.parseColor(shareData.getString("MenuColor")));

					    	    	TextView textview_CoDialog_Title = (TextView) dialogView.findViewById(R.id.textview_CoDialog_Title);  
					    	    	ViewUtils.setTextColorFromBundle(shareData, "MenuColor", textview_CoDialog_Title);
					    	    	textview_CoDialog_Title = (TextView) dialogView.findViewById(R.id.textview_CoDialog_Title);
					    	    	textview_CoDialog_Title.setText(shareData.getString("MenuTitle"));
					    	    	
					    	    	// Pre-fills the stored fax number so the user can edit or keep
					    	    	// it.
					    	    	String faxNo = deviceInfo.getFaxNo();
					    	    	EditText edittext_CoDialog_FaxNo = (EditText) dialogView.findViewById(R.id.edittext_CoDialog_FaxNo);
					    	    	edittext_CoDialog_FaxNo.setText(faxNo);
					    	    	
					    			dialogCloseButton = (ImageButton) dialogView.findViewById(R.id.imagebutton_CoDialog_Close);  
							    	ViewUtils.setImageButtonBackgroundFromBundle(shareData, "MenuColor", dialogCloseButton);
							    	// Close and cancel share ShareSNSDismissListener; confirm is
							    	// handled by FaxNoSearchClickListener.
							    	dialogCloseButton.setOnClickListener(new ShareSNSDismissListener(ShareSNS.this));
							    	
							    	cancelButton = (Button) dialogView.findViewById(R.id.button_CoDialog_Cancel);
							    	cancelButton.setOnClickListener(new ShareSNSDismissListener(ShareSNS.this));
									
									confirmButton = (Button) dialogView.findViewById(R.id.button_CoDialog_Confirm);
									confirmButton.setOnClickListener(new FaxNoSearchClickListener(ShareSNS.this));
									
									dialog.show();
								}
								else {
									// Every remaining choice runs the worker without first showing
									// the WebView.
									backgroundTask = new ShareSNSWorker(ShareSNS.this);
									Thread t = new Thread (null, backgroundTask, "viewWebDetail_Background");
									t.start();
								}
							}						
						}
					}, 0);
				}				
			}
		});
        translateAnimation.setDuration(100);
        translateAnimation.setStartOffset(500);
        
        animationSet.addAnimation(rotateAnimation);
        animationSet.addAnimation(translateAnimation);
		target.startAnimation(animationSet);

	}
	
	/**
	 * Uses the same angles as the fly-out so each button retraces its own path; the URL button's
	 * end then triggers the dispatch.
	 */
	public final void hideAllButtons() {
		animateButtonsOut(kakaoTalkButton, angleStep * 0, iconSize);
        animateButtonsOut(kakaoStoryButton, angleStep * 1, iconSize);
        animateButtonsOut(facebookButton, angleStep * 2, iconSize);
        animateButtonsOut(lineButton, angleStep * 3, iconSize);
        animateButtonsOut(smsButton, angleStep * 4, iconSize);
        animateButtonsOut(emailButton, angleStep * 5, iconSize);
        animateButtonsOut(faxButton, angleStep * 6, iconSize);
        animateButtonsOut(urlButton, angleStep * 7, iconSize);
	}
	
	/**
	 * Shifts closeLayout's bounds by the ring offset, keeping the size; casts truncate toward
	 * zero, so at 45 degrees with r = 216 the offset is (0, 305).
	 */
	public final void layoutRotated(View v, int posAngle, int radius, int left, int top, int right, int bottom) {
        double angle = (float) (Math.PI * posAngle / 180.0f);
        double x = radius * Math.cos(angle) - radius * Math.sin(angle); 
        double y = radius * Math.sin(angle) + radius * Math.cos(angle); 
        v.layout(left + (int)x, top + (int)y, right + (int)x, bottom + (int)y);
    }
	
	//공유 URL 작성
	public static int buildShareUrl(ShareSNS activity) {
		// Copies eight shareData keys into query parameters, picks share_fb.asp for Facebook and
		// share.asp otherwise, builds the URI through ApiClient.buildUri and stores its text under
		// "Uri"; the return value is always 1.
		List<NameValuePair> targetParams = new ArrayList<NameValuePair>();
		targetParams.add(new BasicNameValuePair("ShareGbn", activity.shareData.getString("ShareGbn")));
		targetParams.add(new BasicNameValuePair("EstimateSeq", activity.shareData.getString("EstimateSeq")));
		targetParams.add(new BasicNameValuePair("CatalogSeq", activity.shareData.getString("CatalogSeq")));
		targetParams.add(new BasicNameValuePair("DemoNo", activity.shareData.getString("DemoNo")));
		targetParams.add(new BasicNameValuePair("Title", activity.shareData.getString("Title")));
		targetParams.add(new BasicNameValuePair("CarName", activity.shareData.getString("CarName")));
		targetParams.add(new BasicNameValuePair("SNSImage", activity.shareData.getString("SNSImage")));
		targetParams.add(new BasicNameValuePair("SendGbn", activity.shareData.getString("SendGbn")));
		
		String url = "";
		if (activity.shareData.getString("SendGbn").matches("Facebook")) {
			url = "v5/share/share_fb.asp";
		}
		else {
			url = "v5/share/share.asp";
		}
		URI uri = ApiClient.buildUri(activity, url, targetParams);
		activity.shareData.putString("Uri", uri.toString());
		return 1;
	}	
		
	public class ShareWebViewClient extends WebViewClient {
		public ShareWebViewClient() {
			super();
		}
		
		@Override
	    public void onPageStarted(WebView view, String url, Bitmap favicon) {        	
			// Recorded so JsBridge can compare hosts and the msg/text branch can test it.
			currentUrl = url;
			//-- show loader bar
			if(null == progressDialog || !progressDialog.isShowing()) {
				progressDialog = ProgressDialog.show(ShareSNS.this, null, null, true, true, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
					}
				});
				// Replaces the stock spinner content with the app's loader layout.
				progressDialog.setContentView(R.layout.co_loader);
			}
			super.onPageStarted(view, url, favicon);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			//-- Always close bar.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}			
		}
		
	    @Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

	    }
	    
	    @Override
		public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
			//DPAD_LEFT: 21, DPAD_RIGHT: 22
			int keyCode = event.getKeyCode();
			// Returning true consumes the key so the WebView does not also handle it.
			if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && webView.canGoBack()) {
				webView.goBack();
				return true;
			}
			else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && webView.canGoForward()) {
				webView.goForward();
				return true;
			}
			return false;
	    }
	    
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if(url.startsWith("intent:kakaolink:") || url.startsWith("intent:storylink:")) {
				int idx = url.indexOf("#Intent;");
				if(idx < 0)
					return false;
				
				// 7 is the length of "intent:", so the scheme prefix is dropped up to the
				// "#Intent;" marker.
				String kakao = url.substring(7, idx);				
				try {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(kakao));
					startActivity(i);
					//-- Quit
					finish();
				}
				catch(ActivityNotFoundException e) {
					int idx2 = url.indexOf(";end;");
					// 8 is the length of "#Intent;", so the slice starts right after it and ends
					// at ";end;" or the end of the URL.
					String newUrl = url.substring(idx + 8, idx2 < 0 ? url.length() : idx2);

					String packageName = newUrl.replace("package=", "");								
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
					//-- Quit
					finish();
				}
				return true;
			} 
			else if(url.startsWith("kakaolink:") || url.startsWith("storylink:")) {
				// The same scheme without the intent wrapper is launched as is, with the same
				// market fallback.
				view.stopLoading();
				
				int idx = url.indexOf("#Intent;");				
				try {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(i);
					//-- Quit
					finish();
				}
				catch(ActivityNotFoundException e) {
					int idx2 = url.indexOf(";end;");
					String newUrl = url.substring(idx + 8, idx2 < 0 ? url.length() : idx2);

					String packageName = newUrl.replace("package=", "");								
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
					//-- Quit
					finish();
				}
				return true;
			}
			else if (url.startsWith("http://line.me")) {
				// false lets the WebView load this address itself.
				return false;
			} 
			else if (url.startsWith("intent://msg/text")) {
				view.stopLoading();
				// Skipped when currentUrl is the empty string; true is still returned, so nothing
				// loads.
				if(!"".equals(currentUrl)) { 
					String newUrl = url.replace("intent://", "line://");
					int idx = newUrl.indexOf("#Intent;");
					if (idx < 0) idx = newUrl.length();
					String lineUrl = newUrl.substring(0, idx);
					
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(lineUrl)));
						//-- Quit
						finish();
					}
					catch(ActivityNotFoundException e) {
						int idx1 = newUrl.indexOf("package=");
						int idx2 = newUrl.indexOf(";end");

						if(idx2 < 0) {
							idx2 = newUrl.length();
						}
						
						newUrl = newUrl.substring(idx1, idx2).replace("package=", "");;
						
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + newUrl)));
						//-- Quit
						finish();
					}
				}
				return true;
			} 
			else if (url.startsWith("sms:")) {
				//말풍선 채팅창으로 이동
				try {
					// On failure the activity stays open so the toast is seen; on success it
					// closes.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					//-- Quit
					finish();
				}
				catch(ActivityNotFoundException e) {
					Toast.makeText(ShareSNS.this, "문자를 보낼 수 있는 앱이 없습니다.", Toast.LENGTH_LONG).show();
				}
			} 
			else if (url.startsWith("mailto:")) {
				//E메일 앱으로 이동
				try {
					// ACTION_SENDTO with a mailto URI offers only apps that send email.
					startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
					//-- Quit
					finish();
				}
				catch(ActivityNotFoundException e) {
					Toast.makeText(ShareSNS.this, "메일을 보낼 수 있는 앱이 없습니다.", Toast.LENGTH_LONG).show();
				}
			}
			else {
				// The Facebook share page on the app host is swallowed; any other address is
				// loaded in this same view rather than an external browser.
				if (url.startsWith("https://www.host.example/v5/share/share_fb.asp")) {
					;
				}
				else {
					view.loadUrl(url);
				}
			}
			// Returning true stops the WebView's default load; pages load only through loadUrl
			// above or the branches returning false.
			return true;
		}		
	}

	public class ShareChromeClient extends WebChromeClient {
		public ShareChromeClient() {
			super();
		}   
		
		@Override
		public boolean onJsAlert(final WebView view, String url, String message, final JsResult result) {
			// Alerts are confirmed at once with no UI shown.
			result.confirm();
			return true;
		}
		
		@Override
		public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
			// Every confirm() in a page gets false back.
			result.cancel();
			return true;
		}
        
	    @Override
		public void onProgressChanged(WebView view, int progress) {
	    	
        }
	    
        @Override
        public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
            // The popup's WebView is handed back through the transport but is not added to any
            // layout here.
            WebView result = new WebView(view.getContext());
            final WebViewTransport transport = (WebViewTransport) resultMsg.obj;
            transport.setWebView(result);
            resultMsg.sendToTarget();

            return true;
        }        
	}
	
	@SuppressLint("JavascriptInterface")
    public class JsBridge {
		public JsBridge(Context context) {
		}

		@JavascriptInterface
        public void setMessage(String value) {
			//-- only the pages of the app's server may call the app
			if (currentUrl != null && !ApiClient.buildUri(ShareSNS.this, "", new ArrayList<NameValuePair>()).getHost().equalsIgnoreCase(Uri.parse(currentUrl).getHost())) return;
			// The message is split on the literal "|@|", e.g. "jscall|@|URLLink|@|abc" gives
			// protocol jscall, command URLLink and payload abc; at least two parts are needed.
			String[] temp = value.split("\\|@\\|");
			String protocol = temp[0];
			String command = temp[1];
			
			// Two commands: URLLink copies the payload and shows a dialog, and FBShareFinish
			// closes the activity.
			if(protocol.matches("jscall")) {
				if (command.matches("URLLink")) {
					ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
					// The copy happens on the bridge thread before the dialog is queued.
					clipboard.setPrimaryClip(ClipData.newPlainText("Copied Text", temp[2]));
					
					//-- the bridge runs on a WebView background thread; the dialog is built on the UI thread
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
					// The dialog shows the copied payload; both close and confirm use
					// ShareSNSExitListener.
					dialog = new Dialog(ShareSNS.this, R.style.myDialog);
					inflater = LayoutInflater.from(ShareSNS.this);
			        dialogView = inflater.inflate(R.layout.co_dialogcopyurl, null);
			        dialog.setContentView(dialogView);
			        
					ViewUtils.setViewBackgroundFromBundle(shareData, "MenuColor", dialogView);
					
			    	LinearLayout linearlayout_CoDialog_TitleLine = (LinearLayout) dialogView.findViewById(R.id.linearlayout_CoDialog_TitleLine); 
					linearlayout_CoDialog_TitleLine.setBackgroundColor(Color.parseColor(shareData.getString("MenuColor")));
		        
	    	    	TextView textview_CoDialog_Title = (TextView) dialogView.findViewById(R.id.textview_CoDialog_Title);  
	    	    	ViewUtils.setTextColorFromBundle(shareData, "MenuColor", textview_CoDialog_Title);
	    	    	textview_CoDialog_Title = (TextView) dialogView.findViewById(R.id.textview_CoDialog_Title);
	    	    	textview_CoDialog_Title.setText(shareData.getString("MenuTitle"));
	    	    	
	    	    	TextView textview_CoDialog_URL = (TextView) dialogView.findViewById(R.id.textview_CoDialog_URL);
	    	    	textview_CoDialog_URL.setText(temp[2]);
			        
					dialogCloseButton = (ImageButton) dialogView.findViewById(R.id.imagebutton_CoDialog_Close);  
			    	ViewUtils.setImageButtonBackgroundFromBundle(shareData, "MenuColor", dialogCloseButton);
			    	dialogCloseButton.setOnClickListener(new ShareSNSExitListener(ShareSNS.this));
					
					confirmButton = (Button) dialogView.findViewById(R.id.button_CoDialog_Confirm);
					confirmButton.setOnClickListener(new ShareSNSExitListener(ShareSNS.this));
					
					dialog.show();
						}
					});
				} 
				else if(command.matches("FBShareFinish")) {
					//-- Quit
					finish();
				}
			}
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Clearing the pending transition here removes the exit animation when the activity
		// leaves.
		overridePendingTransition(0, 0);
	}
	
	@Override
	public void finish() {		
		super.finish();
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent evt) {
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		// With Facebook the ring is already collapsed and the WebView shown, so back closes
    		// directly; otherwise back collapses the ring and the dispatch runs on whatever
    		// SendGbn holds.
    		if (shareData.getString("SendGbn").matches("Facebook")) {					
				//-- Quit
				finish();
			}
    		else {
    			hideAllButtons();
    		}
    		// Returning true consumes back so the default finish does not run.
    		return true;
    	}
		return super.onKeyDown(keyCode, evt);
    }
	
	public class FaxTask extends AsyncTask<Object, Object, Object> 
	{
		public FaxTask () 
		{ 
		} // FaxTask
	
		@Override
		public void onPreExecute() 
		{ 
			super.onPreExecute();		
		} // onPreExecute
	
		@Override
		public Object doInBackground(Object... params) 
	    {
			int ret = -1;
			// Callers must pass an actual String array, e.g. execute(new String[]{faxNo});
			// separate arguments arrive as an Object array and the cast throws ClassCastException.
			String[] param = (String[]) params;
			String faxNo = param[0];

			try 
			{
				List<NameValuePair> targetParams = new ArrayList<NameValuePair>();
				targetParams.add(new BasicNameValuePair("MobileIdx", sessionData.getString("MobileIdx")));
				String doc = "";
				// ShareGbn selects the exported document and its reference id; any other value,
				// such as Demo, sends neither parameter.
				if (shareData.getString("ShareGbn").matches("Catalog")) {
					doc = "ExportCarCatalog";
					targetParams.add(new BasicNameValuePair("ExportDoc", doc));
					targetParams.add(new BasicNameValuePair("RefIdx", shareData.getString("CatalogSeq")));
				}
				else if (shareData.getString("ShareGbn").matches("Estimate")) {
					doc = "ExportCarEstimated";
					targetParams.add(new BasicNameValuePair("ExportDoc", doc));
					targetParams.add(new BasicNameValuePair("RefIdx", shareData.getString("EstimateSeq")));
				}
				else if (shareData.getString("ShareGbn").matches("PriviRa")) {
					doc = "ExportPriviRa";
					targetParams.add(new BasicNameValuePair("ExportDoc", doc));
					targetParams.add(new BasicNameValuePair("RefIdx", ""));
				}
				
				targetParams.add(new BasicNameValuePair("FaxNo", faxNo));
				// Built on ApiClient.host over HTTPS rather than through buildUri with the
				// activity.
				URI uri = ApiClient.buildHttpsUri(ApiClient.host, "proc/toFax/faxService.aspx", targetParams);

				JSONArray json = ApiClient.fetchRssArray(uri);
				
				// The result is 1 when a first object was read, 0 for a null or empty array, and
				// -1 when parsing fails.
				if (json != null && json.length() != 0)
				{
					JSONObject data = json.getJSONObject(0);								
					// getString throws JSONException when a key is missing, which yields -1.
					shareData.putString("ErrCode", data.getString("errcode").toString());
					shareData.putString("ErrMsg", data.getString("errmsg").toString());					
					ret = 1;
				}
				else
				{
					ret = 0;
				}
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
				ret = -1;
			}
			return ret;
		}
	
		@Override
		public void onPostExecute(Object result) 
		{
			int ret = ((Integer)result).intValue();
			String msg = "";
			// On success the server's errmsg is shown whatever errcode holds; otherwise a fixed
			// message is shown, and the activity closes either way.
			if (ret > 0)
			{
				msg = shareData.getString("ErrMsg");
			}
			else
			{
				msg = "발신중 오류가 발생하였습니다.";
			}
			Toast.makeText(ShareSNS.this, msg, Toast.LENGTH_LONG).show();
			//-- Quit
			finish();			
			super.onPostExecute(result);
		}	
	} // class FaxTask
}
