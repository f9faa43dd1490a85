/*
 * Shows a searchable list of dealers fetched from the server, with a slide-up popup for the tapped
 * row whose buttons open messaging, memo, history, accident-record, dealer-listing and gift
 * screens. reload() clears the list and runs loadDealerList on a worker thread, which fills the
 * adapter's items and stores summary counts in args. It then sends MainHandler a Message holding
 * the row count or -1, and MainHandler re-attaches the adapter and updates counters and badges on
 * the UI thread. selectedIndex, set by a row tap, is the shared state that every popup button and
 * the popup's slide-in animation read. The gift button posts a save request through
 * ProcRequestTask, whose result decides whether ZalnoTra opens.
 */
package app.mitavo;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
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
import com.syvanor.mcarman.carsearch.EmpCarList;
import com.syvanor.mcarman.zalnotra.ZalnoTra;
import com.syvanor.mcarman.systemmore.MessageBox;
import com.syvanor.mcarman.systemmore.MessageList;
import com.syvanor.mcarman.systemmore.MyKBPriviRa;
import com.syvanor.mcarman.systemmore.MyKBHistory;
import com.syvanor.mcarman.systemmore.MyKBMemo;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.appcompat.app.AppCompatActivity;
import app.json.ViewUtils;
import app.net2.ApiClient;
import app.ui.PrefsStore;
import app.ui.UiUtils;

/**
 * Every view is a public field filled in onCreateView, so no listener may run before that method
 * has finished wiring them. args starts as an empty Bundle, but onCreate replaces it with the
 * fragment's arguments, and the loaders later write counts, ProcID and ErrMsg into that same
 * bundle.
 */
