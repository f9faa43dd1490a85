/*
 * Shows one server page in a WebView, using the "Url" extra as given or building an address from
 * the "Title" extra in prepareUrl. onCreate copies the intent extras into params and colours the
 * toolbar and status bar from the menu colour extras. It then wires the WebView's chrome client,
 * page client and the "PBApp" JavaScript bridge, and runs a CommonTask on a separate thread. The
 * loader dialog in loadingDialog is shared: the page client, the chrome client and
 * WeakMessageHandler each create or dismiss it. Page script can open other screens through
 * setMessage, and an options item opens a fax dialog whose reply is handled by FaxSendTask.
 */
package com.syvanor.mcarman.common;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.MailTo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.zalnotra.ZalnoTra;
import com.syvanor.mcarman.zalnotra.ZalnoTraList;
import com.syvanor.mcarman.kbonly.PartnerMain;

import app.json.ViewUtils;
import app.net2.ApiClient;
import app.ui.AlertDialogView;
import app.ui.CoAlertDialog;
import app.ui.CancelClickListener;
import app.ui.CloseClickListener;
import app.ui.CommonTask;
import app.ui.ConfirmDialog;
import app.ui.FaxSendClickListener;
import app.ui.PrefsStore;
import app.ui.UiUtils;
import app.ui.UrlLoader;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebOnlyCommon extends AppCompatActivity
{
	public WebView webView;
	public Toolbar toolbar;
	/**
	 * Replaced by the intent extras in onCreate, so this empty bundle only matters before then.
	 * Later it also serves as shared scratch space: prepareUrl writes "Title" and "Url" into it,
	 * and FaxSendTask writes "ErrCode" and "ErrMsg".
	 */
	public Bundle params = new Bundle();
	/**
	 * Set in onCreate; the fax menu check, the fax dialog's prefilled number and FaxSendTask's
	 * MobileIdx all read from it.
	 */
	public PrefsStore session = null;
	
    /**
     * Holds the activity only through a WeakReference, so a message still queued does not keep a
     * closed activity from being collected.
     */
    public WeakMessageHandler handler = new WeakMessageHandler(this);

    public Runnable detailLoader;
    /**
     * Null when no loader is known. Every dismiss site also sets it back to null, which lets the
     * "null or not showing" check in onPageStarted create a fresh one.
     */
    public ProgressDialog loadingDialog = null;
    
    /* 팩스 발송 */
    public MenuItem faxMenuItem;
    public LayoutInflater layoutInflater;
    public Dialog faxDialog;
    public View faxDialogView;
    public ImageButton closeButton;
    public Button cancelButton;
    public Button confirmButton;
    
    public static final int NO_RESULT = 0;

    public class WebChromeHandler extends WebChromeClient
	{
    	
		@Override
		public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg)
		{
			return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
		}
		
    	@Override
    	public boolean onJsAlert(WebView view, String url, String message, JsResult result)
		{
			// Returning true tells the WebView the alert is handled here. The page script stays
			// blocked until alertListener confirms or cancels the JsResult handed to the dialog.
			// The dialog title and colour come from the MenuTitle and MenuColor extras.
			new CoAlertDialog(WebOnlyCommon.this, message, params.getString("MenuTitle"), params.getString("MenuColor"), result).listener = alertListener;
			return true;
		}
    	
    	@Override
    	public boolean onJsConfirm(WebView view, String url, String message, JsResult result)
		{
			// Same pattern as the alert, but confirmListener turns the user's answer into confirm
			// or cancel, so the page's confirm() call returns true or false.
			new ConfirmDialog(WebOnlyCommon.this, message, params.getString("MenuTitle"), params.getString("MenuColor"), result).listener = confirmListener;
			return true;
		}
		
		@Override
		public void onProgressChanged(WebView view, int newProgress)
		{
			// Progress 100 means the page is complete, so any visible loader is closed and the
			// field cleared.
			if (newProgress == 100)
			{
				if (loadingDialog != null && loadingDialog.isShowing())
				{
					loadingDialog.dismiss();
					loadingDialog = null;
				}
			}
			else
			{
				// A new loader is shown here only when a dialog object still exists but is hidden.
				// When the field is null after a dismiss, this branch shows nothing and the loader
				// comes from onPageStarted instead.
				if (loadingDialog != null && !loadingDialog.isShowing())
				{
					// The arguments are: no title or message, indeterminate, and cancelable.
					// Cancelling, for example with the back key, only dismisses the loader and
					// does not stop the page load. The co_loader layout replaces the default
					// content after show.
					loadingDialog = ProgressDialog.show(WebOnlyCommon.this, null, null, true, true, new DialogInterface.OnCancelListener()
					{
	
						@Override
						public void onCancel(DialogInterface v)
                                        {
                                            v.dismiss();
                                        }
				
					});
					loadingDialog.setContentView(R.layout.co_loader);
				}
			}
		// WebView reports progress from 0 to 100, while the window progress scale runs from 0 to
		// 10000, so a progress of 57 is passed on as 5700.
		WebOnlyCommon.this.setProgress(newProgress * 100);
	
		}
	
	}

	public class WebPageClient extends WebViewClient
	{	
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// Shows a loader at each page start unless one is already visible, so a chain of
			// redirects does not stack several dialogs.
			if (loadingDialog == null || !loadingDialog.isShowing())
			{
				loadingDialog = ProgressDialog.show(WebOnlyCommon.this, null, null, true, true, new DialogInterface.OnCancelListener()
				{
					
					@Override
					public void onCancel(DialogInterface v)
                                    {
                                        v.dismiss();
                                    }
					
				});
				loadingDialog.setContentView(R.layout.co_loader);
			}

			super.onPageStarted(view, url, favicon);
		}
		
	    @Override 
	    public void onPageFinished(WebView view, String url)
	    {
	    	// The WebView is made visible again on every finished page, and any loader still open
	    	// is closed.
	    	webView.setVisibility(View.VISIBLE);
	    	if (loadingDialog != null && loadingDialog.isShowing())
			{
				loadingDialog.dismiss();
				loadingDialog = null;
			}
	    };
	    
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Returning false lets the WebView load http and https addresses itself. Any other
			// scheme is kept out of the WebView by returning true: tel opens the dialer, mailto
			// becomes a send intent, and everything else is silently dropped.
			if ((url.startsWith("http:") || url.startsWith("https:")))
        	{
				return false;
        	}
        	else
        	{
        		if (url.startsWith("tel:"))
        		{
        			Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
        			startActivity(i);
        			return true;
        		}
        		else if (url.startsWith("mailto:"))
        		{
        			Intent emailIntent = new Intent(Intent.ACTION_SEND);
        			emailIntent.setType("application/octet-stream");;
        			// MailTo.parse splits the mailto address into recipient, subject and body.
        			// EXTRA_EMAIL expects a String array, so the single recipient is wrapped in a
        			// one-element array.
        			MailTo mailTo = MailTo.parse(url);
        			String aEmailList[] = { mailTo.getTo() };
        			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, aEmailList);
        			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mailTo.getSubject());
        			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, mailTo.getBody());
        			startActivity(emailIntent);
        	        return true;
        		}
        	
        		// Any other non-web scheme ends here and is consumed without action.
        		return true;
        	}        
        }
		
		@Override
		public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) 
		{
		    int keyCode = event.getKeyCode();
		    // Left and right on the D-pad step back and forward through the WebView history when a
		    // step is possible. Otherwise returning false leaves the key to the WebView's normal
		    // handling.
		    if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT && webView.canGoBack()) 
		    {
		        webView.goBack();
		        return true;
		    } 
		    else if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && webView.canGoForward()) 
		    {
		        webView.goForward();
		        return true;
		    }
		    
		    return false;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			// Shows a short toast made of a fixed loading-error prefix followed by the WebView's
			// error description.
			Toast.makeText(WebOnlyCommon.this, "로딩오류" + description, Toast.LENGTH_SHORT).show();
		}
	}

	public static class WeakMessageHandler extends Handler
	{
        public final WeakReference<WebOnlyCommon> activityRef;
        
        public WeakMessageHandler(WebOnlyCommon activity)
        {
            activityRef = new WeakReference<WebOnlyCommon>(activity);
        }
        
        @Override
        public void handleMessage(Message msg)
        {
        	// If the activity has already been collected, the message is simply dropped.
        	WebOnlyCommon activity = activityRef.get();
            if (activity != null)
            {
            	// Any open loader is closed before arg1 is examined, so the loader goes away
            	// whether or not the load succeeded.
            	if (activity.loadingDialog != null && activity.loadingDialog.isShowing())
        		{
        			activity.loadingDialog.dismiss();
        			activity.loadingDialog = null;
        		}

        		// A negative arg1, such as -1, shows the DIALOG_MESSAGE_901 toast. Zero or a
        		// positive value posts a UrlLoader to the WebView's queue so it runs on the UI
        		// thread.
        		if (msg.arg1 < 0)
            	{
            		Toast.makeText(activity, R.string.DIALOG_MESSAGE_901, Toast.LENGTH_LONG).show();
            	}
            	else
            	{
            		activity.webView.post(new UrlLoader(activity));
            	}
            }
        }
        
    }

	public class PageScriptBridge
	{
	    /** Instantiate the interface */
	    public PageScriptBridge(Context c)
	    {
	    }
	 
	    @JavascriptInterface
	    public void setMessage(String arg)
	    {
	    	// Appending "|@|end|@|" guarantees that the split yields at least two parts, so
	    	// args[1] always exists. For example, "jscall" becomes ["jscall","end"], and
	    	// "jscall|@|GiftList" becomes ["jscall","GiftList","end"].
	    	String[] args = (arg + "|@|end|@|").split("\\|@\\|");
	    	
	    	String argsGbn = args[0];
	    	String menu = args[1];
	        
	        // matches() tests the whole string against a regex; these literals contain no regex
	        // symbols, so each test behaves like an equality check.
	        if (argsGbn.matches("jscall"))
	    	{
	    		// Each recognised menu either opens its screen or, for AuctionFinish and
	    		// KBFundSaveFinish, does nothing, and then falls through to finish(). An
	    		// unrecognised menu returns early, so this screen stays open.
	    		if (menu.matches("GiftMain"))
	    		{
	    			startZalnoTra(WebOnlyCommon.this);
	    		}
	    		else if (menu.matches("GiftList"))
	    		{
					Bundle subParams = new Bundle();
					// The new screen gets a fresh bundle filled by UiUtils.copyMenuArgs from
					// params. FLAG_ACTIVITY_CLEAR_TOP means that if that screen already exists in
					// the task, the activities above it are removed rather than a second copy
					// being stacked.
					UiUtils.copyMenuArgs(subParams, params);

					Intent intent = new Intent(WebOnlyCommon.this, ZalnoTraList.class);
					intent.putExtras(subParams);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
	    		}
	    		else if (menu.matches("AuctionFinish"))
	    		{
	    		}
	    		else if (menu.matches("KBFundSaveFinish"))
	    		{
	    			
	    		}
	    		else if (menu.matches("GiftRequestList"))
	    		{
	    			Bundle subParams = new Bundle();
					UiUtils.copyMenuArgs(subParams, params);

					Intent intent = new Intent(WebOnlyCommon.this, PartnerMain.class);
					intent.putExtras(subParams);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
	    		}
	    		else if (menu.matches("GiftRequestMain"))
	    		{
	    			startZalnoTra(WebOnlyCommon.this);
	    		}
	    		else
	    		{
	    			return;
	    		}
	    		
	    		WebOnlyCommon.this.finish();
	    	}
	    	
	    }
	}
	
	/**
	 * Closing the confirm dialog without answering counts as cancel, so the page's confirm()
	 * returns false in that case too.
	 */
	public ConfirmDialog.ConfirmListener confirmListener = new ConfirmDialog.ConfirmListener()
	{
		@Override
		public void onClose(JsResult result)
		{
			result.cancel();
		}

		@Override
		public void onAnswer(Boolean isConfirm, JsResult result)
		{
			if(isConfirm) 
			{
				result.confirm();
			}
			else
			{
				result.cancel();
			}
		}
	};
	
	/**
	 * Both the close button and the confirm button release the blocked page script, which
	 * continues the same way after an alert either way.
	 */
	public CoAlertDialog.CoDialogListener alertListener = new CoAlertDialog.CoDialogListener()
	{
		@Override
		public void onClose(JsResult result)
		{
			result.cancel();
		}

		@Override
		public void onConfirm(JsResult result)
		{
			result.confirm();
		}
		
	};

    /*******
	 * 메뉴(fax)
	 ****/
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds item id 1 in group 0, shown in the action bar when there is room. It is made
		// visible only when MenuSeq is "1042", Title is "대출신청상세보기" and the session member kind is
		// "00001000". A missing MenuSeq is treated as empty, which hides the item without checking
		// the other two conditions.
		faxMenuItem = menu.add(0, 1, 0, R.string.action_fax)
				.setIcon(R.drawable.ic_fax);
		faxMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		String menuSeq = params.getString("MenuSeq");
		String title = params.getString("Title");

		if (menuSeq == null) {
			menuSeq = "";
		}
		if (menuSeq.matches("1042") && title.matches("대출신청상세보기") && session.getMemberKind().matches("00001000")) {
			faxMenuItem.setVisible(true);
		}
		else
			faxMenuItem.setVisible(false);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every selection inflates a new co_dialogsendfax dialog. The header is coloured from
		// MenuColor, the title comes from MenuTitle, and the fax number field is prefilled from
		// the session. Close and cancel get CancelClickListener, and confirm gets
		// FaxSendClickListener.
		if (item.getItemId() == faxMenuItem.getItemId()) {
			faxDialog = new Dialog(WebOnlyCommon.this, R.style.myDialog);
			layoutInflater = LayoutInflater.from(WebOnlyCommon.this);
			faxDialogView = layoutInflater.inflate(R.layout.co_dialogsendfax, null);
			faxDialog.setContentView(faxDialogView);
			LinearLayout titleBar;

			ViewUtils.setViewBackgroundFromBundle(params, "MenuColor", faxDialogView);

			titleBar = (LinearLayout) faxDialogView.findViewById(R.id.linearlayout_CoDialog_TitleLine);
			// Color.parseColor needs MenuColor as a colour string such as "#RRGGBB" and throws
			// IllegalArgumentException for text it cannot parse.
			titleBar.setBackgroundColor(Color.parseColor(params.getString("MenuColor")));
			
			TextView titleText = (TextView) faxDialogView.findViewById(R.id.textview_CoDialog_Title);
			ViewUtils.setTextColorFromBundle(params, "MenuColor", titleText);
			((TextView) faxDialogView.findViewById(R.id.textview_CoDialog_Title)).setText(params.getString("MenuTitle"));
			
			((EditText) faxDialogView.findViewById(R.id.edittext_CoDialog_FaxNo)).setText(session.getFaxNo());

			closeButton = (ImageButton) faxDialogView.findViewById(R.id.imagebutton_CoDialog_Close);
			ViewUtils.setImageButtonBackgroundFromBundle(params, "MenuColor", closeButton);
			closeButton.setOnClickListener(new CancelClickListener(WebOnlyCommon.this));
			
			cancelButton = (Button)faxDialogView.findViewById(R.id.button_CoDialog_Cancel);
			cancelButton.setOnClickListener(new CancelClickListener(WebOnlyCommon.this));

			confirmButton =(Button) faxDialogView.findViewById(R.id.button_CoDialog_Confirm);
			confirmButton.setOnClickListener(new FaxSendClickListener(WebOnlyCommon.this));

			faxDialog.show();
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * The first string argument is the fax number. The result code is 1 when the server returned
	 * at least one row, 0 for a null or empty reply, and -1 when the reply could not be read as
	 * JSON.
	 */
	public class FaxSendTask extends AsyncTask<String, Void, Integer> {
		@Override
		public void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		public Integer doInBackground(String... faxNo) {
			int nResult = 0;

			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			parameters.add(new BasicNameValuePair("MobileIdx", session.getMobileIdx()));
			parameters.add(new BasicNameValuePair("ExportDoc", "ExportPriviRa"));
			// The document reference sent to the server is the FundSeq extra, and ExportDoc is a
			// fixed value.
			parameters.add(new BasicNameValuePair("RefIdx", params.getString("FundSeq")));
			parameters.add(new BasicNameValuePair("FaxNo", faxNo[0]));
			// Unlike the page addresses in prepareUrl, this request is built directly on
			// ApiClient.host with buildHttpsUri.
			URI uri = ApiClient.buildHttpsUri(ApiClient.host, "proc/toFax/faxService.aspx", parameters);

			try {
				JSONArray jArray = ApiClient.fetchRssArray(uri);

				if (jArray == null || jArray.length() == 0) nResult = 0;
				else {
					JSONObject oResultObject = jArray.getJSONObject(0);
					// Only the first row is read. getString throws JSONException when errcode or
					// errmsg is missing, which gives -1. ErrMsg is stored in params so
					// onPostExecute, on the UI thread, can show it.
					params.putString("ErrCode", oResultObject.getString("errcode").toString());
					params.putString("ErrMsg", oResultObject.getString("errmsg").toString());

					nResult = 1;
				}
			} catch (JSONException e) {
				e.printStackTrace();

				nResult = -1;
			}

			return nResult;
		}

		@Override
		public void onPostExecute(Integer result) {
			// Only code 1 shows the server's own message. Both 0 and -1 fall to the same fixed
			// "error while sending" toast.
			if (result > 0) {
				Toast.makeText(WebOnlyCommon.this, params.getString("ErrMsg"), Toast.LENGTH_LONG).show();
			} else
				Toast.makeText(WebOnlyCommon.this, "발신중 오류가 발생하였습니다.", Toast.LENGTH_LONG).show();

			super.onPostExecute(result);
		}
	}

	/*******
	 * 선물 하기
	 ****/
	public static void startZalnoTra(WebOnlyCommon activity)
	{
		// Static helper that takes the activity as a parameter; setMessage calls it for both
		// GiftMain and GiftRequestMain, so both open ZalnoTra with the copied menu arguments.
		Bundle subParams = new Bundle();
		UiUtils.copyMenuArgs(subParams, activity.params);

		Intent intent = new Intent(activity, ZalnoTra.class);
		intent.putExtras(subParams);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
	}
	
    /******************************** Async method(s) ******************************************************/
    
	/*******
	 * URL 구성하기
	 ********/
    public static int prepareUrl(WebOnlyCommon activity)
    {
    	    // A non-empty "Url" extra is used unchanged. Otherwise "Title" selects a server page
    	    // and the id extras that page needs. For example, Title "거리뷰" with a DemoNo gives
    	    // V5/search/location.asp with DemoNo and MapGbn=Street. The result is written back
    	    // into "Url", and the method always returns 1.
    	    String buildUrl = "";
    	
            List<NameValuePair> parameters = new ArrayList<NameValuePair>();
            
            String url = activity.params.getString("Url");
            // Only a null or empty Url counts as missing; a Url made of a single space would still
            // be used as given.
            if (!(url == null ? "" : url).matches(""))
            {
            	buildUrl = activity.params.getString("Url");
            }
            else
            {
            	URI uri = null;
            	
            	String title = activity.params.getString("Title");
            	// A null Title is stored back as "", so the matches() calls below never see null;
            	// an empty title then matches no branch.
            	activity.params.putString("Title", title == null ? "" : title);
            	
            	
            	/* 성능점검기록부 */
        		if (activity.params.getString("Title").matches("성능점검기록부"))
        		{
        			parameters.add(new BasicNameValuePair("DemoNo", activity.params.getString("DemoNo")));        			
        			
        	        uri = ApiClient.buildUri(activity, "V5/search/inspect_zoom.asp", parameters);
        		}
        		/* 거리뷰 */
        		else if (activity.params.getString("Title").matches("거리뷰"))
        		{
        			parameters.add(new BasicNameValuePair("DemoNo", activity.params.getString("DemoNo")));
        			parameters.add(new BasicNameValuePair("MapGbn", "Street"));
        			
        	        uri = ApiClient.buildUri(activity, "V5/search/location.asp", parameters);
        		}
        		else if (activity.params.getString("Title").matches("거리뷰2"))
        		{
        			parameters.add(new BasicNameValuePair("CalvovioNo", activity.params.getString("CalvovioNo")));
        			parameters.add(new BasicNameValuePair("MapGbn", "Street"));
        			
        	        uri = ApiClient.buildUri(activity, "V5/area/road.asp", parameters);	        	
        		}
        		else if (activity.params.getString("Title").matches("이전등록비용"))
        		{
        			parameters.add(new BasicNameValuePair("CarSeq", activity.params.getString("CarSeq")));
        			
        	        uri = ApiClient.buildUri(activity, "V5/transfer/MoveAmtForm.asp", parameters);	        	
        		}
                
        		/* WEB성능점검기록부 */
        		else if (activity.params.getString("Title").matches("web성능점검기록부"))
        		{
        			parameters.add(new BasicNameValuePair("DemoNo", activity.params.getString("DemoNo")));        			
        			
        	        uri = ApiClient.buildUri(activity, "V5/web/inspect_zoom.asp", parameters);
        		}
        		/* WEB거리뷰 */
        		else if (activity.params.getString("Title").matches("web거리뷰"))
        		{
        			parameters.add(new BasicNameValuePair("DemoNo", activity.params.getString("DemoNo")));
        			parameters.add(new BasicNameValuePair("MapGbn", "Street"));
        			
        	        uri = ApiClient.buildUri(activity, "V5/web/location.asp", parameters);
        		}
        		
                /* 내차평가신청 */
        		else if (activity.params.getString("Title").matches("내차평가신청"))
        		{
        			parameters.add(new BasicNameValuePair("ConsSeq", activity.params.getString("ConsSeq")));
        			
        	        uri = ApiClient.buildUri(activity, "V5/mycar/finish.asp", parameters);
        		}
        		
        		/* KB선물신청 */
        		else if (activity.params.getString("Title").matches("KB선물신청"))
        		{
        			parameters.add(new BasicNameValuePair("ItemCode", activity.params.getString("ItemCode")));
        			
        	        uri = ApiClient.buildUri(activity, "V5/zalnotra/giftend_kb.asp", parameters);
        		}
        		
        		/* 선물하기 */
        		else if (activity.params.getString("Title").matches("선물하기"))
        		{
        			parameters.add(new BasicNameValuePair("ItemCode", activity.params.getString("ItemCode")));
        			
        			uri = ApiClient.buildUri(activity, "V5/zalnotra/giftend.asp", parameters);
        		}
        		
        		/* 대출신청 */
        		else if (activity.params.getString("Title").matches("대출신청"))
        		{
        			parameters.add(new BasicNameValuePair("FundSeq", activity.params.getString("FundSeq")));
        			
        	        uri = ApiClient.buildUri(activity, "V5/KBsmart/finish.asp", parameters);
        		}
        		
        		/* 오시는길 */
        		else if (activity.params.getString("Title").matches("오시는길"))
        		{
        			parameters.add(new BasicNameValuePair("CalvovioNo", activity.params.getString("CalvovioNo")));
        			parameters.add(new BasicNameValuePair("ShopNo", activity.params.getString("ShopNo")));
        			// This page is sent an empty MapGbn, while the street-view pages above send
        			// "Street".
        			parameters.add(new BasicNameValuePair("MapGbn", ""));
        			
        			uri = ApiClient.buildUri(activity, "V5/dealer/location.asp", parameters);
        		}
        		
        		/* 대출신청상세보기 */
        		else
        		{
        			String menuSeq = activity.params.getString("MenuSeq");
        			// Uses the same "1042" and title test that controls the fax menu item. A title
        			// that matches no branch leaves uri null.
        			if ((menuSeq != null ? menuSeq : "").matches("1042") && activity.params.getString("Title").matches("대출신청상세보기"))
        			{
        				parameters.add(new BasicNameValuePair("FundSeq", activity.params.getString("FundSeq")));
        				
        		        uri = ApiClient.buildUri(activity, "V5/KBsmart/details.asp", parameters);
        			}
        		}
        		
            	// A null uri, from an unrecognised title, becomes an empty string.
            	buildUrl = uri == null ? "" : uri.toString();
            }
    	
            // "Url" is always overwritten, even with an empty string, so a later call takes the
            // first branch only when a page address was actually produced.
            activity.params.putString("Url", buildUrl);
    	
    	return 1;
    }
    
    /******************************************* Life cycle override method(s) **************************************/
    @Override
	public void onCreate(Bundle savedInstanceState)
    {
    	// Sets the opening animation pair; finish() sets the matching closing pair.
    	overridePendingTransition(R.anim.default_start_enter, R.anim.default_start_exit);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.co_webonlycommon);
        
        params = getIntent().getExtras();
        
        session = new PrefsStore(this);
        
        // Setting the status bar colour is done only on Lollipop and later, because the window
        // status bar colour setting starts at that API level.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) 
        {        	
        	Window window = getWindow();
        	
        	ViewUtils.setStatusBarColorFromBundle(params, "MenuSubColor", window);
        }

		toolbar = (Toolbar) findViewById(R.id.toolbar);
        ViewUtils.setToolbarColorFromBundle(params, "MenuColor", toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setTitle(params.getString("MenuTitle"));
		// The toolbar's up arrow goes through onBackPressed, so it behaves the same as the back
		// key.
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				onBackPressed();
			}
		});
		
        webView = (WebView) findViewById(R.id.webview_CoWebCommon_Html);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setBackgroundColor(Color.TRANSPARENT);
        
    	// Zoom controls are turned on only for the "성능점검기록부" title.
    	if ("성능점검기록부".equals(params.getString("Title")))
    	{
    		webView.getSettings().setBuiltInZoomControls(true);
    		webView.getSettings().setSupportZoom(true);
    	}
    	
        // Page script reaches the bridge as PBApp. For example,
        // PBApp.setMessage("jscall|@|GiftList") opens ZalnoTraList and closes this screen. Only
        // the methods marked @JavascriptInterface are exposed to the page.
        webView.addJavascriptInterface(new PageScriptBridge(WebOnlyCommon.this), "PBApp");
        webView.setWebChromeClient(new WebChromeHandler());
        webView.setWebViewClient(new WebPageClient());
        
        // CommonTask receives this activity and runs on its own thread named
        // viewWebDetail_Background instead of the main thread.
        detailLoader = new CommonTask(this);
        new Thread(null, detailLoader, "viewWebDetail_Background").start();
    }
	
	@Override
	public void finish()
	{
		super.finish();
		
		// The closing animation is set after super.finish() so it applies to this exit, including
		// the exits started from setMessage.
		overridePendingTransition(R.anim.default_end_enter, R.anim.default_end_exit);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	public void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Both the back key and the toolbar arrow arrive here, so a change to this method affects both
	 * ways of leaving the screen.
	 */
	@Override
	public void onBackPressed()
	{	
		super.onBackPressed();
	}
}
