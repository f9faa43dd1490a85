/*
 * Lists partner request rows fetched from the isp_PartnerReqList procedure and lets the user check
 * rows and reject, cancel or approve them. For GoodGbn "동부", one DongbuConfirmTask call sends all
 * checked ids at once. For GoodGbn "선물", rows are handled one at a time, and selectedIndex acts as
 * the cursor. Approve and cancel run issueCoupon on a worker thread, and ResultHandler then sends
 * isp_PartnerZalnoTraConfirm for that row. ConfirmQueueTask moves on to the next checked row or
 * refreshes the host activity. The args bundle also carries JobGbn, CouponID and ErrMsg between
 * these steps.
 */
package app.credit.fragment;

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
import com.syvanor.mcarman.kbonly.PartnerConfirm;
import com.syvanor.mcarman.kbonly.PartnerRequest;
import com.syvanor.mcarman.systemmore.MessageList;
import com.syvanor.mcarman.systemmore.MyKBHistory;

import app.net2.ApiClient;
import app.json.ViewUtils;
import app.ui.TaggedConfirmDialog;
import app.ui.PrefsStore;
import app.ui.UiUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment whose state lives in public fields. Views are bound in onCreateView, args is set in
 * onCreate, and the background tasks and handler read and write both.
 */
public class PartnerListSelectFragment extends Fragment {
    /**
     * Replaced by getArguments() in onCreate. Besides the menu keys, it holds working values:
     * JobGbn, set by confirmListener; CouponID, set by issueCoupon; and ErrMsg, set by the tasks.
     * The handler and the next request read these values.
     */
    public Bundle args = new Bundle();
    /**
     * Starting value for selectedIndex.
     */
    public static final int defaultIndex = 0;
    public AppCompatActivity activity;
    /**
     * Built in onCreateView. It supplies the request prefix through appendInfoAndSuffix and the
     * customer number sent to couponIssue.
     */
    public PrefsStore session = null;

    public EditText nameEditText;
    public ImageButton selectAllButton, clearButton, searchButton;
    public Button cancelButton, confirmButton;
    public ListView listView;
    public PartnerRowAdapter listAdapter;
    public LinearLayout popupLayout;
    public ImageView photoView;
    public TextView memberKindText, regiNameText, mobileNoText, areaText, shopNameText, emailText;
    public Button smsButton, telButton, tagButton;
    public ImageButton closeButton;
    /**
     * slideIn fills the popup from the selectedIndex row when it starts. slideOut hides the popup
     * on close. When popupOut ends, it makes the popup visible and starts slideIn again.
     */
    public Animation slideInAnimation, slideOutAnimation, popupOutAnimation;

    /**
     * A Handler built with no Looper argument binds to the looper of the thread that constructs
     * the fragment. Background threads post their results to it.
     */
    public final ResultHandler handler = new ResultHandler(PartnerListSelectFragment.this);
    public Runnable loadListTask, couponIssueTask;
    /**
     * Holds the most recent list-loading thread. loadCustomerList compares itself against this
     * field, so rows from an older, overtaken search are dropped.
     */
    public Thread loadListThread;

    /**
     * Serves two roles. It is the row shown in the popup, which the SMS, call and note buttons
     * use. During a gift batch it is the index where the next scan for a checked row begins.
     */
    public int selectedIndex = defaultIndex;

