/*
 * Shows a request form for one recipient: a name card filled from the argument Bundle, or only a
 * title when GroupMobileIdx is set. onCreateView starts a CarModelLoader thread whose
 * loadCarModels fills codes and codeNames; ResultHandler then attaches the spinner adapter on the
 * handler's thread and dismisses the progress. Picking an entry stores its code as NewQty in args,
 * and the save button joins the form values with "|:|" for SubmitTask, whose success dialog leaves
 * the screen through dialogCallback. onCreate replaces args with getArguments(), so the fragment
 * needs arguments before onCreateView reads them.
 */
package app.mitavo;

import android.content.Context;
import android.graphics.Bitmap;
import java.net.URI;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.systemmore.MyKBPriviRa;
import com.syvanor.mcarman.systemmore.MyKBGroup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.json.ViewUtils;
import app.net2.ApiClient;
import app.ui.AlertDialogView;
import app.ui.PrefsStore;
import app.ui.UiUtils;
import app.image.ImageDownloader;

@SuppressWarnings("deprecation")
public class PriviRaFragment extends Fragment {
	
	/**
	 * Spinner index selected once the codes load, i.e. the first code.
	 */
	public static final int defaultFlag = 0;
	/**
	 * Besides the arguments, args holds NewQty, Remark and ErrMsg written by this fragment.
	 */
	public Bundle args = new Bundle();
	public AppCompatActivity activity;
	public PrefsStore helper = null;
	public TextView mobileNo, shopName, regiName, memberKind, email, area, countText;
	public ImageView photo;
	public Spinner qtySpinner;
	public LinearLayout nameCardLayout, countLayout;
	public ArrayAdapter<String> spinnerAdapter;
	/**
	 * codes and codeNames are parallel: index i of both comes from the same JSON row, and a
	 * spinner position indexes into codes.
	 */
	public ArrayList<String> codeNames = new ArrayList<String>();
	public ArrayList<String> codes = new ArrayList<String>();
	public Button saveButton;
	public EditText remarkEdit;
	public Runnable loaderTask;
	/**
	 * Handler() binds to the Looper of the thread that builds the fragment, so handleMessage runs
	 * there; the weak reference lets a discarded fragment be collected while the loader runs.
	 */
	public ResultHandler resultHandler = new ResultHandler(this);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.sm_mykbcarhistoryfragment, container, false);

		// Activity 처리
        activity = (AppCompatActivity) this.getActivity();
        
        // 요청객체 생성
		helper = new PrefsStore(activity.getApplicationContext());
		
        // 명함 레이아웃 얻기
        this.nameCardLayout = (LinearLayout) view.findViewById(R.id.linearlayout_PopupFragment_NameCard);
        // 카운트 레이아웃
        this.countLayout = (LinearLayout) view.findViewById(R.id.linearlayout_MyKBPriviRaFragment_Count);
		// 그룹 인덱스가 없으면 명함을 보여준다
		String groupMobileIdx = this.args.getString("GroupMobileIdx");
		// A missing GroupMobileIdx counts as empty and selects the name card.
		if ((groupMobileIdx == null ? "" : groupMobileIdx).matches("")) {
			
	        // 명함 레이아웃 보이기
	        this.nameCardLayout.setVisibility(View.VISIBLE);
	        
			// 객체 매핑
			this.photo = (ImageView) view.findViewById(R.id.imageview_PopupFragment_Photo);
			this.memberKind = (TextView) view.findViewById(R.id.textview_PopupFragment_MemberKind);
			this.regiName = (TextView) view.findViewById(R.id.textview_PopupFragment_RegiName);
			this.mobileNo = (TextView) view.findViewById(R.id.textview_PopupFragment_MobileNo);
			this.area = (TextView) view.findViewById(R.id.textview_PopupFragment_Area);
			this.shopName = (TextView) view.findViewById(R.id.textview_PopupFragment_ShopName);
			this.email = (TextView) view.findViewById(R.id.textview_PopupFragment_EMail);
			
			// 뷰에 반영
			this.memberKind.setText(this.args.getString("MemberKindName"));
			this.regiName.setText(this.args.getString("RegiName"));
			this.mobileNo.setText(this.args.getString("MobileNo"));
			// An empty CalvovioName shows City and Area joined by " / ", e.g. "A / B"; otherwise the
			// Danjiname argument is shown.
			if (this.args.getString("CalvovioName").matches("")) {
				this.area.setText(this.args.getString("City") + " / " + this.args.getString("Area"));
			} else {
				this.area.setText(this.args.getString("Danjiname"));
			}
			this.shopName.setText(this.args.getString("ShopName"));
			this.email.setText(this.args.getString("EMail"));

			// 사진 반영
			PhotoLoadTask task = new PhotoLoadTask(photo);
			// The download runs off the main thread; a missing or failed image shows the user card
			// icon instead.
			task.execute(this.args.getString("PopupImgURL"));
			
		} else {
	        
	        // 제목 레이아웃 보이기
	        this.countLayout.setVisibility(View.VISIBLE);
	        
	        // 제목 매핑
	        this.countText = (TextView) view.findViewById(R.id.textview_MyKBPriviRaFragment_Count);
			ViewUtils.setTextColorFromBundle(this.args, "MenuColor", this.countText);
			this.countText.setText(this.args.getString("ToTitle"));
			
		}
		
		// 객체 매핑
		this.qtySpinner = (Spinner) view.findViewById(R.id.spinner_MyKBPriviRaFragment_NewQty);
		this.remarkEdit = (EditText) view.findViewById(R.id.edittext_MyKBPriviRaFragment_Remark);
		this.saveButton = (Button) view.findViewById(R.id.button_MyKBPriviRaFragment_Save);
		
		ViewUtils.setButtonBackgroundFromBundle(this.args, "MenuColorText", this.saveButton);
		this.saveButton.setOnClickListener(this.saveClickListener);

		// 스피너 어댑터 생성
		this.codes.clear();
		// Both lists are cleared before each load because loadCarModels only appends, so a
		// recreated view would otherwise list every code twice.
		this.codeNames.clear();
		// The adapter wraps codeNames itself, so rows the loader adds appear once ResultHandler
		// attaches it.
		this.spinnerAdapter = new ArrayAdapter<String>(this.activity.getApplicationContext(), R.layout.ko_credit_spinner_item, this.codeNames);
		this.spinnerAdapter.setDropDownViewResource(R.layout.ko_credit_dropdown_item);
		this.qtySpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				
				// The code, not the shown name, is stored; the save button reads NewQty from args.
				args.putString("NewQty", codes.get(pos));

			}

			public void onNothingSelected(AdapterView<?> arg0) {}
			});
		
		// 코드명을 비동기로 로딩
		this.loaderTask = new CarModelLoader(this);
		// The network load runs on a plain thread and hands its result back through resultHandler,
		// which also dismisses the progress shown below.
		new Thread(null, loaderTask, "viewCommonName_Background").start();
		
		// Progress Dialog 표시
		UiUtils.showProgress(this.activity);

		return view;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 인수 처리
		this.args = this.getArguments();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}
	
	@Override
	public void onResume() {
		// 액션바 제목 설정
		if (this.activity instanceof MyKBGroup) {
			MyKBGroup ownerActivity = (MyKBGroup) this.activity;
			ownerActivity.setTitle("사고이력신청");
		}
		super.onResume();
	}
	
	public static class ResultHandler extends Handler {
		public final WeakReference<PriviRaFragment> fragmentRef;

		public ResultHandler(PriviRaFragment frag) {
			fragmentRef = new WeakReference<PriviRaFragment>(frag);
		}

		@Override
		public void handleMessage(Message msg) {
			PriviRaFragment frag = fragmentRef.get();
			if (frag != null) {
				// Dismissed for all three outcomes.
				UiUtils.dismissProgressDelayed();
				// Exception 이 발생한 경우
				if (msg.arg1 < 0) {
					Toast.makeText(frag.activity, R.string.DIALOG_MESSAGE_300, Toast.LENGTH_LONG).show();
				} else if (msg.arg1 == 0) {
					// 데이터가 없습니다.
					Toast.makeText(frag.activity, R.string.DIALOG_MESSAGE_301, Toast.LENGTH_LONG).show();
				} else {
					// The adapter is attached only when rows exist; selecting index 0 makes the
					// first code NewQty through onItemSelected.
					frag.qtySpinner.setAdapter(frag.spinnerAdapter);
					frag.qtySpinner.setSelection(defaultFlag);
				}
			}
		}
	}

	/**
	 * Runs on the loader thread and appends to the fragment's lists. It returns the number of
	 * rows, 0 when the result array is missing or empty, and -1 when errcode is not "0"; JSON
	 * errors propagate and CarModelLoader turns them into -1.
	 */
	public static int loadCarModels(PriviRaFragment priviRaFragment) throws JSONException {
        URI uri = ApiClient.buildMobileUri(priviRaFragment.activity, "isp_CarModel_Q", "carhistorycnt|:|");
        JSONObject obj = ApiClient.fetchJsonObject(uri);
		// ErrCode, ErrMsg 처리
		if (ViewUtils.jsonValueMatches(obj, "errcode", "0")) {
			// 결과값 받기
			JSONArray array = ApiClient.extractRssArray(obj);

			if (array == null || array.length() == 0) {
				return 0;
			}
			for (int i = 0; i < array.length(); i++) {
				final JSONObject temp = array.getJSONObject(i);
				// A row without code or codename throws JSONException, and the rows added before
				// it stay in both lists.
				priviRaFragment.codes.add(temp.getString("code").trim());
				priviRaFragment.codeNames.add(temp.getString("codename").trim());
			}
			return array.length();
		} else {
			ViewUtils.showTrimmedJsonToast(obj, "errmsg", priviRaFragment.activity, Toast.LENGTH_LONG);
			return -1;
		}
	
	}
		
	public View.OnClickListener saveClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			// 요청객체 생성
			StringBuilder valueBuffer = new StringBuilder();
			// Only the save button sends.
			if (v.getId() == saveButton.getId()) {
				
				// RemarkEdit 값 가져오기
				args.putString("Remark", remarkEdit.getText().toString());
				
				// uri 처리를 위한 인수 문자열 조합
				ViewUtils.appendInfoAndSuffix(helper, valueBuffer, "|:|");
				String toMobileIdx = (args.getString("ToMobileIdx") == null) ? "" : args.getString("ToMobileIdx");
				valueBuffer.append(toMobileIdx).append("|:|");
				ViewUtils.appendBundleString(args, "NewQty", valueBuffer, "|:|");
				ViewUtils.appendBundleString(args, "Remark", valueBuffer, "|:|");
				String groupMobileIdx = (args.getString("GroupMobileIdx") == null) ? "" : args.getString("GroupMobileIdx");
				valueBuffer.append(groupMobileIdx).append("|:|");
				valueBuffer.append("30000001");
				valueBuffer.append("|:|");
								
				// 요청객체 생성
				new SubmitTask().execute("isp_GiftPriviRa_A", valueBuffer.toString());

			}
		}
	};
	
	public class SubmitTask extends AsyncTask<String, Integer, Integer> {
		@Override
		public void onPreExecute() {
			UiUtils.showProgress(activity);
			super.onPreExecute();
		}
		
		@Override
		public Integer doInBackground(String... value) {
			// Stays -1 when anything throws, including a missing or non-numeric errcode, which
			// leads to the generic toast in onPostExecute.
			Integer resultval = -1;
			try {
				// 호출할 URL 조합
				URI uri = ApiClient.buildMobileUri(activity, value[0], value[1]);
				JSONObject obj = ApiClient.fetchJsonObject(uri);
				// ErrMsg is stored before errcode is parsed, so the result > 0 branch can show the
				// server's text.
				args.putString("ErrMsg", obj.getString("errmsg"));
				resultval = Integer.valueOf(obj.getString("errcode").trim());
			} catch (Exception e) {
			}
			return resultval;
		}
		
		@Override
		public void onPostExecute(Integer result) {
			UiUtils.dismissProgressDelayed();
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			// A return of 0 opens the confirmation dialog; otherwise a positive errcode shows the
			// server's ErrMsg, and a negative result, including a failed request, shows a generic
			// toast.
			if (ViewUtils.hideKeyboardAndReturn(remarkEdit, imm, 0, result) == 0) {
				AlertDialogView alert = new AlertDialogView(activity, getResources().getString(R.string.DIALOG_MESSAGE_492), args.getString("MenuTitle"), args.getString("MenuColor"), 0);
				// Confirming or closing this dialog runs dialogCallback, which leaves the screen.
				alert.listener = dialogCallback;
			} else if (result > 0) {
				UiUtils.showAlertDialog(args.getString("ErrMsg"), args.getString("MenuTitle"), activity, args.getString("MenuColor"));
			} else if (result < 0) {
				Toast.makeText(activity, R.string.DIALOG_MESSAGE_300, Toast.LENGTH_LONG).show();
			} 
			super.onPostExecute(result);
		}
	}	
	
	/**
	 * Confirm with flag 0 and close both leave the screen. Inside MyKBGroup this goes through the
	 * fragment manager; in MyKBPriviRa the activity finishes. In any other activity nothing
	 * happens.
	 */
	public AlertDialogView.AlertListener dialogCallback = new AlertDialogView.AlertListener() {

		@Override
		public void onConfirm(int layoutFlag) {
			// Confirm leaves only for flag 0, which is the flag the success dialog is built with.
			if (layoutFlag == 0) {
				if (activity instanceof MyKBGroup){
					activity.getSupportFragmentManager().popBackStack();
				} else if (activity instanceof MyKBPriviRa) {
					activity.finish();
				}
			}
		}

		@Override
		public void onClose() {
			if (activity instanceof MyKBGroup){
				activity.getSupportFragmentManager().popBackStack();
			} else if (activity instanceof MyKBPriviRa) {
				activity.finish();
			}
		}};

	/**
	 * Loads the one name card photo; unlike RowImageTask it needs no recycle check because its
	 * view is never reused for another row.
	 */
	public class PhotoLoadTask extends AsyncTask<String, Integer, Bitmap> {

		public final WeakReference<ImageView> imageRef;

		public PhotoLoadTask(ImageView imageView) {
			imageRef = new WeakReference<ImageView>(imageView);
		}

		@Override
		public Bitmap doInBackground(String... photoUrl) {
			return ImageDownloader.downloadBitmap(photoUrl[0]);
		}

		@Override
		public void onPostExecute(Bitmap bitmap) {
			if (isCancelled()) {
				// A cancelled load falls back to the user card icon like a failed one.
				bitmap = null;
			}

			if (imageRef != null) {
				ImageView imageView = imageRef.get();
				if (imageView != null) {
					if (bitmap != null) {
						imageView.setImageBitmap(bitmap);
					} else {
						ViewUtils.setImageFromResource(imageView, R.drawable.ic_usercard);
					}
				}
			}
		}
	}	
	
}
