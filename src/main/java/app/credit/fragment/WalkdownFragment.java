/*
 * Lists walkdown rows found for the CarNo and ShopName in its arguments and lets the user pick one
 * to return to the calling activity. onCreateView detaches and clears the adapter, starts a
 * WalkdownLoader thread and shows a progress indicator. fetchWalkdownList fills adapter.rows from
 * the server, and WalkdownHandler then shows the list, an empty layout or an error toast. Picking
 * an allowed row writes Seq, CarNo and ShopName into args and finishes the activity with
 * RESULT_OK.
 */
package app.credit.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.syvanor.mcarman.R;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.PrefsStore;
import app.ui.UiUtils;
import app.json.ViewUtils;
import app.net2.ApiClient;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WalkdownFragment extends Fragment {
    public static final int DEFAULT_CODE = 0;
    public AppCompatActivity activity;
    public Bundle args = new Bundle();
    public PrefsStore deviceInfo = null;
    public WalkdownAdapter adapter;
    public Runnable loadTask;
    public LinearLayout emptyLayout;
    public ListView listView;
    public final WalkdownHandler handler = new WalkdownHandler(this);

    /**
     * Device info, CarNo and ShopName are appended to one builder, each with the "|:|" suffix, and
     * the string returned by appendBundleValueWithSuffix is sent to isp_RealPhotoSearch_Q. The
     * method returns the number of rows added, 0 for errcode "0" with no rows, and -1 after
     * toasting errmsg.
     */
    public static int fetchWalkdownList(WalkdownFragment fragment) throws JSONException {
        StringBuilder params = new StringBuilder();
        ViewUtils.appendInfoAndSuffix(fragment.deviceInfo, params, "|:|");
        ViewUtils.appendBundleString(fragment.args, "CarNo", params, "|:|");
        String query = ViewUtils.appendBundleValueWithSuffix(fragment.args, "ShopName", params, "|:|");

        JSONObject response = ApiClient.fetchJsonObject(
                ApiClient.buildMobileUri(fragment.activity, "isp_RealPhotoSearch_Q", query));

        if (ViewUtils.jsonValueMatches(response, "errcode", "0")) {
            JSONArray rows = ApiClient.extractRssArray(response);
            if (rows != null && rows.length() != 0) {
                int i = 0;
                while (i < rows.length()) {
                    JSONObject row = rows.getJSONObject(i);
                    // Each server row becomes a WalkdownRow. jijumName comes from
                    // getTrimmedJsonValue with the keys "jijumname" and "jehyuname".
                    WalkdownAdapter.WalkdownRow rowData = fragment.adapter.new WalkdownRow();
                    rowData.seq = row.getString("seq").trim();
                    rowData.carNo = row.getString("carno").trim();
                    rowData.carName = row.getString("carname").trim();
                    rowData.walkdownYn = row.getString("walkdownyn").trim();
                    rowData.jijumName = ViewUtils.getTrimmedJsonValue(row, "jijumname", "jehyuname");
                    rowData.shopName = row.getString("shopname").trim();
                    WalkdownAdapter adapterRef = fragment.adapter;
                    // Rows are appended rather than replaced, so onCreateView clears the adapter
                    // before the load starts.
                    adapterRef.rows.add(rowData);
                    adapterRef.notifyDataSetChanged();
                    i++;
                }
                // i ends equal to the number of rows added, so it is always positive here.
                return i;
            }
            return DEFAULT_CODE;
        }
        ViewUtils.showTrimmedJsonToast(response, "errmsg", fragment.activity, Toast.LENGTH_LONG);
        return -1;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ko_areawalkdownlistfragment, container, false);
        this.activity = (AppCompatActivity) getActivity();
        this.deviceInfo = new PrefsStore(this.activity.getApplicationContext());
        this.adapter = new WalkdownAdapter(this.activity);
        this.listView = (ListView) view.findViewById(R.id.listview_KoAreaWalkdownList);
        this.listView.setAdapter(this.adapter);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Rows already marked "Y" are refused with an alert, and nothing is returned to
                // the activity.
                if (WalkdownFragment.this.adapter.rows.get(position).walkdownYn.matches("Y")) {
                    UiUtils.showAlertDialogRes(R.string.DIALOG_MESSAGE_220, WalkdownFragment.this.args.getString("MenuTitle"), WalkdownFragment.this.activity, WalkdownFragment.this.args.getString("MenuColor"));
                    return;
                }
                // The chosen row's values overwrite keys in the same args Bundle used for the
                // search. The whole Bundle, with MenuTitle, MenuColor and any other arguments,
                // goes back as the result extras.
                WalkdownFragment.this.args.putString("Seq", WalkdownFragment.this.adapter.rows.get(position).seq);
                WalkdownFragment.this.args.putString("CarNo", WalkdownFragment.this.adapter.rows.get(position).carNo);
                WalkdownFragment.this.args.putString("ShopName", WalkdownFragment.this.adapter.rows.get(position).shopName);
                Intent intent = new Intent();
                intent.putExtras(WalkdownFragment.this.args);
                WalkdownFragment.this.activity.setResult(Activity.RESULT_OK, intent);
                WalkdownFragment.this.activity.finish();
            }
        });
        this.emptyLayout = (LinearLayout) view.findViewById(R.id.linearlayout_AreaWalkdownListFragment_Empty);
        // Detached and emptied before the load; WalkdownHandler reattaches the adapter only when
        // rows arrived.
        this.listView.setAdapter(null);
        this.adapter.clearRows();
        this.loadTask = new WalkdownLoader(this);
        new Thread(null, this.loadTask, "viewWalkdownList_Background").start();
        UiUtils.showProgress(this.activity);
        return view;
    }

    @Override // androidx.fragment.app.Fragment
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be created with arguments, because both the fetch and the click
        // handler read from args.
        this.args = getArguments();
    }

    @Override // androidx.fragment.app.Fragment
    public void onDetach() {
        super.onDetach();
    }

    @Override // androidx.fragment.app.Fragment
    public void onResume() {
        super.onResume();
    }

    // Applies the background load result on the UI thread.
    public static class WalkdownHandler extends Handler {
        public final WeakReference<WalkdownFragment> fragment;

        @Override
        public void handleMessage(Message msg) {
            WalkdownFragment host = fragment.get();
            if (host != null) {
                int status = msg.arg1;
                // dismissProgressDelayed is called for every status before the status is applied.
                UiUtils.dismissProgressDelayed();
                // A negative status clears the rows and toasts DIALOG_MESSAGE_901; zero shows the
                // empty layout; a positive status hides it and reattaches the adapter detached in
                // onCreateView.
                if (status < 0) {
                    host.adapter.clearRows();
                    Toast.makeText(host.activity, R.string.DIALOG_MESSAGE_901, Toast.LENGTH_LONG).show();
                } else if (status == 0) {
                    host.emptyLayout.setVisibility(View.VISIBLE);
                    host.adapter.clearRows();
                } else {
                    host.emptyLayout.setVisibility(View.GONE);
                    host.listView.setAdapter(host.adapter);
                    host.adapter.notifyDataSetChanged();
                }
            }
        }

        public WalkdownHandler(WalkdownFragment fragment) {
            this.fragment = new WeakReference<>(fragment);
        }
    }


}