    /**
     * The clear button shows only while the name field holds text.
     */
    public TextWatcher nameWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
            if (ViewUtils.editTextMatches(nameEditText, "")) clearButton.setVisibility(View.GONE);
            else clearButton.setVisibility(View.VISIBLE);
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };

    /**
     * Single listener for every button. It dispatches by comparing view ids.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == searchButton.getId()) loadList();
            else if (v.getId() == clearButton.getId()) nameEditText.setText("");
            else if (v.getId() == selectAllButton.getId()) {
                // The tag toggles between 0 and 1 and starts at 0 in onCreateView. With tag 0,
                // every row is checked and the tag becomes 1. With tag 1, every row is unchecked
                // and the tag becomes 0.
                if ((Integer) selectAllButton.getTag() == 0) {
                    setAllSelected("1");
                    selectAllButton.setTag(1);
                } else {
                    setAllSelected("0");
                    selectAllButton.setTag(0);
                }
            } else if (v.getId() == cancelButton.getId()) {
                // An empty id string means no row is checked, so an alert is shown instead of a
                // confirm dialog.
                if (getSelectedIds(PartnerListSelectFragment.this).matches(""))
                    UiUtils.showAlertDialogRes(R.string.DIALOG_MESSAGE_841, args.getString("MenuTitle"), activity, args.getString("MenuColor"));
                else {
                    // The last constructor argument comes back as ctl in confirmListener.onResult.
                    // ListKind "신청" gives 0 (reject) and "승인" gives 1 (cancel). Any other ListKind
                    // opens no dialog.
                    if (args.getString("ListKind").matches("신청"))
                        new TaggedConfirmDialog(activity, "선택한 내역을 거절처리합니다.\n진행하시겠습니까?", args.getString("MenuTitle"), args.getString("MenuColor"), 0).callback = confirmListener;
                    else if (args.getString("ListKind").matches("승인"))
                        new TaggedConfirmDialog(activity, "선택한 내역을 취소처리합니다.\n진행하시겠습니까?", args.getString("MenuTitle"), args.getString("MenuColor"), 1).callback = confirmListener;
                }
            } else if (v.getId() == confirmButton.getId()) {
                // Confirm passes ctl 2 (approve). In an approved list this button is hidden.
                if (getSelectedIds(PartnerListSelectFragment.this).matches(""))
                    UiUtils.showAlertDialogRes(R.string.DIALOG_MESSAGE_841, args.getString("MenuTitle"), activity, args.getString("MenuColor"));
                else
                    new TaggedConfirmDialog(activity, "선택한 내역을 승인합니다.\n진행하시겠습니까?", args.getString("MenuTitle"), args.getString("MenuColor"), 2).callback = confirmListener;
            } else if (v.getId() == closeButton.getId()) {
                // The slide-out animation starts, but the popup is set GONE straight away in the
                // same step.
                popupLayout.startAnimation(slideOutAnimation);
                popupLayout.setVisibility(View.GONE);
            } else if (v.getId() == smsButton.getId())
                openMessageList(PartnerListSelectFragment.this, "SMS");
            else if (v.getId() == telButton.getId())
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + listAdapter.getPartnerItem(selectedIndex).mobileNo)));
            else if (v.getId() == tagButton.getId())
                openMessageList(PartnerListSelectFragment.this, "NOTE");
        }
    };

    /**
     * Runs only when the user confirmed. It maps ctl 0, 1 and 2 to JobGbn values for reject,
     * cancel and approve. GoodGbn values other than "동부" and "선물" do nothing.
     */
    public TaggedConfirmDialog.ConfirmCallback confirmListener = new TaggedConfirmDialog.ConfirmCallback() {
        public void onResult(Boolean confirm, int ctl) {
            if (confirm) {
                if (args.getString("GoodGbn").matches("동부")) {
                    if (ctl == 0) args.putString("JobGbn", "거절");
                    else if (ctl == 1) args.putString("JobGbn", "취소");
                    else if (ctl == 2) args.putString("JobGbn", "승인");
                    // The checked goodUseIds joined by commas. For example, checked rows 11 and 13
                    // give "11,13".
                    String customerIds = getSelectedIds(PartnerListSelectFragment.this);
                    if (!customerIds.matches("")) {
                        // The request body is the session prefix, then JobGbn, then the id list,
                        // each followed by "|:|".
                        StringBuilder sb = new StringBuilder();
                        ViewUtils.appendInfoAndSuffix(session, sb, "|:|");
                        sb.append(args.getString("JobGbn"));
                        sb.append("|:|");
                        sb.append(customerIds);
                        sb.append("|:|");
                        new DongbuConfirmTask().execute("isp_PartnerDongbuConfirm", sb.toString());
                    }
                } else if (args.getString("GoodGbn").matches("선물")) {
                    // Reject makes no coupon call: the first checked row goes straight to
                    // isp_PartnerZalnoTraConfirm with an empty CouponID.
                    if (ctl == 0) {
                        // Reject gets no coupon, so CouponID stays empty for every row in the
                        // batch.
                        args.putString("JobGbn", "거절");
                        args.putString("CouponID", "");
                        // selectedIndex is reset before the scan and then set past the row just
                        // sent. For example, with rows 1 and 3 checked, row 1 is sent and
                        // selectedIndex becomes 2. After success, ConfirmQueueTask scans from 2
                        // and finds row 3.
                        selectedIndex = 0;
                        for (int idx = 0; idx < listAdapter.getCount(); idx++) {
                            if (listAdapter.getPartnerItem(idx).checked.matches("1")) {
                                StringBuilder sb = new StringBuilder();
                                ViewUtils.appendInfoAndSuffix(session, sb, "|:|");
                                sb.append(args.getString("JobGbn"));
                                sb.append("|:|");
                                sb.append(listAdapter.getPartnerItem(idx).goodUseId);
                                sb.append("|:|");
                                sb.append(args.getString("CouponID"));
                                sb.append("|:|");
                                new ConfirmQueueTask().execute("isp_PartnerZalnoTraConfirm", sb.toString());
                                selectedIndex = idx + 1;
                                break;
                            }
                        }
                    } else if (ctl == 1) {
                        // Cancel sends each checked row through couponCancel first. The handler
                        // then confirms that row with the CouponID taken from the reply.
                        args.putString("JobGbn", "취소");
                        args.putString("CouponID", "");
                        selectedIndex = 0;
                        for (int idx = 0; idx < listAdapter.getCount(); idx++) {
                            if (listAdapter.getPartnerItem(idx).checked.matches("1")) {
                                // Runs on a worker thread. The handler continues the chain with
                                // arg2 = 2.
                                startCouponIssue(idx);
                                // The next scan in ConfirmQueueTask starts after this row.
                                selectedIndex = idx + 1;
                                break;
                            }
                        }
                    } else if (ctl == 2) {
                        // Approval starts with isp_PartnerPointCheck over all checked ids;
                        // Coupons are issued only after
                        // ConfirmQueueTask sees success and scans from selectedIndex 0.
                        args.putString("JobGbn", "승인");
                        // CouponID is cleared, and selectedIndex 0 makes the first scan after the
                        // point check begin at row 0.
                        args.putString("CouponID", "");
                        selectedIndex = 0;
                        String selectedIds = getSelectedIds(PartnerListSelectFragment.this);
                        if (!selectedIds.matches("")) {
                            StringBuilder sb = new StringBuilder();
                            ViewUtils.appendInfoAndSuffix(session, sb, "|:|");
                            // Unlike the other requests, this one puts GoodGbn in the second
                            // field, not JobGbn.
                            sb.append(args.getString("GoodGbn"));
                            sb.append("|:|");
                            sb.append(selectedIds);
                            sb.append("|:|");
                            new ConfirmQueueTask().execute("isp_PartnerPointCheck", sb.toString());
                        }
                    }
                }
            }
        }

        public void onClose() {
        }
    };

    /**
     * The adapter gets this callback. Through it, the adapter reaches this fragment.
     */
    public PartnerRowAdapter.RowCallback adapterListener = new PhotoClickCallback(this);

    /**
     * Row callback that carries its fragment; the adapter reads the fragment from it to open the
     * detail popup.
     */
    public static class PhotoClickCallback implements PartnerRowAdapter.RowCallback {
        /**
         * The fragment the adapter uses to open the detail popup.
         */
        public final PartnerListSelectFragment fragment;

        public PhotoClickCallback(PartnerListSelectFragment fragment) {
            this.fragment = fragment;
        }
    }

    /**
     * Binds every view and wires the listeners. It reads args, so it relies on onCreate having set
     * them, and it needs a ListKind entry.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ko_partnerlistselectfragment, container, false);
        activity = (AppCompatActivity) getActivity();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        session = new PrefsStore(activity.getApplicationContext());
        // Clears the shared progress dialog reference. onResume loads the list only when
        // UiUtils.isProgressNull() reports true.
        UiUtils.progressDialog = null;

        selectAllButton = view.findViewById(R.id.imagebutton_PartnerListSelectFragment_SelectAll);
        nameEditText = view.findViewById(R.id.edittext_PartnerListSelectFragment_Name);
        nameEditText.addTextChangedListener(nameWatcher);
        clearButton = view.findViewById(R.id.imagebutton_PartnerListSelectFragment_Clear);
        searchButton = view.findViewById(R.id.imagebutton_PartnerListSelectFragment_Search);
        ViewUtils.setImageButtonBackgroundFromBundle(args, "MenuColor", searchButton);
        selectAllButton.setOnClickListener(clickListener);
        clearButton.setOnClickListener(clickListener);
        searchButton.setOnClickListener(clickListener);
        // onClick casts this tag to Integer, so it must be set before the first click.
        selectAllButton.setTag(0);
        listView = view.findViewById(R.id.singlelist);
        listAdapter = new PartnerRowAdapter(getActivity());
        listAdapter.rowCallback = adapterListener;
        // A row tap opens the history screen. Checking a row is handled inside the adapter, not
        // here.
        listView.setOnItemClickListener(   new HistoryItemClickListener());
        LayoutInflater blankinflater = getActivity().getLayoutInflater();
        final View listFooterView = blankinflater.inflate(R.layout.co_listfooterblank, null);
        // The footer adds one list position past the data rows. HistoryItemClickListener ignores
        // that position.
        listView.addFooterView(listFooterView);
        cancelButton = view.findViewById(R.id.button_PartnerListSelectFragment_Cancel);
        confirmButton = view.findViewById(R.id.button_PartnerListSelectFragment_Confirm);
        cancelButton.setOnClickListener(clickListener);
        confirmButton.setOnClickListener(clickListener);
        // An approved list offers only cancel, so ctl 1 is the only action that list can send.
        if (args.getString("ListKind").matches("승인")) {
            cancelButton.setText("취소");
            confirmButton.setVisibility(View.GONE);
        }

        popupLayout = view.findViewById(R.id.linearlayout_PopupFragment_Popup);
        photoView = view.findViewById(R.id.imageview_PopupFragment_Photo);
        memberKindText = view.findViewById(R.id.textview_PopupFragment_MemberKind);
        regiNameText = view.findViewById(R.id.textview_PopupFragment_RegiName);
        mobileNoText = view.findViewById(R.id.textview_PopupFragment_MobileNo);
        areaText = view.findViewById(R.id.textview_PopupFragment_Area);
        shopNameText = view.findViewById(R.id.textview_PopupFragment_ShopName);
        emailText = view.findViewById(R.id.textview_PopupFragment_EMail);
        smsButton = view.findViewById(R.id.button_PopupFragment_SMS);
        telButton = view.findViewById(R.id.button_PopupFragment_Tel);
        tagButton = view.findViewById(R.id.button_PopupFragment_Tag);
        closeButton = view.findViewById(R.id.imagebutton_PopupFragment_Close);
        closeButton.setOnClickListener(clickListener);
        smsButton.setOnClickListener(clickListener);
        telButton.setOnClickListener(clickListener);
        tagButton.setOnClickListener(clickListener);
        slideInAnimation = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.slide_bottomin);
        slideInAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                // Reads selectedIndex when the animation starts, so the popup shows whichever row
                // was selected last.
                PartnerRowAdapter.PartnerRow rowItem = listAdapter.getPartnerItem(selectedIndex);
                photoView.setImageBitmap(rowItem.photo);
                memberKindText.setText(rowItem.memberKind);
                regiNameText.setText(rowItem.regiName);
                mobileNoText.setText(rowItem.mobileNo);
                // A non-empty calvovioName takes precedence. Otherwise city "A" and area "B" show as
                // "A / B".
                if (rowItem.calvovioName.matches(""))
                    areaText.setText(rowItem.city + " / " + rowItem.area);
                else areaText.setText(rowItem.calvovioName);
                shopNameText.setText(rowItem.shopName);
                emailText.setText(rowItem.email);
            }

            public void onAnimationEnd(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }
        });
        slideOutAnimation = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.slide_bottomout);
        // A second slide-out animation. When it ends, the popup is shown again and refilled from
        // the current selectedIndex.
        popupOutAnimation = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.slide_bottomout);
        popupOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                popupLayout.setVisibility(View.VISIBLE);
                popupLayout.startAnimation(slideInAnimation);
            }

            public void onAnimationRepeat(Animation animation) {
            }
        });
        return view;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before onCreateView. It swaps the placeholder Bundle for the arguments supplied to
        // the fragment.
        args = this.getArguments();
    }

    public void onResume() {
        // Reloads on every resume unless a progress dialog is active, so lists refresh after
        // returning from detail screens.
        if (UiUtils.isProgressNull()) loadList();
        super.onResume();
    }

    public void onDetach() {
        super.onDetach();
    }

    /**
     * Copies the menu arguments and the popup row's contact fields into extras and opens
     * MessageList. The tag sets both the title and MsgType ("SMS" or "NOTE").
     */
    public static void openMessageList(PartnerListSelectFragment partnerListSelectFragment, String tag) {
        // Uses the row at selectedIndex, the same row the popup shows.
        PartnerRowAdapter.PartnerRow rowItem = partnerListSelectFragment.listAdapter.getPartnerItem(partnerListSelectFragment.selectedIndex);
        Bundle bundle = new Bundle();
        UiUtils.copyMenuArgs(bundle, partnerListSelectFragment.args);
        if (tag.matches("SMS")) bundle.putString("MenuTitle", "문자보내기");
        else if (tag.matches("NOTE")) bundle.putString("MenuTitle", "쪽지보내기");

        bundle.putString("MessageIdx", rowItem.mobileIdx);
        bundle.putString("MsgType", tag);
        bundle.putString("ListTitle", rowItem.title);
        bundle.putString("PopupMemberKind", rowItem.memberKind);
        bundle.putString("PopupRegiName", rowItem.regiName);
        bundle.putString("PopupMobileNo", rowItem.mobileNo);
        bundle.putString("PopupCity", rowItem.city);
        bundle.putString("PopupArea", rowItem.area);
        bundle.putString("PopupCalvovioName", rowItem.calvovioName);
        bundle.putString("PopupShopName", rowItem.shopName);
        bundle.putString("PopupEmail", rowItem.email);
        bundle.putString("PopupImgURL", rowItem.imageUrl);
        Intent intent = new Intent(partnerListSelectFragment.getActivity(), MessageList.class);
        intent.putExtras(bundle);
        partnerListSelectFragment.startActivity(intent);
    }

    /**
     * A WeakReference lets the fragment be collected while messages are still queued. Messages
     * that arrive after that are dropped.
     */
    public static class ResultHandler extends Handler {
        public final WeakReference<PartnerListSelectFragment> fragmentRef;

        public ResultHandler(PartnerListSelectFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        // arg2: 1 = customer list loaded, 2 = coupon issue/cancel finished (arg1 = row index)
        public void handleMessage(Message msg) {
            PartnerListSelectFragment fragment = fragmentRef.get();
            if (fragment == null) return;
            // Every result message closes the progress dialog first.
            UiUtils.dismissProgressDelayed();
            // arg2 = 1 is a list load, where arg1 is the row count or -1.
            if (msg.arg2 == 1) {
                // The rows posted by loadCustomerList go onto this handler's queue before the
                // worker sends this message, so they are in items by now. A positive count
                // reattaches the adapter that loadList detached and refreshes it.
                if (msg.arg1 >= 0) {
                    if (msg.arg1 == 0) fragment.listAdapter.clearItems();
                    else {
                        fragment.listView.setAdapter(fragment.listAdapter);
                        fragment.listAdapter.notifyDataSetChanged();
                    }
                } else {
                    fragment.listAdapter.clearItems();
                    Toast.makeText(fragment.activity, R.string.DIALOG_MESSAGE_901, Toast.LENGTH_LONG).show();
                }
            } else if (msg.arg2 == 2) {
                // issueCoupon has already stored CouponID. The row is confirmed with it, and
                // ConfirmQueueTask then resumes scanning from selectedIndex.
                if (msg.arg1 >= 0) {
                    StringBuilder sb = new StringBuilder();
                    ViewUtils.appendInfoAndSuffix(fragment.session, sb, "|:|");
                    sb.append(fragment.args.getString("JobGbn"));
                    sb.append("|:|");
                    sb.append(fragment.listAdapter.getPartnerItem(msg.arg1).goodUseId);
                    sb.append("|:|");
                    sb.append(fragment.args.getString("CouponID"));
                    sb.append("|:|");
                    fragment.new ConfirmQueueTask().execute("isp_PartnerZalnoTraConfirm", sb.toString());
                } else {
                    // ErrMsg set by issueCoupon is shown if present. Otherwise a generic message
                    // is shown.
                    if (!fragment.args.getString("ErrMsg", "").matches(""))
                        Toast.makeText(fragment.activity, fragment.args.getString("ErrMsg"), Toast.LENGTH_LONG).show();
                    else
                        Toast.makeText(fragment.activity, R.string.DIALOG_MESSAGE_901, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Sends a single confirm for all checked ids. The result is the server errcode, or -1 when the
     * call fails or a success reply carries no rows.
     */
    public class DongbuConfirmTask extends AsyncTask<String, Void, Integer> {
        public void onPreExecute() {
            UiUtils.showProgress(activity);
            super.onPreExecute();
        }

        public Integer doInBackground(String... strings) {
            Integer result = -1;
            try {
                JSONObject jsObject = ApiClient.fetchJsonObject(ApiClient.buildMobileUri(activity, strings[0], strings[1]));
                // An errcode of "0" with an empty or absent rss array gives -1. Otherwise errmsg
                // is kept in ErrMsg and errcode is parsed. For example, " 5 " gives 5, while a
                // non-numeric code throws, is caught, and leaves -1.
                if (jsObject.getString("errcode").trim().matches("0")) {
                    JSONArray jsArray = ApiClient.extractRssArray(jsObject);
                    if (jsArray == null || jsArray.length() == 0) return -1;
                }
                args.putString("ErrMsg", jsObject.getString("errmsg"));
                result = Integer.valueOf(jsObject.getString("errcode").trim());
            } catch (Exception ignored) {
            }
            return result;
        }

        public void onPostExecute(Integer result) {
            UiUtils.dismissProgressDelayed();
            InputMethodManager mgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides the keyboard through ViewUtils.hideKeyboardAndReturn. A negative return shows
            // the generic alert. Otherwise result 0 refreshes the host, and any other code shows
            // the server message.
            if (ViewUtils.hideKeyboardAndReturn(nameEditText, mgr, 0, result) < 0)
                UiUtils.showAlertDialogRes(R.string.DIALOG_MESSAGE_901, args.getString("MenuTitle"), activity, args.getString("MenuColor"));
            else {
                if (result == 0) {
                    // Only PartnerConfirm and PartnerRequest hosts are refreshed. Any other host
                    // just keeps the current list.
                    if (activity instanceof PartnerConfirm)
                        ((PartnerConfirm) activity).refreshContent();
                    else if (activity instanceof PartnerRequest)
                        ((PartnerRequest) activity).refreshContent();
                } else {
                    UiUtils.showAlertDialog(args.getString("ErrMsg"), args.getString("MenuTitle"), activity, args.getString("MenuColor"));
                }
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Used both for isp_PartnerPointCheck and for each row's isp_PartnerZalnoTraConfirm. Each
     * successful run starts the next step of the gift batch.
     */
    public class ConfirmQueueTask extends AsyncTask<String, Void, Integer> {
        public void onPreExecute() {
            UiUtils.showProgress(activity);
            super.onPreExecute();
        }

        /**
         * Same reply handling as DongbuConfirmTask: errcode as an integer, or -1 for an empty
         * success reply or an exception.
         */
        public Integer doInBackground(String... strings) {
            Integer result = -1;
            try {
                JSONObject jsObject = ApiClient.fetchJsonObject(ApiClient.buildMobileUri(activity, strings[0], strings[1]));
                if (jsObject.getString("errcode").trim().matches("0")) {
                    JSONArray jsArray = ApiClient.extractRssArray(jsObject);
                    if (jsArray == null || jsArray.length() == 0) return -1;
                }
                args.putString("ErrMsg", jsObject.getString("errmsg"));
                result = Integer.valueOf(jsObject.getString("errcode").trim());
            } catch (Exception ignored) {
            }
            return result;
        }

        public void onPostExecute(Integer result) {
            UiUtils.dismissProgressDelayed();
            InputMethodManager mgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (ViewUtils.hideKeyboardAndReturn(nameEditText, mgr, 0, result) < 0)
                UiUtils.showAlertDialogRes(R.string.DIALOG_MESSAGE_901, args.getString("MenuTitle"), activity, args.getString("MenuColor"));
            else {
                if (result == 0) {
                    // When selectedIndex has passed the last row, the batch is finished and only a
                    // refresh remains.
                    if (selectedIndex < listAdapter.getCount()) {
                        // Continue with the next checked row; refresh once none is left
                        Boolean done = true;
                        // Scans forward from the cursor for the next checked row. For example,
                        // with 4 rows, selectedIndex 2 and only row 3 checked, row 3 is processed
                        // and selectedIndex becomes 4. The next success then refreshes.
                        for (int idx = selectedIndex; idx < listAdapter.getCount(); idx++) {
                            if (listAdapter.getPartnerItem(idx).checked.matches("1")) {
                                // A reject row is confirmed directly. Approve and cancel rows need
                                // their coupon call first, and the handler then sends the confirm.
                                if (args.getString("JobGbn").matches("거절")) {
                                    StringBuilder sb = new StringBuilder();
                                    ViewUtils.appendInfoAndSuffix(session, sb, "|:|");
                                    sb.append(args.getString("JobGbn"));
                                    sb.append("|:|");
                                    sb.append(listAdapter.getPartnerItem(idx).goodUseId);
                                    sb.append("|:|");
                                    sb.append(args.getString("CouponID"));
                                    sb.append("|:|");
                                    new ConfirmQueueTask().execute("isp_PartnerZalnoTraConfirm", sb.toString());
                                } else if (args.getString("JobGbn").matches("승인") || args.getString("JobGbn").matches("취소")) {
                                    startCouponIssue(idx);
                                }
                                selectedIndex = idx + 1;
                                done = false;
                                break;
                            }
                        }
                        // No checked row was left from the cursor onward, so the host is
                        // refreshed.
                        if (done) {
                            if (activity instanceof PartnerConfirm)
                                ((PartnerConfirm) activity).refreshContent();
                            else if (activity instanceof PartnerRequest)
                                ((PartnerRequest) activity).refreshContent();
                        }
                    } else {
                        if (activity instanceof PartnerConfirm)
                            ((PartnerConfirm) activity).refreshContent();
                        else if (activity instanceof PartnerRequest)
                            ((PartnerRequest) activity).refreshContent();
                    }
                } else {
                    // Any non-zero errcode stops the batch here. Rows after the cursor are not
                    // sent.
                    UiUtils.showAlertDialog(args.getString("ErrMsg"), args.getString("MenuTitle"), activity, args.getString("MenuColor"));
                }
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Opens MyKBHistory for the tapped row's recipient, carrying its toTitle and toMobileIdx.
     */
    public class HistoryItemClickListener implements AdapterView.OnItemClickListener {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Positions at or past the data size belong to the footer and are ignored.
            if (position >= listAdapter.items.size()) return;
            Bundle bundle = new Bundle();
            UiUtils.copyMenuArgs(bundle, args);
            bundle.putString("MenuTitle", "History");
            bundle.putString("ToTitle", listAdapter.items.get(position).toTitle);
            bundle.putString("ToMobileIdx", listAdapter.items.get(position).toMobileIdx);
            Intent intent = new Intent(getActivity(), MyKBHistory.class);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    /**
     * Runs issueCoupon off the main thread and posts arg2 = 2. arg1 is the row index, or -1 for
     * an empty reply or on failure. The progress dialog is skipped while the activity is
     * finishing.
     */
    public void startCouponIssue(final int index) {
        // The progress dialog is not shown while the activity is finishing. The handler still
        // dismisses it when the result arrives.
        if (!activity.isFinishing()) UiUtils.showProgress(activity);
        couponIssueTask = new Runnable() {
            public void run() {
                int result;
                try {
                    // Any exception from issueCoupon, including runtime ones, becomes an arg1 of
                    // -1 message so the handler can report it.
                    result = issueCoupon(PartnerListSelectFragment.this, index);
                } catch (Exception e) {
                    Message msg = Message.obtain();
                    msg.arg1 = -1;
                    msg.arg2 = 2;
                    msg.obj = e.getMessage();
                    handler.sendMessage(msg);
                    return;
                }
                Message msg = Message.obtain();
                msg.arg1 = result;
                msg.arg2 = 2;
                handler.sendMessage(msg);
            }
        };
        new Thread(null, couponIssueTask, "viewCouponIssue_Background").start();
    }


    /**
     * Detaches and clears the list before the fetch so old rows do not show during the search. The
     * new thread is stored in loadListThread before it can post rows, so only its rows are
     * accepted. The handler dismisses the progress dialog shown here.
     */
    public void loadList() {
        listView.setAdapter(null);
        listAdapter.clearItems();
        loadListTask = new Runnable() {
            public void run() {
                int result;
                try {
                    result = loadCustomerList(PartnerListSelectFragment.this);
                } catch (Exception e) {
                    Message msg = Message.obtain();
                    msg.arg1 = -1;
                    msg.arg2 = 1;
                    msg.obj = e.getMessage();
                    handler.sendMessage(msg);
                    return;
                }
                Message msg = Message.obtain();
                msg.arg1 = result;
                msg.arg2 = 1;
                handler.sendMessage(msg);
            }
        };
        loadListThread = new Thread(null, loadListTask, "viewCustomerList_Background");
        loadListThread.start();
        UiUtils.showProgress(activity);
    }


    // Returns the processed row index on success, -1 for an empty result or on error
    public static int issueCoupon(PartnerListSelectFragment partnerListSelectFragment, int position) {
        // Returns the row index unchanged when the call succeeds.
        int result = position;
        try {
            String pathAndQuery = "ZalnoTra/couponIssue.aspx";
            // Raw list of name/value pairs. With a JobGbn other than approve or cancel it stays
            // empty, and the request is still sent.
            List params = new ArrayList();

            if (partnerListSelectFragment.args.getString("JobGbn").matches("승인")) {
                params.add(new BasicNameValuePair("ecd",                        "couponIssue"           ));
                params.add(new BasicNameValuePair("CmpCode",                    "YOUR_CMP_CODE"         ));
                params.add(new BasicNameValuePair("Issu_Req_Val",               partnerListSelectFragment.listAdapter.items.get(position).itemCode      ));
                params.add(new BasicNameValuePair("Clico_Issu_Paym_No",         partnerListSelectFragment.listAdapter.items.get(position).orderNo       ));
                // The payment sequence is fixed at "1", and the send date field is left empty.
                params.add(new BasicNameValuePair("Clico_Issu_Paym_Seq",        "1"                     ));
                // goodCnt is already a String, so String.valueOf passes the text through
                // unchanged.
                params.add(new BasicNameValuePair("Cre_Cnt",         String.valueOf(partnerListSelectFragment.listAdapter.items.get(position).goodCnt)));
                params.add(new BasicNameValuePair("Cust_No",                    partnerListSelectFragment.session.getCustNo()   ));
                // The receiver is the row's custHand and the sender is its mobileNo.
                params.add(new BasicNameValuePair("Rcvr_Telno",                 partnerListSelectFragment.listAdapter.items.get(position).custHand      ));
                params.add(new BasicNameValuePair("Sndr_Telno",                 partnerListSelectFragment.listAdapter.items.get(position).mobileNo      ));
                params.add(new BasicNameValuePair("Title",                      partnerListSelectFragment.listAdapter.items.get(position).regiName + "님이 보낸 모바일 쿠폰"  ));
                params.add(new BasicNameValuePair("Body_Top_Add_Msg",           partnerListSelectFragment.listAdapter.items.get(position).useMessage    ));
                params.add(new BasicNameValuePair("Send_Req_Dt",                ""                      ));
            } else if (partnerListSelectFragment.args.getString("JobGbn").matches("취소")) {
                params.add(new BasicNameValuePair("ecd",                        "couponCancel"          ));
                params.add(new BasicNameValuePair("CmpCode",                    "YOUR_CMP_CODE"         ));
                params.add(new BasicNameValuePair("Issu_Req_Val",               partnerListSelectFragment.listAdapter.items.get(position).itemCode      ));
                // Cancel identifies the coupon by the couponId the list load stored on the row.
                params.add(new BasicNameValuePair("Cupn_No",                    partnerListSelectFragment.listAdapter.items.get(position).couponId      ));
            }

            JSONObject jsObject = ApiClient.fetchJsonObject(ApiClient.buildHttpsUri("netraapi.g72.biz", pathAndQuery, params));
            // This service uses "00000" as its success code, unlike the "0" checked on the
            // procedure calls.
            if (ViewUtils.jsonValueMatches(jsObject,"errcode","00000")) {
                JSONArray jsArray = ApiClient.extractRssArray(jsObject);
                if (jsArray == null || jsArray.length() == 0) {
                    return -1;
                } else {
                    // Only the first rss entry is read. Approve stores its coupons value and
                    // cancel stores its encout value in CouponID for the confirm call that
                    // follows.
                    JSONObject jsItem = jsArray.getJSONObject(0);
                    if (partnerListSelectFragment.args.getString("JobGbn").matches("승인"))
                        partnerListSelectFragment.args.putString("CouponID", jsItem.getString("coupons").trim());
                    else if (partnerListSelectFragment.args.getString("JobGbn").matches("취소"))
                        partnerListSelectFragment.args.putString("CouponID", jsItem.getString("encout").trim());
                }
            } else {
                // Keeps the server message in ErrMsg so the handler can show it.
                partnerListSelectFragment.args.putString("ErrMsg", jsObject.getString("errmsg").trim());
                return -1;
            }
        } catch (JSONException e) {
            return -1;
        }
        return result;
    }

    /**
     * Reads the rows on the calling background thread and adds them to listAdapter.items on the
     * main thread. Returns the row count, 0 when empty, or -1 when errcode is not "0". A
     * JSONException propagates, and loadList reports it as -1.
     */
    public static int loadCustomerList(PartnerListSelectFragment partnerListSelectFragment) throws JSONException {
        // Runs on the loader thread. The request sends the session prefix, GoodGbn, ListKind and
        // the current search text, each followed by "|:|".
        int result = 0;
        String pathAndQuery = "";
        StringBuilder sb = new StringBuilder();

        ViewUtils.appendInfoAndSuffix(partnerListSelectFragment.session, sb, "|:|");
        ViewUtils.appendBundleString(partnerListSelectFragment.args, "GoodGbn", sb, "|:|");
        ViewUtils.appendBundleString(partnerListSelectFragment.args, "ListKind", sb, "|:|");
        ViewUtils.appendEditTextValue(partnerListSelectFragment.nameEditText, sb, "|:|");
        pathAndQuery = "isp_PartnerReqList";
        JSONObject jsObject = ApiClient.fetchJsonObject(ApiClient.buildMobileUri(partnerListSelectFragment.activity, pathAndQuery, sb.toString()));
        if (ViewUtils.jsonValueMatches(jsObject,"errcode","0")) {
            JSONArray jsArray = ApiClient.extractRssArray(jsObject);
            if (jsArray == null || jsArray.length() == 0) result = 0;
            else {
                final List<PartnerRowAdapter.PartnerRow> rows = new ArrayList<PartnerRowAdapter.PartnerRow>();
                for (int i = 0; i < jsArray.length(); i++) {
                    JSONObject jsItem = jsArray.getJSONObject(i);
                    // PartnerRow is an inner class of the adapter, so each row is created through
                    // the adapter instance.
                    PartnerRowAdapter.PartnerRow rowItem = partnerListSelectFragment.listAdapter.new PartnerRow();
                    rowItem.goodUseId = jsItem.getString("gooduseid").trim();
                    rowItem.mobileIdx = jsItem.getString("mobileidx").trim();
                    rowItem.title = jsItem.getString("title").trim();
                    rowItem.line1 = jsItem.getString("line1").trim();
                    rowItem.line2 = jsItem.getString("line2").trim();
                    rowItem.imageUrl = jsItem.getString("imgurl").trim();
                    rowItem.regiName = jsItem.getString("reginame").trim();
                    rowItem.mobileNo = jsItem.getString("mobileno").trim();
                    rowItem.city = jsItem.getString("city").trim();
                    rowItem.area = jsItem.getString("area").trim();
                    rowItem.calvovioName = jsItem.getString("danjiname").trim();
                    rowItem.shopName = ViewUtils.getTrimmedJsonValue(jsItem,"shopno","shopname");
                    rowItem.email = jsItem.getString("email").trim();
                    rowItem.memberKind = jsItem.getString("memberkindname").trim();
                    rowItem.toMobileIdx = jsItem.getString("tomobileidx").trim();
                    rowItem.toTitle = jsItem.getString("totitle").trim();
                    // A row starts unchecked. Checked rows hold "1", which getSelectedIds and the
                    // batch scans look for.
                    rowItem.checked = "";

                    // Coupon fields are read only for gift lists. issueCoupon needs them for both
                    // approve and cancel.
                    if (partnerListSelectFragment.args.getString("GoodGbn").matches("선물")) {
                        rowItem.couponId = jsItem.getString("couponid").trim();
                        rowItem.itemCode = jsItem.getString("itemcode").trim();
                        rowItem.orderNo = jsItem.getString("orderno").trim();
                        rowItem.goodCnt = jsItem.getString("goodcnt").trim();
                        rowItem.custHand = jsItem.getString("custhand").trim();
                        rowItem.useMessage = jsItem.getString("usemessage").trim();
                    }

                    rows.add(rowItem);
                }
                // Rows are added on the main thread, and only for the latest search.
                final Thread worker = Thread.currentThread();
                partnerListSelectFragment.handler.post(new Runnable() {
                    public void run() {
                        if (partnerListSelectFragment.loadListThread == worker) partnerListSelectFragment.listAdapter.items.addAll(rows);
                    }
                });
                // Returns the reply's row count even when the rows are discarded as outdated.
                result = jsArray.length();
            }
        } else {
            // Shows the server's errmsg and reports -1, which the handler turns into an empty list
            // and a toast.
            ViewUtils.showTrimmedJsonToast(jsObject,"errmsg",partnerListSelectFragment.activity,Toast.LENGTH_LONG);
            return -1;
        }
        return result;
    }

    /**
     * Writes the same check value into every row, then redraws the list.
     */
    public void setAllSelected(String check) {
        for (int idx = 0; idx < listAdapter.getCount(); idx++) listAdapter.getPartnerItem(idx).checked = check;
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Joins the goodUseIds of rows checked with "1", separated by commas. For example, rows 7, 8
     * and 9 with 7 and 9 checked give "7,9". No checked rows give "".
     */
    public static String getSelectedIds(PartnerListSelectFragment partnerListSelectFragment) {
        String ids = "";
        for (int idx = 0; idx < partnerListSelectFragment.listAdapter.getCount(); idx++) {
            if (partnerListSelectFragment.listAdapter.getPartnerItem(idx).checked.matches("1")) {
                // The first id is taken as is, so no comma comes before it.
                if (ids.matches(""))
                    ids = partnerListSelectFragment.listAdapter.getPartnerItem(idx).goodUseId;
                else
                    ids = ViewUtils.buildTwoStrings(ids, ",").append(partnerListSelectFragment.listAdapter.getPartnerItem(idx).goodUseId).toString();
            }
        }
        return ids;
    }
}
