/*
 * Shows one booked car with its customer and lets the user edit and save that customer.
 * onCreateView binds the views and starts LoadCarTask with a "|:|"-delimited key built from stored
 * info plus BookSeq and CustGbn. The loaded values are merged into args and shown, and
 * ImageLoadTask fetches the car photo when a URL is present. The save button copies the edit
 * fields back into args, checks name and phone, and runs SaveCustomerTask, which finishes the
 * activity on a zero error code. A customer picked on another screen arrives through
 * onActivityResult and locks the name, phone and email fields. args is the state all of these read
 * and write.
 */
package app.melvovex.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.syvanor.mcarman.R;

import app.image.ImageDownloader;
import app.json.ViewUtils;
import app.net2.ApiClient;
import app.ui.PrefsStore;
import app.ui.UiUtils;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;

public class CarCustomerInputFragment extends Fragment {
	/**
	 * Replaced by the fragment arguments in onCreate, then used as the shared store for menu
	 * styling, request keys, loaded car and customer values, and the last server message.
	 */
	public Bundle args = new Bundle();
	public PrefsStore helper = null;
	public androidx.appcompat.app.AppCompatActivity activity = null;
	public TextView stateText;
	public TextView regiDayText;
	public TextView carNoText;
	public TextView carNameText;
	public TextView line1Text;
	public TextView carPriceText;
	public ImageView photoView;
	public EditText nameInput;
	public EditText telInput;
	public EditText emailInput;
	public EditText memoInput;
	public Button saveButton;
	
