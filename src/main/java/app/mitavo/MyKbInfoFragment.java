/*
 * Shows one member's details, passed in args, and lets the user change its PowerReqState. Request
 * sets "접수" and sends it at once. Cancel asks through TaggedConfirmDialog and, only if the user
 * agrees, sets "거절". Both store the new state in args, build a "|:|"-joined value and run
 * PowerStateTask against "isp_MobileMemberPowerState_A". onPostExecute reads the state back from
 * args and either opens a dialog whose close pops the back stack or pops it at once; errors show
 * an alert instead.
 */
package app.mitavo;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.syvanor.mcarman.R;

import androidx.appcompat.app.AppCompatActivity;

import app.json.ViewUtils;
import app.net2.ApiClient;
import app.ui.AlertDialogView;
import app.ui.TaggedConfirmDialog;
import app.ui.PrefsStore;
import app.ui.UiUtils;

import org.json.JSONObject;

public class MyKbInfoFragment extends Fragment {
	public AppCompatActivity activity;
	
	public ImageView photoView;
    public TextView memberKindView;
    public TextView regiNameView;
    public TextView mobileNoView;
    public TextView areaView;
    public TextView shopNameView;
    public TextView emailView;
    public TextView requestDayView;
    public TextView sendDayView;
    public TextView confirmDayView;
    public Button requestButton;
    public Button cancelButton;
	
