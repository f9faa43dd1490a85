/*
 * Shows one customer's header fields and car list, with buttons that open messaging or the dialer
 * for the customer's phone number. On resume, unless the last loader thread is still alive, it
 * detaches and clears the list, starts a CarListLoader thread and shows progress. On that thread
 * loadCarList fills adapter.items and posts the first row's customer fields into arguments. The
 * thread then sends a result message, and DetailHandler handles it on the handler's thread. There
 * it reattaches the adapter and fills the header views, or clears the list and shows a toast.
 * onCreateView must run before onResume, because onResume uses carList and adapter.
 */
package app.melvovex.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.melvovex.MelvoVexDetail;

import app.json.ViewUtils;
import app.net2.ApiClient;
import app.ui.PrefsStore;
import app.ui.UiUtils;
import androidx.appcompat.app.AppCompatActivity;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one customer's details and cars. The data is reloaded on every resume unless a load is
 * still running.
 */
public class CustomerDetailFragment extends Fragment {
    /**
     * Filled by loadCarList on the loader thread while detached from carList, and reattached only
     * when the handler gets a positive count.
     */
    public CarListAdapter adapter;
    public AppCompatActivity activity;
    /**
     * Replaced in onCreate by the fragment arguments. It supplies CustSeq for the query and
     * CustHand for the buttons, and it receives the header fields posted by loadCarList.
     */
    public Bundle arguments = new Bundle();
    public ListView carList;
    public PrefsStore localStore = null;
    public TextView dayView;
    public TextView nameView;
    public TextView handView;
    public TextView emailView;
    public TextView memoView;
    public Button smsButton;
    public Button telButton;

    /**
     * Both buttons use CustHand from arguments, so they use whatever number the last completed
     * load posted. A click from any other view is ignored.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            v.startAnimation(UiUtils.fadeAnimation);
            Intent intent;
            if (v.getId() == CustomerDetailFragment.this.smsButton.getId()) {
                intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("sms:" + CustomerDetailFragment.this.arguments.getString("CustHand")));
                // Prefills the message body with a fixed greeting.
                intent.putExtra("sms_body", "안녕하세요.");
            } else {
                if (v.getId() != CustomerDetailFragment.this.telButton.getId()) {
                    return;
                }
                intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + CustomerDetailFragment.this.arguments.getString("CustHand")));
            }
            startActivity(intent);
        }
    };
    public Runnable loadTask;
    /**
     * Kept so that onResume can tell whether a load is still running and avoid starting a second
     * one.
     */
    private Thread loaderThread;
    /**
     * Holds the fragment weakly, so a message still queued after the fragment is gone is dropped
     * instead of keeping it alive.
     */
    public final DetailHandler handler = new DetailHandler(this);
    public static final int NO_ROWS = 0;

    /**
     * Queries "isp_BookCustomerCarList" with the store info and CustSeq, each followed by "|:|".
     * It returns the array length, 0 when the array is missing or empty, or -1 when errcode is not
     * "0". Rows with an empty bookseq are counted but not listed. For example, three rows with one
     * empty bookseq return 3, while items gains only 2. A missing key makes getString throw
     * JSONException, which CarListLoader turns into -1.
     */
    public static int loadCarList(CustomerDetailFragment fragment) throws JSONException {
        StringBuilder params = new StringBuilder();
        ViewUtils.appendInfoAndSuffix(fragment.localStore, params, "|:|");
        String query = ViewUtils.appendBundleValueWithSuffix(fragment.arguments, "CustSeq", params, "|:|");
        JSONObject json = ApiClient.fetchJsonObject(ApiClient.buildMobileUri(fragment.activity, "isp_BookCustomerCarList", query));
        int count = 0;
        if (ViewUtils.jsonValueMatches(json, "errcode", "0")) {
            JSONArray carJsonArray = ApiClient.extractRssArray(json);
            if ((carJsonArray != null) && (carJsonArray.length() != 0)) {
                int i = 0;
                for (; i < carJsonArray.length(); i++) {
                    JSONObject carJson = carJsonArray.getJSONObject(i);
                    // CarItem is an inner class, so it needs the adapter instance to be created.
                    CarListAdapter.CarItem car = fragment.adapter.new CarItem();
                    car.seq = carJson.getString("bookseq").trim();
                    car.carName = carJson.getString("carname").trim();
                    car.carNo = carJson.getString("carno").trim();
                    car.state = carJson.getString("demotype").trim();
                    car.price = carJson.getString("carprice").trim();
                    car.line1 = carJson.getString("line1").trim();
                    car.regiDay = carJson.getString("regiday").trim();
                    car.buyFlag = carJson.getString("buy").trim();
                    car.saleFlag = carJson.getString("sale").trim();
                    car.imageUrl = carJson.getString("carimg").trim();
                    car.thumbnail = null;
                    // Skipping these rows keeps every listed position tied to a real bookseq for
                    // the item click handler.
                    if (!ViewUtils.jsonValueMatches(carJson, "bookseq", ""))
                        fragment.adapter.items.add(car);
                    // Customer header fields come from the first row only, even if that row is not
                    // listed. They are copied into the arguments on the UI thread, ahead of the
                    // result message.
                    if (i == 0) {
                        final Bundle header = new Bundle();
                        ViewUtils.putTrimmedJsonString(carJson, "inday", header, "InDay");
                        ViewUtils.putTrimmedJsonString(carJson, "custname", header, "CustName");
                        ViewUtils.putTrimmedJsonString(carJson, "custhand", header, "CustHand");
                        ViewUtils.putTrimmedJsonString(carJson, "custemail", header, "CustEMail");
                        ViewUtils.putTrimmedJsonString(carJson, "custmemo", header, "CustMemo");
                        // Posted to the same handler that later gets the result message, so the
                        // header values are in arguments before handleMessage reads them.
                        fragment.handler.post(() -> fragment.arguments.putAll(header));
                    }
                }
                // After the loop, i equals the array length, counting the skipped rows as well.
                count = i;
            }
        } else {
            ViewUtils.showTrimmedJsonToast(json, "errmsg", fragment.activity, Toast.LENGTH_LONG);
            count = -1;
        }

        return count;
    }