    @Override
    public void onCreate(Bundle bundle){
    	super.onCreate(bundle);
    	// Later steps call methods on args directly, so the fragment must be given an arguments
    	// bundle holding the menu keys and BookSeq.
    	args = getArguments();
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.cb_carcustomerinputfragment, container, false);
		activity = (androidx.appcompat.app.AppCompatActivity)getActivity();
		helper = new PrefsStore(activity.getApplicationContext());
		photoView = (ImageView)v.findViewById(R.id.imageview_CarCustomerInputFragment_Photo);
		stateText = (TextView)v.findViewById(R.id.textview_CarCustomerInputFragment_State);
		regiDayText = (TextView)v.findViewById(R.id.textview_CarCustomerInputFragment_RegiDay);
		carNoText = (TextView)v.findViewById(R.id.textview_CarCustomerInputFragment_CarNo);
		carNameText = (TextView)v.findViewById(R.id.textview_CarCustomerInputFragment_CarName);
		line1Text = (TextView)v.findViewById(R.id.textview_CarCustomerInputFragment_Line1);
		carPriceText = (TextView)v.findViewById(R.id.textview_CarCustomerInputFragment_CarPrice);
		nameInput = (EditText)v.findViewById(R.id.edittext_CarCustomerInputFragment_Name);
		telInput = (EditText)v.findViewById(R.id.edittext_CarCustomerInputFragment_Tel);
		emailInput = (EditText)v.findViewById(R.id.edittext_CarCustomerInputFragment_EMail);
		memoInput = (EditText)v.findViewById(R.id.edittext_CarCustomerInputFragment_Memo);
		saveButton = (Button)v.findViewById(R.id.button_CarCustomerInputFragment_Save);
		ViewUtils.setButtonBackgroundFromBundle(args, "MenuColorText", saveButton);
		saveButton.setOnClickListener(saveClickListener);
		saveButton.setOnTouchListener(UiUtils.pressFeedbackListener);
		// The key is whatever appendInfoAndSuffix writes, then BookSeq and CustGbn, each followed
		// by "|:|"; a missing value becomes an empty field so positions stay fixed, e.g. BookSeq
		// "12" and no CustGbn add "12|:||:|".
		StringBuilder key_param = new StringBuilder();
		ViewUtils.appendInfoAndSuffix(helper, key_param, "|:|");
		String bookseq = args.getString("BookSeq");
		key_param.append(bookseq != null ? bookseq : "").append("|:|");
		String custgbn  = args.getString("CustGbn");
		key_param.append(custgbn != null ? custgbn : "").append("|:|");
		LoadCarTask loader = new LoadCarTask();
		// The first argument names the server procedure and the second carries its delimited
		// parameters; doInBackground passes both to ApiClient.buildMobileUri.
		loader.execute("isp_BookCarCustomerSearch", key_param.toString());
		return v;
	}

    @Override
    public void onDetach(){
    	super.onDetach();
    }

    @Override
    public void onResume(){
    	super.onResume();
    }
    
	/**
	 * Fetches the car and customer row for the booking and returns the server error code, or -1
	 * when the request, parsing or row lookup fails.
	 */
	public class LoadCarTask extends AsyncTask<String,Void,Integer> {
		private final Bundle loaded = new Bundle();
		@Override
		public Integer doInBackground(String... varParam) {
			Integer ret = -1;
			try {
				JSONObject json = ApiClient.fetchJsonObject(ApiClient.buildMobileUri(activity, varParam[0], varParam[1]));
				// Row fields are read only for error code "0"; any other code skips to copying
				// errmsg and returns that code, so onPostExecute shows the server's message.
				if (json.getString("errcode").trim().matches("0") == true) {
					JSONArray arr = ApiClient.extractRssArray(json);
					// An empty result under a success code counts as a failure and leads to the
					// generic 901 alert.
					if (arr == null || arr.length() == 0) {
						return -1;
					}
					// Only the first row is used; any further rows are ignored.
					JSONObject row = arr.getJSONObject(0);
					// These writes go into a task-local bundle that onPostExecute copies into args
					// on the main thread.
					loaded.putString("CarNo", row.getString("carno"));
					loaded.putString("DemoNo", row.getString("demono"));
					loaded.putString("DemoType", row.getString("demotype"));
					loaded.putString("RegiDay" , row.getString("regiday"));
					loaded.putString("CarImg", row.getString("carimg"));
					loaded.putString("CarName", row.getString("carname"));
					loaded.putString("CarPrice", row.getString("carprice"));
					loaded.putString("Line1", row.getString("line1"));
					loaded.putString("CustSeq", row.getString("custseq"));
					loaded.putString("CustName", row.getString("custname"));
					loaded.putString("CustHand", row.getString("custhand"));
					loaded.putString("CustEMail", row.getString("custemail"));
					loaded.putString("CustMemo", row.getString("custmemo"));
				}
				// Reached for success and error codes alike; a non-numeric errcode makes
				// Integer.valueOf throw, which the catch turns into -1.
				loaded.putString("ErrMsg", json.getString("errmsg"));
				ret = Integer.valueOf(json.getString("errcode").trim());
			} catch (Exception e) {
				ret = -1;
			}
			return ret;
		} 
		@Override
		public void onPostExecute(Integer result) {
			// Merging on the main thread makes the loaded values, including ErrMsg and CustSeq,
			// visible to the branches below and to the save handler.
			args.putAll(loaded);
			// Negative means a local failure, zero a loaded row, and a positive value a
			// server-side error whose text is in ErrMsg.
			if(result < 0) {
				UiUtils.showAlertDialogRes(R.string.DIALOG_MESSAGE_901, args.getString("MenuTitle"), activity, args.getString("MenuColor"));
			} else if(result == 0){
				stateText.setText(args.getString("DemoType"));
				regiDayText.setText(args.getString("RegiDay"));
				carNoText.setText(args.getString("CarNo"));
				carNameText.setText(args.getString("CarName"));
				line1Text.setText(args.getString("Line1"));
				carPriceText.setText(args.getString("CarPrice"));
				nameInput.setText(args.getString("CustName"));
				telInput.setText(args.getString("CustHand"));
				emailInput.setText(args.getString("CustEMail"));
				memoInput.setText(args.getString("CustMemo"));
				// An empty image URL skips the download and leaves the photo view as laid out.
				if(args.getString("CarImg").matches("") != true) {
					new ImageLoadTask(photoView, 0).execute(args.getString("CarImg"));
				}
			} else {
				UiUtils.showAlertDialog(args.getString("ErrMsg"), args.getString("MenuTitle"), activity, args.getString("MenuColor"));
			}
			super.onPostExecute(result);
		}
		@Override
		public void onPreExecute() {
			super.onPreExecute();
		}
	}
	public View.OnClickListener saveClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if(v.getId() == saveButton.getId()) {
				// The field values are copied into args first, so the checks and the request read
				// exactly what the user sees.
				ViewUtils.storeEditTextValue(nameInput, args, "CustName");
				ViewUtils.storeEditTextValue(telInput, args, "CustHand");
				ViewUtils.storeEditTextValue(emailInput, args, "CustEMail");
				ViewUtils.storeEditTextValue(memoInput, args, "CustMemo");
				int ID = -1;
				// Name is checked before phone, so with both empty only message 420 appears; email
				// and memo may be empty.
				if(args.getString("CustName").matches("")){ ID=R.string.DIALOG_MESSAGE_420; } else if(args.getString("CustHand").matches("")){ ID=R.string.DIALOG_MESSAGE_421; }
				if(ID==-1){
					// The save key is the stored info, BookSeq, CustSeq, CustGbn, name, phone,
					// email and memo, each ended by "|:|"; CustSeq comes from the load or from a
					// customer picked in onActivityResult.
					StringBuilder key_param = new StringBuilder();
					ViewUtils.appendInfoAndSuffix(helper, key_param, "|:|");
					String bookseq = args.getString("BookSeq");
					key_param.append(bookseq != null ? bookseq : "").append("|:|");
					String custseq = args.getString("CustSeq");
					key_param.append(custseq != null ? custseq : "").append("|:|");
					ViewUtils.appendBundleString(args, "CustGbn", key_param, "|:|");
					ViewUtils.appendBundleString(args, "CustName", key_param, "|:|");
					ViewUtils.appendBundleString(args, "CustHand", key_param, "|:|");
					ViewUtils.appendBundleString(args, "CustEMail", key_param, "|:|");
					// The last append also returns the assembled string, which becomes the task's
					// parameter.
					String key_param2 = ViewUtils.appendBundleValueWithSuffix(args, "CustMemo", key_param, "|:|");
					SaveCustomerTask task = new SaveCustomerTask();
					task.execute("isp_BookCustomerSave", key_param2);
				}else{
					UiUtils.showAlertDialogRes(ID, args.getString("MenuTitle"), activity, args.getString("MenuColor"));
				}
			}
		}
	};
	/**
	 * Sends the customer to the server and, on success, stores the returned custseq in args; it
	 * returns the error code, or -1 on any failure.
	 */
	public class SaveCustomerTask extends AsyncTask<String,Void,Integer> {
		public void onPreExecute() {
			super.onPreExecute();
		}
		public Integer doInBackground(String ... varParam) {
			Integer ret = -1;
			try {
				JSONObject json = ApiClient.fetchJsonObject(ApiClient.buildMobileUri(activity, varParam[0], varParam[1]));
				if(json.getString("errcode").trim().matches("0") == true) {
					JSONArray arr = ApiClient.extractRssArray(json);
					// Under a success code an empty result is forced into the catch, so the task
					// reports -1 rather than 0.
					if(arr == null || arr.length() == 0) {
						throw new Exception();
					}
					JSONObject row = arr.getJSONObject(0);
					args.putString("CustSeq", row.getString("custseq"));
				}
				args.putString("ErrMsg", json.getString("errmsg"));
				ret = Integer.valueOf(json.getString("errcode").trim());
			} catch (Exception e) {
				ret = -1;
			}
			return ret;
		} 

		public void onPostExecute(Integer result) {
			InputMethodManager key_manager = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			// The keyboard is dismissed through nameInput before the outcome is shown; the value
			// compared here is returned by hideKeyboardAndReturn, which is given the task result.
			if(ViewUtils.hideKeyboardAndReturn(nameInput, key_manager, 0, result) < 0) {
				UiUtils.showAlertDialogRes(R.string.DIALOG_MESSAGE_901, args.getString("MenuTitle"), activity, args.getString("MenuColor"));
			} else if(result == 0){
				// A zero code closes the host activity, ending the input screen.
				activity.finish();
			} else {
				UiUtils.showAlertDialog(args.getString("ErrMsg"), args.getString("MenuTitle"), activity, args.getString("MenuColor"));
			}
			super.onPostExecute(result);
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK with request code 1 is handled; the chosen customer's values replace
		// those in args and in the fields.
		if(resultCode == Activity.RESULT_OK){
			if(requestCode == 1){
				Bundle extras = data.getExtras();
				args.putString("CustSeq", extras.getString("CustSeq"));
				args.putString("CustName", extras.getString("CustName"));
				args.putString("CustHand", extras.getString("CustHand"));
				args.putString("CustEMail", extras.getString("CustEMail"));
				args.putString("CustMemo", extras.getString("CustMemo"));
				nameInput.setText(args.getString("CustName"));
				telInput.setText(args.getString("CustHand"));
				emailInput.setText(args.getString("CustEMail"));
				memoInput.setText(args.getString("CustMemo"));
				// Name, phone and email get the off background and are disabled, so the chosen
				// customer's identity stays fixed while the memo remains editable.
				nameInput.setBackgroundResource(R.drawable.co_input_off);
				telInput.setBackgroundResource(R.drawable.co_input_off);
				emailInput.setBackgroundResource(R.drawable.co_input_off);
				nameInput.setEnabled(false);
				telInput.setEnabled(false);
				emailInput.setEnabled(false);
			}
		}
	}
	/**
	 * Downloads a bitmap from the given URL into the image view, or sets the no-image drawable
	 * when the download yields null or the task was cancelled.
	 */
	public class ImageLoadTask extends AsyncTask<String,Void,Bitmap> {
		/**
		 * The weak reference lets the view be collected if the screen goes away mid-download; a
		 * cleared reference makes onPostExecute do nothing.
		 */
		public final WeakReference<ImageView> viewRef;
		public ImageLoadTask(ImageView view, int image) { viewRef = new WeakReference<ImageView>(view); }
		public Bitmap doInBackground(String... params) { return ImageDownloader.downloadBitmap(params[0]); }
		public void onPostExecute(Bitmap bitmap) {
			if (isCancelled()){ bitmap = null; }
			if(viewRef != null) {
				ImageView view = viewRef.get();
				if (view != null) {
					if (bitmap != null) {
						view.setImageBitmap(bitmap);
					} else {
						ViewUtils.setImageFromResource(view, R.drawable.co_noimage);
					}
				}
			}
		}
	}
}
