/*
 * Shows a city picker above a sectioned list of items for the chosen city and lets the user star
 * items or open a search for one. Each reload clears the list, bumps loadGeneration and starts a
 * thread running fetchCalvovioList, which posts header and item rows to the adapter through
 * resultHandler. The same handler later gets a message tagged with the generation, and uses it to
 * show an empty or error toast or to finish the layout. Both row posts and result messages are
 * dropped once a newer reload has started, checked by loadThread identity and generation number.
 * Picking a city and tapping an item both write into the shared args bundle.
 */
package app.calvovio.ui;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.areasearch.CalvovioSearch;
import com.syvanor.mcarman.common.NotifyingScrollView;

import app.json.ViewUtils;
import app.net2.ApiClient;
import app.ui.AreaFragment;
import app.ui.PrefsStore;
import app.ui.UiUtils;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts a city picker above a sectioned list of items for the chosen city. Tapping an item opens
 * CalvovioSearch with the fragment's argument bundle.
 */
public class CalvovioManageFragment
    extends    Fragment
{
    /**
     * Boundary for the load result in ResultHandler: below it is a failure, equal to it is an
     * empty list, above it is a row count.
     */
    public static final   int     STATUS_OK = 0;
    /**
     * Replaced in onCreate by the fragment's arguments; this is the bundle handed to AreaFragment
     * and put into the CalvovioSearch intent, so keys written here reach both.
     */
    public                Bundle  args      = new Bundle();

    public PrefsStore                                session       = null;
    public AppCompatActivity                         activity;
    public float                                     statusBarHeight;
    public float                                     actionBarHeight;
    public float                                     areaHeight;
    public NotifyingScrollView                       scrollView;
    public FrameLayout                               areaContainer;
    public LinearLayout                              blankLayout;
    public LinearLayout                              areaNameLayout;
    public TextView                                  areaNameView;
    public ListView                                  listView;
    public SelectListAdapter                         adapter;
    /**
     * Cleared on each reload and on an empty or failed load; the rows on screen live in
     * adapter.items.
     */
    public ArrayList<SelectListAdapter.SelectItem>   items         = null;
    public Runnable                                  loadTask;
    /**
     * Incremented by every reload; result messages carry it in what, so only the latest load's
     * result is handled.
     */
    public int                                       loadGeneration = 0;
    /**
     * The thread of the latest reload; row runnables posted by an older thread compare against it
     * and add nothing.
     */
    public Thread                                    loadThread    = null;
    /**
     * Built during field initialisation, so its Handler binds to the looper of the thread that
     * creates the fragment, which is where row runnables and result messages then run.
     */
    public final ResultHandler                       resultHandler = new ResultHandler(this);

    public NotifyingScrollView.OnScrollChangedListener scrollListener = new NotifyingScrollView.OnScrollChangedListener() {
        @Override
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void onScrollChanged(ScrollView who, int l, int t, int oldl, int oldt) {
            float tHeight;

            int[] location = new int[2];

            // Keep the area name bar pinned below the bars while the list scrolls
            blankLayout.getLocationOnScreen(location);
            // Example: with the two bar heights summing to 200 and blankLayout's top at 150 on
            // screen, the name bar is moved down by 50 to stay just below the bars.
            if (location[1] < actionBarHeight + statusBarHeight) {
                areaNameLayout.setY(actionBarHeight + statusBarHeight - location[1]);
            } else {
                areaNameLayout.setY(0);
            }
            // The scroll offset is clamped to 0..areaHeight and mapped to 0..255; with areaHeight
            // 510 and t 255, offset is 127. Before a successful load areaHeight is 0, so tHeight
            // is 0, 0f/0f is NaN and the cast gives 0, leaving the picker unmoved.
            tHeight = (float) Math.min(Math.max(t, 0), areaHeight);
            int offset = (int) ( (tHeight / (float) areaHeight) * 255);
            areaContainer.setTranslationY(offset);
        }
    };

    /**
     * Picking a city clears CalvovioNo and CalvovioName, because an item from the previous city no
     * longer applies. It then reloads the list for the new CityCode.
     */
    public AreaFragment.OnAreaSelectedListener areaSelectListener = new AreaFragment.OnAreaSelectedListener() {
        @Override
        public void onAreaSelected(GridView summaryView, String citycode, String cityName, AdapterView<?> parent, View view, int position, long id) {
            // CityCode is what fetchCalvovioList sends with the request, so it must be set before
            // reload runs.
            args.putString("CityCode", citycode);
            args.putString("City", cityName);
            args.putString("CalvovioNo", "");
            args.putString("CalvovioName", "");
            areaNameView.setText(cityName);
            reload();
        }
    };

    /**
     * The star button adds or removes the item from the favourite calvovio list. The same procedure
     * does both, so SelectToggleTask flips selectYn once the request returns.
     */
    public SelectListAdapter.SelectListener selectListener = new SelectListAdapter.SelectListener() {
        @Override
        public void onSelectClick(int position) {
            // The request key is the session's alt info, then the item's code, each followed by
            // the separator.
            StringBuilder keyb = new StringBuilder();
            ViewUtils.appendAltInfoAndSuffix(session, keyb, "|:|");
            String key = ViewUtils.appendTwoAndGet(keyb, adapter.getItemAt(position).code, "|:|");
            new SelectToggleTask(position).execute(new String[]{"isp_CalvovioManage_A", key});
        }
    };

    public static class ResultHandler extends Handler
    {
        /**
         * Held weakly so a pending message does not keep a detached fragment alive; a cleared
         * reference makes the message a no-op.
         */
        public final WeakReference<CalvovioManageFragment> fragmentRef;

        public ResultHandler(CalvovioManageFragment fragment) {
            fragmentRef = new WeakReference<CalvovioManageFragment>(fragment);
        }

        @Override
        public void handleMessage(Message message) {
            CalvovioManageFragment fragment = fragmentRef.get();

            // A message whose generation is older than loadGeneration belongs to a superseded
            // reload and is ignored.
            if (fragment != null && message.what == fragment.loadGeneration) {
                // arg1 is fetchCalvovioList's return value, or -1 when it threw. fetchCalvovioList
                // returns -1 on a server error, 0 for an empty row set, and otherwise the number of
                // rows.
                if (message.arg1 < STATUS_OK) {
                    fragment.items.clear();
                    fragment.adapter.notifyDataSetChanged();
                    UiUtils.dismissProgressDelayed();
                    Toast.makeText(fragment.activity, R.string.DIALOG_MESSAGE_901, Toast.LENGTH_LONG).show();
                } else if (message.arg1 == STATUS_OK) {
                    fragment.items.clear();
                    fragment.adapter.notifyDataSetChanged();
                    UiUtils.dismissProgressDelayed();
                    Toast.makeText(fragment.activity, R.string.DIALOG_MESSAGE_902, Toast.LENGTH_LONG).show();
                } else {
                    // These are read here, after data has arrived, and their sum positions the
                    // name bar in scrollListener.
                    fragment.statusBarHeight = UiUtils.getActionBarHeight(fragment.activity);
                    fragment.actionBarHeight = UiUtils.getStatusBarHeight(fragment.activity);
                    fragment.listView.setAdapter(fragment.adapter);
                    fragment.adapter.notifyDataSetChanged();
                    UiUtils.dismissProgressDelayed();

                    // Read after the list is filled so the picker has been laid out; it becomes
                    // the divisor in scrollListener.
                    fragment.areaHeight = fragment.areaContainer.getHeight();
                    UiUtils.setListViewHeight(fragment.listView);
                }
            }
        }
    }

    /**
     * Runs off the main thread. It posts header rows and item rows to the adapter on the main
     * thread and records each header's index in headerPositions.
     */
    public static int fetchCalvovioList(CalvovioManageFragment fragment) throws java.lang.InterruptedException, JSONException {
        // Stays -1 unless the server answers with errcode "0", so a server error reaches the
        // handler as a failure.
        int             result = -1;
        StringBuilder   keyb;
        String          altKey;
        JSONObject      json;
        JSONArray       rss;
        final Thread    current = Thread.currentThread();

        {
            keyb = new StringBuilder();
            // The key starts with a fixed prefix, then the session's alt info and a run of empty
            // separated fields, then the CityCode from args.
            keyb.append("danjimanage|:|");

            ViewUtils.appendAltInfoAndSuffix(fragment.session, keyb, "|:||:||:||:||:||:|");
            altKey = ViewUtils.appendBundleValueWithSuffix(fragment.args, "CityCode", keyb, "|:|");

            json = ApiClient.fetchJsonObject(ApiClient.buildMobileUri(fragment.activity, "isp_CarModel_Q", altKey));
            if (ViewUtils.jsonValueMatches(json, "errcode", "0")) {
                rss = ApiClient.extractRssArray(json);
                // A missing or empty row array gives 0, which the handler reports as an empty
                // list.
                if ((rss != null) && (rss.length() != 0)) {
                    NumberFormat numberFormat = NumberFormat.getNumberInstance();

                    // Starts empty, so the first row's group code normally differs and opens the
                    // first header.
                    String compareValue = "";

                    result = 1;
                    for (int jdx = 0; jdx < rss.length(); ++jdx) {
                        JSONObject currentRow = rss.getJSONObject(jdx);

                        // A new group code starts a section header row
                        if (!currentRow.getString("groupcode").matches(compareValue)) {
                            SelectListAdapter.SelectItem  header = fragment.adapter.new SelectItem();

                            header.title = currentRow.getString("groupname").trim();
                            header.subtitle = "";
                            header.code = "";

                            currentRow.getString("groupcode").trim();
                            currentRow.getString("groupname").trim();

                            // Rows are added on the handler's thread, never here, and only while
                            // this thread is still loadThread; a newer reload has already cleared
                            // the adapter, so stale rows must not be added.
                            fragment.resultHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (fragment.loadThread == current) {
                                        fragment.adapter.items.add(header);
                                        fragment.adapter.headerPositions.add(fragment.adapter.items.size() - 1);
                                        fragment.adapter.notifyDataSetChanged();
                                    }
                                }
                            });

                            compareValue = currentRow.getString("groupcode");
                        }

                        SelectListAdapter.SelectItem item = fragment.adapter.new SelectItem();

                        item.title = currentRow.getString("codename").trim();
                        // The subtitle is democnt as a locale-formatted integer followed by a
                        // fixed unit suffix.
                        item.subtitle = ViewUtils.appendFormattedInteger(numberFormat, ViewUtils.parseJsonInteger(currentRow, "democnt"), new StringBuilder(), " 대");
                        item.code = currentRow.getString("code").trim();

                        currentRow.getString("groupcode").trim();
                        currentRow.getString("groupname").trim();
                        item.selectYn = currentRow.getString("selectyn").trim();

                        fragment.resultHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (fragment.loadThread == current) {
                                    fragment.adapter.items.add(item);
                                    fragment.adapter.notifyDataSetChanged();
                                }
                            }
                        });

                        // Counts data rows only, not headers; the three rows above give 3.
                        result = jdx + 1;
                    }
                    Thread.sleep(0L);

                } else {
                    result = 0;
                }
            } else {
                ViewUtils.showTrimmedJsonToast(json, "errmsg", fragment.activity, Toast.LENGTH_LONG);
            }
        }
        return result;
    }

    /**
     * Sends the star toggle request in the background and flips the item's selectYn only after the
     * server accepts it.
     */
    public class SelectToggleTask extends AsyncTask<String, Void, Integer>
    {
        public int position;
        public Object item;

        public SelectToggleTask(int pos) {
            super();

            this.position = pos;
            // Kept so onPostExecute can tell whether the row at this position is still the same
            // object after any reload.
            this.item = adapter.getItemAt(pos);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Integer doInBackground(String... uriparts) {
            // 1 means the server returned errcode "0"; any other code or any exception gives -1
            // and leaves the star unchanged.
            Integer result = 1;
            String altKey;

            try {
                altKey = uriparts[1];
                JSONObject json = ApiClient.fetchJsonObject(ApiClient.buildMobileUri(activity, uriparts[0], altKey));
                if (!ViewUtils.jsonValueMatches(json, "errcode", "0")) {
                    result = -1;
                }
            } catch (Exception e) {
                result = -1;
            }
            return result;
        }

        @Override
        public void onPostExecute(Integer result) {
            String selectYn;

            // The toggle is applied locally only after the server accepts the request.
            // "Y" becomes "N"; any other value becomes "Y".
            if (result.intValue() > 0 && this.position < adapter.items.size() && adapter.getItemAt(this.position) == this.item) {
                selectYn = adapter.getItemAt(this.position).selectYn;

                if (selectYn.matches("Y")) {
                    adapter.getItemAt(this.position).selectYn = "N";
                } else {
                    adapter.getItemAt(this.position).selectYn = "Y";
                }
                adapter.notifyDataSetChanged();
            }
            super.onPostExecute(result);
        }
    }

    public class ItemClickListener implements AdapterView.OnItemClickListener {
        public ItemClickListener() {
            super();
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Header rows carry no code and are not clickable; their indexes come from
            // headerPositions built during loading.
            if (!adapter.headerPositions.contains(position))
            {
                // AreaCode and Area are cleared, so CalvovioSearch works from the tapped item rather
                // than an earlier area.
                args.putString("AreaCode", "");
                args.putString("Area", "");
                args.putString("CalvovioNo", adapter.items.get(position).code);
                args.putString("CalvovioName", adapter.items.get(position).title);
                openCalvovioSearch();
            }
        }
    }

    public class ItemLongClickListener implements AdapterView.OnItemLongClickListener {
        public ItemLongClickListener() {
            super();
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // Returning false leaves a long press unconsumed, so it is handled as a normal press.
            return false;
        }
    }

    public final void reload() {
        // Detaching the adapter and clearing items and headerPositions first means the header
        // indexes always match the rows added by the new load.
        listView.setAdapter(null);
        items.clear();
        adapter.items.clear();
        adapter.headerPositions.clear();
        adapter.notifyDataSetChanged();

        // Captured in a final local so the worker tags its message with the generation of this
        // call, even if another reload runs meanwhile.
        final int generation = ++loadGeneration;
        loadTask = new Runnable() {
            @Override
            public void run() {
                int result;

                Message message;
                try {
                    result = fetchCalvovioList(CalvovioManageFragment.this);
                } catch (Exception e) {
                    message = Message.obtain();
                    message.what = generation;
                    message.arg1 = -1;
                    message.obj = e.getMessage();
                    resultHandler.sendMessage(message);
                    return;
                }
                message = Message.obtain();
                message.what = generation;
                message.arg1 = result;
                resultHandler.sendMessage(message);
            }
        };
        Thread thread = new Thread(null, loadTask, "SingleRowsThread");
        // Set before start so the first rows the thread posts already pass the loadThread check.
        loadThread = thread;
        thread.start();
        UiUtils.showProgress(activity);
    }

    public final void openCalvovioSearch() {
        Intent                      intent;

        // Written into args just before the intent is built, so CalvovioSearch always receives
        // this fixed Country value with the item's keys.
        args.putString("Country", "단지");
        intent = new Intent(getActivity(), CalvovioSearch.class);
        intent.putExtras(args);
        startActivity(intent);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be created with arguments; args is used later without a null check,
        // and MenuColor must be a colour string Color.parseColor accepts.
        args = this.getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ds_danjimanagefragment, container, false);

        activity = (AppCompatActivity) getActivity();
        session = new PrefsStore(activity.getApplicationContext());

        areaContainer = (FrameLayout) view.findViewById(R.id.areacontainer);
        {
            AreaFragment areaFragment = new AreaFragment();
            areaFragment.setArguments(args);
            areaFragment.listener = areaSelectListener;
            // The picker goes through the activity's fragment manager, not the child one, and
            // replaces whatever is already in areacontainer.
            FragmentManager fm = activity.getSupportFragmentManager();
            androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.areacontainer, areaFragment);
            ft.commit();
        }

        scrollView = ((NotifyingScrollView) view.findViewById(R.id.scrollview_CalvovioManageFragment));
        scrollView.setOnScrollChangedListener(scrollListener);

        blankLayout = (LinearLayout) view.findViewById(R.id.linearlayout_CalvovioManageFragment_Blank);

        areaNameLayout = (LinearLayout) view.findViewById(R.id.linearlayout_CalvovioManageFragment_AreaName);
        areaNameView = (TextView) view.findViewById(R.id.textview_CalvovioManageFragment_AreaName);
        areaNameLayout.setBackgroundColor(Color.parseColor(args.getString("MenuColor")));

        // The list and adapter are created before reload, which clears both and needs them to
        // exist.
        items = new ArrayList<>();
        adapter = new SelectListAdapter(activity);
        adapter.listener = selectListener;
        listView = (ListView) view.findViewById(R.id.sectionlist);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new ItemClickListener());
        listView.setOnItemLongClickListener(new ItemLongClickListener());

        areaNameView.setText(args.getString("City"));
        reload();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
