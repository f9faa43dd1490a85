/*
 * Lets the user search shops by name and hands the chosen shop back to the calling activity as a
 * result. onCreate colours the bars from the launch extras and binds ShopAdapter to the shared
 * shops list. If the extras already hold a non-empty ShopName, it fills the search box and starts
 * a search at once; the search button does the same with typed text. Each search writes Param1 to
 * Param4 into extras and starts a ShopSearchThread with this activity. responseCallback turns the
 * JSON reply into ShopEntry rows and, on the main looper, replaces shops only when ErrCode is "0".
 */
package com.syvanor.mcarman.common;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import androidx.appcompat.app.AppCompatActivity;

import com.syvanor.mcarman.R;

import app.json.ViewUtils;
import app.net2.ApiClient;
import app.ui.ShopSearchThread;
import app.ui.UiUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopSearchList extends AppCompatActivity {
    public Toolbar toolbar;
    /**
     * onCreate replaces this empty Bundle with the launching intent's extras, so every later read
     * assumes the intent carried a bundle with MenuTitle and ShopName.
     */
    public Bundle extras = new Bundle();
    public EditText searchEditText;
    public ImageButton searchButton;
    public Button addRequestButton;
    public ListView listView;
    public ShopAdapter adapter;
    public ArrayList<ShopEntry> shops = null;
    public ApiClient apiClient = ApiClient.instance;
    /**
     * Bound to the main looper so work posted from responseCallback runs on the thread that owns
     * the views and the adapter.
     */
    public Handler handler = new Handler(Looper.getMainLooper());

    /**
     * One listener serves both buttons and tells them apart by view id, so it can only run after
     * onCreate has assigned searchButton and addRequestButton.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (v.getId() == searchButton.getId()) {
                ViewUtils.storeEditTextValue(searchEditText, extras, "ShopName");
                // matches("") is a whole-string regex match, so only an empty name skips the
                // search; a name of a single space still searches.
                if(!extras.getString("ShopName").matches("")) {
                    // Param1 names the request and Param2 carries the name; Param3 and Param4 are
                    // reset to empty so no value from an earlier request stays in extras.
                    extras.putString("Param1", "shopsearch");
                    extras.putString("Param2", extras.getString("ShopName"));
                    extras.putString("Param3", "");
                    extras.putString("Param4", "");
                    new ShopSearchThread(ShopSearchList.this).start();
                }
            } else if (v.getId() == addRequestButton.getId()) {
                // The add-request path returns a fixed label as ShopName and an empty ShopNo, so
                // this result carries no shop number, unlike a row pick.
                Intent intent = new Intent();
                Bundle bb = new Bundle();
                bb.putString("ShopName", "상사추가요청");
                bb.putString("ShopNo", "");
                intent.putExtras(bb);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    };

    /**
     * One result row: shopName is shown as the title, line1 as the second line, and shopNo is only
     * passed back when the row is picked.
     */
    public static class ShopEntry {
        public String shopName;
        public String line1;
        public String shopNo;
    }

    public class ShopItemClickListener implements AdapterView.OnItemClickListener {
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // position indexes shops directly; this holds because the adapter's count is
            // shops.size() and it draws rows in list order.
            ShopEntry so = shops.get(position);

            Intent intent = new Intent();
            Bundle bb = new Bundle();
            bb.putString("ShopName",so.shopName);
            bb.putString("ShopNo",so.shopNo);
            intent.putExtras(bb);
            setResult(RESULT_OK, intent);
            finish();
        }
    }
    public void onCreate(Bundle savedInstanceState) {
        // The enter animation is set before super.onCreate so it applies to this activity's
        // opening.
        overridePendingTransition(R.anim.default_start_enter, R.anim.default_start_exit);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.co_shopsearchlist);
        extras = getIntent().getExtras();

        // Status bar colouring is only attempted on API 21 and up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            ViewUtils.setStatusBarColorFromBundle(extras, "MenuSubColor", window);
        }

        toolbar = findViewById(R.id.toolbar);
        ViewUtils.setToolbarColorFromBundle(extras, "MenuColor", toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(extras.getString("MenuTitle"));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });

        searchEditText = (EditText) findViewById(R.id.edittext_ShopSearchList_Name);
        searchButton = (ImageButton) findViewById(R.id.imagebutton_ShopSearchList_Search);
        addRequestButton = (Button) findViewById(R.id.button_ShopSearchList_AddRequest);
        ViewUtils.setImageButtonBackgroundFromBundle(extras, "MenuColor", searchButton);
        ViewUtils.setButtonBackgroundFromBundle(extras, "MenuColorText", addRequestButton);
        searchButton.setOnClickListener(clickListener);
        addRequestButton.setOnClickListener(clickListener);
        // shops and the adapter are created before setAdapter because getCount reads shops and
        // would fail on null.
        shops = new ArrayList<ShopEntry>();
        adapter = new ShopAdapter(this);
        listView = findViewById(R.id.singlelist);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new ShopItemClickListener());
        searchEditText.setText(extras.getString("ShopName"));
        // A ShopName passed in by the caller triggers the same search as pressing the button,
        // using identical Param values.
        if (!extras.getString("ShopName").matches("")) {
            extras.putString("Param1", "shopsearch");
            extras.putString("Param2", extras.getString("ShopName"));
            extras.putString("Param3", "");
            extras.putString("Param4", "");
            new ShopSearchThread(this).start();
        }
    }
    @Override
    public void finish() {
        super.finish();
        // Every finish, including the two result paths, plays the closing animation after
        // super.finish.
        overridePendingTransition(R.anim.default_end_enter,R.anim.default_end_exit);
    }
    public void onDestroy() {
        // The list is emptied and the adapter told, so the ListView holds no rows once the
        // activity is gone.
        shops.clear();
        adapter.notifyDataSetChanged();
        super.onDestroy();
    }
    public class ShopAdapter extends BaseAdapter {
        public LayoutInflater inflater;

        public ShopAdapter(Context context) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return shops.size();
        }

        public Object getItem(int position) {
            // getItem returns the boxed position, not the entry; code that needs the entry reads
            // shops by position.
            return position;
        }

        public long getItemId(int position) {
            return position;
        }
        /**
         * Reuses a recycled row through the ShopViewHolder stored in its tag, so findViewById runs
         * only when a new row is inflated.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ShopViewHolder holder;
            ShopEntry so = shops.get(position);

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.co_shopsearchlistrow, parent, false);
                holder = new ShopViewHolder();
                LinearLayout background = convertView.findViewById(R.id.linearlayout_singrow_back);
                holder.titleView = convertView.findViewById(R.id.textview_singrow_title);
                holder.line1View = convertView.findViewById(R.id.textview_singrow_line1);
                convertView.setTag(holder);
            } else {
                holder = (ShopViewHolder) convertView.getTag();
            }
            holder.titleView.setText(so.shopName);
            holder.line1View.setText(so.line1);
            return convertView;
        }

        public class ShopViewHolder {
            public TextView titleView;
            public TextView line1View;
        }
    }
    /**
     * Reply handler; OkHttp calls it off the main thread, so every view change is posted through
     * handler.
     */
    public final Callback  responseCallback = new Callback() {
        public void onFailure(Call call, IOException e) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    UiUtils.showAlert(ApiClient.networkErrorMessage("ShopSearchList"), ShopSearchList.this);
                }
            });
        }

        public void onResponse(Call call, Response response) throws IOException {
            // The body is read once into a string; an IOException while reading leaves this method
            // before anything is posted.
            String result = response.body().string(), value;
            String label = ApiClient.host;
            // Rows are read here and handed to the list on the main thread, where the adapter lives.
            final ArrayList<ShopEntry> rows = new ArrayList<ShopEntry>();
            // Reply values are collected here and copied into extras on the main thread.
            final Bundle reply = new Bundle();

            try {
                JSONObject json = new JSONObject(result);
                // org.json getString throws JSONException for a missing errcode or errmsg, which
                // lands in the catch and marks the reply as a network error.
                value = json.getString("errcode");
                reply.putString("ErrCode", value != null ? value : "");
                value = json.getString("errmsg");
                reply.putString("ErrMsg", value != null ? value : "");
                // A missing or empty result array is handled like a parse failure, through
                // putNetworkError on the reply bundle.
                JSONArray rssArray = ApiClient.extractRssArray(json);
                if (rssArray != null && rssArray.length() != 0) {
                    for (int i = 0; i < rssArray.length(); i++) {
                        JSONObject no = rssArray.getJSONObject(i);
                        ShopEntry ve = new ShopEntry();
                        // Each row must have shopname, line1 and shopno. A missing key stops the
                        // loop and the reply counts as failed.
                        ve.shopName = no.getString("shopname").trim();
                        // Values are trimmed, so server text such as " Main St " is stored and
                        // shown as "Main St".
                        ve.line1 = no.getString("line1").trim();
                        ve.shopNo = no.getString("shopno").trim();
                        rows.add(ve);
                    }
                } else
                    ApiClient.putNetworkError(reply);
            } catch (JSONException e) {
                // Rows parsed before the failure stay in rows, but ErrCode from putNetworkError
                // decides whether they are shown.
                ApiClient.putNetworkError(reply);
            }

            handler.post(new Runnable() {
                public void run() {
                    // putAll copies every reply key over extras, so this reply's ErrCode replaces
                    // any older one while other extras keys stay.
                    extras.putAll(reply);
                    String errCode = extras.getString("ErrCode");
                    errCode = (errCode == null) ? "" : errCode;
                    // Only ErrCode "0" counts as success; "1", or a missing code turned into "",
                    // shows the toast and leaves the old list as it was.
                    if (errCode.equals("0")) {
                        // Clearing before adding replaces the previous search's results instead of
                        // appending to them.
                        shops.clear();
                        shops.addAll(rows);
                        listView.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(ShopSearchList.this, R.string.DIALOG_MESSAGE_901, Toast.LENGTH_LONG).show();
                }
            });
        }
    };
}
