/*
 * Shows a searchable list of partner rows fetched from a mobile API, with a slide-up popup that
 * holds the contact details of one row. reloadList clears the adapter and starts a worker thread
 * that runs fetchPartnerList. That method builds the request from the stored device info, the
 * fragment arguments and the name field, parses the rows, and posts them to the main thread. The
 * worker then sends the row count to ListHandler, which hides the progress indicator and either
 * attaches the adapter or clears it. Tapping a row opens a history or web detail screen chosen by
 * GoodGbn. The adapter callback sets selectedIndex and runs the popup animations; the popup
 * buttons open dial, SMS or note screens for that same row.
 */
package app.credit.fragment;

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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.common.WebOnlyCommon;
import com.syvanor.mcarman.systemmore.MessageList;
import com.syvanor.mcarman.systemmore.MyKBHistory;

import app.json.ViewUtils;
import app.net2.ApiClient;
import app.ui.PrefsStore;
import app.ui.UiUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PartnerListFragment extends Fragment {

    /**
     * Starting value for selectedIndex, and the row count a load holds before fetchPartnerList
     * returns.
     */
    public static final int DEFAULT_VALUE = 0;

    public AppCompatActivity activity;
    /**
     * Replaced in onCreate by the fragment's arguments; GoodGbn, ListKind and MenuColor are read
     * from it later.
     */
    public Bundle args = new Bundle();

    public EditText nameEditText;
    public ImageButton clearButton;
    public ImageButton searchButton;
    public ListView listView;
    public PartnerListAdapter adapter;
    public Animation popupInAnimation;
    public Animation popupSwapAnimation;
    public Animation popupOutAnimation;

    /**
     * Row position shared by the popup fill-in listener, the tel button and openMessageList.
     * adapterCallback sets it before any popup animation starts.
     */
    public int selectedIndex = DEFAULT_VALUE;

    // Popup
    public LinearLayout popupLayout;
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

    /**
     * Built in onCreateView before reloadList runs, because fetchPartnerList reads it on the
     * worker thread.
     */
    public PrefsStore deviceInfo = null;
    public Runnable loadTask;
    /**
     * Thread of the most recent reloadList. fetchPartnerList compares against it, so rows from a
     * superseded search are never added.
     */
    public Thread loadThread;
    /**
     * Receives load results from worker threads on the thread that built the fragment.
     */
    public final ListHandler handler = new ListHandler(this);

    public PartnerListFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        args = this.getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.ko_partnerlistfragment, container,
                false);

        activity = (AppCompatActivity) this.getActivity();
        // The toolbar is looked up in the host activity's layout, not in this fragment's view.
        Toolbar toolbar = activity.findViewById(R.id.toolbar);

        deviceInfo = new PrefsStore(activity.getApplicationContext());

        nameEditText = (EditText) rootView.findViewById(R.id.edittext_PartnerListFragment_Name);
        // The watcher only toggles the clear button; searching happens when the search button is
        // pressed.
        nameEditText.addTextChangedListener(nameTextWatcher);

        clearButton = (ImageButton) rootView
                .findViewById(R.id.imagebutton_PartnerListFragment_Clear);
        searchButton = (ImageButton) rootView
                .findViewById(R.id.imagebutton_PartnerListFragment_Search);

        // The search button background comes from the MenuColor argument.
        ViewUtils.setImageButtonBackgroundFromBundle(args, "MenuColor", searchButton);

        clearButton.setOnClickListener(buttonClickListener);
        searchButton.setOnClickListener(buttonClickListener);

        // Popup -===========================================================================[S]=
        listView = (ListView) rootView.findViewById(R.id.singlelist);
        adapter = new PartnerListAdapter(getActivity());
        // Routes popup-menu taps from the adapter to onPopupMenuClicked, which is separate from
        // the plain row click below.
        adapter.listener = adapterCallback;

        // A plain row tap opens a detail screen rather than the popup.
        listView.setOnItemClickListener(new ItemClickListener());

        popupLayout = (LinearLayout) rootView.findViewById(R.id.linearlayout_PopupFragment_Popup);
        photoView = (ImageView) rootView.findViewById(R.id.imageview_PopupFragment_Photo);
        memberKindView = (TextView) rootView.findViewById(R.id.textview_PopupFragment_MemberKind);
        regiNameView = (TextView) rootView.findViewById(R.id.textview_PopupFragment_RegiName);
        mobileNoView = (TextView) rootView.findViewById(R.id.textview_PopupFragment_MobileNo);
        areaView = (TextView) rootView.findViewById(R.id.textview_PopupFragment_Area);
        shopNameView = (TextView) rootView.findViewById(R.id.textview_PopupFragment_ShopName);
        emailView = (TextView) rootView.findViewById(R.id.textview_PopupFragment_EMail);
        smsButton = (Button) rootView.findViewById(R.id.button_PopupFragment_SMS);
        telButton = (Button) rootView.findViewById(R.id.button_PopupFragment_Tel);
        tagButton = (Button) rootView.findViewById(R.id.button_PopupFragment_Tag);
        closeButton = (ImageButton) rootView.findViewById(R.id.imagebutton_PopupFragment_Close);

        closeButton.setOnClickListener(buttonClickListener);
        smsButton.setOnClickListener(buttonClickListener);
        telButton.setOnClickListener(buttonClickListener);
        tagButton.setOnClickListener(buttonClickListener);

        this.popupInAnimation = AnimationUtils.loadAnimation(activity.getApplicationContext(),
                R.anim.slide_bottomin);
        // The popup is filled when the slide-in starts. Both first display and a swap end with
        // this animation, so the texts always match the current selectedIndex.
        this.popupInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                PartnerListAdapter.ListItem thisItem = adapter.getRow(selectedIndex);

                photoView.setImageBitmap(thisItem.bitmap);
                memberKindView.setText(thisItem.memberKind);
                regiNameView.setText(thisItem.regiName);
                mobileNoView.setText(thisItem.mobileNo);

                // An empty calvovioName falls back to "city / area". For example, city "A" and
                // area "B" show "A / B"; otherwise only calvovioName is shown.
                if (thisItem.calvovioName.matches("")) {
                    areaView.setText(thisItem.city + " / " + thisItem.area);
                } else {
                    areaView.setText(thisItem.calvovioName);
                }
                shopNameView.setText(thisItem.shopName);
                emailView.setText(thisItem.email);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {

            }
        });

        // Uses the same slide-out resource as the swap animation but has no listener, so the close
        // button just hides the popup.
        this.popupOutAnimation = AnimationUtils.loadAnimation(activity.getApplicationContext(),
                R.anim.slide_bottomout);

        this.popupSwapAnimation = AnimationUtils.loadAnimation(activity.getApplicationContext(),
                R.anim.slide_bottomout);
        // A swap slides the open popup out, then makes it visible again and starts the slide-in,
        // which refills it for the new row.
        this.popupSwapAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                popupLayout.setVisibility(View.VISIBLE);
                popupLayout.startAnimation(popupInAnimation);
            }
        });
        // Popup -===========================================================================[E]=

        reloadList();

        return rootView;
    }

    /**
     * Runs on the worker thread and returns -1 for a non-zero errcode, 0 for no rows, or the row
     * count. Parameters are joined with "|:|", and params is what appendEditTextValue returns.
     * JSONObject.getString throws JSONException for a missing key, and reloadList turns that into
     * -1.
     */
    public static int fetchPartnerList(PartnerListFragment outerClass) throws JSONException {
        StringBuilder uriBuilder = new StringBuilder();
        ViewUtils.appendInfoAndSuffix(outerClass.deviceInfo, uriBuilder, "|:|");
        ViewUtils.appendBundleString(outerClass.args, "GoodGbn", uriBuilder, "|:|");
        ViewUtils.appendBundleString(outerClass.args, "ListKind", uriBuilder, "|:|");
        String params = ViewUtils.appendEditTextValue(outerClass.nameEditText, uriBuilder, "|:|");

        JSONObject apiResult = ApiClient.fetchJsonObject(
                ApiClient.buildMobileUri(outerClass.activity, "isp_PartnerReqList", params)
        );

        // Starts at -1, so a server error reaches the handler as -1 and clears the list.
        int rowCount = -1;
        if (ViewUtils.jsonValueMatches(apiResult, "errcode", "0")) {
            JSONArray items = ApiClient.extractRssArray(apiResult);
            // A null or empty array counts as zero rows and clears the list without a toast.
            if (items != null && items.length() != 0) {
                final List<PartnerListAdapter.ListItem> rows =
                        new ArrayList<PartnerListAdapter.ListItem>();
                for (int i = 0; i < items.length(); i++) {
                    JSONObject obj = items.getJSONObject(i);

                    // ListItem is an inner class of the adapter, so it is created through the
                    // adapter instance.
                    PartnerListAdapter.ListItem addSet = outerClass.adapter.new ListItem();
                    addSet.goodUseId = obj.getString("gooduseid").trim();
                    addSet.mobileIdx = obj.getString("mobileidx").trim();

                    addSet.title = obj.getString("title").trim();
                    addSet.line1 = obj.getString("line1").trim();
                    addSet.line2 = obj.getString("line2").trim();
                    addSet.imageUrl = obj.getString("imgurl").trim();

                    addSet.regiName = obj.getString("reginame").trim();
                    addSet.mobileNo = obj.getString("mobileno").trim();
                    addSet.city = obj.getString("city").trim();
                    addSet.area = obj.getString("area").trim();
                    addSet.calvovioName = obj.getString("danjiname").trim();
                    addSet.shopName = ViewUtils.getTrimmedJsonValue(obj, "shopno", "shopname");
                    addSet.email = obj.getString("email").trim();
                    addSet.memberKind = obj.getString("memberkindname").trim();
                    addSet.toMobileIdx = obj.getString("tomobileidx").trim();
                    addSet.toTitle = obj.getString("totitle").trim();

                    rows.add(addSet);
                }
                // Rows are added on the main thread, and only for the latest search.
                final Thread worker = Thread.currentThread();
                outerClass.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (outerClass.loadThread == worker) {
                            for (PartnerListAdapter.ListItem row : rows) {
                                outerClass.adapter.items.add(row);
                            }
                        }
                    }
                });
                // Set only after all rows were read. An exception midway adds no rows, and the
                // handler clears the adapter on -1.
                rowCount = items.length();
            } else {
                rowCount = 0;
            }
        } else {
            // On a server error, errmsg is shown as a toast and the count stays -1.
            ViewUtils.showTrimmedJsonToast(
                    apiResult, "errmsg", outerClass.activity, Toast.LENGTH_LONG
            );
        }

        return rowCount;
    }

    /**
     * Holds the fragment through a WeakReference, so queued messages do not keep a collected
     * fragment alive. Messages that arrive after collection are ignored.
     */
    public static class ListHandler extends Handler {

        public final WeakReference<PartnerListFragment> fragmentRef;

        public ListHandler(PartnerListFragment outerClass) {
            fragmentRef = new WeakReference<PartnerListFragment>(outerClass);
        }

        @Override
        public void handleMessage(Message msg) {
            PartnerListFragment outerClass = fragmentRef.get();
            if (outerClass != null) {

                // 忙位置Imageを非表示にします。
                UiUtils.dismissProgressDelayed();
                // Three cases: below zero clears the list and shows DIALOG_MESSAGE_901; zero
                // clears silently; a positive count reattaches the adapter, which reloadList
                // detached. The rows were posted from the same worker to this handler before this
                // message, so they are queued ahead of it and are already in the adapter when
                // notifyDataSetChanged runs.
                int rowCount = msg.arg1;
                if (rowCount < 0) {
                    outerClass.adapter.clear();
                    Toast.makeText(outerClass.activity,
                            R.string.DIALOG_MESSAGE_901, Toast.LENGTH_LONG).show();
                } else if (rowCount == 0) {
                    outerClass.adapter.clear();
                } else {
                    outerClass.listView.setAdapter(outerClass.adapter);
                    outerClass.adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public TextWatcher nameTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void afterTextChanged(Editable s) {
            // The clear button is hidden only while the name field is empty.
            clearButton.setVisibility(
                    ViewUtils.editTextMatches(nameEditText, "") ? View.GONE : View.VISIBLE);
        }
    };

    public View.OnClickListener buttonClickListener = new View.OnClickListener() {
        public void onClick(View view) {

            // Clicks are dispatched by comparing view IDs, because one listener serves the search,
            // clear and popup buttons.
            if (view.getId() == searchButton.getId()) {
                reloadList();
            } else if (view.getId() == clearButton.getId()) {
                nameEditText.setText("");
            } else if (view.getId() == closeButton.getId()) {
                // The slide-out is started, but the popup is set to GONE right away.
                popupLayout.startAnimation(popupOutAnimation);
                popupLayout.setVisibility(View.GONE);
            }
            // Popup
            else if (view.getId() == smsButton.getId()) {
                openMessageList(PartnerListFragment.this, "SMS");
            } else if (view.getId() == telButton.getId()) {
                // Builds a tel: URI from the selected row's number. For example, mobileNo "12345"
                // gives "tel:12345". ACTION_DIAL opens the dialer with the number filled in and
                // does not place the call.
                String url = ""
                        + adapter.getRow(selectedIndex).mobileNo;
                final Intent intent = new Intent(Intent.ACTION_DIAL, Uri
                        .parse(ViewUtils.newStringBuilder("tel:").append(url).toString()));

                startActivity(intent);
            }
            else if (view.getId() == tagButton.getId()) {
                openMessageList(PartnerListFragment.this, "NOTE");
            }
        }
    };

    public PartnerListAdapter.RowClickListener adapterCallback = new PartnerListAdapter.RowClickListener() {
        @Override
        public void onPopupMenuClicked(int position) {
            // An open popup slides out and back in with the tapped row; a hidden one is shown and
            // slides in.
            selectedIndex = position;
            if (popupLayout.getVisibility() == View.VISIBLE) {
                popupLayout.startAnimation(popupSwapAnimation);
            } else {
                popupLayout.setVisibility(View.VISIBLE);
                popupLayout.startAnimation(popupInAnimation);
            }
        }
    };

    public class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {

            String goodGbn = args.getString("GoodGbn");
            // matches takes a regex, but this literal has no special characters, so it compares
            // the whole string. A null GoodGbn argument would throw here.
            if (goodGbn.matches("매입")) {
                openPartnerRequestList4Buy(PartnerListFragment.this, position);
            } else {
                openRecentHistory4Partner(PartnerListFragment.this, position);
            }
        }
    }

    /**
     * Copies the menu arguments, titles the screen "History", and passes the tapped row's ToTitle
     * and ToMobileIdx to MyKBHistory. The row is looked up by position in adapter.items.
     */
    public static void openRecentHistory4Partner(PartnerListFragment outerClass, int position) {
        Bundle args2 = new Bundle();
        UiUtils.copyMenuArgs(args2, outerClass.args);
        args2.putString("MenuTitle", "History");

        args2.putString("ToTitle", outerClass.adapter.items.get(position).toTitle);
        args2.putString("ToMobileIdx", outerClass.adapter.items.get(position).toMobileIdx);

        Intent intent = new Intent(outerClass.getActivity(), MyKBHistory.class);
        intent.putExtras(args2);
        outerClass.startActivity(intent);
    }

    /**
     * Merges the fragment arguments into a new bundle and gives MenuTitle and Title the same
     * literal before opening WebOnlyCommon.
     */
    public static void openPartnerRequestList4Buy(PartnerListFragment outerClass, int position) {
        Bundle args2 = new Bundle();
        ViewUtils.mergeBundlesAndPut(args2, outerClass.args,
                "MenuTitle", "대출신청상세보기",
                "Title", "대출신청상세보기");
        // FundSeq carries the row's gooduseid, so the web page opens that request.
        args2.putString("FundSeq", outerClass.adapter.items.get(position).goodUseId);

        Intent intent = new Intent(outerClass.activity, WebOnlyCommon.class);
        intent.putExtras(args2);
        outerClass.startActivity(intent);
    }

    /**
     * Uses the row at selectedIndex, not a position argument. "SMS" and "NOTE" each set their own
     * MenuTitle; any other msgType keeps the MenuTitle copied from the arguments. The popup fields
     * are passed on so the message screen can show the same contact.
     */
    public static void openMessageList(PartnerListFragment outerClass, String msgType) {
        PartnerListAdapter.ListItem item = outerClass.adapter.getRow(
                outerClass.selectedIndex);

        Bundle args2 = new Bundle();
        UiUtils.copyMenuArgs(args2, outerClass.args);

        if (msgType.matches("SMS")) {
            args2.putString("MenuTitle", "문자보내기");
        } else if (msgType.matches("NOTE")) {
            args2.putString("MenuTitle", "쪽지보내기");
        }
        args2.putString("MessageIdx", item.mobileIdx);

        args2.putString("MsgType", msgType);
        args2.putString("ListTitle", item.title);

        args2.putString("PopupMemberKind", item.memberKind);
        args2.putString("PopupRegiName", item.regiName);
        args2.putString("PopupMobileNo", item.mobileNo);
        args2.putString("PopupCity", item.city);
        args2.putString("PopupArea", item.area);
        args2.putString("PopupCalvovioName", item.calvovioName);
        args2.putString("PopupShopName", item.shopName);
        args2.putString("PopupEmail", item.email);
        args2.putString("PopupImgURL", item.imageUrl);

        Intent intent = new Intent(outerClass.getActivity(), MessageList.class);
        intent.putExtras(args2);
        outerClass.startActivity(intent);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * データ再取得処理
     */
    public void reloadList() {
        // ListViewをクリアします。
        listView.setAdapter(null);
        adapter.clear();

        loadTask = new Runnable() {
            @Override
            public void run() {

                int rowCount = DEFAULT_VALUE;
                try {
                    rowCount = fetchPartnerList(PartnerListFragment.this);
                } catch (Exception e) {
                    // タスク実行結果をメイン・スレッドに通知します。
                    Message messageResp = Message.obtain();
                    // -1 makes the handler clear the list and show the generic failure toast.
                    messageResp.arg1 = -1;
                    messageResp.obj = e.getMessage();
                    handler.sendMessage(messageResp);
                    return;
                }

                // タスク実行結果をメイン・スレッドに通知します。
                Message messageResp = Message.obtain();
                // Sent after the rows were posted, so the handler sees them in the adapter.
                messageResp.arg1 = rowCount;
                handler.sendMessage(messageResp);
            }
        };
        Thread thread = new Thread(null, loadTask, "viewCustomerList_Background");
        // Set before start(), so the worker's comparison with loadThread sees its own thread as
        // the latest.
        loadThread = thread;
        thread.start();

        // 忙位置Imageを表示します。
        UiUtils.showProgress(activity);
    }
}
