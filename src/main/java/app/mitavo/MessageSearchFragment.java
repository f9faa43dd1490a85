/*
 * Searches members by name and hands the chosen one to a message screen. A search click starts
 * MemberSearchTask on a new thread and shows progress. That task calls fetchMembers, which queries
 * the server with a "|:|"-joined value, fills memberAdapter.items and returns a code that is
 * posted to SearchHandler. The handler hides the keyboard and then shows an error toast, the empty
 * view or the list. A row tap copies the item into a Bundle, starts MessageList and empties the
 * host MessageBox's back stack.
 */
package app.mitavo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.systemmore.MessageBox;
import com.syvanor.mcarman.systemmore.MessageList;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.appcompat.app.AppCompatActivity;

import app.json.ViewUtils;
import app.net2.ApiClient;
import app.ui.PrefsStore;
import app.ui.UiUtils;

public class MessageSearchFragment extends Fragment {
	
	public AppCompatActivity activity;
	
	public EditText nameInput;
	public ImageButton searchButton;
	public ImageButton clearButton;
	public LinearLayout emptyView;
	public ListView memberListView;
	public MemberAdapter memberAdapter;
	public Runnable searchTask;
	
    public Bundle args = new Bundle();
    public PrefsStore localStore = null;
    
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The fragment must be created with arguments that include MsgType, MenuTitle and
		// MenuColor, since later code reads them from args.
		args = getArguments();
	}
    
    /**
     * Handler() binds to the Looper of the thread that constructs the fragment, so results posted
     * from the search thread are handled there. The WeakReference lets the fragment be collected
     * while a search is pending, and a message that arrives after that is dropped.
     */
    public final SearchHandler handler = new SearchHandler(this);
    public static class SearchHandler extends Handler {
    	public final WeakReference<MessageSearchFragment> ownerRef;
    	public SearchHandler(MessageSearchFragment owner) {
			ownerRef = new WeakReference<MessageSearchFragment>(owner);
		}
    	@Override
    	public void handleMessage(Message msg) {
    		MessageSearchFragment owner = ownerRef.get();
    		if (owner == null) {
    			return;
    		}
    		// The keyboard is hidden for every outcome, errors included, using the input's window
    		// token.
    		InputMethodManager imm = (InputMethodManager)owner.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(owner.nameInput.getWindowToken(), 0);
            
    		UiUtils.dismissProgressDelayed();
            
    		// arg1 is -1 after an exception in the task or an errcode other than "0". It is 0 when
    		// the server returned no rows. Otherwise it is the number of rows already added to
    		// items.
    		if (msg.arg1 < 0) {
    			owner.memberAdapter.clear();
    			Toast.makeText(owner.activity, R.string.DIALOG_MESSAGE_901, Toast.LENGTH_LONG).show();
    		}else if (msg.arg1 == 0) {
    			owner.emptyView.setVisibility(View.VISIBLE);
    			owner.memberAdapter.clear();
			}else{
				owner.emptyView.setVisibility(View.GONE);
	            // The adapter is attached again here because the search click detached it before
	            // starting the thread.
	            owner.memberListView.setAdapter(owner.memberAdapter);
	            owner.memberAdapter.notifyDataSetChanged();
			}
    	}
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.sm_messagesearchfragment, container, false);
		
		activity = (AppCompatActivity)this.getActivity();
		localStore = new PrefsStore(activity.getApplicationContext());
		
    	// UI Reference
    	nameInput = (EditText)view.findViewById(R.id.edittext_MessageSearchFragment_Name);
    	// The watcher keeps the clear button visible only while the input holds text.
    	nameInput.addTextChangedListener(nameWatcher);
    	
    	searchButton = (ImageButton)view.findViewById(R.id.imagebutton_MessageSearchFragment_Search);
    	ViewUtils.setImageButtonBackgroundFromBundle(args, "MenuColor", searchButton);
    	searchButton.setOnClickListener(buttonListener);
    	clearButton = (ImageButton)view.findViewById(R.id.imagebutton_MessageSearchFragment_Clear);
		clearButton.setOnClickListener(buttonListener);
		
        // Empty List View
        emptyView = (LinearLayout)view.findViewById(R.id.linearlayout_MessageSearchFragment_Empty);
		
    	// 멤버 리스트 뷰
        memberAdapter = new MemberAdapter(activity);
        memberListView = (ListView)view.findViewById(R.id.memberlist);
        memberListView.setOnItemClickListener(new MessageMemberSelect());
		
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

	// Edit TextWatcher
	public TextWatcher nameWatcher = new TextWatcher() {
	    @Override
	    public void afterTextChanged(Editable s) {
			if (ViewUtils.editTextMatches(nameInput, "")) {
				clearButton.setVisibility(View.GONE);
			}else{
				clearButton.setVisibility(View.VISIBLE);
			}
	    }
	    @Override
	    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	    }
	    @Override
	    public void onTextChanged(CharSequence s, int start, int before, int count) {
	    }
	};
	
	// 버튼 클릭 시
    public View.OnClickListener buttonListener = new View.OnClickListener() {
    	@Override
    	public void onClick(View v) {
    		v.startAnimation(UiUtils.fadeAnimation);
    		if (v.getId() == searchButton.getId()) {
				// When editTextMatches(nameInput, "") holds, an alert is shown instead of a
				// search, using the menu title and color from args.
				if (ViewUtils.editTextMatches(nameInput, "")) {
					UiUtils.showAlertDialog("찾으시는 이름을 입력하세요.", args.getString("MenuTitle"), activity, args.getString("MenuColor"));
					
				}else{
					// The list is detached and the adapter cleared before the thread starts, so
					// the ListView does not read items while the background thread appends to
					// them.
					memberListView.setAdapter(null);
					memberAdapter.clear();
					searchTask = new MemberSearchTask(MessageSearchFragment.this);
					// Each click starts a new thread. The progress shown next is dismissed by the
					// handler once a result arrives.
					new Thread(null, searchTask, "viewMemberList_Background").start();
					UiUtils.showProgress(activity);
				}
			}else if (v.getId() == clearButton.getId()) {
				nameInput.setText("");
			}
		}
	};
	
	// 멤버 리스트 클릭 시
	class MessageMemberSelect implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
			// MsgType must be present in args because matches is called on it below.
			String _msgtype = args.getString("MsgType");
			
			// position indexes memberAdapter.items directly; rows exist only after a successful
			// search has attached this adapter.
			MemberAdapter.MessageItem curItem = memberAdapter.items.get(position);
			memberAdapter.notifyDataSetChanged();
			
			// Bundle >> Item Data
			Bundle _bundle = new Bundle();
            UiUtils.copyMenuArgs(_bundle, args);
            
            // Only "SMS" and "NOTE" set a title here. Any other MsgType keeps whatever MenuTitle
            // copyMenuArgs put into the bundle.
            if (_msgtype.matches("SMS")) {
            	_bundle.putString("MenuTitle", "문자보내기");
			}else if(_msgtype.matches("NOTE")){
				_bundle.putString("MenuTitle", "쪽지보내기");
			}
			_bundle.putString("MessageIdx", curItem.mobileIdx);
			_bundle.putString("MsgType", _msgtype);
			_bundle.putString("ListTitle", curItem.title);
			_bundle.putString("PopupMemberKind", curItem.memberKindName);
			_bundle.putString("PopupRegiName", curItem.regiName);
			_bundle.putString("PopupMobileNo", curItem.mobileNo);
			_bundle.putString("PopupCity", curItem.city);
			_bundle.putString("PopupArea", curItem.area);
			_bundle.putString("PopupCalvovioName", curItem.calvovioName);
			_bundle.putString("PopupShopName", curItem.shopName);
			_bundle.putString("PopupEMail", curItem.email);
			_bundle.putString("PopupImgURL", curItem.photoUrl);
			
            // Run Intent
            Intent _intent = new Intent(getActivity(), MessageList.class);
            _intent.putExtras(_bundle);
            startActivity(_intent);
            
            // Start Menu
            MessageBox owner = (MessageBox)activity;
            // Immediate pops leave no fragment transaction on the back stack before the menu items
            // are changed.
            androidx.fragment.app.FragmentManager fm = owner.getSupportFragmentManager();
            // Calls fm.popBackStackImmediate() until fm.getBackStackEntryCount() returns 0.
            while (fm.getBackStackEntryCount() != 0) {
            	fm.popBackStackImmediate();
			}
            owner.deleteMenuItem.setVisible(true);
            // The person item is hidden only for MsgType "PUSH", read from the activity's own args
            // rather than this fragment's.
            owner.personMenuItem.setVisible(!owner.args.getString("MsgType").matches("PUSH"));
		}
	}
	
	// 쓰레드 호출
	public static int fetchMembers(MessageSearchFragment owner) throws JSONException {
		StringBuilder valueBuilder = new StringBuilder();
		ViewUtils.appendInfoAndSuffix(owner.localStore, valueBuilder, "|:|");
		valueBuilder.append(owner.nameInput.getText().toString()).append("|:|");
		String _value = ViewUtils.appendBundleValueWithSuffix(owner.args, "MsgType", valueBuilder, "|:|");
		
		JSONObject jsonObject = ApiClient.fetchJsonObject(ApiClient.buildMobileUri(owner.activity, "isp_MemberMessageSearch", _value));
		// Any errcode other than "0" shows errmsg as a toast and returns -1. A missing key in a
		// row makes getString throw JSONException, which MemberSearchTask turns into -1.
		if (ViewUtils.jsonValueMatches(jsonObject, "errcode", "0")) {
			JSONArray jsonArray = ApiClient.extractRssArray(jsonObject);
			// A null or empty row array returns 0, so the handler shows the empty view.
			if (jsonArray == null || jsonArray.length() == 0) {
				return 0;
			}
			for(int i = 0; i < jsonArray.length(); i++) {
				jsonObject = jsonArray.getJSONObject(i);
				// MessageItem is created through the adapter instance, because it is an inner
				// class.
				MemberAdapter.MessageItem _item = owner.memberAdapter.new MessageItem();
	            _item.mobileIdx = jsonObject.getString("mobileidx").trim();
	            _item.title = jsonObject.getString("title").trim();
	            _item.line1 = jsonObject.getString("line1").trim();
	            _item.photoUrl = jsonObject.getString("imgurl").trim();// 사진 URL
	            _item.regiName = jsonObject.getString("reginame").trim();// 회원 이름
	            _item.mobileNo = jsonObject.getString("mobileno").trim();// 회원 전화번호
	            _item.city = jsonObject.getString("city").trim();// 회원 시
	            _item.area = jsonObject.getString("area").trim();// 회원 군
	            _item.calvovioName = jsonObject.getString("danjiname").trim();// 회원단지 이름
	            _item.shopName = ViewUtils.getTrimmedJsonValue(jsonObject, "shopno", "shopname");// 회원 정비업체
	            _item.email = jsonObject.getString("email").trim();// 회원 이메일
	            _item.memberKindName = jsonObject.getString("memberkindname").trim();// 회원 정비업체 종류
	            owner.memberAdapter.items.add(_item);
			}
			// Returns the number of rows added; for example, 3 rows gives 3, which the handler
			// treats as success.
			return jsonArray.length();
		}else{
			ViewUtils.showTrimmedJsonToast(jsonObject, "errmsg", owner.activity, Toast.LENGTH_LONG);
			return -1;
		}
	}
	
}
