/*
 * Shows a conversation-style list of messages for one MessageIdx and message type, with a compose
 * bar, a selection bar for deleting, and a slide-up profile popup. Loading runs on a worker
 * thread: reloadList detaches and clears the adapter, loadMessages fetches isp_MessageTalkList and
 * fills the adapter with day headers and sent or received rows, and UiHandler receives the count
 * on its looper thread to pick the photo, reattach the list and scroll to the end. Sending goes
 * through SaveTask and reloads on success; deleting goes through a confirmation dialog and
 * DeleteTask, which sends one request per item flagged "1" and then animates those rows out. The
 * args Bundle is shared state: it supplies MsgType, MessageIdx, colors, titles and popup fields,
 * and tasks write results back into it.
 */
package app.mitavo;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.systemmore.MessageList;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.net2.ApiClient;
import app.ui.TaggedConfirmDialog;
import app.ui.PrefsStore;
import app.ui.UiUtils;
import androidx.appcompat.app.AppCompatActivity;
import app.image.ImageDownloader;

import static app.json.ViewUtils.appendBundleString;
import static app.json.ViewUtils.appendBundleValue;
import static app.json.ViewUtils.appendBundleValueWithSuffix;
import static app.json.ViewUtils.appendEditTextValue;
import static app.json.ViewUtils.appendInfoAndSuffix;
import static app.json.ViewUtils.appendTwoAndGet;
import static app.json.ViewUtils.editTextMatches;
import static app.json.ViewUtils.hideKeyboardAndReturn;
import static app.json.ViewUtils.jsonValueMatches;
import static app.json.ViewUtils.setButtonBackgroundFromBundle;
import static app.json.ViewUtils.setTextColorFromBundle;
import static app.json.ViewUtils.showTrimmedJsonToast;
import static app.json.ViewUtils.storeEditTextValue;

/**
 * Must be created with an arguments Bundle that holds MsgType, since onCreate replaces args with
 * getArguments() and onCreateView, setMsgType and showPopup all call matches on that value.
 */
public class MessageListFragment extends Fragment
{
    public static final int DEFAULT_VALUE = 0;
    /**
     * Created along with the fragment and holding it only weakly; the load worker posts its result
     * here so list and adapter updates happen on the handler's looper thread rather than on the
     * worker.
     */
    public final MessageListFragment.UiHandler uiHandler =
            new MessageListFragment.UiHandler(this);
    /**
     * Host activity, cast once in onCreateView and then used as the context for requests, toasts,
     * dialogs and the input method service.
     */
    public AppCompatActivity activity;
    /**
     * Starts as an empty Bundle but is replaced in onCreate by the fragment arguments; setMsgType,
     * SaveTask and the popup all read and write this same Bundle, so values such as MsgType,
     * FromHand and Msg persist across reloads.
     */
    public Bundle args = new Bundle();
    /**
     * Built in onCreateView; its member data leads every request parameter string, and its member
     * kind decides what the SMS button does.
     */
    public PrefsStore memberInfo = null;
    public ListView listView;
    public MessageAdapter adapter;
    public Animation slideInAnimation;
    public Animation slideOutAnimation;
    /**
     * Loads the same slide-out resource as slideOutAnimation but calls showPopup when it ends, so
     * playing it on the popup slides it out and back in, refilling the fields through
     * slideInAnimation's start listener.
     */
    public Animation resetAnimation;
    public TextView titleView;
    public Button sendButton;
    public ImageButton sendExtButton;
    public EditText inputEditText;
    public LinearLayout bottomLayout;
    /**
     * Shown in place of bottomLayout while messages are being picked for deletion; toggleBottomBar
     * swaps the two.
     */
    public LinearLayout selectionBar; // 선택 액션바
    public Button cancelButton;
    public Button deleteButton;
    public LinearLayout popupLayout;
    public ImageView photoView;
    public TextView memberKindView;
    public TextView regiNameView;
    public TextView mobileNoView;
    public TextView areaView;
    public TextView shopNameView;
    public TextView emailView;
    public Button smsButton;
    public ImageButton closeButton;
    public Button telButton;
    public Button tagButton;
    /**
     * Replaced on each reloadList call with the runnable handed to the new worker thread.
     */
    public Runnable loadRunnable;

