/*
 * Shows a message box as a list, loads its rows from the isp_MessageList service, and lets the
 * user open a contact popup, dial, text, open a composer screen or delete chosen messages.
 * onCreateView wires the views and starts the load on a separate thread. MessageHandler then
 * attaches or clears the adapter according to msg.arg1. selectedPosition is the shared cursor:
 * list clicks and photo taps set it, and the popup fill, the dial and SMS buttons and openComposer
 * all read the row it points to. Deletion runs in LoadDeleteTask after the confirm dialog; it
 * sends one request per flagged row and then slides those rows away.
 */
package app.mitavo;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.systemmore.MessageList;

import app.json.ViewUtils;
import app.net2.ApiClient;
import app.ui.TaggedConfirmDialog;
import app.ui.UiUtils;
import app.ui.PrefsStore;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageBoxFragment extends Fragment {

	public static final int INITIAL_POSITION = 0;
	public AppCompatActivity activity;
	public ListView listView;
	public MessageBoxAdapter adapter;
	public Runnable loadRunnable;

	/**
	 * Replaced by getArguments() in onCreate, and every later read of MenuTitle, MenuColor and
	 * MsgType goes through it, so the fragment must be created with arguments.
	 */
	public Bundle arguments = new Bundle();
	public	PrefsStore userInfo = null;
	/**
	 * Holds the fragment only weakly, so a message that arrives after the fragment is gone is
	 * dropped instead of keeping the fragment alive.
	 */
	public  final MessageHandler messageHandler = new MessageHandler(this);

	/**
	 * Row index shared by list clicks, photo taps, the popup fill, the dial and SMS buttons and
	 * openComposer; nothing here checks it against the adapter's size.
	 */
	public int selectedPosition = INITIAL_POSITION;

	public LinearLayout popupLayout;
    public Animation popupEnterAnim, popupExitAnim, popupRestartAnim;

    public ImageView photoView;
    public TextView memberKindView;
    public TextView regiNameView;
    public TextView mobileNoView;
    public TextView areaView;
    public TextView shopNameView;
    public TextView emailView;
    public Button smsButton;
    public Button telButton;
    public Button tagButton;
    public ImageButton closeButton;

    public LinearLayout bottomLayout;
    public Button cancelButton;
    public Button deleteButton;

    /**
     * One listener serves all popup and bottom-bar buttons and dispatches by view id, so
     * onCreateView must assign every button field before any click arrives.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if(v.getId() == closeButton.getId()) {
                popupLayout.startAnimation(popupExitAnim);
                popupLayout.setVisibility(View.GONE);
			} else if(v.getId() == smsButton.getId()) {
				// If the member kind matches neither of these two codes, the device's SMS app
				// opens, addressed to the selected row's number with a greeting already filled in.
				// The two listed kinds go to the in-app composer in SMS mode instead.
				if(!userInfo.getMemberKind().matches("00002000") && !userInfo.getMemberKind().matches("00001000") )
				{
					Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:" + adapter.itemAt(selectedPosition).mobileNo));
					smsIntent.putExtra("sms_body","안녕하세요.");
					startActivity(smsIntent);
				}
				else
				{
					openComposer(MessageBoxFragment.this, "SMS");
				}
				
			} else if(v.getId() == telButton.getId()) {
				Intent intent = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:" + adapter.itemAt(selectedPosition).mobileNo));
				startActivity(intent);
			} else if(v.getId() == tagButton.getId()) {
				openComposer(MessageBoxFragment.this, "NOTE");
			} else if(v.getId() == cancelButton.getId()) {
				// The cancel button toggles delete mode rather than only leaving it; see
				// toggleSelectAll.
				toggleSelectAll();
			} else if(v.getId() == deleteButton.getId()) {
				// The confirmation is styled with the menu title and colour from the arguments.
				// The tag argument 0 is never read by confirmListener.
				TaggedConfirmDialog dialog = new TaggedConfirmDialog(activity, "선택한 메세지를 삭제합니다.\n\n삭제한 메세지는 내 리스트에만 적용되며 상대방에서는 삭제되지 않습니다.", arguments.getString("MenuTitle"), arguments.getString("MenuColor"), 0);
				dialog.setCallback(confirmListener);
			}
		}
	};
	
	public MessageBoxAdapter.RowListener adapterCallback = new MessageBoxAdapter.RowListener() {
		// A photo tap shows the popup for its row; an open popup slides out and back in.
		public void process(View v) {
			selectedPosition = (Integer) v.getTag();
			if(popupLayout.getVisibility() == View.VISIBLE) {
				// The restart animation slides out, and its end listener slides the popup back in,
				// which refills the fields for the new selectedPosition.
				popupLayout.startAnimation(popupRestartAnim);
			} else {
				popupLayout.setVisibility(View.VISIBLE);
				popupLayout.startAnimation(popupEnterAnim);
			}
		}
	};

	public TaggedConfirmDialog.ConfirmCallback confirmListener = new TaggedConfirmDialog.ConfirmCallback() {
		@Override
		public void onResult(Boolean okClicked, int tag) {
			// Only OK starts the delete. The task reads the deleteChecked flags when it runs, not
			// when the dialog opened.
			if(okClicked) {
				new LoadDeleteTask().execute(new String[0]);
			}
		}

		@Override
		public void onClose() {
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		arguments = getArguments();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.sm_messageboxfragment, container, false);

		// The host must be an AppCompatActivity, or this cast throws ClassCastException.
		activity = (AppCompatActivity) getActivity();
		userInfo = new PrefsStore(activity.getApplicationContext());

		adapter = new MessageBoxAdapter(activity);
		adapter.listener = adapterCallback;

		listView = (ListView)rootView.findViewById(R.id.messagelist);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectedPosition = position;
				// In the PUSH box, a row whose code (from mobileidx) is anything other than
				// exactly "0" opens the note composer. Every other row opens a composer of the
				// box's own MsgType.
				if(arguments.getString("MsgType").matches("PUSH") && !adapter.itemAt(selectedPosition).code.matches("0")) {
					openComposer(MessageBoxFragment.this, "NOTE");
				} else {
					openComposer(MessageBoxFragment.this, arguments.getString("MsgType"));
				}
			}
		});
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScroll(AbsListView view, int first, int cnt, int total) { }
            // Any change of scroll state closes an open popup, so it does not stay over rows that
            // have moved beneath it.
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                Boolean isOpened = popupLayout.getVisibility() == View.VISIBLE ? true : false;
                if (isOpened) {
                    popupLayout.startAnimation(popupExitAnim);
                    popupLayout.setVisibility(View.GONE);
                }
            }
        });

		bottomLayout = (LinearLayout)rootView.findViewById(R.id.linearlayout_MessageBoxFragment_Bottom);
		cancelButton = (Button)rootView.findViewById(R.id.button_MessageBoxFragment_Cancel);
		deleteButton = (Button)rootView.findViewById(R.id.button_MessageBoxFragment_Delete);
		cancelButton.setOnClickListener(clickListener);
		deleteButton.setOnClickListener(clickListener);

		popupLayout = (LinearLayout)rootView.findViewById(R.id.linearlayout_PopupFragment_Popup);
		photoView = (ImageView)rootView.findViewById(R.id.imageview_PopupFragment_Photo);
		memberKindView = (TextView)rootView.findViewById(R.id.textview_PopupFragment_MemberKind);
		regiNameView = (TextView)rootView.findViewById(R.id.textview_PopupFragment_RegiName);
		mobileNoView = (TextView)rootView.findViewById(R.id.textview_PopupFragment_MobileNo);
		areaView = (TextView)rootView.findViewById(R.id.textview_PopupFragment_Area);
		shopNameView = (TextView)rootView.findViewById(R.id.textview_PopupFragment_ShopName);
		emailView = (TextView)rootView.findViewById(R.id.textview_PopupFragment_EMail);
		smsButton = (Button)rootView.findViewById(R.id.button_PopupFragment_SMS);
		telButton = (Button)rootView.findViewById(R.id.button_PopupFragment_Tel);
		tagButton = (Button)rootView.findViewById(R.id.button_PopupFragment_Tag);
		closeButton = (ImageButton)rootView.findViewById(R.id.imagebutton_PopupFragment_Close);
		closeButton.setOnClickListener(clickListener);
		smsButton.setOnClickListener(clickListener);
		telButton.setOnClickListener(clickListener);
		tagButton.setOnClickListener(clickListener);

		popupEnterAnim = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.slide_bottomin);
		popupEnterAnim.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {
			}
			public void onAnimationRepeat(Animation animation) {
			}
			// Fields are filled when the enter animation starts, so the popup shows whichever row
			// selectedPosition points to at that moment. An empty calvovioName falls back to city
			// plus area.
			public void onAnimationStart(Animation animation) {
				MessageBoxAdapter.MessageItem row = adapter.itemAt(selectedPosition);
				photoView.setImageBitmap(row.photo);
				memberKindView.setText(row.memberKindName);
				regiNameView.setText(row.line2);
				mobileNoView.setText(row.mobileNo);
				if(row.calvovioName.matches("")) {
					areaView.setText(row.city + " / " + row.regiName);
				} else {
					areaView.setText(row.calvovioName);
				}
				shopNameView.setText(row.shopName);
				emailView.setText(row.email);
			}
		});
		popupExitAnim = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.slide_bottomout);
		// This is a separate instance from the same slide-out resource, so only the restart
		// carries the listener that reopens the popup; closing with popupExitAnim leaves it
		// hidden.
		popupRestartAnim = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.slide_bottomout);
		popupRestartAnim.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				popupLayout.setVisibility(View.VISIBLE);
				popupLayout.startAnimation(popupEnterAnim);
			}
			public void onAnimationRepeat(Animation animation) {
			}
			public void onAnimationStart(Animation animation) {
            }
		});


		// The list starts without an adapter; MessageHandler attaches it only when the load
		// reports a positive count.
		listView.setAdapter(null);
		adapter.clear();
		loadRunnable = new CustomerListLoader(this);
		// Loading runs off the UI thread; the progress indicator shown below is dismissed in
		// MessageHandler.handleMessage.
		Thread thread = new Thread(null, loadRunnable, "viewMessageList_Background");
		thread.start();

		UiUtils.showProgress(activity);

		return rootView;
	}

	/**
	 * Requests the box's messages, appends one item per returned record to the adapter and returns
	 * the count. It returns 0 when the record array is null or empty, and -1 after showing the
	 * server's errmsg as a toast when errcode is not "0". A missing field makes getString throw
	 * JSONException, which leaves the items added so far in the list.
	 */
	public static int loadMessages(final MessageBoxFragment fragment) throws JSONException {
		AppCompatActivity activity = fragment.activity;
		
		StringBuilder requestBuilder = new StringBuilder();
		// The request is the user's info followed by MsgType from the arguments, each ended by the
		// "|:|" separator.
		ViewUtils.appendInfoAndSuffix(fragment.userInfo, requestBuilder, "|:|");
		String request = ViewUtils.appendBundleValueWithSuffix(fragment.arguments, "MsgType", requestBuilder, "|:|");
		JSONObject rootObj = ApiClient.fetchJsonObject(ApiClient.buildMobileUri(activity, "isp_MessageList", request));

        if(ViewUtils.jsonValueMatches(rootObj, "errcode", "0")) {
            JSONArray rssArray = ApiClient.extractRssArray(rootObj);
			if(rssArray == null || rssArray.length() == 0)  return 0;
            for (int i = 0; i < rssArray.length(); i++) {
                JSONObject jsonObject = rssArray.getJSONObject(i);

				// MessageItem is an inner class, so it must be created through the adapter
				// instance.
				MessageBoxAdapter.MessageItem item = fragment.adapter.new MessageItem();

                item.code = jsonObject.getString("mobileidx").trim();
                item.type = jsonObject.getString("talkmobileidx").trim();
                item.title = jsonObject.getString("title").trim();
				item.line1 = jsonObject.getString("line1").trim();
				// regidate must be at least 19 characters long. Its first ten characters and
				// characters 11 to 18 go on two lines, and the character at index 10 is dropped; a
				// shorter value throws StringIndexOutOfBoundsException.
				item.time = jsonObject.getString("regidate").trim().substring(0,10) + "\n" + jsonObject.getString("regidate").trim().substring(11,19);
                item.deleteChecked = jsonObject.getString("checkdelete").trim();

				item.photoUrl = jsonObject.getString("imgurl").trim();
				item.line2 = jsonObject.getString("reginame").trim();
				item.mobileNo = jsonObject.getString("mobileno").trim();
				item.city = jsonObject.getString("city").trim();
				item.regiName = jsonObject.getString("area").trim();
				item.calvovioName = jsonObject.getString("danjiname").trim();
				item.shopName = ViewUtils.getTrimmedJsonValue(jsonObject, "shopno", "shopname");
				item.email = jsonObject.getString("email").trim();
				item.memberKindName = jsonObject.getString("memberkindname").trim();
				item.newCount = jsonObject.getString("newcnt").trim();

            	fragment.adapter.items.add(item);
            	fragment.adapter.notifyDataSetChanged();
            }
			return rssArray.length();
        } else {
    		ViewUtils.showTrimmedJsonToast(rootObj, "errmsg", activity, Toast.LENGTH_LONG);
			return -1;
        }
	}

	/**
	 * Maps msg.arg1 to the list state. A negative value clears the list and shows a generic error
	 * toast, zero clears it, and a positive value attaches the adapter and refreshes it; these
	 * match the -1, 0 and count results of loadMessages.
	 */
	public static class MessageHandler extends Handler
	{
		public final WeakReference<MessageBoxFragment> fragmentRef;
		
		public MessageHandler(MessageBoxFragment fragment) {
			fragmentRef = new WeakReference<MessageBoxFragment>(fragment);
		}
		
		@Override
		public void handleMessage(Message msg) {
			final MessageBoxFragment fragment = fragmentRef.get();
            if (fragment != null) {
				UiUtils.dismissProgressDelayed();
				if(msg.arg1 < 0) {
					fragment.adapter.clear();
					Toast.makeText(fragment.activity, R.string.DIALOG_MESSAGE_901, Toast.LENGTH_LONG).show();
				} else if(msg.arg1 == 0) {
					fragment.adapter.clear();
				} else {
					fragment.listView.setAdapter(fragment.adapter);
					fragment.adapter.notifyDataSetChanged();
				}
            }
		}
	}

	/**
	 * Opens the MessageList screen for the selected row. The row's new-message count is first
	 * reset to "0" and the list refreshed; then the menu arguments are copied and the row's
	 * contact fields are passed as Popup extras. Only SMS and NOTE replace the copied MenuTitle,
	 * and any other type keeps it.
	 */
	public static void openComposer(final MessageBoxFragment fragment, String msgType) {
		MessageBoxAdapter.MessageItem item = fragment.adapter.itemAt(fragment.selectedPosition);
		item.newCount = "0";
		fragment.adapter.notifyDataSetChanged();

		Bundle bundle = new Bundle();
		UiUtils.copyMenuArgs(bundle, fragment.arguments);

		if(msgType.matches("SMS")) {
			bundle.putString("MenuTitle", "문자보내기");
		} else if(msgType.matches("NOTE")) {
			bundle.putString("MenuTitle", "쪽지보내기");
		}
		// MessageIdx carries item.type, which loadMessages fills from talkmobileidx, not from the
		// row's own mobileidx code.
		bundle.putString("MessageIdx", item.type);
		bundle.putString("MsgType", msgType);
		bundle.putString("ListTitle", item.title);
		bundle.putString("PopupMemberKind", item.memberKindName);
		bundle.putString("PopupRegiName", item.line2);
		bundle.putString("PopupMobileNo", item.mobileNo);
		bundle.putString("PopupCity", item.city);
		bundle.putString("PopupArea", item.regiName);
		bundle.putString("PopupCalvovioName", item.calvovioName);
		bundle.putString("PopupShopName", item.shopName);
		bundle.putString("PopupEMail", item.email);
		bundle.putString("PopupImgURL", item.photoUrl);

		Intent intent = new Intent(fragment.getActivity(), MessageList.class);
		intent.putExtras(bundle);
		fragment.startActivity(intent);
	}

	/**
	 * Flips delete mode. Showing the bottom bar sets every row's deleteChecked to "0", and hiding
	 * it resets them all to "", so leaving the mode also drops any selection. LoadDeleteTask acts
	 * only on rows flagged "1".
	 */
	public void toggleSelectAll() {
		if(bottomLayout.getVisibility() == View.VISIBLE) {
			bottomLayout.setVisibility(View.GONE);
			for(int i = 0;i != adapter.getCount();i++) {
				adapter.itemAt(i).deleteChecked = "";
			}
		} else {
			bottomLayout.setVisibility(View.VISIBLE);
			for(int i = 0;i != adapter.getCount();i++) {
				adapter.itemAt(i).deleteChecked = "0";
			}
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Deletes the flagged rows on the server, then animates them out of the list.
	 */
	public class LoadDeleteTask extends AsyncTask<String, Void, Object>
	{
		public LoadDeleteTask() {
			super();
		}

		@Override
		public Object doInBackground(String... params) {
			// Sends one isp_MessageDelete request for each row flagged "1", identified by its
			// type. Responses are not read, so count is the number of requests sent, not of
			// confirmed deletions.
			int count = 0;
			for(int i = 0;i != adapter.getCount();i++) {
				if(UiUtils.nullToEmpty(adapter.itemAt(i).deleteChecked).matches("1")) {
					StringBuilder requestBuilder = new StringBuilder();
					ViewUtils.appendInfoAndSuffix(userInfo, requestBuilder, "|:|");
					requestBuilder.append(adapter.itemAt(i).type).append("|:|");
					String request = ViewUtils.appendBundleValueWithSuffix(arguments, "MsgType", requestBuilder, "|:|");
					ApiClient.fetchJsonObject(ApiClient.buildMobileUri(activity, "isp_MessageDelete", request));
					count++;
				}
			}
			return count;
		}

		@Override
		public void onPostExecute(Object result) {
			// When at least one request went out, each still-flagged row's view slides left by its
			// own width over 500 ms. fillAfter keeps it off-screen until
			// RemoveItemAnimationListener, given the row index, receives the animation's end.
			if((Integer)result > 0) {
				for(int i = 0;i != adapter.getCount();i++) {
					if(UiUtils.nullToEmpty(adapter.itemAt(i).deleteChecked).matches("1")) {
						View view = UiUtils.getListItemView(i, listView);

						TranslateAnimation anim = new TranslateAnimation(0.0f, -view.getWidth(), 0.0f, 0.0f);
						anim.setDuration(500);
					    anim.setFillAfter(true);
					    anim.setAnimationListener(new RemoveItemAnimationListener(MessageBoxFragment.this, view, i));
						view.startAnimation(anim);
						
					}
				}
			}
			super.onPostExecute(result);
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
		}
	}

}
