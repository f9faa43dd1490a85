/*
 * Shows one page of calvovio items in a grid of square cells and reports taps on named items to an
 * AreaSelectListener. onCreateView sizes the cells, detaches the adapter and starts a worker
 * running CalvovioLoadTask, which calls fetchCalvovioList and forwards its result code to
 * CalvovioHandler. fetchCalvovioList builds its request from ServerID, ServerParam, City,
 * numColumns and pageNumber, parses rows off the main thread and posts them into calvovioItems.
 * The handler then reattaches the adapter on success, or clears the grid and shows a toast for 0
 * or -1.
 */
package app.area;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.syvanor.mcarman.R;

import app.net2.ApiClient;
import app.ui.UiUtils;
import app.json.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Grid of calvovio items for one page. It loads once per view creation on a worker thread started
 * with CalvovioLoadTask.
 */
public class CalvovioListFragment extends Fragment {
    /**
     * The arg1 value, and the fetchCalvovioList result, for a page that came back with no rows.
     */
    public static final int NO_ROWS = 0;

    public androidx.appcompat.app.AppCompatActivity activity;
    public Bundle arguments = new Bundle();
    public GridView calvovioGrid;

    /**
     * Written by onCreateView, the runnable posted from fetchCalvovioList, the handler and
     * onDetach, all of which run on the main thread.
     */
    public ArrayList<CalvovioItem> calvovioItems = null;
    public CalvovioAdapter calvovioAdapter;
    public RequestManager requestManager;

    public Runnable loadTask;
    /**
     * Created in the field initializer, so it uses the Looper of the thread that constructs the
     * fragment; both the posted rows and the result message run there.
     */
    public CalvovioHandler handler = new CalvovioHandler(this);
    /**
     * Defaults to page 1 and is overridden by the constructor's position or by saved state.
     */
    public int pageNumber = 1;
    /**
     * Replaced in onCreate by the NumColumn argument, which Bundle.getInt reads as 0 when it is
     * absent.
     */
    public int numColumns = 3;
    /**
     * Pixel side of one cell; getView uses it as each cell's height, so cells come out square.
     */
    public int itemWidth = 0;

    public AreaSelectListener selectListener;

    public CalvovioListFragment() {
    }

    /**
     * Pages are 1-based: position 0 loads page 1.
     */
    public CalvovioListFragment(int position) {
        pageNumber = position + 1;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.as_danjifragment,
                container, false);
        activity = (androidx.appcompat.app.AppCompatActivity) getActivity();

        SharedPreferences prefs = activity.getApplicationContext()
                .getSharedPreferences("MCarManPref", Activity.MODE_PRIVATE);
        Editor editor = prefs.edit();

        requestManager = Glide.with(this);

        // Screen width minus numColumns + 1 gaps of 4 dp, split evenly: at 1080 px wide, with
        // dpToPx returning 12 and 3 columns, this gives (1080 - 48) / 3 = 344.
        itemWidth = activity.getResources().getDisplayMetrics().widthPixels;
        itemWidth -= UiUtils.dpToPx(activity, 4) * (numColumns + 1);
        itemWidth /= numColumns;

        calvovioItems = new ArrayList<>();
        // The adapter's field initializer reads activity, so it must be created after activity is
        // assigned above.
        calvovioAdapter = new CalvovioAdapter();
        calvovioGrid = view.findViewById(R.id.danjigrid);
        calvovioGrid.setNumColumns(numColumns);
        calvovioGrid.setAdapter(calvovioAdapter);
        calvovioAdapter.notifyDataSetChanged();

        calvovioGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                if (selectListener != null) {
                    // Only an empty name matches the pattern "", so blank filler cells ignore
                    // taps; a null selectListener also drops the tap.
                    if (!calvovioItems.get(position).name.matches("")) {
                        selectListener.onAreaSelected(position,
                                calvovioItems.get(position).code,
                                calvovioItems.get(position).name,
                                calvovioItems.get(position).govCode);
                        calvovioAdapter.notifyDataSetChanged();
                    }
                }
            }
        });

        // Starts from an empty, detached grid; the worker's rows are put into calvovioItems on the
        // main thread and the handler attaches the adapter again.
        calvovioGrid.setAdapter(null);
        calvovioAdapter.notifyDataSetChanged();
        calvovioItems.clear();
        loadTask = new CalvovioLoadTask(this);
        Thread thread = new Thread(null, loadTask, "viewCalvovioItem_Thread");
        thread.start();

        return view;
    }

    /**
     * Runs on the worker thread. Returns -1 after the errmsg toast, 0 when the rss array is null
     * or empty, and 1 once the rows have been posted.
     */
    public final int fetchCalvovioList() throws InterruptedException, JSONException {
        String serverId = arguments.getString("ServerID");
        StringBuilder params = new StringBuilder();
        ViewUtils.appendBundleString(arguments, "ServerParam", params, "|:|");
        ViewUtils.appendBundleString(arguments, "City", params, "|:|");
        // numColumns and pageNumber come after the two bundle values, each followed by "|:|"; with
        // 3 columns on page 2 this appends "3|:|2|:|".
        params.append(String.valueOf(numColumns)).append("|:|");
        params.append(String.valueOf(pageNumber)).append("|:|");
        java.net.URI rssUri = ApiClient.buildMobileUri(activity, serverId, params.toString());
        JSONObject rssJson = ApiClient.fetchJsonObject(rssUri);
        // Anything other than errcode "0" is treated as a server error.
        if (!ViewUtils.jsonValueMatches(rssJson, "errcode", "0")) {
            ViewUtils.showTrimmedJsonToast(rssJson, "errmsg", activity, Toast.LENGTH_LONG);
            return -1;
        }
        JSONArray rssItems = ApiClient.extractRssArray(rssJson);
        if (rssItems == null || rssItems.length() == 0) return 0;

        final ArrayList<CalvovioItem> rows = new ArrayList<>();
        // getString throws JSONException when a key is missing, so one bad row fails the whole
        // page and CalvovioLoadTask reports -1.
        for (int index = 0; index < rssItems.length(); index++) {
            JSONObject rssItem = rssItems.getJSONObject(index);

            CalvovioItem itemRow = new CalvovioItem();
            itemRow.iconUrl = rssItem.getString("codeicon").trim();
            itemRow.name = rssItem.getString("codename").trim();
            itemRow.code = rssItem.getString("code").trim();
            itemRow.govCode = rssItem.getString("govcode").trim();
            itemRow.subName = rssItem.getString("subname").trim();
            // A row without currpage throws like the other keys, although its value is not stored.
            rssItem.getString("currpage").trim();
            rows.add(itemRow);
        }
        // The rows are handed to the main thread rather than added here. This post is queued on
        // the same handler before the task's result message, so the list is filled before the
        // default branch reattaches the adapter.
        handler.post(new Runnable() {
            @Override
            public void run() {
                calvovioItems.clear();
                calvovioItems.addAll(rows);
                calvovioAdapter.notifyDataSetChanged();
            }
        });
        Thread.sleep(0);
        return 1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        arguments = getArguments();
        // The framework recreates fragments through the no-arg constructor, so without this the
        // page given to the other constructor would reset to 1.
        if (savedInstanceState != null) {
            pageNumber = savedInstanceState.getInt("PageNumber", pageNumber);
        }
        numColumns = arguments.getInt("NumColumn");
    }

    @Override
    public void onDetach() {
        // Empties the grid when the fragment leaves its activity.
        calvovioItems.clear();
        calvovioAdapter.notifyDataSetChanged();
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("PageNumber", pageNumber);
    }

    /**
     * Weak reference for the same reason as in CityAreaListFragment.AreaHandler; 0 and -1 clear the
     * grid and show a toast.
     */
    public static class CalvovioHandler extends Handler {
        /**
         * 1 and any other positive code fall to the default branch.
         */
        public final WeakReference<CalvovioListFragment> fragmentRef;

        public CalvovioHandler(CalvovioListFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            CalvovioListFragment fragment = fragmentRef.get();
            if (fragment == null) return;
            switch (msg.arg1) {
                case NO_ROWS:
                    fragment.calvovioItems.clear();
                    fragment.calvovioAdapter.notifyDataSetChanged();

                    Toast.makeText(fragment.activity, R.string.DIALOG_MESSAGE_902, Toast.LENGTH_LONG).show();
                    break;
                case -1:
                    fragment.calvovioItems.clear();
                    fragment.calvovioAdapter.notifyDataSetChanged();

                    Toast.makeText(fragment.activity, R.string.DIALOG_MESSAGE_901, Toast.LENGTH_LONG).show();
                    break;
                default:
                    // Reattaching the adapter undoes the setAdapter(null) in onCreateView.
                    fragment.calvovioGrid.setAdapter(fragment.calvovioAdapter);
                    fragment.calvovioAdapter.notifyDataSetChanged();
            }
        }
    }

    public class CalvovioAdapter extends BaseAdapter {
        public LayoutInflater inflater;
        public BitmapDrawable blankIcon = new BitmapDrawable(
                activity.getResources(),
                BitmapFactory.decodeResource(activity.getResources(),
                        R.drawable.co_danjirecom_blank));

        public CalvovioAdapter() {
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public final int getCount() {
            return calvovioItems.size();
        }

        @Override
        public final Object getItem(int position) {
            return calvovioItems.get(position);
        }

        @Override
        public final long getItemId(int position) {
            // Item ids are simply positions, so they change whenever the list is replaced.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled cell reuses the views stored in its tag instead of looking them up again.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.as_danjiitem, parent, false);
                holder = new ViewHolder();
                holder.icon = convertView.findViewById(R.id.imageview_danjiitem_icon);
                holder.bottomLayout = convertView.findViewById(R.id.linearlayout_danjiitem_bottom);
                holder.nameView = convertView.findViewById(R.id.textview_danjiitem_name);
                holder.subNameView = convertView.findViewById(R.id.textview_danjiitem_subname);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            CalvovioItem item = calvovioItems.get(position);

            // INVISIBLE rather than GONE keeps the bottom area's space, so empty cells stay the
            // same size as named ones.
            if (item.name.matches("")) {
                holder.bottomLayout.setVisibility(View.INVISIBLE);
                holder.nameView.setText("");
                holder.subNameView.setText("");
            } else {
                holder.bottomLayout.setVisibility(View.VISIBLE);
                holder.nameView.setText(item.name);
                holder.subNameView.setText(item.subName);
            }

            // Cancels any Glide load still bound to a recycled view, so an older item's icon
            // cannot land in this cell.
            requestManager.clear(holder.icon);
            holder.icon.setImageDrawable(blankIcon);
            // A URL containing "blank" keeps the bundled blank icon and starts no network load.
            if (!item.iconUrl.contains("blank")) {
                requestManager.load(item.iconUrl)
                        .placeholder(R.drawable.co_danjirecom_blank)
                        .into(holder.icon);
            }

            convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, itemWidth));
            return convertView;
        }

        public class ViewHolder {
            public ImageView icon;
            public LinearLayout bottomLayout;
            public TextView nameView;
            public TextView subNameView;
        }
    }

    /**
     * Values from the codeicon, codename, code, govcode and subname keys, each trimmed.
     */
    public class CalvovioItem {
        public String iconUrl;
        public String name;
        public String code;
        public String govCode;
        public String subName;
    }

    /**
     * Set by outside code; the grid passes the tapped position and that item's code, name and
     * govCode.
     */
    public interface AreaSelectListener {
        void onAreaSelected(int pos, String code, String name, String govCode);
    }

}
