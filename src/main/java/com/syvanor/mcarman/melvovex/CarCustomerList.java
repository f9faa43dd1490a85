/*
 * Lets the user search customers and pick one, returning that customer's fields to the caller as
 * the activity result. reloadCustomers detaches and clears the list, then runs loadCustomers on a
 * new thread. That method queries the server with the typed search text, posts the parsed rows to
 * the adapter on the UI thread, and returns a count. The count travels in a Message to
 * CustomerListHandler, which dismisses the progress indicator and either reattaches the adapter or
 * shows a toast. The adapter's items list is replaced only from the UI thread.
 */
package com.syvanor.mcarman.melvovex;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import androidx.appcompat.app.AppCompatActivity;

import com.syvanor.mcarman.R;

import app.melvovex.ui.CustomerListAdapter;
import app.net2.ApiClient;
import app.json.ViewUtils;
import app.ui.UiUtils;
import app.ui.PrefsStore;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarCustomerList extends AppCompatActivity {
    public Toolbar toolbar;
    public EditText searchEdit;
    public ImageButton searchButton;
    public ListView customerListView;
    public CustomerListAdapter customerAdapter;
    /**
     * Replaced in onCreate by the launching intent's extras, which must carry MenuTitle, MenuColor
     * and MenuSubColor because they are read directly from the bundle.
     */
    public Bundle extras = new Bundle();
    public PrefsStore session = null;
    public Runnable loadTask;
    /**
     * Result code for a search with no rows; a negative code marks a failed load, and a positive
     * code is the row count.
     */
    public static final int NO_RESULT = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.overridePendingTransition(R.anim.default_start_enter, R.anim.default_start_exit);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cb_carcustomerlist);
        extras = getIntent().getExtras();
        session = new PrefsStore(this);
        // Status bar colouring needs API 21 or later, so older devices keep the default colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = CarCustomerList.this.getWindow();
            ViewUtils.setStatusBarColorFromBundle(extras, "MenuSubColor", window);
        }
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        ViewUtils.setToolbarColorFromBundle(extras, "MenuColor", toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(extras.getString("MenuTitle"));

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The up arrow behaves like the back key: the activity finishes with no result
                // set, so the caller receives RESULT_CANCELED.
                onBackPressed();
            }
        });
        searchEdit = (EditText) findViewById(R.id.edittext_CarCustomerMainFragment_Name);
        searchButton = (ImageButton) findViewById(R.id.imagebutton_CarCustomerMainFragment_Search);
        ViewUtils.setImageButtonBackgroundFromBundle(extras, "MenuColor", searchButton);
        searchButton.setOnClickListener(searchClickListener);

        customerAdapter = new CustomerListAdapter(this);
        customerListView = (ListView) findViewById(R.id.singlelist);
        customerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap on row p returns items.get(p); positions match the visible rows because
                // the adapter is attached only after the items are replaced.
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                // Bundle keys must stay paired with the fields loadCustomers fills: CustHand comes
                // from tel (custhand), CustEMail from email (custemail) and CustMemo from
                // memo (custmemo).
                bundle.putString("CustSeq", customerAdapter.items.get(position).seq);
                bundle.putString("CustName", customerAdapter.items.get(position).name);
                bundle.putString("CustHand", customerAdapter.items.get(position).tel);
                bundle.putString("CustEMail", customerAdapter.items.get(position).email);
                bundle.putString("CustMemo", customerAdapter.items.get(position).memo);
                intent.putExtras(bundle);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
        // The first load runs with the search field still empty, so the initial list is what the
        // server returns for an empty name filter.
        reloadCustomers();
    }

    public void reloadCustomers() {
        // The adapter is detached before clearing because loadCustomers replaces
        // customerAdapter.items once its background load ends. It is attached again only in the handler
        // after a positive count, so the list never shows the list while it is changing.
        customerListView.setAdapter(null);
        customerAdapter.clear();

        // Every outcome becomes one message. arg1 is the count, or -1 after an exception such as a
        // JSONException when a row lacks a key read with getString. obj then holds the exception
        // text, but handleMessage reads only arg1.
        loadTask = new Runnable() {
            @Override
            public void run() {
                Message message;
                try {
                    int loaded = loadCustomers(CarCustomerList.this);
                    message = Message.obtain();
                    message.arg1 = loaded;
                } catch (Exception error) {
                    message = Message.obtain();
                    message.arg1 = -1;
                    message.obj = error.getMessage();
                }
                handler.sendMessage(message);
            }
        };
        // Each search starts its own thread; the progress indicator shown next is dismissed only
        // by the handler when the message arrives.
        Thread thread = new Thread(null, loadTask, "viewCustomerList_Background");
        thread.start();
        UiUtils.showProgress(this);
    }

    /**
     * Created with the activity on the main thread, so messages are handled on the main looper.
     * loadCustomers posts its runOnUiThread update before this message is sent, so the item
     * replacement runs first and handleMessage then attaches the filled adapter.
     */
    public final CustomerListHandler handler = new CustomerListHandler(this);
    public View.OnClickListener searchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each click on the search button reloads the list with the current text.
            if (v.getId() == searchButton.getId()) {
                reloadCustomers();
            }
        }
    };

    // Receives the result of the background load: negative on failure, 0 when empty, else the item count.
    public static class CustomerListHandler extends Handler {
        /**
         * The weak reference lets a destroyed activity be collected while a load is still running;
         * if it is gone, the message is dropped and the progress indicator is not dismissed here.
         */
        public final WeakReference<CarCustomerList> activityRef;

        public CustomerListHandler(CarCustomerList activity) {
            activityRef = new WeakReference<CarCustomerList>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            CarCustomerList activity = activityRef.get();
            int messageId;
            if (activity != null) {
                UiUtils.dismissProgressDelayed();
                // Example: arg1 3 attaches the adapter with three rows, 0 shows
                // DIALOG_MESSAGE_902, and -1 shows DIALOG_MESSAGE_901.
                int result = msg.arg1;
                if (result < 0) {
                    // Clearing also drops items left from an earlier load.
                    activity.customerAdapter.clear();
                    messageId = R.string.DIALOG_MESSAGE_901;
                } else if (result == NO_RESULT) {
                    activity.customerAdapter.clear();
                    messageId = R.string.DIALOG_MESSAGE_902;
                } else {
                    activity.customerListView.setAdapter(activity.customerAdapter);
                    activity.customerAdapter.notifyDataSetChanged();
                    return;
                }
                Toast.makeText(activity, messageId, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void finish() {
        super.finish();
        this.overridePendingTransition(R.anim.default_end_enter, R.anim.default_end_exit);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // Detaching before clearing matches reloadCustomers, so the list view does not draw from
        // items while they are emptied.
        customerListView.setAdapter(null);
        customerAdapter.clear();
        super.onDestroy();
    }

    // Returns the number of loaded customers, or -1 when the server reports an error.
    public static int loadCustomers(final CarCustomerList activity) throws JSONException {
        // The post data is the session fields written by appendInfoAndSuffix and a |:| separator,
        // then the search text and another |:|. A search for Kim ends the string with Kim|:|, and
        // an empty field ends it with just |:|.
        StringBuilder sb = new StringBuilder();
        ViewUtils.appendInfoAndSuffix(activity.session, sb, "|:|");
        sb.append(activity.searchEdit.getText().toString());
        sb.append("|:|");

        JSONObject rsp = ApiClient.fetchJsonObject(ApiClient.buildMobileUri(activity, "isp_BookCustomerList", sb.toString()));
        int count = 0;
        // Any errcode other than "0" takes the else branch, which shows errmsg and returns -1, so
        // the handler adds its own failure toast.
        if (ViewUtils.jsonValueMatches(rsp, "errcode", "0")) {
            JSONArray rssArray = ApiClient.extractRssArray(rsp);
            final ArrayList<CustomerListAdapter.CustomerItem> loaded = new ArrayList<CustomerListAdapter.CustomerItem>();
            // A null or empty rss array leaves count at 0 and posts no update, so the items
            // emptied by reloadCustomers stay empty and the handler reports no result.
            if (rssArray != null && rssArray.length() != 0) {
                for (int i = 0; i < rssArray.length(); i++) {
                    JSONObject innerObj = rssArray.getJSONObject(i);
                    // CustomerItem is an inner class of the adapter, so each item is created
                    // through the adapter instance. Every field is trimmed, and one missing key
                    // throws and aborts the whole load.
                    CustomerListAdapter.CustomerItem item = activity.customerAdapter.new CustomerItem();
                    item.seq = innerObj.getString("custseq").trim();
                    item.name = innerObj.getString("custname").trim();
                    item.tel = innerObj.getString("custhand").trim();
                    item.email = innerObj.getString("custemail").trim();
                    item.memo = innerObj.getString("custmemo").trim();
                    item.buyCount = innerObj.getString("buy").trim();
                    item.saleCount = innerObj.getString("sale").trim();
                    item.imageUrl = innerObj.getString("imgurl").trim();
                    loaded.add(item);
                }
                // The items are replaced on the UI thread, which also reads and clears them.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.customerAdapter.items.clear();
                        activity.customerAdapter.items.addAll(loaded);
                        activity.customerAdapter.notifyDataSetChanged();
                    }
                });
                // This equals the number of items because the list is cleared before they are
                // added.
                count = rssArray.length();
            }
        } else {
            ViewUtils.showTrimmedJsonToast(rsp, "errmsg", activity, Toast.LENGTH_LONG);
            return -1;
        }
        return count;
    }

}