    public Bundle args = new Bundle();
    public PrefsStore localStore = null;
    
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// onCreateView calls matches on CalvovioName and PowerReqState, so the arguments must hold
		// both keys.
		args = getArguments();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.sm_mykbinfofragment, container, false);
		
		activity = (AppCompatActivity)this.getActivity();
		localStore = new PrefsStore(activity.getApplicationContext());
	
        // Ui Object
        photoView = (ImageView)view.findViewById(R.id.imageview_MyKBInfoFragment_Photo);
        memberKindView = (TextView)view.findViewById(R.id.textview_MyKBInfoFragment_MemberKind);
        regiNameView = (TextView)view.findViewById(R.id.textview_MyKBInfoFragment_RegiName);
        mobileNoView = (TextView)view.findViewById(R.id.textview_MyKBInfoFragment_MobileNo);
        areaView = (TextView)view.findViewById(R.id.textview_MyKBInfoFragment_Area);
        shopNameView = (TextView)view.findViewById(R.id.textview_MyKBInfoFragment_ShopName);
        emailView = (TextView)view.findViewById(R.id.textview_MyKBInfoFragment_EMail);
        requestDayView = (TextView)view.findViewById(R.id.textview_MyKBInfoFragment_RequestDay);
        sendDayView = (TextView)view.findViewById(R.id.textview_MyKBInfoFragment_SendDay);
        confirmDayView = (TextView)view.findViewById(R.id.textview_MyKBInfoFragment_ConfirmDay);
        requestButton = (Button)view.findViewById(R.id.button_MyKBInfoFragment_Request);
        cancelButton = (Button)view.findViewById(R.id.button_MyKBInfoFragment_Cancel);
            
		requestButton.setOnClickListener(buttonListener);
		cancelButton.setOnClickListener(buttonListener);
		
        // The photo comes from the host activity's Intent extra "ImgBitmap", not from args.
        photoView.setImageBitmap((Bitmap)activity.getIntent().getParcelableExtra("ImgBitmap"));
        memberKindView.setText(args.getString("MemberKindName"));
        regiNameView.setText(args.getString("RegiName"));
        mobileNoView.setText(args.getString("MobileNo"));
        // With an empty CalvovioName, the area shows City and Area joined by " / ". Otherwise it
        // shows CalvovioName alone.
        if (args.getString("CalvovioName").matches("")) {
        	StringBuilder areaBuilder = new StringBuilder();
        	ViewUtils.appendBundleString(args, "City", areaBuilder, " / ");
        	areaView.setText(ViewUtils.appendBundleValue(args, "Area", areaBuilder));
		}else{
			areaView.setText(args.getString("CalvovioName"));
		}
        shopNameView.setText(args.getString("ShopName"));
        emailView.setText(args.getString("EMail"));
        requestDayView.setText(args.getString("PowerReqDay"));
        sendDayView.setText(args.getString("PowerSendDay"));
        confirmDayView.setText(args.getString("PowerConfirmDay"));
		
        // Request is enabled only in state "신청", and cancel in "신청" or "접수". So "신청" enables both
        // buttons, "접수" enables only cancel, and any other state enables neither.
        requestButton.setEnabled(args.getString("PowerReqState").matches("신청"));
        cancelButton.setEnabled(args.getString("PowerReqState").matches("신청") || args.getString("PowerReqState").matches("접수"));
        
        // Enabled buttons take the menu color or gray. Disabled ones get a light gray background
        // and #A0A0A0 text.
        if (requestButton.isEnabled()) {
        	ViewUtils.setButtonBackgroundFromBundle(args, "MenuColorText", requestButton);
		}else{
	        requestButton.setBackgroundResource(UiUtils.getColorButtonRes("Light Gray"));
	        requestButton.setTextColor(Color.parseColor("#A0A0A0"));
		}
        if (cancelButton.isEnabled()) {
        	cancelButton.setBackgroundResource(UiUtils.getColorButtonRes("Gray"));
		}else{
			cancelButton.setBackgroundResource(UiUtils.getColorButtonRes("Light Gray"));
			cancelButton.setTextColor(Color.parseColor("#A0A0A0"));
		}
        
		return view;
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	// 버튼 클릭 시
    public View.OnClickListener buttonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == requestButton.getId()) {
				// The new state is written into args before sending, because onPostExecute reads
				// PowerReqState from args to choose its next step.
				args.putString("PowerReqState", "접수");
				StringBuilder valueBuilder = new StringBuilder();
				ViewUtils.appendInfoAndSuffix(localStore, valueBuilder, "|:|");
				ViewUtils.appendBundleString(args, "MobileIdx", valueBuilder, "|:|");
				String _value = ViewUtils.appendBundleValueWithSuffix(args, "PowerReqState", valueBuilder, "|:|");
				// params[0] is the procedure name and params[1] the joined value, read in that
				// order by doInBackground.
				new PowerStateTask().execute("isp_MobileMemberPowerState_A", _value);
				
			}else if (v.getId() == cancelButton.getId()) {
				// confirmCallback sets "거절" only if the user agrees.
				String _message = getResources().getString(R.string.DIALOG_MESSAGE_491);
				// The callback is set on the dialog after it is constructed.
				new TaggedConfirmDialog(activity, _message, args.getString("MenuTitle"), args.getString("MenuColor"),0).callback = confirmCallback;
			}
		}
	};
	
	// 핸들러와 컬백 처리
	public AlertDialogView.AlertListener dialogCallback = new AlertDialogView.AlertListener() {
		@Override
		public void onClose() {
			// Closing the success dialog leaves this screen by popping the back stack.
			activity.getSupportFragmentManager().popBackStack();
		}
		@Override
		public void onConfirm(int type) {
			// Only confirm type 0 calls popBackStack(). Other types leave the fragment as it is.
			if (type == 0) {
				activity.getSupportFragmentManager().popBackStack();
			}
		}
	};
	
    public TaggedConfirmDialog.ConfirmCallback confirmCallback = new TaggedConfirmDialog.ConfirmCallback() {
		@Override
		public void onClose() {
		}
		@Override
		public void onResult(Boolean result, int myTag) {
			// A refused confirmation sends nothing and leaves the state in args unchanged.
			if (result) {
				args.putString("PowerReqState", "거절");
				StringBuilder valueBuilder = new StringBuilder();
				ViewUtils.appendInfoAndSuffix(localStore, valueBuilder, "|:|");
				ViewUtils.appendBundleString(args, "MobileIdx", valueBuilder, "|:|");
				String _value = ViewUtils.appendBundleValueWithSuffix(args, "PowerReqState", valueBuilder, "|:|");
				new PowerStateTask().execute("isp_MobileMemberPowerState_A", _value);
			}
		}
	};
    
	// 서버데이터 설정상태 업데이트
	public class PowerStateTask extends AsyncTask<String, Void, Object> {
		@Override
		public void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		public Object doInBackground(String... params) {
			// The code starts at -1, so any exception, such as a failed request, a missing errcode
			// or a non-numeric one, reports -1 to onPostExecute.
			Integer connectresult = -1;
			try {
				JSONObject jsonObject = ApiClient.fetchJsonObject(ApiClient.buildMobileUri(activity, params[0], params[1]));
				// errmsg is stored in args before errcode is parsed, so the alert for a positive
				// code can show it. This write runs on the background thread.
				args.putString("ErrMsg", jsonObject.getString("errmsg"));
				// errcode is trimmed before parsing, so " 0 " yields 0.
				connectresult = Integer.valueOf(jsonObject.getString("errcode").trim());
			} catch (Exception ex) {
			}
			return connectresult;
		}
		@Override
		public void onPostExecute(Object result) {
			Integer getResult = (Integer)result;
			
			// 0 means success, a positive code shows the server's errmsg, and -1 or any other
			// negative code shows the generic message.
			if (getResult == 0) {
				// For "접수", a dialog confirms the result and its close calls popBackStack(). For "거절", popBackStack() is
				// called at once.
				if (args.getString("PowerReqState").matches("접수")) {
					String _message = activity.getResources().getString(R.string.DIALOG_MESSAGE_490);
					new AlertDialogView(activity, _message, args.getString("MenuTitle"), args.getString("MenuColor"), 0).listener = dialogCallback;
		        }else if (args.getString("PowerReqState").matches("거절")) {
		        	activity.getSupportFragmentManager().popBackStack();
		        }
			}else if (getResult > 0) {
				UiUtils.showAlertDialog(args.getString("ErrMsg"), args.getString("SubTitle"), activity, args.getString("MenuColor"));
			}else{
				UiUtils.showAlertDialogRes(R.string.DIALOG_MESSAGE_901, args.getString("SubTitle"), activity, args.getString("MenuColor"));
			}
			super.onPostExecute(result);
		}
	}
	
	
}
