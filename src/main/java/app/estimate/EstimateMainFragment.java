/*
 * Lists the user's estimates and opens EstimateWrite for a tapped row, or for a new estimate from
 * the footer. On resume, if no progress dialog is active, it detaches and empties the list, starts
 * EstimateListLoader on a new thread and shows progress. loadEstimateList calls the estimate
 * procedure and appends rows to the adapter off the UI thread. MainHandler then receives the row
 * count, dismisses the progress, and either attaches the adapter or clears it, with a toast on
 * error. The arguments bundle carries EstimateSeq into EstimateWrite and receives it back in
 * onActivityResult.
 */
package app.estimate;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.estimate.EstimateWrite;

import app.json.ViewUtils;
import app.net2.ApiClient;
import app.ui.PrefsStore;
import app.ui.UiUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EstimateMainFragment extends Fragment {

    public androidx.appcompat.app.AppCompatActivity activity;
    public Bundle arguments = new Bundle();

    public PrefsStore apiHelper = null;

    public ListView listView;
    public EstimateMainAdapter adapter;

    public Runnable loadTask;

    /**
     * Handler() with no looper binds to the looper of the thread creating the fragment, so
     * handleMessage runs there while messages are sent from the loader thread.
     */
    public final MainHandler handler = new MainHandler(this);

    public static final int DEFAULT_FLAG = 0x00;

    public EstimateMainAdapter.EstimateSelectListener listener = new EstimateMainAdapter.EstimateSelectListener() {

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        arguments = getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.st_estimatemainfragment, container, false);

        activity = (androidx.appcompat.app.AppCompatActivity)getActivity();

        apiHelper = new PrefsStore(activity.getApplicationContext());

        // Clearing the shared progress dialog lets onResume, which loads only when
        // UiUtils.isProgressNull() is true, start a load for this new view.
        UiUtils.progressDialog = null;

        adapter = new EstimateMainAdapter(activity, arguments.getString("MenuColorText"));

        listView = (ListView)view.findViewById(R.id.listview_EstimateMain);

        // Footer row clicks call openEstimateWrite(-1), which starts a new estimate with an empty
        // EstimateSeq.
        View footer = getActivity().getLayoutInflater().inflate(R.layout.st_estimatemainrow_footer, null);
        footer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                openEstimateWrite(-1);
            }
        });
        listView.addFooterView(footer);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openEstimateWrite(position);
            }
        });

        return view;
    }

    public static class MainHandler extends Handler {
        public final WeakReference<EstimateMainFragment> fragmentRef;

        public MainHandler(EstimateMainFragment outer) {
            fragmentRef = new WeakReference<EstimateMainFragment>(outer);
        }

        @Override
        // 핸들러가 메시지를 받아서 처리하는 정의
        public void handleMessage(Message msg) {

            // The fragment is held weakly; if it has been collected, the message is dropped.
            EstimateMainFragment outer = fragmentRef.get();

            if (outer != null) {

                int start = outer.DEFAULT_FLAG;

                UiUtils.dismissProgressDelayed();

                // arg1 0 means an empty list and negative means an error, so the list is cleared
                // in both cases and only the error shows the toast.
                if (msg.arg1 <= 0) {

                    EstimateMainAdapter adapter = outer.adapter;
                    adapter.items.clear();
                    adapter.notifyDataSetChanged();

                    if (msg.arg1 < 0) {
                        Toast.makeText(outer.activity, R.string.DIALOG_MESSAGE_901, Toast.LENGTH_LONG).show();
                    }
                } else {

                    // The adapter is attached only when rows exist, since onResume detached it
                    // before loading; its items were already appended by the loader thread before
                    // the message was sent.
                    outer.listView.setAdapter(outer.adapter);
                    outer.adapter.notifyDataSetChanged();
                }
            }
        }


    }

    public void openEstimateWrite(int itemIndex) {

        // -1 is the footer's value for a new estimate; any other value indexes adapter.items, so
        // it must be a valid row position.
        if (itemIndex == -1) {

            arguments.putString("EstimateSeq", "");
        } else {

            arguments.putString("EstimateSeq", adapter.items.get(itemIndex).estimateSeq);
        }

        Intent intent = new Intent(activity, EstimateWrite.class);
        intent.putExtras(arguments);
        startActivityForResult(intent, 1);
    }

    @Override
    public void onResume() {

        // A progress dialog still showing means a load is running, so no second loader thread is
        // started.
        if (UiUtils.isProgressNull()) {

            // 리스트 빈 화면 설정
            listView.setAdapter(null);
            adapter.items.clear();
            adapter.notifyDataSetChanged();

            loadTask = new EstimateListLoader(this);
            Thread loadingThread = new Thread(null, loadTask, "viewEstimateList_Background");
            loadingThread.start();
            UiUtils.showProgress(activity);
        }
        super.onResume();
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Only results for request code 1 with RESULT_OK and a non-null intent update EstimateSeq.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {

            if (intent != null) {

                Bundle returnArgs = intent.getExtras();

                arguments.putString("EstimateSeq", returnArgs.getString("EstimateSeq"));
            }
        }
	}

    @Override
    public void onDetach() {

        super.onDetach();
    }

    /**
     * Runs on the loader thread and returns the row count, 0 for a success reply with no rows, or
     * -1 for a non-zero errcode; a JSONException propagates to EstimateListLoader, which reports
     * -1. Parameters are an empty first field and the device UUID, e.g. "|:|<uuid>|:|".
     */
    public static int loadEstimateList(EstimateMainFragment outer) throws JSONException {

        // 주의 : 쓰레드 내부에서 호출됨, 화면 사용시 화면 쓰레드에서만 가능하므로 호출하지 말 것.
        int listCount = 0;
        StringBuilder apiParams = new StringBuilder();
        apiParams.append("|:|");
        apiParams.append(outer.apiHelper.getUuid()).append("|:|");

        JSONObject response = ApiClient.fetchJsonObject(ApiClient.buildMobileUri(outer.activity, "isp_MobileEstimate_Q", apiParams.toString()));

        if (ViewUtils.jsonValueMatches(response, "errcode", "0")) {

            JSONArray jsonArray = ApiClient.extractRssArray(response);
            if (jsonArray == null || jsonArray.length() == 0) {
                return 0;
            }

            listCount = jsonArray.length();

            // Rows are appended directly to the adapter's list; onResume emptied it before this
            // thread started.
            ArrayList<EstimateMainAdapter.EstimateItem> items = outer.adapter.items;
            for (int i = 0; i < jsonArray.length(); i++) {

                // Each row must have estimateseq, title, line1 and snsimage, or getString throws
                // and the whole load is reported as -1, after which the handler clears any rows
                // already added.
                JSONObject curObj = jsonArray.getJSONObject(i);

                EstimateMainAdapter.EstimateItem curItem = outer.adapter.new EstimateItem();
                curItem.estimateSeq = curObj.getString("estimateseq").trim();
                curItem.title = curObj.getString("title").trim();
                curItem.line1 = curObj.getString("line1").trim();

                String snsImage = curObj.getString("snsimage").trim();

                items.add(curItem);
            }
        } else {
            // 오류 메시지 toast
            ViewUtils.showTrimmedJsonToast(response, "errmsg", outer.activity, Toast.LENGTH_LONG);
            // The server's errmsg has already been toasted here, and the handler adds the generic
            // message toast for -1.
            listCount = -1;
        }

        return listCount;
    }
}
