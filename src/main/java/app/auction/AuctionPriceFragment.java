/*
 * Lets the user view and submit a price with remarks for one auction entry. onCreateView builds
 * the form, embeds a WebCommonFragment and starts a thread running PriceLoadRunnable, which calls
 * loadPrice and sends its result code to resultHandler; handleMessage then fills the form, hides
 * it, or slides the panel away. The confirm button validates the fields and runs SavePriceTask,
 * whose success dialog finishes the activity through closeListener. Every step reads and writes
 * the one shared args Bundle, so the keys loadPrice stores must be present before handleMessage
 * reads them.
 */
package app.auction;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.syvanor.mcarman.R;

import app.json.ViewUtils;
import app.net2.ApiClient;
import app.ui.AlertDialogView;
import app.ui.PrefsStore;
import app.ui.ThousandsTextWatcher;
import app.ui.UiUtils;
import app.ui.WebCommonFragment;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuctionPriceFragment extends Fragment {
	public Bundle args = new Bundle();
	public PrefsStore dataStore = null;
	public LinearLayout slideView;
	public LinearLayout hiddenLayout; 
	public ImageButton upDownButton;
	public androidx.appcompat.app.AppCompatActivity activity;
	public EditText priceEdit,contentsEdit;
	public FrameLayout confirmLayout;
	/**
	 * Built with the no-argument Handler constructor, so messages run on the thread that
	 * constructs the fragment; PriceLoadRunnable posts to it from its background thread.
	 */
	public final ResultHandler resultHandler = new ResultHandler(this);
	public Runnable loadRunnable;
	/**
	 * handleMessage compares arg1 with this value: below it is a failure, equal means no stored
	 * data, above means a row was loaded.
	 */
	public static final int resultOk =0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// From here on args is the caller's Bundle, shared by loadPrice, handleMessage, the click
		// listener and SavePriceTask.
		args = getArguments();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.kc_auctionpricefragment, container,false);
		activity = (androidx.appcompat.app.AppCompatActivity)getActivity();
		dataStore = new PrefsStore(activity.getApplicationContext());
		slideView = (LinearLayout)view.findViewById(R.id.linearlayout_AuctionPriceFragment_Slide);
		upDownButton = (ImageButton)view.findViewById(R.id.imagebutton_AuctionPriceFragment_UpDown);
		hiddenLayout = (LinearLayout)view.findViewById(R.id.linearlayout_AuctionPriceFragment_Hidden);
		
		priceEdit = (EditText)view.findViewById(R.id.edittext_AuctionPriceFragment_Price);
		// The confirm handler removes every comma from this field's text before storing it, so the
		// watcher's formatting never reaches the server.
		priceEdit.addTextChangedListener(new ThousandsTextWatcher(priceEdit));
		contentsEdit = (EditText)view.findViewById(R.id.edittext_AuctionPriceFragment_Contents);
		confirmLayout = (FrameLayout)view.findViewById(R.id.framelayout_AuctionPriceFragment_Confirm);
		confirmLayout.setBackgroundResource(UiUtils.getColorButtonRes(args.getString("MenuColorText")));
		
		upDownButton.setOnClickListener(clickListener);
		confirmLayout.setOnClickListener(clickListener);
		
		Fragment webFragment = new WebCommonFragment();
		webFragment.setArguments(args);
		androidx.fragment.app.FragmentManager manager = getChildFragmentManager();
		androidx.fragment.app.FragmentTransaction fragmentTransaction = manager.beginTransaction();
		fragmentTransaction.replace(R.id.webcontainer, webFragment);
		fragmentTransaction.commit();
		
		// Network work cannot run on the main thread, so loading runs on its own Thread as soon as
		// the view exists and reports back through resultHandler; each new view starts another
		// load.
		loadRunnable = new PriceLoadRunnable(this);
		Thread loadThread = new Thread(null, loadRunnable, "viewAuctionPrice_Thread");
		loadThread.start();
		
		return view;
	}
	
	public View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(v.getId()==upDownButton.getId()){
				// Expanding: the slide view starts offset by the panel's height and moves to 0,
				// while ExpandAnimationListener shows the panel at the start and swaps the icon at
				// the end.
				if(hiddenLayout.getVisibility() == View.GONE){
					Animation.AnimationListener listener = new ExpandAnimationListener(AuctionPriceFragment.this, upDownButton, hiddenLayout);
					
					TranslateAnimation anim = new TranslateAnimation(0, 0, hiddenLayout.getHeight(), 0);
					anim.setDuration(300);
					// With fill-after off the view returns to its laid-out position when the
					// animation ends, so the final state comes from the visibility change.
					anim.setFillAfter(false);
					anim.setAnimationListener(listener);
					slideView.startAnimation(anim);
				}
				else{
					slideOut(AuctionPriceFragment.this, slideView, hiddenLayout, upDownButton);
				}
			}
			else if(v.getId()==confirmLayout.getId()){
				// Example: "1,250,000" is stored as "1250000".
				args.putString("Price",priceEdit.getText().toString().replace(",", ""));
				ViewUtils.storeEditTextValue(contentsEdit, args, "Contents");
				
				// An empty price is reported before empty remarks; errId stays 0 only when both
				// fields hold text, and then the request is sent.
				int errId = 0;
				if(args.getString("Price").matches(""))
					errId=R.string.DIALOG_MESSAGE_821;
				else if(args.getString("Contents").matches(""))
					errId=R.string.DIALOG_MESSAGE_822;
				if(errId != 0){
					UiUtils.showAlertDialogRes(errId, args.getString("MenuTitle"), activity, args.getString("MenuColor"));
					return;
				}
					
				// The parameter joins the two stored info values, ConsSeq, Price and Contents with
				// "|:|" in that order; the last append returns the finished string.
				StringBuilder parameters = new StringBuilder();
				ViewUtils.appendInfoAndSuffix(dataStore, parameters,"|:|");
				ViewUtils.appendAltInfoAndSuffix(dataStore, parameters, "|:|");
				ViewUtils.appendBundleString(args, "ConsSeq", parameters, "|:|");
				ViewUtils.appendBundleString(args, "Price", parameters, "|:|");
				String serverParam = ViewUtils.appendBundleValueWithSuffix(args, "Contents",parameters, "|:|");
				new SavePriceTask().execute("isp_KBCarAuctionPriceSave",serverParam);
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
	}

	// Sends the entered price and remarks; the result is the server's errcode, -1 on failure
	public class SavePriceTask extends  AsyncTask<String,Void,Object>{
		@Override
		public void onPreExecute() {
			UiUtils.showProgress(activity);
			super.onPreExecute();
		};
		@Override
		public Integer doInBackground(String... params) {
			// errcode stays -1 when any step throws, because the catch is empty, and when the code
			// is "0" but the returned array is empty.
			int errcode=-1;
			try{
				java.net.URI buildUri = ApiClient.buildMobileUri(activity, params[0], params[1]);
				JSONObject jsonObj = ApiClient.fetchJsonObject(buildUri);
				String errcodeText = jsonObj.getString("errcode");
				// On a "0" code the first row's ConsSeq is written back into args before the code
				// is parsed.
				if(errcodeText.trim().matches("0")){
					JSONArray array = ApiClient.extractRssArray(jsonObj);
					if(array != null && array.length() != 0){
						JSONObject dataObj = array.getJSONObject(0);
						args.putString("ConsSeq", dataObj.getString("ConsSeq"));
					}
					else
						return errcode;
				}
				// Example: an errcode of " 3 " is trimmed and parsed to 3, and its errmsg is kept
				// in args for the dialog in onPostExecute.
				args.putString("ErrMsg", jsonObj.getString("errmsg"));
				errcode = Integer.valueOf(jsonObj.getString("errcode").trim());
			}catch(Exception e){
				
			}
			return errcode;
		}

		@Override
		public void onPostExecute(Object result) {
			Integer errcode = (Integer) result;
			UiUtils.dismissProgressDelayed();
			InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			// A negative return from hideKeyboardAndReturn shows the generic message
			// DIALOG_MESSAGE_901 and skips both result dialogs.
			if(ViewUtils.hideKeyboardAndReturn(priceEdit, imm, 0, errcode)<0){
				UiUtils.showAlertDialogRes(R.string.DIALOG_MESSAGE_901, args.getString("MenuTitle"), activity, args.getString("MenuColor"));
				super.onPostExecute(result);
				return;
			}
			// Only on 0 does the dialog get closeListener, so closing or confirming it finishes
			// the activity; other codes show the server's message and leave the screen open.
			if(errcode==0){
				String success = AuctionPriceFragment.this.getResources().getString(R.string.DIALOG_MESSAGE_823);
				AlertDialogView alert = new AlertDialogView(activity, success, args.getString("MenuTitle"), args.getString("MenuColor"), 1);
				alert.listener=closeListener;
			}
			else{
				UiUtils.showAlertDialog(args.getString("ErrMsg"), args.getString("MenuTitle"), activity, args.getString("MenuColor"));
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Shared by the toggle button and SlideOutRunnable: it moves the slide view down by the
	 * panel's height over 300 ms, then CollapseAnimationListener hides the panel and swaps the
	 * icon.
	 */
	public static void slideOut(AuctionPriceFragment auctionPriceFragment,
			View slideView, View hiddenLayout,
			ImageButton upDownButton) {
		TranslateAnimation anim = new TranslateAnimation(0, 0, 0, hiddenLayout.getHeight());
		anim.setDuration(300);
		anim.setFillAfter(false);
		
		CollapseAnimationListener listener = new CollapseAnimationListener(auctionPriceFragment, upDownButton, hiddenLayout);
		anim.setAnimationListener(listener);
		slideView.startAnimation(anim);
	}

	// arg1: -1 on failure, 0 when nothing is stored, 1 when a saved price was loaded
	public static class ResultHandler extends Handler{
		/**
		 * The weak reference lets the fragment be collected while a message waits; handleMessage
		 * drops the message if it is gone.
		 */
		public final WeakReference<AuctionPriceFragment> owner;
		
		public ResultHandler(AuctionPriceFragment fragment) {
			owner = new WeakReference<AuctionPriceFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			AuctionPriceFragment fragment = owner.get();
			if(fragment != null){
				int errId = 0;
				// Negative arg1 toasts DIALOG_MESSAGE_901, zero toasts DIALOG_MESSAGE_902, and
				// positive values change the form without a toast.
				if(msg.arg1 < resultOk)
					errId = R.string.DIALOG_MESSAGE_901;
				else if(msg.arg1 != resultOk)
					if(fragment.args.getString("ReqState").matches("평가완료")||
							!fragment.args.getString("AuctionState").matches("견적신청")||
							ViewUtils.parseBundleInt(fragment.args, "Price")>0){
						fragment.slideView.setVisibility(View.GONE);
						return;
					}
					else{
						// A price of exactly "0" collapses the panel after 500 ms; any other value
						// is copied into the two fields with the stored remarks.
						if(fragment.args.getString("Price").matches("0")){
							// A Handler created here uses the Looper of the thread delivering this
							// message.
							Handler handler = new Handler();
							handler.postDelayed(new SlideOutRunnable(fragment), 500);
							return;
						}else{
							fragment.priceEdit.setText(fragment.args.getString("Price"));
							fragment.contentsEdit.setText(fragment.args.getString("Contents"));
							return;
						}
					}
				else{
					errId = R.string.DIALOG_MESSAGE_902;
				}
				Toast.makeText(fragment.activity, errId, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Runs on the load thread and returns 1 when a row was copied into args, 0 when errcode is "0"
	 * but no rows came back, and -1 after toasting errmsg for any other code; JSON errors
	 * propagate to PriceLoadRunnable, which also reports -1.
	 */
	public static int loadPrice(AuctionPriceFragment fragment) throws JSONException {
		int result = 1;
		StringBuilder postParam = new StringBuilder();
		ViewUtils.appendInfoAndSuffix(fragment.dataStore, postParam, "|:|");
		ViewUtils.appendAltInfoAndSuffix(fragment.dataStore, postParam, "|:|");
		String serverParam = ViewUtils.appendBundleValueWithSuffix(fragment.args, "ConsSeq", postParam, "|:|");
		java.net.URI buildUri = ApiClient.buildMobileUri(fragment.activity, "isp_KBCarAuctionPriceSearch", serverParam);
		JSONObject jsonObj = ApiClient.fetchJsonObject(buildUri);
		if(ViewUtils.jsonValueMatches(jsonObj, "errcode", "0")){
			JSONArray array = ApiClient.extractRssArray(jsonObj);
			if(array != null && array.length() != 0){
				JSONObject dataObj = array.getJSONObject(0);
				// Values are trimmed into args under the keys handleMessage reads.
				ViewUtils.putTrimmedJsonString(dataObj, "price", fragment.args, "Price");
				ViewUtils.putTrimmedJsonString(dataObj, "contents", fragment.args, "Contents");
				ViewUtils.putTrimmedJsonString(dataObj, "auctionstate", fragment.args, "AuctionState");
				ViewUtils.putTrimmedJsonString(dataObj, "reqstate", fragment.args, "ReqState");
			}
			else
				result = 0;
		}
		else{
			ViewUtils.showTrimmedJsonToast(jsonObj, "errmsg", fragment.activity, Toast.LENGTH_LONG);
			result = -1;
		}
		return result;
	}
	
	/**
	 * Closing and confirming both finish the host activity; it is attached only to the success
	 * dialog.
	 */
	public AlertDialogView.AlertListener closeListener = new AlertDialogView.AlertListener() {
		@Override
		public void onClose() {
			activity.finish();
		}
		@Override
		public void onConfirm(int resultCode) {
			activity.finish();
		}
	};
}
