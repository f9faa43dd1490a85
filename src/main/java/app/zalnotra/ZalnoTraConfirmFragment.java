/*
 * Shows an item's price, the user's M-point balance and the unit × count total, then issues one
 * coupon per recipient row. onResume starts MemberInfoTask, which stores the balance in PrefsStore
 * and then starts TempSearchTask to load recipient rows into the adapter and sum their counts.
 * Confirming with enough points calls startCouponIssue for the first row with an empty paymentNo;
 * issueCoupon runs on a worker thread, ConfirmHandler turns its result into a UseSaveTask, and
 * UseSaveTask either issues the next unpaid row or finishes and opens a web page. The args Bundle
 * carries the inputs and intermediate results (GoodCnt, ErrMsg, CouponID, OrderNo) between these
 * steps.
 */
package app.zalnotra;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.common.WebOnlyCommon;
import com.syvanor.mcarman.payment.PaymentMain;

import app.zalnotra.ZalnoTraCustomerAdapter.RowItem;
import app.net2.ApiClient;
import app.ui.TaggedConfirmDialog;
import app.ui.PrefsStore;
import app.ui.UiUtils;

import app.image.ImageDownloader;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class ZalnoTraConfirmFragment extends Fragment {
	
	/**
	 * Replaced in onCreate by the fragment's own arguments Bundle, so later putString and putInt
	 * calls from the tasks write into that Bundle, which then doubles as shared scratch state.
	 */
	public Bundle							args					= new Bundle();			// Activity Data
	public AppCompatActivity			activity;				// 부모 액티비티
	
	/**
	 * Built in onCreateView; it holds the point balance as a string, which the confirm click
	 * parses with Integer.valueOf.
	 */
	public PrefsStore					session							= null;

	/**
	 * Serves both as the "no rows" ErrCode in MemberInfoTask and as the task sequence given to
	 * TaggedConfirmDialog and matched in dialogListener.
	 */
	public static final int DEFAULT_CODE = 0;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* get arguments */
        args = getArguments();
        
    }
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    View rootView = inflater.inflate(R.layout.gs_giftshopconfirmfragment, container, false);
	    
	    // 부모 액티비티 매핑
	    activity = (AppCompatActivity) getActivity();
	    
	    session = new PrefsStore(activity.getApplicationContext());
	    
	    // Toolbar
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        
        goodImage							= (ImageView)	rootView.findViewById(R.id.imageview_ZalnoTraConfirmFragment_GoodImage);
        line1Text							= (TextView)	rootView.findViewById(R.id.textview_ZalnoTraConfirmFragment_Line1);
        line2Text							= (TextView)	rootView.findViewById(R.id.textview_ZalnoTraConfirmFragment_Line2);
        line3Text							= (TextView)	rootView.findViewById(R.id.textview_ZalnoTraConfirmFragment_Line3);
        TextView line4Text		= (TextView)	rootView.findViewById(R.id.textview_ZalnoTraConfirmFragment_Line4);
        
        // Line1 and Line2 are shown as given; Line3 must be an integer string, because it is
        // parsed here and again for the totals and the points check.
        line1Text.setText(args.getString("Line1"));
        line2Text.setText(args.getString("Line2"));
        
        NumberFormat nf = NumberFormat.getNumberInstance();
        // Formats with locale grouping, e.g. "1500" becomes "1,500 P" in a comma-grouping locale.
        line3Text.setText(nf.format(Integer.valueOf(args.getString("Line3"))) + " P");
        
        countText					= (TextView)	rootView.findViewById(R.id.textview_ZalnoTraConfirmFragment_Count);
        totalText							= (TextView)	rootView.findViewById(R.id.textview_ZalnoTraConfirmFragment_Total);
        mPointText				= (TextView)	rootView.findViewById(R.id.textview_ZalnoTraConfirmFragment_MPoint);
        
        mPointButton				= (Button)	rootView.findViewById(R.id.button_ZalnoTraConfirmFragment_MPoint);
        mPointButton.setOnClickListener(clickListener);
        
        cancelLayout	= (FrameLayout)	rootView.findViewById(R.id.framelayout_ZalnoTraConfirmFragment_Cancel);
        confirmLayout	= (FrameLayout)	rootView.findViewById(R.id.framelayout_ZalnoTraConfirmFragment_Confirm);
        
        cancelLayout.setOnClickListener(clickListener);
        confirmLayout.setOnClickListener(clickListener);
        
        adapter = new ZalnoTraCustomerAdapter(activity, 2);
        
        // Deferred by 500 ms so the ImageView has been measured; the height is then set to the
        // measured width to make the thumbnail square, and a zero width would give a zero height.
        new Handler().postDelayed(new Runnable() {
        	
			@Override
			public void run() {
				
				// 썸네일에 높이 맞추기
				goodImage.getLayoutParams().height = goodImage.getWidth();
				goodImage.requestLayout();
				
				// 쿠폰 썸네일 이미지 가져오기
				String imageURL	= args.getString("GoodImgURL");
				// A missing URL is treated as empty, so no download starts and the layout's own
				// image stays.
				if (imageURL == null) imageURL 			= "";
				if (!imageURL.matches("")) {
					ZalnoTraConfirmFragment.this.new ImageLoadTask(goodImage, 0).execute(args.getString("GoodImgURL"));
				}
			}
        }, 500L);
        
	    
	    return rootView;
	}
    
    /** 모바일 회원 기본정보 가져오기
     * - 파라미터: isp_MobileMemberInfo_Q, 조회할 정보
     * - 결과: ErrCode, MPoint, MMoney 가 담긴 Bundle
    */
    public class MemberInfoTask extends AsyncTask<Object, Void, Object> {
    	
        @Override
        public void onPreExecute() {
        	
            super.onPreExecute();
		}
        
		@Override
		public Object doInBackground(Object... arg) {
			
			// The cast works because execute is called with a String[] that becomes the whole
			// varargs array; query[0] is the procedure name and query[1] the "|:|"-separated
			// parameters.
			String[] query 	= ((String[]) arg);
			Bundle	bundle		= new Bundle();
			
			try {
				
				JSONObject rssJSON = ApiClient.fetchJsonObject(ApiClient.buildMobileUri(activity, query[0], query[1]));
				
				// matches is a full regex match, so only an errcode that is exactly "0" after
				// trimming counts as success.
				if (rssJSON.getString("errcode").trim().matches("0")) {
					JSONArray customArray = ApiClient.extractRssArray(rssJSON);
					
					if (customArray == null || customArray.length() == 0) {
						// ErrCode is 1 when a row was read, DEFAULT_CODE (0) when the call
						// succeeded with no rows, and -1 on a server error code or any exception.
						bundle.putInt("ErrCode", DEFAULT_CODE);
					}
					else {
						JSONObject data = customArray.getJSONObject(0);
						
						bundle.putInt("ErrCode", 		1);
						bundle.putInt("MPoint", 		data.getInt("mpoint"));
						bundle.putInt("MMoney", 		data.getInt("mmoney"));
					}
				}
				else {
					bundle.putInt("ErrCode", -1);
				}
	            
			}
            catch (Exception e) {
            	
            	bundle.putInt("ErrCode", -1);
			}
			
			return bundle;
		}

		@Override
		public void onPostExecute(Object rssData) {
			
			Bundle bundle = (Bundle) rssData;
			
			// On 0 or -1 both balances are reset to "0", so the parse below still succeeds; only
			// -1 also shows the generic error toast.
			if (bundle.getInt("ErrCode") > 0) {
				session.setMpoint(	String.valueOf(bundle.getInt("MPoint")	));
				session.setMmoney(	String.valueOf(bundle.getInt("MMoney")	));
			}
        	else {
    	        session.editor.putString("mpoint", "0");
    	        session.editor.commit();
    	        session.editor.putString("mmoney", "0");
    	        session.editor.commit();
    	        if (bundle.getInt("ErrCode") < 0) Toast.makeText(activity, R.string.DIALOG_MESSAGE_901, Toast.LENGTH_LONG).show();
        	}
        	
        	// 금액에 세파레이터 넣기
        	NumberFormat nf = NumberFormat.getNumberInstance();
			
        	// session.getMpoint must hold an integer string here, which either branch above
        	// ensures.
        	mPointText.setText(nf.format(Integer.valueOf(session.getMpoint())) + " P");
        	
            // 임시저장 목록 가져오기
            StringBuilder param = new StringBuilder();
            
            // Sends "ProcID|:|", or just "|:|" when ProcID is absent.
            param.append(	args.getString("ProcID", "")	);
            param.append(	"|:|"	);
            
            // Chained here so the recipient rows are loaded only after the balance has been stored
            // and shown.
            new TempSearchTask().execute(new String[] {"isp_ZalnoTraTempSearch", param.toString()});
        	
			super.onPostExecute(bundle);
		}
    	
    }
    
    /** 임시저장 정보 가져오기
     * - @param		String			형태: isp_ZalnoTraTempSearch
     * -
     * - @param		조회할 정보	예시: ProcID(|:|)
     * -
     * - @return		Integer			에러 코드
    */
    public class TempSearchTask extends AsyncTask<Object, Void, Object> {
    	
    	/**
    	 * Filled on the worker thread and handed to the adapter only in onPostExecute, on the UI
    	 * thread.
    	 */
    	private final List<RowItem> loadedItems = new ArrayList<RowItem>();
    	
        @Override
        public void onPreExecute() {
        	
        	// List View 데이터 제거
        	adapter.items.clear();
            adapter.notifyDataSetChanged();
        	
            super.onPreExecute();
		}
		@Override
		public Object doInBackground(Object... arg) {
	        
			String[] query 	= ((String[]) arg);
			Integer	errCode 	= -1;
			int		totalAmount	= 0;
			
			try {
				
				JSONObject rssJSON = ApiClient.fetchJsonObject(ApiClient.buildMobileUri(activity, query[0], query[1]));
				
				if (rssJSON.getString("errcode").trim().matches("0")) {
					JSONArray customArray = ApiClient.extractRssArray(rssJSON);
					if (customArray == null || customArray.length() == 0) {
						
						// A successful call with no rows is reported as -1, the generic error, and
						// GoodCnt keeps whatever value it had before.
						return -1;
					}
					
					// JSON >> ArrayList
					for (int i = 0; i < customArray.length(); i++) {
						
						JSONObject data = customArray.getJSONObject(i);
						
			        	RowItem rowItem = adapter.new RowItem();
			        	
			        	rowItem.number 			= data.getString("procseq");
			        	rowItem.memberNo 				= data.getString("custidx");
			        	
			        	rowItem.name 			= data.getString("custname");
			        	rowItem.phone 			= data.getString("custhand");
			        	rowItem.carNo 	= data.getString("carno");
			        	
			        	// goodcnt must be an integer string; a bad value throws and the whole task
			        	// returns -1.
			        	rowItem.count 			= Integer.valueOf(data.getString("goodcnt"));	// 수량
			        	rowItem.paymentNo			= "";																			// 결제번호문자, 쿠폰사용여부
			        	
			        	// ArrayList에 항목 저장
			        	loadedItems.add(rowItem);
			        	
			        	// GoodCnt is the sum of every row's count, e.g. rows with counts 2 and 1
			        	// give 3.
			        	totalAmount					+= Integer.valueOf(data.getString("goodcnt"));
					}
					
					args.putInt("GoodCnt", 		totalAmount);
	            
				}
	            
	            // errmsg is kept for the positive-code branch of onPostExecute and for the
	            // handler's toast.
	            args.putString("ErrMsg", 	rssJSON.getString("errmsg"));
	            
	            // A non-numeric errcode throws here and is reported as -1.
	            errCode 							= Integer.valueOf(rssJSON.getString("errcode").trim());
			}
            catch (Exception e) {
            	
            	return -1;
			}
			
			return errCode;
		}

		@Override
		public void onPostExecute(Object rssData) {
			
			Integer errCode = (Integer) rssData;
			
			adapter.items.addAll(loadedItems);
			adapter.notifyDataSetChanged();
			
			// Negative codes get the generic resource message, 0 fills the totals, and positive
			// codes show the server's own message.
			if (errCode < 0) {
				
				UiUtils.showAlertDialogRes(	R.string.DIALOG_MESSAGE_901, 
        															args.getString("MenuTitle"), 
        															activity, 
        															args.getString("MenuColor"));
        	}
        	else if (errCode == 0) {
	        	
	        	NumberFormat nf = NumberFormat.getNumberInstance();
	        	
	        	// With Line3 "1500" and GoodCnt 3 this reads "1,500 P * 3 개" and the total below
	        	// "4,500 P".
	        	countText.setText(		nf.format( Integer.valueOf( args.getString("Line3")	) )+ 															" P * "
	        										+	nf.format(args.getInt("GoodCnt")) +	" 개"
	        										);
	        	
	        	totalText.setText(			nf.format(Integer.valueOf(args.getString("Line3")) * args.getInt("GoodCnt")) + 	" P");
        	}
        	else {
        		
        		UiUtils.showAlertDialog(	args.getString("ErrMsg"),
        												args.getString("MenuTitle"), 
        												activity, 
        												args.getString("MenuColor"));
        	}
        	
			super.onPostExecute(errCode);
		}
    	
    }
    
    
    // User Save
    public class UseSaveTask extends AsyncTask<Object, Void, Object> {
    	
        @Override
        public void onPreExecute() {
        	
        	// Shown here and dismissed at the start of onPostExecute, even on failure.
        	UiUtils.showProgress(activity);
        	
            super.onPreExecute();
		}
		@Override
		public Object doInBackground(Object... arg) {
	        
			String[] query 	= ((String[]) arg);
			Integer	errCode 	= -1;
			
			try {
				
				JSONObject rssJSON = ApiClient.fetchJsonObject(ApiClient.buildMobileUri(activity, query[0], query[1]));
				
				if (rssJSON.getString("errcode").trim().matches("0")) {
					JSONArray customArray = ApiClient.extractRssArray(rssJSON);
					if (customArray == null || customArray.length() == 0) {
						
						// As in TempSearchTask, success with no rows is treated as failure.
						return -1;
					}
	            
				}
	            
	            args.putString("ErrMsg", 	rssJSON.getString("errmsg"));
	            
	            errCode 					= Integer.valueOf(rssJSON.getString("errcode").trim());
			}
            catch (Exception e) {
            }
			
			// An exception leaves errCode at -1, so the generic error dialog appears.
			return errCode;
		}

		@Override
		public void onPostExecute(Object rssData) {
			
			Integer errCode = (Integer) rssData;
			UiUtils.dismissProgressDelayed();
			
			if (errCode < 0) {
				UiUtils.showAlertDialogRes(	R.string.DIALOG_MESSAGE_901, 
        															args.getString("MenuTitle"), 
        															activity, 
        															args.getString("MenuColor"));
				
        	}
        	else if (errCode == 0) {
        		
        		// After each saved coupon the next row whose paymentNo is still empty is issued,
        		// so one confirm click walks every row in order.
        		boolean 	isFinish = true;
        		
        		// 쿠폰 발행을 아직 안한 항목 찾기
        		for(int ii = 0; ii < adapter.getCount(); ii++){
        			
        			RowItem rowItem = adapter.getRow(ii);
        			
        			if (rowItem.paymentNo.matches("")) {
        				
        				isFinish					= false;
        				
        				startCouponIssue(ii);
        				
        				break;
	        		}
        		}
        		
        		// 모든 쿠폰을 발행했다면 화면을 닫고 선물하기 페이지를 연다.
        		if (isFinish) {
        			
        			activity.finish();
        			
        			Bundle	extras	= new Bundle();
        			
        			UiUtils.copyMenuArgs(extras, args);
        			extras.putString("MenuTitle", 	"기프트샵");
        			extras.putString("Title", 			"선물하기");
        			extras.putString("ItemCode", 	args.getString("ItemCode"));
        			
        			Intent intent = new Intent(activity, WebOnlyCommon.class);
        			intent.putExtras(extras);
        			startActivity(intent);
        		}
        		
        	}
        	else {
        		
        		UiUtils.showAlertDialog(	args.getString("ErrMsg"),
												args.getString("MenuTitle"), 
												activity, 
												args.getString("MenuColor"));
        	}
        	
			super.onPostExecute(errCode);
		}
    	
    }
    
    
    /* ******************************************************************************** */
    /* Query and Program Run																						*/
    /* ******************************************************************************** */
    /** 쿠폰 발행하기
     * -
     * - @param		mainView		쿠폰 발행을 위해 필요한 정보를 가진 화면
     * - @param		rowIndex		발행할 목록 항목 위치
     * -
     * - @return		Integer		발행된 항목의 순번, 결과 없음은 0, 실패는 -1
    */
    public static int issueCoupon(ZalnoTraConfirmFragment mainView, int rowIndex) throws Exception {
    	
        // Runs on the coupon worker thread and writes its results into mainView.args and the row,
        // which ConfirmHandler then reads.
        String paymentNo	= "";
		
        SimpleDateFormat 	sdf		= new SimpleDateFormat("yyyyMMdd");
        // Left-pads the row number with six zeros and keeps the last six characters: "42" gives
        // "000042", and "1234567" is cut to "234567".
        String							paddedSuffix	= new StringBuilder("000000").append(mainView.adapter.items.get(rowIndex).number).toString();
        // The payment number is the current date as yyyyMMdd, then "S", then those six digits,
        // e.g. yyyyMMddS000042.
        paymentNo						= sdf.format(new Date(System.currentTimeMillis())).toString()+ "S"
																						+ paddedSuffix.substring(paddedSuffix.length() - 6, paddedSuffix.length());
        
    	List<NameValuePair> 			params 	= new ArrayList<NameValuePair>();
    	
    	params.add(new BasicNameValuePair("Ecd", 							"CouponIssue"));

    	params.add(new BasicNameValuePair("CmpCode", 						"MCarMan"));
    	params.add(new BasicNameValuePair("Issu_Req_Val", 				mainView.args.getString("ItemCode")));
    	
    	params.add(new BasicNameValuePair("Clico_Issu_Paym_No", 		paymentNo));
    	params.add(new BasicNameValuePair("Clico_Issu_Paym_Seq",	"1"));
    	
    	// Each row asks for as many coupons as its count; the receiver number comes from the row
    	// and the sender number and name from the session.
    	params.add(new BasicNameValuePair("Cre_Cnt", 					String.valueOf(mainView.adapter.items.get(rowIndex).count)));
    	
    	params.add(new BasicNameValuePair("Cust_No", 					mainView.session.getMobileIdx()));
    	params.add(new BasicNameValuePair("Rcvr_Telno",				mainView.adapter.items.get(rowIndex).phone));
    	params.add(new BasicNameValuePair("Sndr_Telno", 				mainView.session.getMobileNo()));
    	
    	params.add(new BasicNameValuePair("Title", 						mainView.session.getUsername()+ "님이 보낸 모바일 쿠폰"));
        
        
        params.add(new BasicNameValuePair("Body_Top_Add_Msg",	mainView.args.getString("Message")));
        params.add(new BasicNameValuePair("Send_Req_Dt",			""));
        
        
        // Unlike the stored-procedure calls, this HTTPS request reports success as errcode
        // "00000".
        JSONObject	rssJSON	= ApiClient.fetchJsonObject(
        															ApiClient.buildHttpsUri(
            															"giftapi.example",
            															"ZalnoTra/couponIssue.aspx", 
            															params
        															)
        														);
		
		int result;
		
		if (rssJSON.getString("errcode").trim().matches("00000")) {
			
			JSONArray 			customArray 	=	ApiClient.extractRssArray(rssJSON);
			// 0 means success without coupon data; ConfirmHandler treats it like a failure.
			result	= 0;
			
        	if (customArray != null && customArray.length() != 0) {
        		
        		mainView.args.putString("CouponID", 	customArray.getJSONObject(0).getString("coupons"));
        		mainView.args.putString("OrderNo", 		paymentNo);
        		
        		// Marking the row with its payment number is what makes the next scan skip it.
        		mainView.adapter.items.get(rowIndex).paymentNo 		= paymentNo;
            	
            	// Returns the row's number as an int; a non-numeric number throws, and a number of
            	// "0" would also be handled as failure since the handler checks arg1 <= 0.
            	result	= Integer.valueOf(mainView.adapter.items.get(rowIndex).number);
        	}
		}
		else {
			
			mainView.args.putString("ErrMsg", 	rssJSON.getString("errmsg"));
    		// ErrMsg is set only on this branch, so the handler's toast may show a message left
    		// from an earlier call.
    		result	= -1;
		}
		
		return result;
        
    }
    
    /** 카드결제 페이지 출력
     * -
     * - @param		orderInfo		"SubTitle"로 전달할 값
    */
     public static void startPaymentActivity(	ZalnoTraConfirmFragment	mainView, 
     												String 								orderInfo) {
			
			Bundle bundle = new Bundle();
			// The payment screen gets the menu values from args plus SubTitle; both callers pass
			// an empty string.
			UiUtils.copyMenuArgs(bundle, mainView.args);
			
			bundle.putString(		"SubTitle", 			orderInfo		);
			
			Intent intent = new Intent(mainView.activity, PaymentMain.class);
			
			intent.putExtras(bundle);
			mainView.startActivity(intent);
     	
    }
    
    
    /* ******************************************************************************** */
    /* Program Run																							*/
    /* ******************************************************************************** */
    @Override
    public void onDetach() {
    	super.onDetach();
    }
    
	@Override
	public void onResume() {
		
		// Resets the counters before reloading, since the member and row tasks refill them only on
		// success.
		countText.setText("0 개");
		totalText.setText("0 P");
		mPointText.setText("0 P");
		
		// 회원 정보 가져오기
		StringBuilder	param 	= new StringBuilder();
		
		// Sends mobileidx|:|uuid|:|point|:|, with a trailing separator after the last field.
		param.append(	session.getMobileIdx()		);
		param.append(	"|:|"							);
		param.append(	session.getUuid()				);
		param.append(	"|:|point|:|"					);
		
		// Starts the chain MemberInfoTask, then TempSearchTask, each time the fragment resumes.
		new MemberInfoTask().execute(new String[] {"isp_MobileMemberInfo_Q", param.toString()});
		
		super.onResume();
	}
    
    
    
    
    /* ********************************************************************************
	 * 핸들러(Handler)																			*
	 * 																									*
	 * 																									*
	 * ******************************************************************************** */
	public static class ConfirmHandler extends Handler {
		
		/**
		 * A weak reference keeps queued messages from holding the fragment in memory; if it has
		 * been collected, the message is dropped.
		 */
		public final WeakReference<ZalnoTraConfirmFragment> fragmentRef;
		
		
		/* ******************************************************************************** */
		/* 생성자
		/* ******************************************************************************** */
		public ConfirmHandler(ZalnoTraConfirmFragment fragment) {
			
			fragmentRef = new WeakReference<ZalnoTraConfirmFragment>(fragment);
		}
		
		
		/* ******************************************************************************** */
		/* 핸들러(Handler)
		/* ******************************************************************************** */
		@Override	/* 메시지 핸들러 정의 */
		public void handleMessage(Message msg) {
			
			ZalnoTraConfirmFragment fragment = fragmentRef.get();
			
			if (fragment != null) {
				
				// Dismisses the progress shown by startCouponIssue before reporting the result.
				UiUtils.dismissProgressDelayed();
				
				// arg1 is the issued row number; -1 (an exception) and 0 (no coupon data) both end
				// the chain here with a toast.
				if (msg.arg1	<= 0) {
					
					Toast toast;
					
					if (fragment.args.getString("ErrMsg").matches("")) {
						toast = Toast.makeText(fragment.activity, R.string.DIALOG_MESSAGE_901, Toast.LENGTH_LONG);
					}
					else {
						toast = Toast.makeText(fragment.activity, fragment.args.getString("ErrMsg"), Toast.LENGTH_LONG);
					}
					
					toast.show();
				}
				else {
					// Eleven positional fields, each followed by "|:|", are sent to
					// isp_ZalnoTraGoodUseSave. Keep the order. A missing arg is appended as the
					// text "null".
					StringBuilder param 	= new StringBuilder();
			        
			        param.append(	fragment.session.getMobileIdx()	);
			        param.append(	"|:|"	);
			        param.append(	fragment.args.getString("ProcID", "")	);
			        param.append(	"|:|"	);
			        // The issued row number goes third, so the server can tie the save to that
			        // recipient row.
			        param.append(	String.valueOf(msg.arg1)	);
			        param.append(	"|:|"	);
			        
			        param.append(	fragment.args.getString("ItemCode")	);
			        param.append(	"|:|"	);
			        param.append(	fragment.args.getString("Line2")	);
			        param.append(	"|:|"	);
			        
			        param.append(	fragment.args.getString("Line3")	);
			        param.append(	"|:|"	);
			        param.append(	fragment.args.getString("GoodImgURL")	);
			        param.append(	"|:|"	);
			        
			        param.append(	fragment.args.getString("ExpDay")		);
			        param.append(	"|:|"	);
			        param.append(	fragment.args.getString("Message")	);
			        param.append(	"|:|"	);
			        
			        // CouponID and OrderNo were written by issueCoupon on the worker thread before
			        // this message was sent.
			        param.append(	fragment.args.getString("CouponID")	);
			        param.append(	"|:|"	);
			        param.append(	fragment.args.getString("OrderNo")	);
			        param.append(	"|:|"	);
			        
			        
					/* 사용완료 처리 */
					fragment.new UseSaveTask().execute(new String[] {"isp_ZalnoTraGoodUseSave", param.toString()});
					
				}
			}
		}
	}
    
    
    
    /* ******************************************************************************** */
    /* Button Event																							*/
    /* ******************************************************************************** */
    public Runnable 	couponRunnable; 	// 쿠폰 발행 Thread
    
    public View.OnClickListener 	clickListener = new View.OnClickListener() {
    	
    	@Override
    	public void onClick(View v) {
            
    		if (v.getId() == cancelLayout.getId()) {
    			
    			activity.finish();
    			
    		}
    		else if (v.getId() == confirmLayout.getId()) {
    			
    			// Compares price × GoodCnt with the stored balance, e.g. 1500 × 3 = 4500 against
    			// "5000" passes; before rows load GoodCnt is 0, so the check passes but the loop
    			// finds no rows.
    			if (	(Integer.valueOf(args.getString("Line3"))
        				* args.getInt("GoodCnt"))
						<= Integer.valueOf(session.getMpoint())
					) {
    				
    				// 쿠폰 발행을 아직 안한 항목 찾기
            		for(int ii = 0; ii < adapter.getCount(); ii++){
            			
            			RowItem rowItem = adapter.getRow(ii);
            			
            			if (rowItem.paymentNo.matches("")) {
            				
            				// Only the first unpaid row is started here; UseSaveTask continues
            				// with the rest after each save.
            				startCouponIssue(ii);
            				
            				break;
    	        		}
            		}
    			}
    			else {
    				
    				// M-포인트가 부족합니다.
    				// M-포인트를 충전하시겠습니까?
                	new TaggedConfirmDialog(activity,
                			"M-포인트가 부족합니다.\nM-포인트를 충전하시겠습니까?",
                			args.getString("SubTitle"),
                			args.getString("MenuColor"),
                			DEFAULT_CODE).callback = dialogListener;
    			}
    			
    		}
    		else if (v.getId() == mPointButton.getId()) {
    			
    			// 결제 출력
                startPaymentActivity(ZalnoTraConfirmFragment.this, "");
    		}
    	}
	};
	
    
    
    /* ******************************************************************************** */
    /* Button Dialog Listener																			*/
    /* ******************************************************************************** */
	public TaggedConfirmDialog.ConfirmCallback		dialogListener = new TaggedConfirmDialog.ConfirmCallback() {
		
		@Override
		public void onResult(Boolean result, int taskSeq) {
			
			switch (taskSeq) {
			
			// Case 0 matches DEFAULT_CODE, which is the sequence passed to TaggedConfirmDialog for the
			// low-points prompt.
			case DEFAULT_CODE:
				// Only a positive answer opens payment; declining does nothing.
				if (result) {
					
					/*  카드결제 페이지 출력 */
	                startPaymentActivity(ZalnoTraConfirmFragment.this, "");
			    }
				
				break;
			}
		}
		
		@Override
		public void onClose() {
		}
	};
	
	
	
	/*********************************************************************************************
	 * Run Task
	*********************************************************************************************/
	public void startCouponIssue(final int rowIndex) {
		
		// Skips the progress dialog while the activity is finishing.
		if (!activity.isFinishing())
			UiUtils.showProgress(activity);
		
		couponRunnable = new Runnable() {
	        
            @Override
            public void run() {
            	
            	int		issuedSeq;
            	Message message;
            	
            	try {
        			
                	// The network call runs off the UI thread, and its result is posted to handler
                	// so the UI work happens on the handler's thread.
                	issuedSeq = issueCoupon(ZalnoTraConfirmFragment.this, rowIndex);
        			
        		} catch (Exception e) {
        			
        			message = Message.obtain();
        			
    				// Any exception is reduced to -1 so the handler takes its failure branch;
    				// ErrMsg is not updated here.
    				message.arg1 = -1;
    				message.obj = e.getMessage();
        			
    				handler.sendMessage(message);
    				return;
        		}
            	
            	message = Message.obtain();
            	message.arg1 = issuedSeq;
            	handler.sendMessage(message);
        		
            }
        };
        
        // Each call starts a new thread, and couponRunnable is replaced each time.
        Thread thread =  new Thread(null, couponRunnable, "viewCouponIssue_Background");
        thread.start();
	}
	
	
	/*********************************************************************************************
	 * Variable(Global)
	*********************************************************************************************/

	public final ConfirmHandler	handler	= new ConfirmHandler(this);
	
	public TextView																		line1Text, line2Text, line3Text, countText, totalText, mPointText;
	
	public Button																		mPointButton;
	
	public ImageView 																goodImage;
	public FrameLayout																cancelLayout, confirmLayout;
	
	public ZalnoTraCustomerAdapter					adapter;
	
	/*********************************************************************************************
	 * Super Class(Extends)
	*********************************************************************************************/
	/** 이미지 가져오기
	 */
	public class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {
		
	    /**
	     * Weak so a pending download does not keep the ImageView alive after the screen is gone.
	     */
	    public final WeakReference<ImageView> imageRef;
	    
	    public ImageLoadTask(ImageView imageView, int unused) {
	    	
	        imageRef = new WeakReference<ImageView>(imageView);
	        
	    }
	    
		@Override
		public Bitmap doInBackground(String... params) {
			
			return ImageDownloader.downloadBitmap(params[0]);
		}
		
		@Override
		public void onPostExecute(Bitmap bitmap) {
			
			// A cancelled task is treated like a failed download and shows the placeholder.
			if (isCancelled())
				bitmap = null;
			
			if (imageRef != null) {
				
				ImageView preview = imageRef.get();
				
				if (preview != null) {
					
					if (bitmap != null) {
						
						preview.setImageBitmap(bitmap);
						
					} else {
						
						// Shown whenever the download returns null, so a failed fetch never leaves
						// the old image.
						preview.setImageResource(R.drawable.co_noimage_zalnotra);
						
					}
				}
			}
			
		}
		
	}
}