    /**
     * Only when msgType differs from the stored MsgType is it saved, the activity title changed
     * for SMS or NOTE, and the list reloaded; the popup is hidden in every case. For example,
     * calling it with "NOTE" while MsgType is "SMS" stores "NOTE", sets the note title and starts
     * a reload, while calling it again with "NOTE" only hides the popup. matches treats msgType as
     * a regular expression, which for plain words like these is an exact comparison.
     */
    public static void setMsgType(final MessageListFragment fragment, final String msgType)
    {
        if (!fragment.args.getString("MsgType").matches(msgType))
        {
            fragment.args.putString("MsgType", msgType);
            if (msgType.matches("SMS"))
            {
                ((MessageList) fragment.activity).setTitle("문자보내기");
            }
            else if (msgType.matches("NOTE"))
            {
                ((MessageList) fragment.activity).setTitle("쪽지보내기");
            }
            fragment.reloadList();
        }
        fragment.hidePopup();
    }

    /**
     * Runs on the reload worker thread and appends one adapter item per day change and per
     * non-empty sent or received message. Returns the number of rows read, which counts every row
     * even when it adds no message item, 0 when the response has no rows, and -1 after showing
     * errmsg when errcode is not "0". JSON and substring errors are not caught here and reach the
     * catch in reloadList.
     */
    public static int loadMessages(final MessageListFragment fragment)
            throws InterruptedException, JSONException
    {
        StringBuilder sb = new StringBuilder();
        // Parameter order is member info, MessageIdx, then MsgType, each joined by "|:|"; the last
        // helper returns the assembled string.
        appendInfoAndSuffix(fragment.memberInfo, sb, "|:|");
        appendBundleString(fragment.args, "MessageIdx", sb, "|:|");
        final String params =
                appendBundleValueWithSuffix(fragment.args, "MsgType", sb, "|:|");
        final String commandText = "isp_MessageTalkList";
        // buildMobileUri combines the activity, the command name and the parameter string into the
        // request URI; the fetch runs on the calling worker thread.
        final java.net.URI uri = ApiClient.buildMobileUri(fragment.activity, commandText, params);
        final JSONObject result = ApiClient.fetchJsonObject(uri);
        if (jsonValueMatches(result, "errcode", "0"))
        {
            // A missing or empty row array returns 0, so UiHandler clears the list instead of
            // reattaching it.
            final JSONArray rssArray = ApiClient.extractRssArray(result);
            if ((rssArray == null) || (rssArray.length() == 0))
            {
                return 0;
            }
            int _iFor = 0;
            // Starts empty so that the first non-empty messageday always produces a header.
            String iMessageDay = "";
            while (_iFor < rssArray.length())
            {
                final JSONObject rssJSONObject = rssArray.getJSONObject(_iFor);
                if (!rssJSONObject.getString("messageday").matches(iMessageDay))
                {
                    // A header item with empty fields is added each time messageday differs from
                    // the previous row, so rows must arrive grouped by day. An empty direction is
                    // what marks an item as a header elsewhere. A first row with an empty
                    // messageday gets no header, since "" matches "".
                    final MessageAdapter.MessageItem entry =
                            fragment.adapter.new MessageItem();
                    entry.direction = "";
                    entry.day = rssJSONObject.getString("messageday").trim();
                    entry.msgId = "";
                    entry.title = "";
                    entry.line1 = "";
                    entry.time = "";
                    entry.deleteChecked = "";
                    fragment.adapter.items.add(entry);
                    fragment.adapter.notifyDataSetChanged();
                    // The untrimmed value is kept for comparison while the header shows the
                    // trimmed one, so a later row whose day differs only by surrounding spaces
                    // still starts a new header.
                    iMessageDay = rssJSONObject.getString("messageday");
                }
                // sendmessage takes precedence: a row with both fields set becomes a Send item
                // only, and a row with neither adds no message item but still counts toward the
                // return value.
                if (!rssJSONObject.getString("sendmessage").matches(""))
                {
                    final MessageAdapter.MessageItem entry =
                            fragment.adapter.new MessageItem();
                    // The item fields carry message data: direction is "Send" or "Receive", msgId holds
                    // the msgid, time the time, and deleteChecked the checkdelete value, which is later
                    // reused as the selection flag.
                    entry.direction = "Send";
                    entry.day = "";
                    entry.msgId = rssJSONObject.getString("msgid").trim();
                    entry.title = rssJSONObject.getString("reginame").trim();
                    entry.line1 = rssJSONObject.getString("sendmessage").trim();
                    // substring(11, 19) drops the first 11 characters of the trimmed regidate and
                    // keeps the next 8, so a 19-character value ending in "12:34:56" yields
                    // "12:34:56"; a value shorter than 19 characters throws and the load reports
                    // -1.
                    entry.time =
                            rssJSONObject.getString("regidate").trim().substring(11, 19);
                    entry.deleteChecked = rssJSONObject.getString("checkdelete").trim();
                    fragment.adapter.items.add(entry);
                    fragment.adapter.notifyDataSetChanged();
                }
                else if (!rssJSONObject.getString("recvmessage").matches(""))
                {
                    final MessageAdapter.MessageItem entry =
                            fragment.adapter.new MessageItem();
                    entry.direction = "Receive";
                    entry.day = "";
                    entry.msgId = rssJSONObject.getString("msgid").trim();
                    entry.title = rssJSONObject.getString("reginame").trim();
                    entry.line1 = rssJSONObject.getString("recvmessage").trim();
                    entry.time =
                            rssJSONObject.getString("regidate").trim().substring(11, 19);
                    entry.deleteChecked = rssJSONObject.getString("checkdelete").trim();
                    fragment.adapter.items.add(entry);
                    fragment.adapter.notifyDataSetChanged();
                }
                _iFor++;
            }
            Thread.sleep(0);
            // At this point _iFor equals rssArray.length().
            return _iFor;
        }
        // -1 reaches UiHandler, which clears the list and shows its own failure toast as well as
        // this errmsg toast.
        showTrimmedJsonToast(result, "errmsg", fragment.activity, Toast.LENGTH_LONG);
        return -1;
    }