public class MyKBMainFragment extends Fragment {
    public static final int SUCCESS_CODE = 0;
    public Runnable loadRunnable;
    public AppCompatActivity activity;
    public Bundle args = new Bundle();
    public PrefsStore prefs = null;
    /**
     * Built with Handler's no-argument constructor while the fragment is constructed, so it is
     * bound to that thread's looper; the worker thread in reload() reaches the UI only through
     * this handler.
     */
    public final MainHandler handler = new MainHandler(this);
    public EditText searchEdit;
    public ListView listView;
    public MessageListAdapter adapter;
    public TextView reqCountText;
    public TextView waitCountText;
    public TextView memberCountText;
    public Button tagPageButton;
    public Button smsPageButton;
    public FrameLayout tagPageBadge;
    public TextView tagPageCountText;
    public FrameLayout smsPageBadge;
    public TextView smsPageCountText;
    public ImageButton searchButton;
    public ImageButton clearButton;
    public LinearLayout popupLayout;
    public Button priviRaButton;
    public Button presentButton;
    public Button memoButton;
    public Button historyButton;
    public ImageView photoView;
    public TextView memberKindText;
    public TextView regiNameText;
    public TextView mobileNoText;
    public TextView areaText;
    public TextView shopNameText;
    public TextView emailText;
    public Button smsButton;
    public Button telButton;
    public Button tagButton;
    public Button demoButton;
    public ImageButton popupCloseButton;
    public Animation slideInAnim;
    public Animation slideOutAnim;
    public Animation popupHideAnim;
    /**
     * Position of the row last tapped in the list; the popup buttons and the slide-in listener all
     * read the item at this index, so it must point at an existing row whenever the popup is
     * shown.
     */
    public int selectedIndex = 0;
    /**
     * Hides the clear button while the search field matches the empty pattern and shows it as soon
     * as any text is typed, so clearing the field also hides the button again.
     */
    public TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable editable) {
            if (ViewUtils.editTextMatches(MyKBMainFragment.this.searchEdit, "")) {
                MyKBMainFragment.this.clearButton.setVisibility(View.GONE);
            } else {
                MyKBMainFragment.this.clearButton.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };
    /**
     * One listener serves every button in the layout and the popup; it tells them apart by
     * comparing view ids in this fixed order, so two buttons sharing an id would always take the
     * first matching branch.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Every click plays the shared fade animation on the tapped view before its action
            // runs.
            view.startAnimation(UiUtils.fadeAnimation);
            MyKBMainFragment fragment = MyKBMainFragment.this;
            if (view.getId() == fragment.searchButton.getId()) {
                fragment.reload();
            } else if (view.getId() == fragment.clearButton.getId()) {
                fragment.searchEdit.setText("");
            } else if (view.getId() == fragment.popupCloseButton.getId()) {
                fragment.popupLayout.startAnimation(fragment.slideOutAnim);
                fragment.popupLayout.setVisibility(View.GONE);
            } else if (view.getId() == fragment.smsButton.getId()) {
                openMessageList(fragment, "SMS");
            } else if (view.getId() == fragment.telButton.getId()) {
                // ACTION_DIAL only opens the dialer with the selected dealer's number filled in;
                // the user still has to place the call.
                Intent intent = new Intent(Intent.ACTION_DIAL,
                        Uri.parse("tel:" + fragment.adapter.getMessage(fragment.selectedIndex).mobileNo));
                fragment.startActivity(intent);
            } else if (view.getId() == fragment.tagButton.getId()) {
                openMessageList(fragment, "NOTE");
            } else if (view.getId() == fragment.demoButton.getId()) {
                MessageListAdapter.MessageItem item = fragment.adapter.getMessage(fragment.selectedIndex);
                Bundle bundle = new Bundle();
                // The bundle is filled by ViewUtils.mergeBundlesAndPut from args and the MenuTitle
                // and DemoNo pairs, and DemoIdx then carries the selected dealer's mobileIdx to
                // EmpCarList.
                ViewUtils.mergeBundlesAndPut(bundle, fragment.args, "MenuTitle", "판매자 매물조회", "DemoNo", "");
                bundle.putString("DemoIdx", item.mobileIdx);
                Intent intent = new Intent(fragment.getActivity(), EmpCarList.class);
                intent.putExtras(bundle);
                // With FLAG_ACTIVITY_CLEAR_TOP, an EmpCarList already in the task is brought
                // forward and the activities above it are closed, instead of a second copy being
                // stacked.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                fragment.startActivity(intent);
            } else if (view.getId() == fragment.tagPageButton.getId()) {
                openMessageBox(fragment, "NOTE");
            } else if (view.getId() == fragment.smsPageButton.getId()) {
                openMessageBox(fragment, "SMS");
            } else if (view.getId() == fragment.memoButton.getId()) {
                // The memo, accident-record and history branches all copy the menu arguments first
                // and then describe the selected dealer, so each target screen can show the dealer
                // without loading it again.
                Bundle bundle = new Bundle();
                UiUtils.copyMenuArgs(bundle, fragment.args);
                MessageListAdapter.MessageItem item = fragment.adapter.getMessage(fragment.selectedIndex);
                bundle.putString("MenuTitle", "메모");
                bundle.putString("MemoMobileIdx", item.mobileIdx);
                bundle.putString("RegiName", item.regiName);
                bundle.putString("MobileNo", item.mobileNo);
                bundle.putString("City", item.city);
                bundle.putString("Area", item.area);
                bundle.putString("CalvovioName", item.calvovioName);
                bundle.putString("ShopName", item.shopName);
                bundle.putString("EMail", item.email);
                bundle.putString("MemberKindName", item.memberKind);
                bundle.putString("PopupImgURL", item.photoUrl);
                Intent intent = new Intent(fragment.getActivity(), MyKBMemo.class);
                intent.putExtras(bundle);
                fragment.startActivity(intent);
            } else if (view.getId() == fragment.priviRaButton.getId()) {
                Bundle bundle = new Bundle();
                UiUtils.copyMenuArgs(bundle, fragment.args);
                MessageListAdapter.MessageItem item = fragment.adapter.getMessage(fragment.selectedIndex);
                bundle.putString("MenuTitle", "사고이력신청");
                bundle.putString("ToMobileIdx", item.mobileIdx);
                bundle.putString("RegiName", item.regiName);
                bundle.putString("MobileNo", item.mobileNo);
                bundle.putString("City", item.city);
                bundle.putString("Area", item.area);
                bundle.putString("CalvovioName", item.calvovioName);
                bundle.putString("ShopName", item.shopName);
                bundle.putString("EMail", item.email);
                bundle.putString("MemberKindName", item.memberKind);
                bundle.putString("PopupImgURL", item.photoUrl);
                // An empty GroupMobileIdx sends the request for the single selected dealer.
                bundle.putString("GroupMobileIdx", "");
                Intent intent = new Intent(fragment.getActivity(), MyKBPriviRa.class);
                intent.putExtras(bundle);
                fragment.startActivity(intent);
            } else if (view.getId() == fragment.historyButton.getId()) {
                Bundle bundle = new Bundle();
                UiUtils.copyMenuArgs(bundle, fragment.args);
                bundle.putString("MenuTitle", "History");
                bundle.putString("ToTitle", fragment.adapter.getMessage(fragment.selectedIndex).talkMobileIdx);
                bundle.putString("ToMobileIdx", fragment.adapter.getMessage(fragment.selectedIndex).mobileIdx);
                Intent intent = new Intent(fragment.getActivity(), MyKBHistory.class);
                intent.putExtras(bundle);
                fragment.startActivity(intent);
            } else if (view.getId() == fragment.presentButton.getId()) {
                // ProcID is reset in args before the request, so a ProcID left by an earlier gift
                // request cannot leak into this one; ProcRequestTask writes the new one back on
                // success.
                fragment.args.putString("ProcID", "");
                String procId = fragment.args.getString("ProcID");
                MessageListAdapter.MessageItem item = fragment.adapter.getMessage(fragment.selectedIndex);
                // Parameters are joined with the server's "|:|" separator
                String param = (procId != null ? procId : "") + "|:|"
                        + item.mobileIdx + "|:|"
                        + item.regiName + "|:|"
                        + item.mobileNo + "|:||:|1|:|";
                // As an example, with ProcID empty, mobileIdx "7", regiName "A" and mobileNo
                // "010", param becomes "|:|7|:|A|:|010|:||:|1|:|", sent as the argument of the
                // server procedure isp_ZalnoTraTempSave; onPostExecute then acts on the returned
                // errcode.
                fragment.new ProcRequestTask().execute(new String[]{"isp_ZalnoTraTempSave", param});
            }
        }
    };
    /**
     * A row's info button opens that dealer's power request (MyKbInfoFragment) on the back stack.
     */
    public MessageListAdapter.ItemActionListener adapterListener = new MessageListAdapter.ItemActionListener() {
        public void onPopupInfoClick(View v) {
            // The adapter is expected to tag each row's info button with its row position as an
            // Integer; any other tag type makes this cast throw.
            MessageListAdapter.MessageItem item = adapter.getMessage((Integer) v.getTag());
            Bundle bundle = new Bundle();
            UiUtils.copyMenuArgs(bundle, args);
            bundle.putString("MobileIdx", item.mobileIdx);
            bundle.putString("MemberKindName", item.memberKind);
            bundle.putString("RegiName", item.regiName);
            bundle.putString("MobileNo", item.mobileNo);
            bundle.putString("City", item.city);
            bundle.putString("Area", item.area);
            bundle.putString("CalvovioName", item.calvovioName);
            bundle.putString("ShopName", item.shopName);
            bundle.putString("EMail", item.email);
            bundle.putString("PowerReqDay", item.reqDay);
            bundle.putString("PowerSendDay", item.sendDay);
            bundle.putString("PowerConfirmDay", item.confirmDay);
            bundle.putString("PowerReqState", item.state);
            Fragment fragment = new MyKbInfoFragment();
            fragment.setArguments(bundle);
            // The info fragment replaces this one in R.id.container and is added to the back
            // stack, so pressing back returns to this dealer list.
            ViewUtils.replaceFragmentWithBackStack(activity.getSupportFragmentManager().beginTransaction(), R.id.container, fragment, null);
        }
    };

    /**
     * Builds the send screen for the selected row: the row's mobileIdx becomes MessageIdx, its
     * talkMobileIdx becomes ListTitle, and every popup field is passed with a "Popup" key prefix
     * for MessageList to display.
     */
    public static void openMessageList(MyKBMainFragment fragment, String msgType) {
        MessageListAdapter.MessageItem item = fragment.adapter.getMessage(fragment.selectedIndex);
        Bundle bundle = new Bundle();
        UiUtils.copyMenuArgs(bundle, fragment.args);
        // String.matches compares against the whole string as a pattern, so only exactly "SMS" or
        // "NOTE" get a title here; any other type adds no MenuTitle in this method.
        if (msgType.matches("SMS")) {
            bundle.putString("MenuTitle", "문자보내기");
        } else if (msgType.matches("NOTE")) {
            bundle.putString("MenuTitle", "쪽지보내기");
        }
        bundle.putString("MessageIdx", item.mobileIdx);
        bundle.putString("MsgType", msgType);
        bundle.putString("ListTitle", item.talkMobileIdx);
        bundle.putString("PopupMemberKind", item.memberKind);
        bundle.putString("PopupRegiName", item.regiName);
        bundle.putString("PopupMobileNo", item.mobileNo);
        bundle.putString("PopupCity", item.city);
        bundle.putString("PopupArea", item.area);
        bundle.putString("PopupCalvovioName", item.calvovioName);
        bundle.putString("PopupShopName", item.shopName);
        bundle.putString("PopupEMail", item.email);
        bundle.putString("PopupImgURL", item.photoUrl);
        Intent intent = new Intent(fragment.getActivity(), MessageList.class);
        intent.putExtras(bundle);
        fragment.startActivity(intent);
    }

    /**
     * Unlike openMessageList, this reads no row, so it works before anything is selected; it opens
     * the message box for the given type with the note-box or SMS-box title.
     */
    public static void openMessageBox(MyKBMainFragment fragment, String msgType) {
        Bundle bundle = new Bundle();
        UiUtils.copyMenuArgs(bundle, fragment.args);
        if (msgType.matches("SMS")) {
            bundle.putString("MenuTitle", "문자함");
        } else if (msgType.matches("NOTE")) {
            bundle.putString("MenuTitle", "쪽지함");
        }
        bundle.putString("MsgType", msgType);
        final Intent intent = new Intent(fragment.getActivity(), MessageBox.class);
        intent.putExtras(bundle);
        fragment.startActivity(intent);
    }

    /**
     * Inflates the layout, looks up and wires all views, prepares the popup animations and finally
     * starts the first load. It runs after onCreate, so args already holds the fragment's
     * arguments here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.sm_mykbfmainfragment, container, false);
        // The hosting activity must be an AppCompatActivity, or this cast throws.
        this.activity = (AppCompatActivity) getActivity();
        this.prefs = new PrefsStore(this.activity.getApplicationContext());
        this.searchEdit = (EditText) rootView.findViewById(R.id.edittext_MyKBMainFragment_Name);
        this.searchEdit.addTextChangedListener(this.searchWatcher);
        this.searchButton = (ImageButton) rootView.findViewById(R.id.imagebutton_MyKBMainFragment_Search);
        // The search button's background comes from the MenuColor entry of args, which is why
        // onCreate has to replace args before this point.
        ViewUtils.setImageButtonBackgroundFromBundle(this.args, "MenuColor", this.searchButton);
        this.searchButton.setOnClickListener(this.clickListener);
        this.clearButton = (ImageButton) rootView.findViewById(R.id.imagebutton_MyKBMainFragment_Clear);
        this.clearButton.setOnClickListener(this.clickListener);
        this.adapter = new MessageListAdapter(this.activity);
        this.listView = (ListView) rootView.findViewById(R.id.singlelist);
        // Tapping a row while the popup is open plays popupHideAnim, whose end listener slides the
        // popup back in, so its fields are refilled for the newly selected row. When the popup is
        // hidden, it is shown and slid in at once.
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                MyKBMainFragment.this.selectedIndex = position;
                if (MyKBMainFragment.this.popupLayout.getVisibility() == View.VISIBLE) {
                    MyKBMainFragment.this.popupLayout.startAnimation(MyKBMainFragment.this.popupHideAnim);
                } else {
                    MyKBMainFragment.this.popupLayout.setVisibility(View.VISIBLE);
                    MyKBMainFragment.this.popupLayout.startAnimation(MyKBMainFragment.this.slideInAnim);
                }
            }
        });
        // Any change of scroll state, including the start of a drag, closes an open popup, because
        // the row it describes may scroll out of view.
        this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (MyKBMainFragment.this.popupLayout.getVisibility() == View.VISIBLE) {
                    MyKBMainFragment.this.popupLayout.startAnimation(MyKBMainFragment.this.slideOutAnim);
                    MyKBMainFragment.this.popupLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        View footerView = getActivity().getLayoutInflater().inflate(R.layout.co_listfooterblank2, null);
        // The blank footer is added as not selectable, so taps on it never reach onItemClick and
        // never move selectedIndex past the real rows.
        this.listView.addFooterView(footerView, null, false);
        LinearLayout bottomLayout = (LinearLayout) rootView.findViewById(R.id.linearlayout_MyKBMainFragment_Bottom);
        this.reqCountText = (TextView) rootView.findViewById(R.id.textview_MyKBMainFragment_ReqCnt);
        this.waitCountText = (TextView) rootView.findViewById(R.id.textview_MyKBMainFragment_WaitCnt);
        this.memberCountText = (TextView) rootView.findViewById(R.id.textview_MyKBMainFragment_MemberCnt);
        this.tagPageButton = (Button) rootView.findViewById(R.id.button_MyKBMainFragment_TagPage);
        this.smsPageButton = (Button) rootView.findViewById(R.id.button_MyKBMainFragment_SMSPage);
        this.tagPageButton.setOnClickListener(this.clickListener);
        this.smsPageButton.setOnClickListener(this.clickListener);
        this.tagPageBadge = (FrameLayout) rootView.findViewById(R.id.framelayout_MyKBMainFragment_TagPageCnt);
        this.tagPageCountText = (TextView) rootView.findViewById(R.id.textview_MyKBMainFragment_TagPageCnt);
        this.smsPageBadge = (FrameLayout) rootView.findViewById(R.id.framelayout_MyKBMainFragment_SMSPageCnt);
        this.smsPageCountText = (TextView) rootView.findViewById(R.id.textview_MyKBMainFragment_SMSPageCnt);
        this.popupLayout = (LinearLayout) rootView.findViewById(R.id.linearlayout_PopupFragment_Popup);
        LinearLayout topButtonLayout = (LinearLayout) rootView.findViewById(R.id.linearlayout_PopupFragment_TopButton);
        this.priviRaButton = (Button) rootView.findViewById(R.id.button_PopupFragment_PriviRa);
        this.presentButton = (Button) rootView.findViewById(R.id.button_PopupFragment_Present);
        this.memoButton = (Button) rootView.findViewById(R.id.button_PopupFragment_Memo);
        this.historyButton = (Button) rootView.findViewById(R.id.button_PopupFragment_History);
        this.photoView = (ImageView) rootView.findViewById(R.id.imageview_PopupFragment_Photo);
        this.memberKindText = (TextView) rootView.findViewById(R.id.textview_PopupFragment_MemberKind);
        this.regiNameText = (TextView) rootView.findViewById(R.id.textview_PopupFragment_RegiName);
        this.mobileNoText = (TextView) rootView.findViewById(R.id.textview_PopupFragment_MobileNo);
        this.areaText = (TextView) rootView.findViewById(R.id.textview_PopupFragment_Area);
        this.shopNameText = (TextView) rootView.findViewById(R.id.textview_PopupFragment_ShopName);
        this.emailText = (TextView) rootView.findViewById(R.id.textview_PopupFragment_EMail);
        this.smsButton = (Button) rootView.findViewById(R.id.button_PopupFragment_SMS);
        this.telButton = (Button) rootView.findViewById(R.id.button_PopupFragment_Tel);
        this.tagButton = (Button) rootView.findViewById(R.id.button_PopupFragment_Tag);
        this.demoButton = (Button) rootView.findViewById(R.id.button_PopupFragment_Demo);
        LinearLayout demoLayout = (LinearLayout) rootView.findViewById(R.id.linearlayout_PopupFragment_Demo);
        this.popupCloseButton = (ImageButton) rootView.findViewById(R.id.imagebutton_PopupFragment_Close);
        this.popupCloseButton.setOnClickListener(this.clickListener);
        this.priviRaButton.setOnClickListener(this.clickListener);
        this.presentButton.setOnClickListener(this.clickListener);
        this.memoButton.setOnClickListener(this.clickListener);
        this.historyButton.setOnClickListener(this.clickListener);
        this.smsButton.setOnClickListener(this.clickListener);
        this.telButton.setOnClickListener(this.clickListener);
        this.tagButton.setOnClickListener(this.clickListener);
        this.demoButton.setOnClickListener(this.clickListener);
        // Routes the per-row info buttons built by the adapter to adapterListener.
        this.adapter.clickListener = this.adapterListener;
        this.slideInAnim = AnimationUtils.loadAnimation(this.activity.getApplicationContext(), R.anim.slide_bottomin);
        this.slideInAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation arg0) {
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            // The popup's fields are filled at the start of every slide-in, so both paths that
            // show the popup, a first tap and a re-tap while open, always display the item at
            // selectedIndex.
            @Override
            public void onAnimationStart(Animation arg0) {
                boolean hasCalvovioName;
                MessageListAdapter.MessageItem item = MyKBMainFragment.this.adapter.getMessage(MyKBMainFragment.this.selectedIndex);
                MyKBMainFragment.this.photoView.setImageBitmap(item.photo);
                MyKBMainFragment.this.memberKindText.setText(item.memberKind);
                MyKBMainFragment.this.regiNameText.setText(item.regiName);
                MyKBMainFragment.this.mobileNoText.setText(item.mobileNo);
                // With no calvovioName, the area reads "city / area", e.g. city "X" and area "Y" give
                // "X / Y".
                if (item.calvovioName.matches("")) {
                    hasCalvovioName = false;
                } else {
                    hasCalvovioName = true;
                }
                if (hasCalvovioName) {
                    MyKBMainFragment.this.areaText.setText(item.calvovioName);
                } else {
                    MyKBMainFragment.this.areaText.setText(item.city + " / " + item.area);
                }
                MyKBMainFragment.this.shopNameText.setText(item.shopName);
                MyKBMainFragment.this.emailText.setText(item.email);
            }
        });
        this.slideOutAnim = AnimationUtils.loadAnimation(this.activity.getApplicationContext(), R.anim.slide_bottomout);
        // popupHideAnim uses the same slide-out resource as slideOutAnim but is a separate
        // instance, so its re-show listener fires only for the row-tap path; the close button and
        // scrolling use slideOutAnim, which has no listener.
        this.popupHideAnim = AnimationUtils.loadAnimation(this.activity.getApplicationContext(), R.anim.slide_bottomout);
        this.popupHideAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation arg0) {
                MyKBMainFragment.this.popupLayout.setVisibility(View.VISIBLE);
                MyKBMainFragment.this.popupLayout.startAnimation(MyKBMainFragment.this.slideInAnim);
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationStart(Animation arg0) {
            }
        });
        // reload() runs last because it uses popupLayout, listView and adapter, which are all
        // assigned above.
        reload();
        return rootView;
    }

    /**
     * Starts a fresh load. The popup is hidden and the progress indicator is shown here, and
     * MainHandler dismisses the indicator whatever the load's outcome. The search text in force at
     * call time is the one the worker reads.
     */
    public void reload() {
        this.popupLayout.setVisibility(View.GONE);
        // Detaching the adapter before clearing it keeps the list from drawing items while the
        // worker thread appends to adapter.items; MainHandler attaches it again only when rows
        // arrived.
        this.listView.setAdapter(null);
        this.adapter.clear();
        this.loadRunnable = new Runnable() {
            @Override
            public void run() {
                int count;
                try {
                    // loadDealerList returns the number of rows read, 0 for an empty result or -1
                    // for a server error code; for example, 12 dealers give arg1 = 12.
                    count = MyKBMainFragment.loadDealerList(MyKBMainFragment.this);
                } catch (Exception e) {
                    // Any exception, such as a network failure or a missing JSON key, is reported
                    // as arg1 = -1; obj carries the exception text, but handleMessage reads only
                    // arg1.
                    Message message = Message.obtain();
                    message.arg1 = -1;
                    message.obj = e.getMessage();
                    MyKBMainFragment.this.handler.sendMessage(message);
                    return;
                }
                Message message = Message.obtain();
                message.arg1 = count;
                MyKBMainFragment.this.handler.sendMessage(message);
            }
        };
        // The load runs on a plain named thread rather than an AsyncTask, so its result reaches
        // the UI only through the handler message.
        new Thread(null, this.loadRunnable, "viewCustomerList_Background").start();
        UiUtils.showProgress(this.activity);
    }

    /**
     * Builds the query from the stored login info and the search text, separated by "|:|", calls
     * the server procedure isp_MyFinanceDealerList and converts each element of the rss array into
     * a MessageItem appended to the adapter. It runs on the worker thread started by reload().
     */
    public static int loadDealerList(MyKBMainFragment fragment) throws JSONException {
        int maxSerial = 0;
        StringBuilder param = new StringBuilder();
        ViewUtils.appendInfoAndSuffix(fragment.prefs, param, "|:|");
        String query = ViewUtils.appendEditTextValue(fragment.searchEdit, param, "|:|");
        java.net.URI uri = ApiClient.buildMobileUri(fragment.activity, "isp_MyFinanceDealerList", query);
        JSONObject obj = ApiClient.fetchJsonObject(uri);
        if (ViewUtils.jsonValueMatches(obj, "errcode", "0")) {
            JSONArray rss = ApiClient.extractRssArray(obj);
            if (!(rss == null || rss.length() == 0)) {
                // maxSerial serves as both the loop index and the count returned, so a 3-element
                // rss array adds 3 items and returns 3.
                while (maxSerial < rss.length()) {
                    JSONObject object = rss.getJSONObject(maxSerial);
                    MessageListAdapter.MessageItem item = fragment.adapter.new MessageItem();
                    // getString throws JSONException when a key is absent, so one incomplete row
                    // aborts the whole load. Rows already added stay in items until MainHandler
                    // clears the adapter on the resulting -1.
                    item.mobileIdx = object.getString("mobileidx").trim();
                    item.talkMobileIdx = object.getString("title").trim();
                    item.title = object.getString("line1").trim();
                    item.photoUrl = object.getString("imgurl").trim();
                    item.regiName = object.getString("reginame").trim();
                    item.mobileNo = object.getString("mobileno").trim();
                    item.city = object.getString("city").trim();
                    item.area = object.getString("area").trim();
                    item.calvovioName = object.getString("danjiname").trim();
                    item.shopName = ViewUtils.getTrimmedJsonValue(object, "shopno", "shopname");
                    item.email = object.getString("email").trim();
                    item.memberKind = object.getString("memberkindname").trim();
                    item.reqDay = object.getString("powerreqday").trim();
                    item.sendDay = object.getString("powersendday").trim();
                    item.confirmDay = object.getString("powerconfirmday").trim();
                    item.state = object.getString("powerreqstate").trim();
                    fragment.adapter.items.add(item);
                    // The summary counts are read from the first row only and stored in args,
                    // where MainHandler reads them; a result with no rows leaves the previous
                    // values in place.
                    if (maxSerial == 0) {
                        ViewUtils.putTrimmedJsonString(object, "reqcnt", fragment.args, "ReqCnt");
                        ViewUtils.putTrimmedJsonString(object, "waitcnt", fragment.args, "WaitCnt");
                        ViewUtils.putTrimmedJsonString(object, "membercnt", fragment.args, "MemberCnt");
                        fragment.args.putInt("NoteCnt", object.getInt("notecnt"));
                        fragment.args.putInt("SMSCnt", object.getInt("smscnt"));
                    }
                    maxSerial++;
                }
            }
            // An errcode of "0" with a null or empty rss array returns 0, which MainHandler treats
            // as an empty list rather than an error.
            return maxSerial;
        }
        // Any other errcode shows the server's errmsg as a toast and returns -1, so MainHandler
        // then also shows its generic failure message.
        ViewUtils.showTrimmedJsonToast(obj, "errmsg", fragment.activity, Toast.LENGTH_LONG);
        return -1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments replace the empty Bundle set at construction; if the fragment was created
        // without arguments, args becomes null and later reads of args fail, so callers must
        // always supply them.
        this.args = getArguments();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Carries worker results to the UI thread. It holds the fragment only through a WeakReference,
     * so a pending message does not keep a discarded fragment alive, and a message arriving after
     * the fragment was collected is dropped.
     */
    public static class MainHandler extends Handler {
        public final WeakReference<MyKBMainFragment> fragmentRef;

        public MainHandler(MyKBMainFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            MyKBMainFragment fragment = this.fragmentRef.get();
            if (fragment == null) {
                return;
            }

            // The keyboard opened for the search field is hidden whatever the result, so the list
            // or the error is not covered.
            InputMethodManager imm = (InputMethodManager) fragment.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(fragment.searchEdit.getWindowToken(), 0);
            UiUtils.dismissProgressDelayed();
            // Below 0 empties the list and shows the generic error; 0 just empties it, and the
            // counters and badges keep their earlier values; above 0 attaches the adapter and
            // refreshes the counters and both badges from args.
            if (msg.arg1 < 0) {
                fragment.adapter.clear();
                Toast.makeText(fragment.activity, R.string.DIALOG_MESSAGE_901, Toast.LENGTH_LONG).show();
            } else if (msg.arg1 == 0) {
                fragment.adapter.clear();
            } else {
                fragment.listView.setAdapter(fragment.adapter);
                fragment.adapter.notifyDataSetChanged();
                // Each counter shows a label and the count on two lines; for example, ReqCnt "4"
                // displays as "신청" above "4".
                fragment.reqCountText.setText("신청\n" + fragment.args.getString("ReqCnt"));
                fragment.waitCountText.setText("접수\n" + fragment.args.getString("WaitCnt"));
                fragment.memberCountText.setText("소속\n" + fragment.args.getString("MemberCnt"));
                // For example, NoteCnt 3 and SMSCnt 0 show the note badge with "3" and hide the
                // SMS badge; a count of 0 or less hides its badge.
                if (fragment.args.getInt("NoteCnt") > 0) {
                    fragment.tagPageBadge.setVisibility(View.VISIBLE);
                    fragment.tagPageCountText.setText(String.valueOf(fragment.args.getInt("NoteCnt")));
                } else {
                    fragment.tagPageBadge.setVisibility(View.GONE);
                }
                if (fragment.args.getInt("SMSCnt") > 0) {
                    fragment.smsPageBadge.setVisibility(View.VISIBLE);
                    fragment.smsPageCountText.setText(String.valueOf(fragment.args.getInt("SMSCnt")));
                    // Returning here only skips hiding the SMS badge, since this is the last step
                    // of the branch.
                    return;
                }
                fragment.smsPageBadge.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Declared with the raw AsyncTask type, so doInBackground receives Object... and onPostExecute
     * receives Object. It is an inner class because it reads and writes the fragment's args and
     * activity.
     */
    public class ProcRequestTask extends AsyncTask {
        @Override
        public void onPreExecute() {
            UiUtils.showProgress(MyKBMainFragment.this.activity);
            super.onPreExecute();
        }

        @Override
        public Integer doInBackground(Object... params) {
            int result = -1;
            // The cast works because execute is called with a String[]: as a varargs argument,
            // that array becomes params itself. Index 0 is the procedure name and index 1 the
            // "|:|"-joined parameter string.
            String[] inputParams = (String[]) params;
            try {
                java.net.URI uri = ApiClient.buildMobileUri(MyKBMainFragment.this.activity, inputParams[0], inputParams[1]);
                JSONObject obj = ApiClient.fetchJsonObject(uri);
                // Only an errcode of exactly "0" after trimming stores the returned procid in
                // args; an empty rss array in that case returns -1 at once, and no errmsg is
                // stored.
                if (obj.getString("errcode").trim().matches("0")) {
                    JSONArray rss = ApiClient.extractRssArray(obj);
                    if (rss == null || rss.length() == 0) {
                        return -1;
                    }
                    JSONObject object = rss.getJSONObject(0);
                    MyKBMainFragment.this.args.putString("ProcID", object.getString("procid"));
                }
                MyKBMainFragment.this.args.putString("ErrMsg", obj.getString("errmsg"));
                // The errcode, converted to a number, becomes the result, for example "3" gives 3.
                // A missing key, a network failure or a non-numeric errcode lands in the empty
                // catch and leaves result at -1.
                result = Integer.valueOf(obj.getString("errcode").trim());
            } catch (Exception e) {
            }
            return Integer.valueOf(result);
        }

        @Override
        public void onPostExecute(Object result) {
            // Runs on the UI thread. It first dismisses the progress indicator shown in
            // onPreExecute and then branches on the code returned by doInBackground.
            int resultCode = ((Integer) result).intValue();
            UiUtils.dismissProgressDelayed();
            // Below 0 shows the generic message, 0 opens ZalnoTra with the new ProcID, and above 0
            // shows the server's errmsg.
            if (resultCode < 0) {
                // The generic failure dialog is titled and colored with the menu's own MenuTitle
                // and MenuColor from args.
                UiUtils.showAlertDialogRes(R.string.DIALOG_MESSAGE_901, MyKBMainFragment.this.args.getString("MenuTitle"), MyKBMainFragment.this.activity, MyKBMainFragment.this.args.getString("MenuColor"));
            } else if (resultCode == 0) {
                MyKBMainFragment fragment = MyKBMainFragment.this;
                Bundle bundle = new Bundle();
                UiUtils.copyMenuArgs(bundle, fragment.args);
                bundle.putString("MenuTitle", "선물하기");
                // The ProcID stored by doInBackground is passed on, so ZalnoTra continues with the
                // record the server has just saved.
                bundle.putString("ProcID", fragment.args.getString("ProcID"));
                Intent intent = new Intent(fragment.getActivity(), ZalnoTra.class);
                intent.putExtras(bundle);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                fragment.startActivity(intent);
            } else {
                // Positive codes show the errmsg text the server returned, which doInBackground
                // saved in args under ErrMsg.
                UiUtils.showAlertDialog(MyKBMainFragment.this.args.getString("ErrMsg"), MyKBMainFragment.this.args.getString("MenuTitle"), MyKBMainFragment.this.activity, MyKBMainFragment.this.args.getString("MenuColor"));
            }
            super.onPostExecute(result);
        }
    }
}
