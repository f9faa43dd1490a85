/*
 * Shows one filtered list of the user's cars; the filter is the SearchGbn argument. Each onResume
 * empties the adapter and starts a CarListLoader thread that calls loadCars, which queries the
 * server and fills adapter.items and carCount. The loader posts the count to handler, which runs
 * on the fragment's Looper, re-attaches the adapter and writes the count label. The loadRunning
 * flag is set in onResume and cleared in the handler, so only one load is in flight at a time.
 * Tapping a row opens CarDetail for that car, and the toggle button cycles the adapter through
 * three display modes.
 */
package app.mitavo;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.carsearch.CarDetail;

import app.json.ViewUtils;
import app.net2.ApiClient;
import app.ui.PrefsStore;
import app.ui.UiUtils;
import androidx.appcompat.app.AppCompatActivity;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyCarListFragment extends Fragment
{
    public AppCompatActivity activity;
    public Bundle arguments = new Bundle();
    public PrefsStore prefs = null;

    /**
     * Called on the loader thread. It builds the parameters as two prefs-derived segments, each
     * followed by "|:|", then SearchGbn and a final "|:|", and queries isp_MyCarSearchResult_Q.
     * With errcode "0", each rss row becomes one CarItem appended to adapter.items and the row
     * count is returned. Any other errcode shows errmsg as a toast and returns -1. A row missing
     * one of the read keys throws JSONException, which the loader turns into a -1 message.
     */
    public static int loadCars(MyCarListFragment fragment) throws JSONException
    {
        JSONArray carJsonArray;
        int count = 0;
        StringBuilder commonBuffer = new StringBuilder();

        ViewUtils.appendInfoAndSuffix(fragment.prefs, commonBuffer, "|:|");
        ViewUtils.appendAltInfoAndSuffix(fragment.prefs, commonBuffer, "|:|");

        String searchGbn = fragment.arguments.getString("SearchGbn");
        // A missing SearchGbn becomes an empty string, so the parameter layout stays the same.
        String paramStrings = ViewUtils.appendTwoAndGet(commonBuffer, searchGbn != null ? searchGbn : "", "|:|");

        JSONObject jsonObject = ApiClient.fetchJsonObject(ApiClient.buildMobileUri(fragment.activity, "isp_MyCarSearchResult_Q", paramStrings));

        if (ViewUtils.jsonValueMatches(jsonObject, "errcode", "0")) {
            carJsonArray = ApiClient.extractRssArray(jsonObject);
            // An empty or absent result set returns 0 and leaves carCount untouched; the handler
            // then shows "<SearchGbn>: 0대".
            if (carJsonArray != null && carJsonArray.length() != 0) {
                for (int k = 0; k < carJsonArray.length(); k++) {
                    JSONObject rowJsonObject = carJsonArray.getJSONObject(k);
                    CarListAdapter.CarItem carItem = fragment.adapter.new CarItem();
                    // carId (demono) is what a row tap later passes to CarDetail as DemoNo.
                    carItem.carId = rowJsonObject.getString("demono").trim();
                    carItem.title = rowJsonObject.getString("car1").trim();
                    carItem.line1 = rowJsonObject.getString("car2").trim();
                    carItem.price = ViewUtils.getTrimmedJsonValue(rowJsonObject, "car3", "carprice");
                    carItem.imageUrl = rowJsonObject.getString("carimg").trim();
                    carItem.demoType = rowJsonObject.getString("demogbn").trim();
                    carItem.demoFlag = rowJsonObject.getString("mncdemotype").trim();
                    fragment.adapter.items.add(carItem);
                    count++;
                }
                fragment.carCount = count;
            }
        } else {
            ViewUtils.showTrimmedJsonToast(jsonObject, "errmsg", fragment.activity, Toast.LENGTH_LONG);
            count = -1;
        }
        return count;
    }

    public static final int DEFAULT_MODE = 0;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The bundle must hold MenuColor, which onCreateView parses, and SearchGbn, which selects
        // the list and labels the count.
        arguments = getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View myView = inflater.inflate(R.layout.sm_mycarlistfragment, container, false);

        activity = (AppCompatActivity)getActivity();
        Context appContext = activity.getApplicationContext();
        // prefs is created here, before the first onResume, because loadCars reads it on the
        // loader thread.
        prefs = new PrefsStore(appContext);

        LinearLayout layout_CarName = myView.findViewById(R.id.linearlayout_MyCarListFragment_CarName);

        countLabel = myView.findViewById(R.id.textview_MyCarListFragment_CarName);
        viewToggleButton = myView.findViewById(R.id.button_MyCarListFragment_Search);
        viewToggleButton.setOnClickListener(viewToggleListener);
        // Color.parseColor throws when MenuColor is missing or not a colour string such as
        // "#RRGGBB".
        countLabel.setTextColor(Color.parseColor(arguments.getString("MenuColor")));

        adapter = new CarListAdapter(activity);
        carListView = myView.findViewById(R.id.carlist);
        carListView.setDivider(new ColorDrawable(0x99A0A0A0));
        carListView.setDividerHeight(1);
        // The blank footer is an extra list row; the position < adapter.getCount() check in the
        // click listener ignores taps on it.
        footerView = getActivity().getLayoutInflater().inflate(R.layout.co_listfooterblank2, null);
        carListView.addFooterView(footerView);

        carListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position < adapter.getCount()) {
                    Bundle args = new Bundle();
                    UiUtils.copyMenuArgs(args,arguments);
                    String userId = prefs.prefs.getString("certmobileno", "");
                    // An empty certmobileno titles the detail screen "상세보기"; any stored value
                    // gives "내차관리".
                    args.putString("MenuTitle", userId.matches("") ? "상세보기" : "내차관리");
                    args.putString("DemoNo", adapter.items.get(position).carId);
                    Intent intent = new Intent(getActivity(), CarDetail.class);
                    intent.putExtras(args);
                    startActivity(intent);
                }
            }
        });

        return myView;
    }

    @Override
    public void onResume()
    {
        // Returning to the fragment while a load is still running keeps that request instead of
        // starting a second one that would add duplicate rows.
        if (!loadRunning) {
            loadRunning = true;
            // Detaching the adapter before clearing it keeps the ListView empty until the handler
            // re-attaches it with fresh data.
            carListView.setAdapter(null);
            adapter.clear();
            loadTask = new CarListLoader(this);
            // Each resume starts a new thread; the progress shown below is dismissed by the
            // handler when the result arrives.
            new Thread(null, loadTask, "viewCarList_Background").start();
            UiUtils.showProgress(activity);
        }

        super.onResume();
    }

    public ListView carListView;
    public TextView countLabel;
    public ImageButton viewToggleButton;
    public CarListAdapter adapter;
    public View footerView;
    public Runnable loadTask;
    public int carCount = 0;
    private boolean loadRunning = false;

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment, and
     * handleMessage runs there.
     */
    public final ResultHandler handler = new ResultHandler(this);

    /**
     * Static and holding only a WeakReference, so a pending message does not keep a discarded
     * fragment alive; messages that arrive after the fragment is collected are dropped.
     */
    public static class ResultHandler extends Handler {

        public final WeakReference<MyCarListFragment> fragmentRef;

        public ResultHandler(MyCarListFragment fragment)
        {
            super();
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg)
        {
            MyCarListFragment fragment = fragmentRef.get();
            if (fragment != null) {
                // Cleared before anything else, so the next onResume can start a new load even
                // after a failure.
                fragment.loadRunning = false;
                UiUtils.dismissProgressDelayed();
                // A negative arg1 covers both a thrown exception and a non-"0" errcode; the list
                // stays detached and empty.
                if (msg.arg1 < 0) {
                    fragment.adapter.clear();
                } else {
                    fragment.carListView.setAdapter(fragment.adapter);
                    fragment.adapter.notifyDataSetChanged();
                    // arg1 is the row count from loadCars. For example, 1234 rows in the "광고중"
                    // list label as "광고중: 1,234대" in an English or Korean locale.
                    if (msg.arg1 == 0) {
                        fragment.countLabel.setText(fragment.arguments.getString("SearchGbn") + ": 0대");
                    } else {
                        NumberFormat currencyFormat = NumberFormat.getNumberInstance();
                        StringBuilder labelBuffer = new StringBuilder();
                        ViewUtils.appendBundleString(fragment.arguments, "SearchGbn", labelBuffer, ": ");
                        String labelText = ViewUtils.appendFormattedLong(currencyFormat, fragment.carCount, labelBuffer, "대");
                        fragment.countLabel.setText(labelText);
                    }
                }
            }
        }
    }

    @Override
    public void onDetach()
    {
        // onResume clears again before every load, so this only drops the rows held while the
        // fragment is detached.
        adapter.clear();
        super.onDetach();
    }

    // Cycles the list display mode: 0 -> 1 -> 2 -> 0
    public View.OnClickListener viewToggleListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            if(view.getId() == viewToggleButton.getId()) {
                if (adapter.viewType == 0)
                {
                    adapter.viewType = 1;
                    // Mode 1 hides the dividers; modes 2 and 0 restore the 1-pixel divider.
                    carListView.setDividerHeight(0);
                    viewToggleButton.setImageResource(R.drawable.ic_carlist_gallery2);
                }
                else if (adapter.viewType == 1) {
                    adapter.viewType = 2;
                    carListView.setDividerHeight(1);
                    viewToggleButton.setImageResource(R.drawable.ic_carlist_text2);
                }
                else {
                    adapter.viewType = 0;
                    carListView.setDividerHeight(1);
                    viewToggleButton.setImageResource(R.drawable.ic_carlist_list2);
                }
                // Re-setting the adapter makes the ListView discard its recycled rows, which were
                // built for the previous mode.
                carListView.setAdapter(null);
                carListView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }
        }
    };
}
