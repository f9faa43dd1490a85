/*
 * Lists catalogs fetched from the mobile server and opens the CatalogWrite screen to create or
 * edit one. Each qualifying onResume detaches and empties the adapter, then runs a CatalogLoadTask
 * on a new thread. That task calls fetchCatalogs to fill adapter.items and posts the count to
 * CatalogHandler. The handler reattaches the adapter on a positive count, or leaves the list empty
 * and shows an error toast on -1. The args Bundle holds the fragment arguments and the chosen
 * CatalogSeq, and is passed whole as extras to CatalogWrite.
 */
package app.catalog.ui;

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

import androidx.appcompat.app.AppCompatActivity;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.catalog.CatalogWrite;

import app.net2.ApiClient;
import app.json.ViewUtils;
import app.ui.PrefsStore;
import app.ui.UiUtils;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CatalogFragment extends Fragment {
    /**
     * The no-argument Handler constructor binds to the looper of the thread that constructs the
     * fragment, and handleMessage runs there.
     */
    public final CatalogHandler handler = new CatalogHandler(this);
    public AppCompatActivity activity;

    public static final int STATE_OK = 0;

    public Bundle args = new Bundle();

    public CatalogMainAdapter adapter;
    public ListView listView;

    public CatalogMainAdapter.RowListener itemListener = new CatalogMainAdapter.RowListener() {};
    public PrefsStore session = null;
    public Runnable loadTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle saved) {
        View root = inflater.inflate(R.layout.st_catalogmainfragment, parent, false);

		activity = (AppCompatActivity) getActivity();
        session = new PrefsStore(activity.getApplicationContext());

        UiUtils.progressDialog = null;

        // MenuColorText is read from args, which onCreate has already replaced with the fragment
        // arguments by the time this runs.
        adapter = new CatalogMainAdapter(activity, args.getString("MenuColorText"));

        listView = root.findViewById(R.id.listview_CatalogMain);

        // row footer
        View footer = getActivity().getLayoutInflater().inflate(R.layout.st_catalogmainrow_footer, null);
        footer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // -1 marks the footer row, which opens CatalogWrite with an empty CatalogSeq
                // instead of an existing catalog's code.
                openCatalogWrite(-1);

            }
        });
        listView.addFooterView(footer);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                openCatalogWrite(position);
            }
        });

        return root;
    }

    public void openCatalogWrite(int position) {
        if( position == -1 ) {
            args.putString("CatalogSeq", "");
        } else {
            // The position indexes adapter.items directly, so it must belong to a data row, not
            // the footer.
            args.putString("CatalogSeq", adapter.items.get(position).code);
        }
        final Intent intent = new Intent(activity, CatalogWrite.class);
        intent.putExtras(args);
        startActivityForResult(intent, 1);
    }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        args = getArguments();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        // A reload starts only when UiUtils.isProgressNull() returns true; otherwise the current
        // list is left as it is.
        if(UiUtils.isProgressNull()) {
            // The adapter stays detached while the background thread refills items, and only the
            // handler sets it back, after a successful load.
            listView.setAdapter(null);

            adapter.items.clear();
            adapter.notifyDataSetChanged();
            loadTask = new CatalogLoadTask(this);
            new Thread(null, loadTask, "viewCatalogList_Background").start();
            UiUtils.showProgress(activity);
        }
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if( requestCode == 1 && resultCode == Activity.RESULT_OK && data != null) {
            Bundle extras = data.getExtras();
            args.putString("CatalogSeq", extras.getString("CatalogSeq"));
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    ///  Static handler holding only a weak reference, so the fragment is not leaked
    ////////////////////////////////////////////////////////////////////////////////////////
    public static class CatalogHandler extends Handler {
        public final WeakReference<CatalogFragment> fragmentRef;

        public CatalogHandler(CatalogFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            final CatalogFragment fragment = fragmentRef.get();
            if (null != fragment) {
                final int result = msg.arg1;
                UiUtils.dismissProgressDelayed();

                // arg1 is the count from fetchCatalogs, or -1 after an error or exception. For
                // example, 3 reattaches the adapter with three rows, 0 shows an empty list without
                // a toast, and -1 clears the list and shows DIALOG_MESSAGE_901.
                if ( result > 0 ) {
                    fragment.listView.setAdapter(fragment.adapter);
                    fragment.adapter.notifyDataSetChanged();
                } else {
                    fragment.adapter.items.clear();
                    fragment.adapter.notifyDataSetChanged();
                    if ( result < 0 ) { // -1
                        Toast.makeText(fragment.activity, R.string.DIALOG_MESSAGE_901, Toast.LENGTH_LONG).show();
                    }
                }
            }

        }
    };

    /**
     * Runs on the background thread. It builds the query from session data and the device UUID,
     * requests isp_MobileCatalog_Q, and appends one CarItem per returned row to the adapter. It
     * returns the number added, 0 when errcode is "0" but no rows come back, or -1 after showing
     * the server's errmsg. A missing catalogseq, title or line1 field throws JSONException to the
     * caller.
     */
    public static int fetchCatalogs(CatalogFragment f) throws JSONException {
        int numCars = 0;

        int ival;
        String where;

        StringBuilder sb = new StringBuilder();
        ViewUtils.appendInfoAndSuffix(f.session, sb,  "|:|");
        where = sb.append(f.session.getUuid() + "|:|").toString();

        JSONObject json = ApiClient.fetchJsonObject(ApiClient.buildMobileUri(
                f.activity, "isp_MobileCatalog_Q", where));

        if( ViewUtils.jsonValueMatches(json, "errcode", "0") ) {
            final JSONArray arr = ApiClient.extractRssArray(json);
            if( arr != null && arr.length() != 0 ) {
                numCars = 0;
                for( ival = 0; ival < arr.length(); ival++ ) {
                    json = arr.getJSONObject(ival);

                    CatalogMainAdapter.CarItem item = f.adapter.new CarItem();
                    item.code = json.getString("catalogseq").trim();
                    item.title = json.getString("title").trim();
                    item.subtitle = json.getString("line1").trim();

                    json.optString("snsimage").trim();

                    f.adapter.items.add(item);
                    numCars++;
                }
            }
        }
        else {
            ViewUtils.showTrimmedJsonToast(json, "errmsg", f.activity, Toast.LENGTH_LONG);
            numCars = -1; // toast: CatalogMain에서 처리.
        }

        return numCars;
    }
}
