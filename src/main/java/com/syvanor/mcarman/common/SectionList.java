/*
 * Shows a grouped list of sections loaded from a server procedure named in the launch extras and
 * returns the tapped row to the caller. onCreate styles the toolbar from the extras, installs a
 * handler that reacts to the load result in msg.arg1, and starts SectionListRunnable on a worker
 * thread behind a progress indicator. loadSections turns flat records into group header rows
 * followed by child rows and returns a record count or -1. A tap finishes with RESULT_OK and the
 * row's title, code and group.
 */
package com.syvanor.mcarman.common;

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
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import androidx.appcompat.app.AppCompatActivity;

import com.syvanor.mcarman.R;

import app.json.ViewUtils;
import app.net2.ApiClient;
import app.ui.UiUtils;
import app.ui.SectionListRunnable;
import app.ui.SectionRowAdapter;

import java.text.NumberFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SectionList extends AppCompatActivity
{

    public Toolbar toolbar;
    public ListView listView;
    public SectionRowAdapter adapter;
    public Bundle extras = new Bundle();
    public Handler handler;
    public Runnable loader;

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
        setContentView(R.layout.co_sectionlist);
        extras = getIntent().getExtras();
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
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // 메뉴 백버튼 클릭 시
                onBackPressed();
            }
        });

        // Below 0 means a server or load failure and shows the generic error; 0 clears the list
        // and shows the second message resource; a positive count reattaches the adapter detached
        // at the end of onCreate. Progress is dismissed in every branch.
        handler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                if (msg.arg1 < 0)
                {
                    adapter.clear();
                    UiUtils.dismissProgressDelayed();
                    Toast.makeText(SectionList.this, R.string.DIALOG_MESSAGE_901, Toast.LENGTH_LONG).show();
                }
                else
                {
                    if (msg.arg1 == 0)
                    {
                        adapter.clear();
                        UiUtils.dismissProgressDelayed();
                        Toast.makeText(SectionList.this, R.string.DIALOG_MESSAGE_902, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        listView.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                        UiUtils.dismissProgressDelayed();
                    }
                }
            }
        };
        adapter = new SectionRowAdapter(this);
        listView = findViewById(R.id.sectionlist);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new SectionItemClickListener());
        listView.setOnItemLongClickListener(new SectionItemLongClickListener());

        // The adapter was attached just above and is now detached and cleared before loading; the
        // handler reattaches it once rows exist.
        listView.setAdapter(null);
        adapter.clear();
        // SectionListRunnable receives this activity and runs on its own thread; the progress
        // indicator shown next is dismissed by the handler above.
        loader = new SectionListRunnable(this);
        Thread thread = new Thread(null, loader, "SingleRowsThread");
        thread.start();
        UiUtils.showProgress(this);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returns true without inflating any items, so the toolbar shows no menu options.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int iWhatMessage = item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    @Override public void onBackPressed() {
        super.onBackPressed();

    }

    /**
     * Returns the number of server records read, which can differ from the rows added, 0 when the
     * array is missing or empty, or -1 when errcode is not "0". ServerID, ServerParam and WorkType
     * must be in the extras; a missing WorkType throws NullPointerException.
     */
    public static int loadSections(SectionList list) throws InterruptedException, JSONException
    {
        int count = 0;
        JSONObject json = ApiClient.fetchJsonObject(ApiClient.buildMobileUri(list, list.extras.getString("ServerID"), list.extras.getString("ServerParam")));

        boolean isJsonErrorZero = ViewUtils.jsonValueMatches(json, "errcode", "0");
        if (isJsonErrorZero) {
            JSONArray array = ApiClient.extractRssArray(json);
            if (array == null || array.length() == 0) {
                return 0;
            }

            NumberFormat formatter = NumberFormat.getNumberInstance();

            // Holds the previous record's group code, so a header row is written each time the
            // code changes between consecutive records. Records (G1,A), (G1,B), (G2,C) give header
            // G1, A, B, header G2, C; records must arrive grouped for each group to get a single
            // header.
            String sCheckGroup = "";
            for (int index = 0; index < array.length(); index++)
            {
                json = array.getJSONObject(index);
                // String.matches treats sCheckGroup as a regular expression over the whole group
                // code.
                if (json.getString("groupcode").matches(sCheckGroup))
                {

                }
                else
                {
                    SectionRowAdapter.Row row = list.adapter.new Row();
                    row.sectionName = json.getString("groupname").trim();
                    // WorkType "single" shows no counts; any other value shows groupdemocnt,
                    // formatted by the default-locale number format with the " 대" suffix.
                    if (list.extras.getString("WorkType").matches("single"))
                        row.count = "";
                    else
                    {
                        row.count = ViewUtils.appendFormattedInteger(formatter, ViewUtils.parseJsonInteger(json, "groupdemocnt"), new StringBuilder(), " 대");
                    }
                    // A group with one child whose name equals the group name becomes a selectable
                    // header carrying that child's code; otherwise the header's code is empty, so
                    // tapping it returns an empty Value.
                    if (json.getInt("childcnt") == 1 && json.getString("groupname").equals(json.getString("codename")))
                        row.code = json.getString("code").trim();
                    else
                        row.code = "";
                    row.groupCode = json.getString("groupcode").trim();
                    row.groupName = json.getString("groupname").trim();
                    list.adapter.addRow(row);

                    sCheckGroup = json.getString("groupcode");
                }

                // The child row is skipped when codename is empty, or when the rule above already
                // merged it into its header, so such a group shows only one row.
                if (json.getString("codename").matches("") ||
                        (json.getInt("childcnt") == 1 && json.getString("groupname").equals(json.getString("codename"))) )
                {

                }
                else
                {
                    SectionRowAdapter.Row row = list.adapter.new Row();
                    row.sectionName = json.getString("codename").trim();
                    if (list.extras.getString("WorkType").matches("single"))
                        row.count = "";
                    else
                    {
                        row.count = ViewUtils.appendFormattedInteger(formatter, ViewUtils.parseJsonInteger(json, "democnt"), new StringBuilder(), " 대");
                    }
                    row.code = json.getString("code").trim();
                    row.groupCode = json.getString("groupcode").trim();
                    row.groupName = json.getString("groupname").trim();
                    list.adapter.rows.add(row);
                    list.adapter.notifyDataSetChanged();
                }

                // Counts every record, whether it produced a header, a child, both or neither.
                ++count;
            }

            Thread.sleep(0L);

        } else {
            // On a server error the server message is shown and -1 makes the handler add the
            // generic error message.
            ViewUtils.showTrimmedJsonToast(json, "errmsg", list, Toast.LENGTH_LONG);
            count = -1;
        }

        return count;
    }

    public class SectionItemClickListener implements AdapterView.OnItemClickListener 
    {
        public void onItemClick(AdapterView<?> parent, View v, int pos, long id)
        {
            // 클릭된 포지션의 Row 를 가져옵니다.
            SectionRowAdapter.Row row = adapter.rows.get(pos);
            // The result carries the row's display name as Title and its code as Value, along with
            // its group fields.
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("Title", row.sectionName);
            bundle.putString("Value", row.code);
            bundle.putString("GroupCode", row.groupCode);
            bundle.putString("GroupName", row.groupName);
            intent.putExtras(bundle);
            setResult(RESULT_OK, intent);
            finish();
        }
    }
    
    public class SectionItemLongClickListener implements AdapterView.OnItemLongClickListener 
    {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View v, int pos, long id)
        {
            // Returning false leaves the long press unconsumed, so it has no effect here.
            return false;
        }
    }
}