    @Override
    public void onResume() {
        // A load is still in flight, and its result will still arrive through the handler, so
        // nothing is restarted.
        if (this.loaderThread != null && this.loaderThread.isAlive()) {
            super.onResume();
            return;
        }
        // Detaching first keeps the ListView from drawing rows while the loader thread adds to
        // items.
        this.carList.setAdapter(null);
        this.adapter.clear();
        this.loadTask = new CarListLoader(this);
        this.loaderThread = new Thread(null, this.loadTask, "viewCarList_Background");
        this.loaderThread.start();
        // Dismissed in DetailHandler.handleMessage whatever the outcome.
        UiUtils.showProgress(activity);
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Bundle created in the field initializer is discarded here.
        this.arguments = getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(com.syvanor.mcarman.R.layout.cb_carcustomerdetailfragment, container, false);

        activity = (AppCompatActivity) getActivity();
        // Must exist before onResume starts the loader, because loadCarList reads it.
        this.localStore = new PrefsStore(this.activity.getApplicationContext());

        this.dayView = ((TextView) v.findViewById(R.id.textview_CarCustomerDetailFragment_Day));
        this.nameView = ((TextView) v.findViewById(R.id.textview_CarCustomerDetailFragment_Name));
        this.handView = ((TextView) v.findViewById(R.id.textview_CarCustomerDetailFragment_Tel));
        this.emailView = ((TextView) v.findViewById(R.id.textview_CarCustomerDetailFragment_EMail));
        this.memoView = ((TextView) v.findViewById(R.id.textview_CarCustomerDetailFragment_Memo));
        this.smsButton = ((Button) v.findViewById(R.id.button_CarCustomerDetailFragment_SMS));
        this.telButton = ((Button) v.findViewById(R.id.button_CarCustomerDetailFragment_Tel));
        this.smsButton.setOnClickListener(this.clickListener);
        this.telButton.setOnClickListener(this.clickListener);
        this.smsButton.setOnTouchListener(UiUtils.pressFeedbackListener);
        this.telButton.setOnTouchListener(UiUtils.pressFeedbackListener);

        this.adapter = new CarListAdapter(this.activity);
        this.carList = ((ListView) v.findViewById(R.id.carlist));
        carList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Opens MelvoVexDetail for the tapped car, passing the menu arguments plus that
                // row's bookseq as BookSeq.
                Bundle bundle = new Bundle();
                UiUtils.copyMenuArgs(bundle, arguments);
                bundle.putString("BookSeq", adapter.items.get(position).seq);
                Intent intent = new Intent(activity, MelvoVexDetail.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }

        });

        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Turns the loader's arg1 into UI. A negative value means an exception or a server error, 0
     * means no rows, and anything above 0 means data.
     */
    public static class DetailHandler extends Handler {
        public final WeakReference<CustomerDetailFragment> fragmentRef;

        public DetailHandler(CustomerDetailFragment f) {
            fragmentRef = new WeakReference<CustomerDetailFragment>(f);
        }

        @Override
        public void handleMessage(Message message) {
            CustomerDetailFragment fragment = fragmentRef.get();
            if (fragment != null) {
                // Runs before the branches, so every result closes the progress indicator.
                UiUtils.dismissProgressDelayed();
                if (message.arg1 < 0) {
                    fragment.adapter.clear();
                    Toast.makeText(fragment.activity, R.string.DIALOG_MESSAGE_901, Toast.LENGTH_LONG).show();
                } else if (message.arg1 == NO_ROWS) {
                    fragment.adapter.clear();
                    Toast.makeText(fragment.activity, R.string.DIALOG_MESSAGE_902, Toast.LENGTH_LONG).show();
                } else {
                    // Reattaches the adapter that onResume removed. The height is set after
                    // notifyDataSetChanged so that it reflects the new rows.
                    fragment.carList.setAdapter(fragment.adapter);
                    fragment.adapter.notifyDataSetChanged();
                    UiUtils.setListViewHeight(fragment.carList);
                    // These values were put into arguments by the post that loadCarList queued
                    // before the result message.
                    fragment.dayView.setText(fragment.arguments.getString("InDay"));
                    fragment.nameView.setText(fragment.arguments.getString("CustName"));
                    fragment.handView.setText(fragment.arguments.getString("CustHand"));
                    fragment.emailView.setText(fragment.arguments.getString("CustEMail"));
                    fragment.memoView.setText(fragment.arguments.getString("CustMemo"));
                }
            }
        }
    }
}
