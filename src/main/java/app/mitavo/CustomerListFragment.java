/*
 * Shows a searchable customer list with a slide-up detail popup and buttons that open message
 * screens. loadCustomers empties the list and runs fetchCustomers on a new thread. That method
 * calls the server, fills adapter.items and writes the page summary into args, then passes its
 * count through ResultHandler on the main thread. The handler reattaches the adapter and shows the
 * bottom lines and badge counts. A row tap records selectedIndex and slides the popup in, and
 * slideInAnimation fills the popup from that row as it starts; the popup's SMS, call and note
 * buttons act on the same row.
 */
package app.mitavo;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.systemmore.MessageBox;
import com.syvanor.mcarman.systemmore.MessageList;

import app.json.ViewUtils;
import app.net2.ApiClient;
import app.ui.PrefsStore;
import app.ui.UiUtils;
import androidx.appcompat.app.AppCompatActivity;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomerListFragment extends Fragment {
	public AppCompatActivity activity;
	/**
	 * Replaced in onCreate by the fragment's arguments. fetchCustomers later writes BottomLine1,
	 * BottomLine2, NoteCnt and SMSCnt into this same bundle, and ResultHandler reads them back.
	 */
	public Bundle args = new Bundle();
	public PrefsStore dbHelper = null;
	/**
	 * Worker threads post their result count here; it is processed on the thread whose looper the
	 * handler was created with.
	 */
	public final ResultHandler handler = new ResultHandler(this);
	public Runnable loadRunnable;

	public EditText nameEditText;
	public ImageButton clearButton;

	public MessageListAdapter adapter;

	public ListView listView;
	public TextView bottomLine1View, bottomLine2View;
	public Button tagPageButton, smsPageButton;
	public FrameLayout tagPageCountLayout, smsPageCountLayout;
	public TextView tagPageCountView, smsPageCountView;

	public LinearLayout popupLayout;
	public ImageView photoView;
	public TextView memberKindView, regiNameView, mobileNoView, areaView, shopNameView, emailView;

	/**
	 * Position of the last tapped row. The popup, the call button and openMessageList all read the
	 * row here, so it must be below adapter.getCount when they run.
	 */
	public int selectedIndex = 0;

	public Animation slideInAnimation, slideOutAnimation;
	/**
	 * A separate instance of the slide-out resource: only this one has a listener that slides the
	 * popup back in, so close and scroll use slideOutAnimation and stay hidden.
	 */
	public Animation popupHideAnimation;

	public ImageButton searchButton, closeButton;
	public Button smsButton, telButton, tagButton;

	public static class ResultHandler extends Handler {
		public final WeakReference<CustomerListFragment> fragmentRef;

		public ResultHandler(CustomerListFragment fragment) {
			fragmentRef = new WeakReference<>(fragment);
		}

		@Override
			public void handleMessage(Message msg) {
				CustomerListFragment fragment = fragmentRef.get();
				// The weak reference lets a message arriving after the fragment is collected be
				// dropped instead of touching dead views.
				if (fragment != null) {
					((InputMethodManager)fragment.activity.getSystemService(Context.INPUT_METHOD_SERVICE))
						.hideSoftInputFromWindow(fragment.nameEditText.getWindowToken(), 0);
					// The keyboard is hidden and the progress indicator dismissed for every
					// result, failure included.
					UiUtils.dismissProgressDelayed();

					// arg1 is negative after a server error or a thrown exception, 0 when no rows
					// came back, otherwise the row count; obj is not read here.
					int resultCount = msg.arg1;
					if (resultCount < 0) {
						// Clearing also drops rows the worker added before a parse error stopped
						// it.
						fragment.adapter.clear();
						Toast.makeText(fragment.activity,
								R.string.DIALOG_MESSAGE_901, Toast.LENGTH_LONG).show();
					} else if (resultCount == 0) {
						fragment.adapter.clear();
					} else {
						// The adapter is attached only on success, since loadCustomers detached
						// it; after 0 or an error the list keeps no adapter.
						fragment.listView.setAdapter(fragment.adapter);
						fragment.adapter.notifyDataSetChanged();

						fragment.bottomLine1View.setText(fragment.args.getString("BottomLine1"));
						fragment.bottomLine2View.setText(fragment.args.getString("BottomLine2"));

						// A badge shows only for a positive count: NoteCnt 3 shows "3", NoteCnt 0
						// hides the badge.
						if (fragment.args.getInt("NoteCnt") > 0) {
							fragment.tagPageCountLayout.setVisibility(View.VISIBLE);
							fragment.tagPageCountView.
								setText(String.valueOf(fragment.args.getInt("NoteCnt")));
						} else {
							fragment.tagPageCountLayout.setVisibility(View.GONE);
						}

						if (fragment.args.getInt("SMSCnt") > 0) {
							fragment.smsPageCountLayout.setVisibility(View.VISIBLE);
							fragment.smsPageCountView.
								setText(String.valueOf(fragment.args.getInt("SMSCnt")));
						} else {
							fragment.smsPageCountLayout.setVisibility(View.GONE);
						}
					}
				}
			}
	}

	// Returns the number of loaded rows, 0 when the list is empty, -1 on a server error
	public static int fetchCustomers(CustomerListFragment fragment)
		throws JSONException {

			// request parameters joined with the "|:|" separator
			StringBuilder params = new StringBuilder();
			ViewUtils.appendInfoAndSuffix(fragment.dbHelper, params, "|:|");
			// Only the returned query string goes into the request; params is not read after this.
			String query = ViewUtils.appendEditTextValue(fragment.nameEditText, params, "|:|");

			// The request blocks, which is why this method runs on the worker thread started by
			// loadCustomers.
			JSONObject response = ApiClient.fetchJsonObject(ApiClient.buildMobileUri(
					fragment.activity, "isp_MyFinanceEmpList", query));

			// Any errcode other than "0" shows errmsg as a toast and reports -1 without reading
			// rows.
			if (!ViewUtils.jsonValueMatches(response, "errcode", "0")) {
				ViewUtils.showTrimmedJsonToast(response, "errmsg", fragment.activity, Toast.LENGTH_LONG);
				return -1;
			}

			JSONArray rowArray = ApiClient.extractRssArray(response);
			// A missing or empty row array is a normal empty result, not an error.
			if (rowArray == null || rowArray.length() == 0) {
				return 0;
			}

			boolean isFirst = true;
			int i = 0;
			while (i < rowArray.length()) {
				// getString and getInt throw JSONException when a key is absent. The exception
				// aborts the loop and reaches loadRunnable, which reports -1; rows already added
				// stay until the handler clears them.
				JSONObject row = rowArray.getJSONObject(i);
				MessageListAdapter.MessageItem item;

				// MessageItem is an inner class, so it is created through the adapter instance.
				item = fragment.adapter.new MessageItem();
				item.mobileIdx = row.getString("mobileidx").trim();
				// Row keys land in differently named fields: "title" goes into talkMobileIdx and
				// "line1" into title. openMessageList later passes talkMobileIdx as ListTitle.
				item.talkMobileIdx = row.getString("title").trim();
				item.title = row.getString("line1").trim();
				item.photoUrl = row.getString("imgurl").trim();
				item.regiName = row.getString("reginame").trim();
				item.mobileNo = row.getString("mobileno").trim();
				item.city = row.getString("city").trim();
				item.area = row.getString("area").trim();
				item.calvovioName = row.getString("danjiname").trim();
				item.shopName = ViewUtils.getTrimmedJsonValue(row, "shopno", "shopname");
				item.email = row.getString("email").trim();
				item.memberKind = row.getString("memberkindname").trim();
				fragment.adapter.items.add(item);

				// the first row also carries the page summary
				if (isFirst) {
					isFirst = false;
					ViewUtils.putTrimmedJsonString(row, "bottomline1", fragment.args, "BottomLine1");
					ViewUtils.putTrimmedJsonString(row, "bottomline2", fragment.args, "BottomLine2");
					fragment.args.putInt("NoteCnt", row.getInt("notecnt"));
					fragment.args.putInt("SMSCnt", row.getInt("smscnt"));
				}

				i++;
			}

			// i equals the rows read. For example, four rows return 4, with the summary values
			// taken from row 0.
			return i;
		}

	public void loadCustomers() {
		// The popup is hidden because selectedIndex may not point at a valid row once the list is
		// refilled.
		popupLayout.setVisibility(View.GONE);
		// Detached before clearing so the list does not read the adapter while the worker fills
		// it; ResultHandler reattaches it only when rows arrived.
		listView.setAdapter(null);
		adapter.clear();

		// Any exception from fetchCustomers becomes arg1 -1 with its message in obj, so the
		// handler always receives exactly one message per load.
		loadRunnable = new Runnable() {
			@Override
				public void run() {
					int itemCount;
					Message resultMessage;

					try {
						itemCount = fetchCustomers(CustomerListFragment.this);
					} catch (Exception ex) {
						resultMessage = Message.obtain();
						resultMessage.arg1 = -1;
						resultMessage.obj = ex.getMessage();
						handler.sendMessage(resultMessage);
						return;
					}
					resultMessage = Message.obtain();
					resultMessage.arg1 = itemCount;
					handler.sendMessage(resultMessage);
				}
		};

		Thread thread = new Thread(null, loadRunnable, "viewCustomerList_Background");
		thread.start();
		// The progress indicator opened here is dismissed by ResultHandler for every result.
		UiUtils.showProgress(activity);
	}

	@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Replaces the empty bundle set at field initialisation.
			args = getArguments();
		}

	@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.sm_mykbdmainfragment, container, false);

			// The host activity must be an AppCompatActivity.
			activity = (AppCompatActivity)getActivity();
			dbHelper = new PrefsStore(activity.getApplicationContext());

			nameEditText = (EditText)v.findViewById(R.id.edittext_MyKBMainFragment_Name);
			// Keeps the clear button visible only while the name field has text.
			nameEditText.addTextChangedListener(nameWatcher);

			searchButton = (ImageButton)v.findViewById(R.id.imagebutton_MyKBMainFragment_Search);
			ViewUtils.setImageButtonBackgroundFromBundle(args, "MenuColor", searchButton);
			searchButton.setOnClickListener(clickListener);

			clearButton = (ImageButton)v.findViewById(R.id.imagebutton_MyKBMainFragment_Clear);
			clearButton.setOnClickListener(clickListener);

			bottomLine1View = (TextView)v.findViewById(R.id.textview_MyKBMainFragment_BottomLine1);
			bottomLine2View = (TextView)v.findViewById(R.id.textview_MyKBMainFragment_BottomLine2);
			tagPageButton = (Button)v.findViewById(R.id.button_MyKBMainFragment_TagPage);
			smsPageButton = (Button)v.findViewById(R.id.button_MyKBMainFragment_SMSPage);
			tagPageButton.setOnClickListener(clickListener);
			smsPageButton.setOnClickListener(clickListener);
			tagPageCountLayout = (FrameLayout)v.findViewById(R.id.framelayout_MyKBMainFragment_TagPageCnt);
			tagPageCountView = (TextView)v.findViewById(R.id.textview_MyKBMainFragment_TagPageCnt);
			smsPageCountLayout = (FrameLayout)v.findViewById(R.id.framelayout_MyKBMainFragment_SMSPageCnt);
			smsPageCountView = (TextView)v.findViewById(R.id.textview_MyKBMainFragment_SMSPageCnt);

			adapter = new MessageListAdapter(activity);
			listView = (ListView)v.findViewById(R.id.singlelist);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							// The footer added below sits one position past the last row. With
							// five rows a tap on position 5 is ignored, so getMessage is never
							// asked for a missing row.
							if (position >= adapter.getCount()) {
								return;
							}
							selectedIndex = position;
							// If the popup is already open, it slides out first;
							// popupHideAnimation's end slides it back in, so the popup's contents
							// refresh for the new row.
							if (popupLayout.getVisibility() == View.VISIBLE) {
								popupLayout.startAnimation(popupHideAnimation);
							} else {
								popupLayout.setVisibility(View.VISIBLE);
								popupLayout.startAnimation(slideInAnimation);
							}
						}
				});
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
					@Override
						public void onScrollStateChanged(AbsListView view, int scrollState) {
							// Any scroll state change closes an open popup at once.
							if (popupLayout.getVisibility() == View.VISIBLE) {
								popupLayout.startAnimation(slideOutAnimation);
								popupLayout.setVisibility(View.GONE);
							}
						}

					@Override
						public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
						}
				});
			// The footer is a blank spacer row after the last customer.
			View footView = getActivity().getLayoutInflater().inflate(R.layout.co_listfooterblank2, null);
			listView.addFooterView(footView);

			// The listeners above use popupLayout but run only after this view exists, so
			// assigning it here is early enough.
			popupLayout = (LinearLayout)v.findViewById(R.id.linearlayout_PopupFragment_Popup);
			photoView = (ImageView)v.findViewById(R.id.imageview_PopupFragment_Photo);
			memberKindView = (TextView)v.findViewById(R.id.textview_PopupFragment_MemberKind);
			regiNameView = (TextView)v.findViewById(R.id.textview_PopupFragment_RegiName);
			mobileNoView = (TextView)v.findViewById(R.id.textview_PopupFragment_MobileNo);
			areaView = (TextView)v.findViewById(R.id.textview_PopupFragment_Area);
			shopNameView = (TextView)v.findViewById(R.id.textview_PopupFragment_ShopName);
			emailView = (TextView)v.findViewById(R.id.textview_PopupFragment_EMail);
			smsButton = (Button)v.findViewById(R.id.button_PopupFragment_SMS);
			telButton = (Button)v.findViewById(R.id.button_PopupFragment_Tel);
			tagButton = (Button)v.findViewById(R.id.button_PopupFragment_Tag);
			closeButton = (ImageButton)v.findViewById(R.id.imagebutton_PopupFragment_Close);
			closeButton.setOnClickListener(clickListener);
			smsButton.setOnClickListener(clickListener);
			telButton.setOnClickListener(clickListener);
			tagButton.setOnClickListener(clickListener);

			slideInAnimation = AnimationUtils.loadAnimation(
					activity.getApplicationContext(), R.anim.slide_bottomin);
			slideInAnimation.setAnimationListener(new Animation.AnimationListener() {
					@Override
						public void onAnimationStart(Animation a) {
							// Both a direct tap and the end of popupHideAnimation pass through
							// here, so the popup always shows the row at the current
							// selectedIndex.
							MessageListAdapter.MessageItem item = adapter.getMessage(selectedIndex);

							photoView.setImageBitmap(item.photo);
							memberKindView.setText(item.memberKind);
							regiNameView.setText(item.regiName);
							mobileNoView.setText(item.mobileNo);
							// When calvovioName is empty, city and area are shown instead. For
							// example, "A" and "B" give "A / B".
							if (item.calvovioName.matches("")) {
								areaView.setText(item.city + " / " + item.area);
							} else {
								areaView.setText(item.calvovioName);
							}
							shopNameView.setText(item.shopName);
							emailView.setText(item.email);
						}

					@Override
						public void onAnimationEnd(Animation a) {
						}

					@Override
						public void onAnimationRepeat(Animation a) {
						}
				});
			slideOutAnimation = AnimationUtils.loadAnimation(
					activity.getApplicationContext(), R.anim.slide_bottomout);
			popupHideAnimation = AnimationUtils.loadAnimation(
					activity.getApplicationContext(), R.anim.slide_bottomout);
			popupHideAnimation.setAnimationListener(new Animation.AnimationListener() {
					@Override
						public void onAnimationStart(Animation a) {
						}

					@Override
						public void onAnimationEnd(Animation a) {
							// Ends the hide step of a reselect by sliding the popup back in, which
							// refills it in slideInAnimation's start listener.
							popupLayout.setVisibility(View.VISIBLE);
							popupLayout.startAnimation(slideInAnimation);
						}

					@Override
						public void onAnimationRepeat(Animation a) {
						}
				});

			// Runs last because it needs popupLayout, listView and adapter, all assigned above.
			loadCustomers();

			return v;
		}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public TextWatcher nameWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable edit) {
			// The button is hidden exactly when the field is empty.
			clearButton.setVisibility(ViewUtils.editTextMatches(nameEditText,
						"") ? View.GONE : View.VISIBLE);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	};

	public static void openMessageList(CustomerListFragment fragment, String msgType) {
		// Builds the extras for MessageList from the selected row and the parent screen's menu
		// values.
		MessageListAdapter.MessageItem item = fragment.adapter.getMessage(fragment.selectedIndex);

		Bundle bundle = new Bundle();
		// 상위화면의 값을 복사
		UiUtils.copyMenuArgs(bundle, fragment.args);
		// matches with these plain literals is exact equality; any other msgType sets no MenuTitle
		// here.
		if (msgType.matches("SMS")) {
			bundle.putString("MenuTitle", "문자보내기"); // 메뉴 타이틀
		} else if (msgType.matches("NOTE")) {
			bundle.putString("MenuTitle", "쪽지보내기"); // 메뉴 타이틀
		}
		// The row's fields are passed under "Popup" keys so the next screen can show the same
		// details.
		bundle.putString("MessageIdx", item.mobileIdx);
		bundle.putString("MsgType", msgType);
		bundle.putString("ListTitle", item.talkMobileIdx);

		// 팝업
		bundle.putString("PopupMemberKind", item.memberKind);
		bundle.putString("PopupRegiName", item.regiName);
		bundle.putString("PopupMobileNo", item.mobileNo);
		bundle.putString("PopupCity", item.city);
		bundle.putString("PopupArea", item.area);
		bundle.putString("PopupCalvovioName", item.calvovioName);
		bundle.putString("PopupShopName", item.shopName);
		bundle.putString("PopupEMail", item.email);
		bundle.putString("PopupImgURL", item.photoUrl);

		Intent newIntent = new Intent(fragment.getActivity(), MessageList.class);
		newIntent.putExtras(bundle);
		fragment.startActivity(newIntent);
	}

	/**
	 * Opens the SMS or note box for msgType; unlike openMessageList it needs no selected row.
	 */
	public static void openMessageBox(CustomerListFragment fragment, String msgType) {
		Bundle bundle = new Bundle();
		// 상위화면의 값을 복사
		UiUtils.copyMenuArgs(bundle, fragment.args);
		if (msgType.matches("SMS")) {
			bundle.putString("MenuTitle", "문자함"); // 메뉴 타이틀
		} else if (msgType.matches("NOTE")) {
			bundle.putString("MenuTitle", "쪽지함"); // 메뉴 타이틀
		}
		bundle.putString("MsgType", msgType);

		Intent newIntent = new Intent(fragment.getActivity(), MessageBox.class);
		newIntent.putExtras(bundle);
		fragment.startActivity(newIntent);
	}

	public View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
			public void onClick(View v) {
				// Every handled view plays the fade animation before its action runs.
				v.startAnimation(UiUtils.fadeAnimation);
				// Views are told apart by id, so each button must carry a distinct id in the
				// layout.
				if (v.getId() == searchButton.getId()) {
					loadCustomers();
				} else if (v.getId() == clearButton.getId()) {
					nameEditText.setText("");
				} else if (v.getId() == closeButton.getId()) {
					// Uses slideOutAnimation, which has no listener, so the popup stays hidden.
					popupLayout.startAnimation(slideOutAnimation);
					popupLayout.setVisibility(View.GONE);
				} else if (v.getId() == smsButton.getId()) {
					// 문자보내기
					openMessageList(CustomerListFragment.this, "SMS");
				} else if (v.getId() == telButton.getId()) {
					// 전화걸기
					MessageListAdapter.MessageItem item = adapter.getMessage(selectedIndex);
					// ACTION_DIAL opens the dialer with "tel:" plus mobileNo filled in; it does
					// not place the call.
					Intent dialIntent = new Intent(Intent.ACTION_DIAL ,
							Uri.parse(ViewUtils.newStringBuilder("tel:").append(item.mobileNo).toString()));
					startActivity(dialIntent);
				} else if (v.getId() == tagButton.getId()) {
					// 쪽지보내기
					openMessageList(CustomerListFragment.this, "NOTE");
				} else if (v.getId() == tagPageButton.getId()) {
					// 쪽지함
					openMessageBox(CustomerListFragment.this, "NOTE");
				} else if (v.getId() == smsPageButton.getId()) {
					// 문자함
					openMessageBox(CustomerListFragment.this, "SMS");
				}

			}
	};
}
