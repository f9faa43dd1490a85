/*
 * Shows the user's name, dealer hand and two point totals, with cancel and confirm buttons.
 * onResume writes MobileIdx into resultBundle and starts TempSumRequestThread. Its reply reaches
 * tempSumCallback on an OkHttp thread and is parsed into a local Bundle. That bundle is then
 * posted to mainHandler, merged into resultBundle and shown. Confirm shows progress and starts
 * GiftSendRequestThread. On success giftSendCallback opens DBPriviRaSend with the menu arguments
 * and finishes the host activity; otherwise it alerts the server message. resultBundle is the
 * state shared with both worker threads.
 */
package app.albevo;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.syvanor.mcarman.dbcarhistory.DBPriviRaList;
import com.syvanor.mcarman.dbcarhistory.DBPriviRaSend;

import app.net2.ApiClient;
import app.ui.PrefsStore;
import app.ui.UiUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;
import java.text.NumberFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PriviRaListFragment extends Fragment {
	
	/*
	 *	Local Values	
	 */
	public Bundle resultBundle = new Bundle();
	
	// 사용자 세션정보 
	public PrefsStore userSession = null;
	
	// REST FULL API Call Handler
	public ApiClient apiClient = ApiClient.instance;
	
	/**
	 * OkHttp callbacks run off the main thread, so every view update and every merge into
	 * resultBundle is posted through this main-looper handler.
	 */
	public Handler mainHandler = new Handler(Looper.getMainLooper());
	
	// 이 화면을 Child로 가지고 있는 Activity
	public AppCompatActivity activity;
	
	/*
	 * Member Starts Here...
	 */	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		// Replaces the empty default bundle with the fragment arguments. If none were set,
		// getArguments returns null and the putString in onResume throws, so the fragment must be
		// created with arguments.
		resultBundle = getArguments();
	}
	
	@Override
	public void onResume() {
		// userSession is assigned in onCreateView, which runs before onResume, so it is non-null
		// by this point.
		super.onResume();	

		// 세션에서 사용자 아이디
		resultBundle.putString("MobileIdx", userSession.getMobileIdx());
		
		// 포인트 정보 다시 조회 - Background
		new TempSumRequestThread(this).start();
	}

	
	public TextView userNameView, dealerHandView, dbPointView, totalPointView;
	public Button cancelButton, confirmButton;
	/**
	 * Tells the two buttons apart by view id. Both buttons are assigned in onCreateView before
	 * this listener is attached.
	 */
	public View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if ( v.getId() == cancelButton.getId() ) {
				((DBPriviRaList)activity).onBackPressed();
			}
			else if ( v.getId() == confirmButton.getId() ) {
				// 선물 요청 API 호출
				UiUtils.showProgress(activity);
				// The progress shown above stays up until giftSendCallback dismisses it, on both
				// the response path and the failure path.
				new GiftSendRequestThread(PriviRaListFragment.this).start();
			}
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(com.syvanor.mcarman.R.layout.dc_dbcarhistorylistfragment, container, false);

		activity = (AppCompatActivity)getActivity();
		userSession = new PrefsStore(activity.getApplicationContext());

		userNameView = (TextView)v.findViewById(com.syvanor.mcarman.R.id.textView_DBPriviRaListFragment_UserName);
		dealerHandView = (TextView)v.findViewById(com.syvanor.mcarman.R.id.textView_DBPriviRaListFragment_DealerHand);
		dbPointView = (TextView)v.findViewById(com.syvanor.mcarman.R.id.textView_DBPriviRaListFragment_DBPoint);
		totalPointView = (TextView)v.findViewById(com.syvanor.mcarman.R.id.textView_DBPriviRaListFragment_TotalPoint);
	
		// Only the name comes from the local session; the dealer hand and points are filled later
		// by tempSumCallback.
		userNameView.setText(userSession.getUsername());
		
		cancelButton = (Button)v.findViewById(com.syvanor.mcarman.R.id.button_DBPriviRaListFragment_Cancel);
		confirmButton = (Button)v.findViewById(com.syvanor.mcarman.R.id.button_DBPriviRaListFragment_Confirm);
		cancelButton.setOnClickListener(clickListener);
		confirmButton.setOnClickListener(clickListener);
		
		return v;

	}
	
	@Override
	public void onDetach() {
		super.onDetach();
	}

	/**
	 * List에서 보여줄 Temp Sum 가져오오기
	 */
	public final Callback tempSumCallback = new Callback() {
		@SuppressWarnings("unused")
		@Override
		public void onResponse(Call call, @NonNull Response response) throws IOException {
			// The whole body is read into a string once, before parsing; an OkHttp response body
			// can be consumed only once.
			@NonNull String responseBody = response.body().string();
			String host = ApiClient.host;
			final Bundle result = new Bundle();
    		try {
    			@NonNull JSONObject resultJson = new JSONObject(responseBody);

				// getString throws JSONException when the key is absent, so a reply without
				// errcode or errmsg lands in the catch branch and goes to putNetworkError.
				String errCode = resultJson.getString("errcode");
				result.putString("ErrCode", errCode != null ? errCode : "");
				String errMsg = resultJson.getString("errmsg");
				result.putString("ErrMsg", errMsg != null ? errMsg : "");
				
				@Nullable JSONArray rssArray = ApiClient.extractRssArray(resultJson); 
				// Only the first row of the result set is read. An absent or empty array is handed
				// to putNetworkError after the error fields were already filled.
				if ( rssArray != null && rssArray.length() != 0 ) {
					@NonNull JSONObject item = rssArray.getJSONObject(0);
					result.putInt("DBPoint", item.getInt("dbpoint"));
					result.putInt("TotalPoint", item.getInt("totalpoint"));
					result.putString("DealerHand", item.getString("dealerhand"));
				} else {
					ApiClient.putNetworkError(result);
				}
    		} catch(JSONException e) { ApiClient.putNetworkError(result);	}

			mainHandler.post(new Runnable() { public void run() {
				resultBundle.putAll(result);
				String errCode = resultBundle.getString("ErrCode");
				errCode = errCode != null ? errCode : "";
				// Any code other than the string "0" clears the dealer hand and shows zero points.
				// This includes the empty string that stands in for a missing code.
				if ( errCode.equals("0") == false ) {
					dealerHandView.setText("");
					dbPointView.setText("0");
					totalPointView.setText("0");					
				} else {
					dealerHandView.setText(resultBundle.getString("DealerHand"));
					// getNumberInstance uses the default locale, so 12345 appears as "12,345" in
					// an English locale.
					NumberFormat formatter = NumberFormat.getNumberInstance();
					dbPointView.setText(formatter.format(resultBundle.getInt("DBPoint")));
					totalPointView.setText(formatter.format(resultBundle.getInt("TotalPoint")));
				} 				
			}});
		}

		@Override
		public void onFailure(Call call, IOException e) {
			mainHandler.post(new Runnable() { public void run() {
				// On a transport failure only an alert is shown; the point views keep whatever
				// text they had before.
				String message = ApiClient.networkErrorMessage("PriviRaTempSum");
				UiUtils.showAlert(message, activity);
			}});			
		}
	};
	
	/**
	 * 선물 요청 API 결과 처리
	 */
	public final Callback giftSendCallback = new Callback() {
		@SuppressWarnings("unused")
		@Override
		public void onResponse(Call call, @NonNull Response response) throws IOException {
			@NonNull String responseBody = response.body().string();
    		String host = ApiClient.host;
			final Bundle result = new Bundle();
    		try {
    			@NonNull JSONObject resultJson = new JSONObject(responseBody);

				// As in tempSumCallback, a missing key throws and is turned into a network error
				// by the catch below.
				String errCode = resultJson.getString("errcode");
				result.putString("ErrCode", errCode != null ? errCode : "");
				String errMsg = resultJson.getString("errmsg");
				result.putString("ErrMsg", errMsg != null ? errMsg : "");
				
    		} catch(JSONException e) { ApiClient.putNetworkError(result);	}

			mainHandler.post(new Runnable() { public void run() {
				// Dismissal comes first so that the progress from the confirm tap closes on both
				// the success path and the error path.
				UiUtils.dismissProgressDelayed();
				resultBundle.putAll(result);
				String errCode = resultBundle.getString("ErrCode");
				errCode = errCode != null ? errCode : "";
				if ( errCode.equals("0") ) {
					final Bundle bundle = new Bundle(); 
					// The menu arguments are copied first, and then MenuTitle and ProcID are set
					// on top of them for the next screen.
					UiUtils.copyMenuArgs(bundle, resultBundle);
					bundle.putString("MenuTitle", "포인트선물");
					bundle.putString("ProcID", resultBundle.getString("ProcID"));
					Intent intent = new Intent(activity, DBPriviRaSend.class);
					intent.putExtras(bundle);					
					startActivity(intent);
					// Finishing the host activity removes this screen, so going back from
					// DBPriviRaSend does not return here.
					activity.finish();
				} else {
					UiUtils.showAlert(resultBundle.getString("ErrMsg"), activity);					
				}
			}});
		}

		@Override
		public void onFailure(Call call, IOException e) {
			mainHandler.post(new Runnable() { public void run() {
				UiUtils.dismissProgressDelayed();
				String message = ApiClient.networkErrorMessage("PriviRaGiftSend");
				UiUtils.showAlert(message, activity);				
			}});
		}
	};
	
};