    // CONTEXTUAL ACTION BAR
    public void toggleBottomBar()
    {
        // Decides the direction from selectionBar's current visibility, so each call flips the
        // mode; the compose bar comes back only for types other than PUSH, matching the rule in
        // onCreateView.
        int i;
        if (selectionBar.getVisibility() == View.VISIBLE)
        {
            selectionBar.setVisibility(View.GONE);
            if (args.getString("MsgType").matches("PUSH"))
            {
                bottomLayout.setVisibility(View.GONE);
            }
            else
            {
                bottomLayout.setVisibility(View.VISIBLE);
            }

            // Leaving selection mode blanks deleteChecked on every item, dropping the checkdelete
            // values loaded from the server.
            i = 0;
            while (i < adapter.getCount())
            {
                adapter.getMessageAt(i).deleteChecked = "";
                i++;
            }
        }
        else
        {
            // Entering selection replaces the compose bar with the Cancel and Delete bar.
            selectionBar.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.GONE);

            i = 0;
            while (i < adapter.getCount())
            {
                // Only message items enter selection, marked "0". Headers keep an empty deleteChecked
                // and so never become "1", the value DeleteTask deletes.
                if (!adapter.getMessageAt(i).direction.matches(""))
                {
                    adapter.getMessageAt(i).deleteChecked = "0";
                }
                i++;
            }
        }
        // One refresh after the loops redraws every row with its new flag.
        adapter.notifyDataSetChanged();
    }

    /**
     * Inflates the layout, binds every view and listener, and loads the popup animations; it
     * starts no data load itself, which is left to reloadList via onResume and setMsgType.
     */
    @Override
    public View onCreateView
            (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View RootView =
                inflater.inflate(R.layout.sm_messagelistfragment, container, false);

        // The host must be an AppCompatActivity, and setMsgType further casts it to MessageList.
        activity = (AppCompatActivity) getActivity();
        memberInfo = new PrefsStore(activity.getApplicationContext());

        // Resets the progress dialog reference held in UiUtils, which onResume checks through
        // isProgressNull before reloading.
        UiUtils.progressDialog = null;

        adapter = new MessageAdapter(activity);
        // The adapter gets popup control through adapterCallback rather than through a fragment
        // reference.
        adapter.listener = (adapterCallback);
        listView = RootView.findViewById(R.id.messagelist);
        // List에 어댑터 설정
        listView.setAdapter(adapter);
        // Any change of scroll state, including returning to idle, slides the popup away if it is
        // open.
        listView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
                // 스크롤 하면서 popup 레이어 감추기
                if (isPopupVisible())
                {
                    popupLayout.startAnimation(slideOutAnimation);
                    popupLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onScroll
                    (AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
            }
        });

        LinearLayout layout = (LinearLayout) RootView.findViewById(R.id.linearlayout_MessageListFragment_Name);

        titleView = (TextView) RootView.findViewById(R.id.textview_MessageListFragment_Name);
        // Title and send button take their colors from MenuColor and MenuColorText in args;
        // tapping the title toggles the popup through clickListener.
        setTextColorFromBundle(args, "MenuColor", titleView);
        titleView.setText(args.getString("ListTitle"));
        titleView.setOnClickListener(clickListener);

        bottomLayout = (LinearLayout) RootView.findViewById(R.id.linearlayout_MessageListFragment_Bottom);

        sendButton = (Button) RootView.findViewById(R.id.button_message_send);
        sendExtButton = (ImageButton) RootView.findViewById(R.id.imagebutton_message_sendext);
        inputEditText = (EditText) RootView.findViewById(R.id.edittext_message_input);
        setButtonBackgroundFromBundle(args, "MenuColorText", sendButton);
        sendButton.setOnClickListener(clickListener);
        sendExtButton.setOnClickListener(clickListener);

        // 하단 액션바
        selectionBar = (LinearLayout) RootView.findViewById(R.id.linearlayout_message_Bottom);
        cancelButton = (Button) RootView.findViewById(R.id.button_message_Cancel);
        deleteButton = (Button) RootView.findViewById(R.id.button_message_Delete);
        cancelButton.setOnClickListener(clickListener);
        deleteButton.setOnClickListener(clickListener);

        popupLayout = (LinearLayout) RootView.findViewById(R.id.linearlayout_PopupFragment_Popup);
        photoView = (ImageView) RootView.findViewById(R.id.imageview_PopupFragment_Photo);
        memberKindView = (TextView) RootView.findViewById(R.id.textview_PopupFragment_MemberKind);
        regiNameView = (TextView) RootView.findViewById(R.id.textview_PopupFragment_RegiName);
        mobileNoView = (TextView) RootView.findViewById(R.id.textview_PopupFragment_MobileNo);
        areaView = (TextView) RootView.findViewById(R.id.textview_PopupFragment_Area);
        shopNameView = (TextView) RootView.findViewById(R.id.textview_PopupFragment_ShopName);
        emailView = (TextView) RootView.findViewById(R.id.textview_PopupFragment_EMail);
        smsButton = (Button) RootView.findViewById(R.id.button_PopupFragment_SMS);
        closeButton = (ImageButton) RootView.findViewById(R.id.imagebutton_PopupFragment_Close);
        telButton = (Button) RootView.findViewById(R.id.button_PopupFragment_Tel);
        tagButton = (Button) RootView.findViewById(R.id.button_PopupFragment_Tag);
        closeButton.setOnClickListener(clickListener);
        smsButton.setOnClickListener(clickListener);
        telButton.setOnClickListener(clickListener);
        tagButton.setOnClickListener(clickListener);

        // The start listener copies the popup fields from args each time the popup slides in, so
        // changed Popup values appear on the next opening.
        slideInAnimation =
                AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.slide_bottomin);
        slideInAnimation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
                memberKindView.setText(args.getString("PopupMemberKind"));
                regiNameView.setText(args.getString("PopupRegiName"));
                mobileNoView.setText(args.getString("PopupMobileNo"));
                // Without a PopupCalvovioName value, the area reads city and area joined by " / ",
                // for example "CityA / AreaB".
                if (args.getString("PopupCalvovioName").matches(""))
                {
                    StringBuilder sb = new StringBuilder();

                    appendBundleString(args, "PopupCity", sb, " / ");
                    final String popupArea = appendBundleValue(args, "PopupArea", sb);

                    areaView.setText(popupArea);
                }
                else
                {
                    areaView.setText(args.getString("PopupCalvovioName"));
                }
                shopNameView.setText(args.getString("PopupShopName"));
                emailView.setText(args.getString("PopupEMail"));
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
            }
        });

        slideOutAnimation =
                AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.slide_bottomout);

        resetAnimation =
                AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.slide_bottomout);
        resetAnimation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                showPopup();
            }
        });

        // PUSH lists have no compose bar here, and showPopup refuses to open the popup for them.
        if (args.getString("MsgType").matches("PUSH"))
        {
            bottomLayout.setVisibility(View.GONE);
        }
        else
        {
            bottomLayout.setVisibility(View.VISIBLE);
        }


        return RootView;
    }

    public Boolean isPopupVisible()
    {
        return (popupLayout.getVisibility() == View.VISIBLE);
    }

    /**
     * Detaches and empties the adapter on the calling thread, then runs loadMessages on a new
     * thread named viewMessageList_Thread and shows progress. The outcome arrives in UiHandler as
     * arg1: the loaded row count, or -1 with the exception message in obj. Each call starts
     * another thread; nothing here waits for or stops an earlier one.
     */
    public final void reloadList()
    {
        // With no adapter set, the ListView does not read items while the worker adds them; the
        // adapter is set again only when rows were loaded.
        listView.setAdapter(null);
        adapter.clear();
        loadRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                Message msg;
                final int loadedCount;
                try
                {
                    loadedCount = loadMessages(MessageListFragment.this);
                }
                catch (Exception e)
                {
                    // Any exception from loadMessages, including JSON and substring errors, is
                    // reported as -1.
                    msg = Message.obtain();
                    msg.arg1 = -1;
                    msg.obj = e.getMessage();
                    uiHandler.sendMessage(msg);
                    return;
                }
                msg = Message.obtain();
                msg.arg1 = loadedCount;
                uiHandler.sendMessage(msg);
            }
        };
        new Thread(null, loadRunnable, "viewMessageList_Thread").start();
        UiUtils.showProgress(activity);
    }

    /**
     * Plays the slide-out on the popup and hides it at once, whether or not it was visible.
     */
    public void hidePopup()
    {
        popupLayout.startAnimation(slideOutAnimation);
        popupLayout.setVisibility(View.GONE);
    }

    /**
     * Sets the popup visible before starting the slide-in so the animation, and its start listener
     * that fills the fields, runs on a shown view; PUSH lists never show it.
     */
    public void showPopup()
    {
        if (args.getString("MsgType").matches("PUSH"))
        {
            return;
        }
        popupLayout.setVisibility(View.VISIBLE);
        popupLayout.startAnimation(slideInAnimation);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Replaces the default empty Bundle; every later read of args assumes arguments were
        // supplied.
        args = getArguments();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    @Override
    public void onResume()
    {
        // The reload is skipped whenever UiUtils.isProgressNull() returns false; onCreateView
        // clears UiUtils.progressDialog before this first runs.
        if (UiUtils.isProgressNull())
        {
            reloadList();
        }
        super.onResume();
    }

    /**
     * One listener shared by every button and the title; it dispatches by comparing view ids, so
     * each bound view needs a distinct id.
     */
    public View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(final View view)
        {
            if (view.getId() == sendButton.getId())
            {
                // An empty input sends nothing.
                if (!editTextMatches(inputEditText, ""))
                {
                    // Save parameters are MsgType, member info, MessageIdx and the typed text, in
                    // a different order from the list request, with the text followed by a suffix
                    // of four "|:|" separators.
                    final StringBuilder sb = new StringBuilder();
                    appendBundleString(args, "MsgType", sb, "|:|");
                    appendInfoAndSuffix(memberInfo, sb, "|:|");
                    appendBundleString(args, "MessageIdx", sb, "|:|");
                    final String parameters = appendEditTextValue(inputEditText, sb, "|:||:||:||:|");
                    final SaveTask saveTask = new SaveTask();
                    // SaveTask reads the command name and the parameter string as entries 0 and 1
                    // of its array.
                    saveTask.execute(new String[]{"isp_MessageSave", parameters});
                }
            }
            else if (view.getId() == sendExtButton.getId())
            {

            }
            else if (view.getId() == cancelButton.getId())
            {
                toggleBottomBar();
            }
            else if (view.getId() == deleteButton.getId())
            {
                // The confirmation carries tag 0; only a positive answer, handled by
                // dialogCallback, starts DeleteTask.
                final TaggedConfirmDialog confirmDlg =
                        new TaggedConfirmDialog
                                (activity,
                                        "선택한 메세지를 삭제합니다.\n\n"
                                                + "삭제한 메세지는 내 리스트에만 적용되며 상대방에서는 삭제되지 않습니다.",
                                        args.getString("MenuTitle"),
                                        args.getString("MenuColor"),
                                        0);
                confirmDlg.callback = dialogCallback;
            }
            else if (view.getId() == closeButton.getId())
            {
                hidePopup();
            }
            else if (view.getId() == smsButton.getId())
            {
                // Member kinds 00002000 and 00001000 switch this list to SMS messages in place;
                // any other kind opens the device SMS app through an sms: URI for PopupMobileNo
                // with a prefilled greeting body.
                if ((memberInfo.getMemberKind().matches("00002000")) || (memberInfo.getMemberKind().matches("00001000")))
                {
                    setMsgType(MessageListFragment.this, "SMS");
                }
                else
                {
                    final Intent intent = new Intent(Intent.ACTION_SENDTO);
                    final StringBuilder sb = new StringBuilder();
                    sb.append("sms:");
                    sb.append(args.getString("PopupMobileNo"));
                    intent.setData(Uri.parse(sb.toString()));
                    intent.putExtra("sms_body", "안녕하세요.");
                    startActivity(intent);
                }
            }
            else if (view.getId() == telButton.getId())
            {
                // ACTION_DIAL opens the dialer with the number filled in and places no call
                // itself.
                final Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(
                        "tel:" + args.getString("PopupMobileNo")));
                startActivity(intent);
            }
            else if (view.getId() == tagButton.getId())
            {
                // Switches the list to NOTE messages through setMsgType, which also hides the
                // popup.
                setMsgType(MessageListFragment.this, "NOTE");
            }
            else if (view.getId() == titleView.getId())
            {
                if (!isPopupVisible())
                {
                    showPopup();
                }
                else
                {
                    hidePopup();
                }
            }
        }
    };

    /**
     * Lets the adapter open, close and query the popup; each method forwards to the fragment
     * method of the same name.
     */
    public MessageAdapter.MessageActionListener adapterCallback = new MessageAdapter.MessageActionListener()
    {
        public boolean isPopupVisible() { return MessageListFragment.this.isPopupVisible(); }
        public void hidePopup() { MessageListFragment.this.hidePopup(); }
        public void showPopup() { MessageListFragment.this.showPopup(); }
    };

    /**
     * Starts DeleteTask only when the dialog reports a true result; closing the dialog does
     * nothing.
     */
    public TaggedConfirmDialog.ConfirmCallback dialogCallback = new TaggedConfirmDialog.ConfirmCallback()
    {
        @Override
        public void onResult(Boolean result, int tag)
        {
            if (result)
            {
                DeleteTask deleteTask = new DeleteTask();
                deleteTask.execute(new String[0]);
            }
        }

        @Override
        public void onClose()
        {
        }
    };

    /**
     * Deletes flagged messages in the background and animates their rows away afterwards. Both
     * phases find their items by the same deleteChecked "1" test, so the flags must stay unchanged
     * between doInBackground and onPostExecute.
     */
    public class DeleteTask extends AsyncTask
    {
        @Override
        public void onPreExecute()
        {
            super.onPreExecute();
        }

        /**
         * Sends one delete request per item whose deleteChecked is "1", in list order. Responses are
         * not checked, so the count is of requests sent, not of deletions confirmed.
         */
        @SuppressWarnings("unchecked")
        @Override
        public Object doInBackground(Object[] params)
        {
            int sentCount = 0;
            int i = 0;
            while (i < adapter.getCount())
            {
                // A null flag counts as empty, so that item is skipped.
                final String deleteChecked = adapter.getMessageAt(i).deleteChecked != null ? adapter.getMessageAt(i).deleteChecked : "";
                if (deleteChecked.matches("1"))
                {
                    StringBuilder sb = new StringBuilder();
                    appendInfoAndSuffix(memberInfo, sb, "|:|");
                    // Each request carries member info and then a single msgId, so n flagged items
                    // cost n calls.
                    final String msgIds = appendTwoAndGet(sb, adapter.getMessageAt(i).msgId, "|:|");
                    final java.net.URI uri = ApiClient.buildMobileUri(activity, "isp_MessageTalkDelete", msgIds);
                    ApiClient.fetchJsonObject(uri);
                    sentCount++;
                }
                i++;
            }

            return sentCount;
        }

        @Override
        public void onPostExecute(Object result)
        {
            // Nothing animates when no request was sent; otherwise each flagged row slides out
            // over 500 ms.
            if (((Integer) result).intValue() > 0)
            {
                int i = 0;
                while (i < adapter.getCount())
                {
                    final String deleteChecked = adapter.getMessageAt(i).deleteChecked != null ? adapter.getMessageAt(i).deleteChecked : "";
                    if (deleteChecked.matches("1"))
                    {
                        // sent items slide out to the right, received ones to the left
                        if (adapter.getMessageAt(i).direction.matches("Send"))
                        {
                            // getListItemView maps adapter position i to its row view;
                            // MessageRowRemoveListener receives the same view and position.
                            final View itemView = UiUtils.getListItemView(i, listView);
                            final TranslateAnimation animation =
                                    new TranslateAnimation(0.0F, itemView.getWidth(), 0.0F, 0.0F);
                            animation.setDuration(500L);
                            // fillAfter keeps the row at its end offset once the animation
                            // finishes.
                            animation.setFillAfter(true);
                            animation.setAnimationListener(new MessageRowRemoveListener(MessageListFragment.this, itemView, i));
                            itemView.startAnimation(animation);
                        }
                        else
                        {
                            final View itemView = UiUtils.getListItemView(i, listView);
                            final TranslateAnimation animation =
                                    new TranslateAnimation(0.0F, -itemView.getWidth(), 0.0F, 0.0F);
                            animation.setDuration(500L);
                            animation.setFillAfter(true);
                            animation.setAnimationListener(new MessageRowRemoveListener(MessageListFragment.this, itemView, i));
                            itemView.startAnimation(animation);
                        }
                    }
                    i++;
                }
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Downloads the popup photo in the background and then reattaches the adapter; the image view
     * is held weakly so a pending task does not keep it reachable.
     */
    public class ImageLoadTask extends AsyncTask
    {
        public final WeakReference<ImageView> imageViewRef;

        @SuppressWarnings("unchecked")
        @Override
        public Object doInBackground(Object[] params)
        {
            String[] commandArr = (String[]) params;

            // Entry 0 is the image URL that UiHandler passes from PopupImgURL.
            return ImageDownloader.downloadBitmap(commandArr[0]);
        }

        @Override
        public void onPostExecute(Object result)
        {
            Bitmap bitmap = (Bitmap) result;

            // A cancelled task drops its bitmap and falls back to the default icon below.
            if (isCancelled())
            {
                bitmap = null;
            }

            if (imageViewRef != null)
            {
                ImageView imageView = imageViewRef.get();
                if (imageView != null)
                {
                    // A successful download also becomes the adapter's photo; a failed one only
                    // shows ic_usercard in the popup and leaves the adapter photo as it was.
                    if (bitmap != null)
                    {
                        imageView.setImageBitmap(bitmap);
                        adapter.setPhoto(bitmap);
                    }
                    else
                    {
                        imageView.setImageResource(R.drawable.ic_usercard);
                    }
                }
            }

            // The list is reattached and scrolled to its last item whether or not the image loaded
            // and whether or not the view still exists.
            listView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            listView.setSelection(adapter.getCount() - 1);
        }

        public ImageLoadTask(ImageView imageView)
        {
            imageViewRef = new WeakReference<ImageView>(imageView);
        }
    }

    /**
     * Posts the composed message and yields an Integer: 0 on success, 0 also when no rows came
     * back, and -1 on a non-zero errcode or any exception.
     */
    public class SaveTask extends AsyncTask
    {
        public SaveTask()
        {
        }

        public void onPreExecute()
        {
            super.onPreExecute();
        }

        @SuppressWarnings("unchecked")
        public Object doInBackground(Object[] params)
        {
            String[] commandArr = (String[]) params;

            try
            {
                java.net.URI uri = ApiClient.buildMobileUri(activity, commandArr[0], commandArr[1]);
                JSONObject result = ApiClient.fetchJsonObject(uri);
                // A missing errcode throws JSONException, which the catch turns into -1.
                if (!result.getString("errcode").trim().matches("0"))
                {
                    showTrimmedJsonToast(result, "errmsg", activity, Toast.LENGTH_LONG);
                    return -1;

                }
                // An empty row array returns 0, the same code as a full success.
                final JSONArray rssArray = ApiClient.extractRssArray(result);
                if ((rssArray == null) || (rssArray.length() == 0))
                {
                    return 0;
                }
                final JSONObject rssJSONObject =
                        rssArray.getJSONObject(0);
                // fromhand and tohand from the first row, and the top-level errmsg, are stored in
                // args.
                args.putString("FromHand", rssJSONObject.getString("fromhand"));
                args.putString("ToHand", rssJSONObject.getString("tohand"));
                args.putString("ErrMsg", result.getString("errmsg"));
                // errcode was checked as "0" after trimming, so this is 0.
                return Integer.valueOf(result.getString("errcode").trim());
            }
            catch (final Exception exception)
            {
                return -1;
            }
        }

        public void onPostExecute(Object result)
        {
            final Integer intResult = (Integer) result;

            InputMethodManager imm = (InputMethodManager)
                    activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // hideKeyboardAndReturn receives the input field, the input method manager, 0 and this
            // result; a negative return from it shows the generic failure dialog.
            if (hideKeyboardAndReturn(inputEditText, imm, 0, intResult) < 0)
            {
                UiUtils.showAlertDialogRes(R.string.DIALOG_MESSAGE_901, args.getString("MenuTitle"), activity, args.getString("MenuColor"));
            }
            else if (intResult.intValue() == 0)
            {
                // For SMS the sent text is copied into args under Msg before the field is cleared
                // and the list reloaded.
                if (args.getString("MsgType").matches("SMS"))
                {
                    storeEditTextValue(inputEditText, args, "Msg");
                }
                inputEditText.setText("");
                reloadList();
            }
            else
            {
                // Any other result shows the ErrMsg value held in args.
                UiUtils.showAlertDialog(args.getString("ErrMsg"), args.getString("MenuTitle"), activity, args.getString("MenuColor"));
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Static and holding the fragment weakly, so messages still queued after the fragment is gone
     * are ignored instead of keeping it reachable.
     */
    public static class UiHandler extends Handler
    {
        public final WeakReference<MessageListFragment> fragmentRef;

        public UiHandler(MessageListFragment fragment)
        {
            fragmentRef = new WeakReference<MessageListFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg)
        {
            final MessageListFragment fragment = fragmentRef.get();
            if (fragment == null)
            {
                return;
            }

            // Progress is dismissed for every outcome before the result is handled.
            UiUtils.dismissProgressDelayed();
            // Failure clears any items already added and shows the generic failure message.
            if (msg.arg1 < 0)
            {
                fragment.adapter.clear();
                Toast.makeText(fragment.activity, R.string.DIALOG_MESSAGE_901, Toast.LENGTH_LONG).show();
            }
            else
            {
                if (msg.arg1 == 0)
                {
                    // With no rows the list is emptied and, since reloadList detached the adapter,
                    // left without one.
                    fragment.adapter.clear();
                }
                else
                {
                    // With a PopupImgURL, ImageLoadTask's completion reattaches the list; without
                    // one, the photo is chosen here and the list is reattached directly.
                    final String popupImgURL = (fragment.args.getString("PopupImgURL") != null) ? fragment.args.getString("PopupImgURL") : "";
                    if (!popupImgURL.matches(""))
                    {
                        fragment.new ImageLoadTask(fragment.photoView).execute(new String[]{fragment.args.getString("PopupImgURL")});
                    }
                    else
                    {
                        // MessageIdx "0" uses the bundled ic_mcarman image; otherwise an ImgBitmap
                        // extra on the activity intent is used when present, and if neither
                        // applies the adapter photo stays as it was.
                        if (((fragment.args.getString("MessageIdx") != null) ? fragment.args.getString("MessageIdx") : "").matches("0"))
                        {
                            final BitmapDrawable bitmapDrawable = (BitmapDrawable) fragment.getResources().getDrawable(R.drawable.ic_mcarman);
                            fragment.adapter.setPhoto((bitmapDrawable).getBitmap());
                        }
                        else if ((Bitmap) fragment.activity.getIntent().getParcelableExtra("ImgBitmap") != null)
                        {
                            fragment.adapter.setPhoto((Bitmap) fragment.activity.getIntent().getParcelableExtra("ImgBitmap"));
                        }

                        fragment.listView.setAdapter(fragment.adapter);
                        fragment.adapter.notifyDataSetChanged();
                        // Selecting count - 1 scrolls to the newest item; with 12 items it selects
                        // position 11.
                        fragment.listView.setSelection(fragment.adapter.getCount() - 1);
                    }
                }
            }
        }
    }
}
