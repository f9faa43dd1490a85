/*
 * Lets the user search members by name and pick one, returning the choice to the activity that
 * started this one. onCreate styles the toolbar and search button from the launch extras, wires
 * the search field and buttons, and runs a first load. refreshList detaches the adapter and starts
 * a worker thread that calls loadMembers to fill adapter.items from the server. The worker posts
 * the member count, or -1, to MemberHandler on the main thread, which dismisses progress and
 * reattaches the adapter only when rows arrived. Tapping a row finishes with RESULT_OK and that
 * member's identifiers.
 */
package com.syvanor.mcarman.common;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import androidx.appcompat.app.AppCompatActivity;

import com.syvanor.mcarman.R;

import app.json.ViewUtils;
import app.net2.ApiClient;
import app.ui.UiUtils;
import app.ui.MemberListAdapter;
import app.ui.PrefsStore;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MemberList extends AppCompatActivity
{

    public Toolbar toolbar;
    public ListView listView;
    public MemberListAdapter adapter;
    /**
     * Used only as the fixed switch value in MemberHandler, whose switch has just a default
     * branch, so every message takes that branch.
     */
    public static final int resultNone = RESULT_CANCELED;
    public Bundle extras = new Bundle();
    public PrefsStore session = null;
    /**
     * Created with the activity so the worker thread started in refreshList can post its result
     * back to the main thread.
     */
    public final MemberHandler handler = new MemberHandler(this);
    public Runnable loader;
    public EditText nameEdit;
    public ImageButton searchButton;
    public ImageButton clearButton;

    @Override
    public void finish()
    {
        super.finish();
        // after call finish
        overridePendingTransition(R.anim.default_end_enter, R.anim.default_end_exit);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // before call onCreate
        overridePendingTransition(R.anim.default_start_enter, R.anim.default_start_exit);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.co_memberlist);
        // The extras must be present: the title, colours and search button tint are all read from
        // this bundle, and getString on a null bundle throws NullPointerException.
        extras = getIntent().getExtras();
        // These session preferences feed the parameter prefix that loadMembers sends with each
        // search.
        session = new PrefsStore(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // Android 5 with new UI
            Window window = getWindow();
            ViewUtils.setStatusBarColorFromBundle(extras, "MenuSubColor", window);
        }

        toolbar = findViewById(R.id.toolbar);
        ViewUtils.setToolbarColorFromBundle(extras, "MenuColor", toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(extras.getString("MenuTitle"));

        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // 메뉴 백버튼 클릭 시
                onBackPressed();
            }
        });

        nameEdit = findViewById(R.id.edittext_MemberList_Name);
        nameEdit.addTextChangedListener(textWatcher);

        searchButton = findViewById(R.id.imagebutton_MemberList_Search);
        ViewUtils.setImageButtonBackgroundFromBundle(extras, "MenuColor", searchButton);
        searchButton.setOnClickListener(clickListener);
        clearButton = findViewById(R.id.imagebutton_MemberList_Clear);
        clearButton.setOnClickListener(clickListener);

        adapter = new MemberListAdapter(this);
        listView = findViewById(R.id.memberlist);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new MemberItemClickListener());

        // Loads the list once on open, while the search field is still empty.
        refreshList();
    }

    public TextWatcher textWatcher = new TextWatcher()
    {
        public void afterTextChanged(Editable s)
        {
            // Hides the clear button when ViewUtils reports the field matches an empty string and
            // shows it otherwise; emptying the field through clearButton runs this watcher again
            // and hides it.
            if (ViewUtils.editTextMatches(nameEdit, ""))
                clearButton.setVisibility(View.GONE);
            else
                clearButton.setVisibility(View.VISIBLE);
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        }
    };

    /**
     * One listener serves both buttons and dispatches on the view id; each tap first plays the
     * shared fade animation on the pressed view.
     */
    public View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            v.startAnimation(UiUtils.fadeAnimation);
            if (v.getId() == searchButton.getId())
            {
                refreshList();
            }
            else if (v.getId() == clearButton.getId())
            {
                // Only empties the field; the list keeps its current results until the next
                // search.
                nameEdit.setText("");
            }
        }
    };

    public void refreshList()
    {
        // The adapter is detached before its items are cleared and stays detached while the worker
        // fills adapter.items; MemberHandler reattaches it only when at least one member came
        // back.
        listView.setAdapter(null);
        adapter.clearItems();
        loader = new Runnable()
        {
            @Override
            public void run()
            {
                int responseCode;
                Message msg;
                try
                {
                    responseCode = loadMembers(MemberList.this);
                }
                catch (Exception e)
                {
                    msg = Message.obtain();
                    msg.arg1 = -1;
                    msg.obj = e.getMessage();
                    handler.sendMessage(msg);
                    return;
                }
                // Otherwise arg1 carries the result of loadMembers: the row count, 0 for no rows,
                // or -1 when the server reported an error.
                msg = Message.obtain();
                msg.arg1 = responseCode;
                handler.sendMessage(msg);
            }
        };
        Thread thread = new Thread(null, loader, "viewMemberList_Background");
        thread.start();
        // The progress indicator shown here is dismissed by MemberHandler for every outcome.
        UiUtils.showProgress(this);
    }


    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }
    
    /**
     * Runs on the worker thread and returns the number of members added to adapter.items, 0 when
     * the server sent no rows, or -1 when errcode is not "0". A JSONException from a bad record
     * reaches the caller, and rows added before it stay in the adapter.
     */
    public static int loadMembers(MemberList list) throws JSONException
    {
        int count = 0;

        // The parameters are whatever appendInfoAndSuffix writes from the session, then the search
        // text and a closing "|:|"; a search for kim ends in "kim|:|".
        StringBuilder params = new StringBuilder();
        ViewUtils.appendInfoAndSuffix(list.session, params, "|:|");
        params.append(list.nameEdit.getText().toString());
        params.append("|:|");

        // The response is fetched and returned directly, so the network call blocks, which is why
        // this runs off the main thread.
        JSONObject json = ApiClient.fetchJsonObject(ApiClient.buildMobileUri(list, "isp_MyFinanceDealerList", params.toString()));

        boolean isJsonErrorZero = ViewUtils.jsonValueMatches(json, "errcode", "0");
        if (isJsonErrorZero) {
            JSONArray array = ApiClient.extractRssArray(json);
            if (array == null || array.length() == 0)
                return 0;
            for (int index = 0; index < array.length(); index++)
            {
                json = array.getJSONObject(index);
                // Items are created through the adapter instance because MemberItem is an inner
                // class of MemberListAdapter.
                MemberListAdapter.MemberItem item = list.adapter.new MemberItem();
                // getString throws JSONException when a key is absent, so every key read in this
                // loop, including those held only in locals, must appear in each record.
                item.id = json.getString("mobileidx").trim();       // MobileIdx
                item.line1 = json.getString("title").trim();
                item.line2 = json.getString("line1").trim();
                item.photoUrl = json.getString("imgurl").trim();    // 회원이미지
                item.extra = json.getString("reginame").trim();     // RegiName
                item.line3 = json.getString("mobileno").trim();     // MobileNo
                String city = json.getString("city").trim();
                String area = json.getString("area").trim();
                String danjiname = json.getString("danjiname").trim();
                String shopno = json.getString("shopno").trim();
                String shopname = json.getString("shopname").trim();
                String email = json.getString("email").trim();
                String memberkindname = json.getString("memberkindname").trim();
                list.adapter.items.add(item);

                ++count;
            }
        } else {
            // The server message is shown on the UI thread. The -1 result then also makes the
            // handler show the generic error message.
            ViewUtils.showTrimmedJsonToast(json, "errmsg", list, Toast.LENGTH_LONG);
            count = -1;
        }

        return count;
    }

    
    /**
     * Holds the activity weakly so a pending result does not keep a finished activity alive; if
     * the activity has already been collected, the message is dropped.
     */
    public static class MemberHandler extends Handler
    {
        public final WeakReference<MemberList> activity;
        public MemberHandler(MemberList act)
        {
            activity = new WeakReference<>(act);
        }
        @Override
        public void handleMessage(Message msg)
        {
            MemberList list = activity.get();
            if (list != null)
            {
                int iWhatMessage = resultNone;
                switch (iWhatMessage)
                {
                    default:
                        // The keyboard is hidden and progress dismissed for every result, before
                        // the count is examined.
                        InputMethodManager imm = (InputMethodManager)list.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(list.nameEdit.getWindowToken(), 0);
                        UiUtils.dismissProgressDelayed();
                        // A negative arg1 clears the items and shows the generic failure message;
                        // 0 clears them and leaves the list detached, so nothing shows; a positive
                        // count reattaches the adapter that refreshList detached and redraws it.
                        if (msg.arg1 < 0)
                        {
                            list.adapter.clearItems();
                            Toast.makeText(list, R.string.DIALOG_MESSAGE_901, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            if (msg.arg1 == 0)
                            {
                                list.adapter.clearItems();
                            }
                            else
                            {
                                list.listView.setAdapter(list.adapter);
                                list.adapter.notifyDataSetChanged();
                            }
                        }
                        break;
                }
            }
        }
    }
    
    
    public class MemberItemClickListener implements AdapterView.OnItemClickListener 
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int pos, long id)
        {
            // The result carries MobileIdx from item.id, RegiName from item.extra and MobileNo
            // from item.line3, the same keys loadMembers filled them from; finish then returns it
            // with RESULT_OK.
            MemberListAdapter.MemberItem item = adapter.items.get(pos);
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("MobileIdx", item.id);
            bundle.putString("RegiName", item.extra);
            bundle.putString("MobileNo", item.line3);
            intent.putExtras(bundle);
            setResult(RESULT_OK, intent);
            finish();
        }
    }
}
