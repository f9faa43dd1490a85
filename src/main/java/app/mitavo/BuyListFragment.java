/*
 * Shows a list of purchase records for a date range taken from two date inputs. refreshList copies
 * the inputs into the arguments bundle, empties the list and starts a background thread that calls
 * loadOrderList. loadOrderList queries the server, fills the adapter's items, may overwrite
 * FromDay and ToDay from the first row, and returns a count. That count, or -1 on an exception,
 * travels in a Message to OrderListHandler. On the main thread the handler dismisses the progress
 * dialog and then either attaches the adapter or clears it and fills blank dates with defaults.
 */
package app.mitavo;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.syvanor.mcarman.R;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.json.ViewUtils;
import datepicker.AppUtil;
import datepicker.DatePickerDialog;
import app.net2.ApiClient;
import app.ui.PrefsStore;
import app.ui.UiUtils;

public class BuyListFragment extends Fragment {
    public androidx.appcompat.app.AppCompatActivity activity;						/* Activity Object */

    public ListView orderListView;						/* 구매 리스트 객체 */
    public BuyListAdapter listAdapter;					/* 구매 리스트 어뎁터 객체 */

    /**
     * Static so the static date listeners and the handler can reach it; each onCreateView replaces
     * it with the newly inflated view, and the picker writes into whichever view was assigned
     * last.
     */
    public static EditText fromDayInput;					    /* 조회 시작일 EditText */
    public static EditText toDayInput;						/* 조회 종료일 EditText */

    public ImageButton fromDayButton;						/* 조회 시작일 설정 버튼 */
    public ImageButton toDayButton;						/* 조회 종료일 설정 버튼 */
    public ImageButton searchButton;						/* 조회 버튼 */

    /**
     * Holds the fragment only weakly, so a result message still queued does not keep a detached
     * fragment alive.
     */
    public final OrderListHandler handler = new OrderListHandler(this);
    public Runnable loadTask;

    /**
     * Replaced by getArguments() in onCreate, so a bundle must be supplied at creation; it carries
     * MenuColor in and FromDay/ToDay between the inputs, the worker and the handler.
     */
    public Bundle arguments = new Bundle();			/* Arguments */

    public PrefsStore userInfo = null;			        /* User Information */

    //	데이트피커팝업
    public static void showDatePicker(BuyListFragment fragment, int id) {
        // Id 1 targets the start-date input and id 2 the end-date input; any other id returns
        // without showing a dialog.
        Objects.requireNonNull(fragment);
        EditText edit = null;

        switch (id) {
            case 1:
                edit = fromDayInput;
                break;

            case 2:
                edit = toDayInput;
                break;

            default:
                return;
        }

        // The input's current text travels to the dialog and is parsed there as yyyy-MM-dd, so the
        // field must already hold a date in that layout.
        String day = edit.getText().toString();
        String color = fragment.arguments.getString("MenuColor");
        DatePickerFragment dateDialog = DatePickerFragment.newInstance(id, day, color);
        dateDialog.show(fragment.getFragmentManager(), "dialog");
    }

    //	데이트피커팝업
    public static class DatePickerFragment extends androidx.fragment.app.DialogFragment {
        /**
         * Packs the target id, the date text and the menu color into arguments, so onCreateDialog
         * can rebuild the dialog from them if the fragment is recreated.
         */
        public static DatePickerFragment newInstance(int id, String day, String color) {
            DatePickerFragment d = new DatePickerFragment();
            Bundle args = new Bundle();
            args.putInt("id", id);
            args.putString("day", day);
            args.putString("color", color);
            d.setArguments(args);

            return d;
        }

        @Override
        public void onStop() {
            super.onStop();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int id = getArguments().getInt("id");
            String day = getArguments().getString("day");
            String color = getArguments().getString("color");

            // For text laid out as yyyy-MM-dd, characters 0-3 give the year, 5-6 the month,
            // reduced by one because Calendar months start at 0, and 8 onward the day; shorter
            // text makes substring throw.
            int year = Integer.valueOf(day.substring(0, 4));
            int month = Integer.valueOf(day.substring(5, 7)) - 1;
            int dayOfMonth = Integer.valueOf(day.substring(8));

            Calendar calendar = Calendar.getInstance();
            calendar.set(year, month, dayOfMonth);

            // Id 1 wires the start-date listener and id 2 the end-date listener; any other id
            // falls through to null.
            switch (id) {
                case 1:
                    return new DatePickerDialog(getActivity(), fromDayListener, calendar, color);

                case 2:
                    return new DatePickerDialog(getActivity(), toDayListener, calendar, color);

            }

            return null;
        }
    }

    /* 조회 시작일 리스너 */
    @SuppressLint("SimpleDateFormat")
    public static AppUtil.DateSetListener fromDayListener = new AppUtil.DateSetListener() {
        @Override
        public void onDateSet(AppUtil view, Calendar calendar) {
            // Writes the chosen date back in the same yyyy-MM-dd layout that onCreateDialog
            // parses, so reopening the picker starts from this date.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

            fromDayInput.setText(format.format(calendar.getTime()));
        }
    };

    /* 조회 종료일 리스너 */
    @SuppressLint("SimpleDateFormat")
    public static AppUtil.DateSetListener toDayListener = new AppUtil.DateSetListener() {
        @Override
        public void onDateSet(AppUtil view, Calendar calendar) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

            toDayInput.setText(format.format(calendar.getTime()));
        }
    };

    /* 버튼 클릭 리스너 */
    public View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The three buttons are told apart by view id, so one listener serves them all.
            if(view.getId() == fromDayButton.getId()) {
                showDatePicker(BuyListFragment.this, 1);
            }

            else if(view.getId() == toDayButton.getId()) {
                showDatePicker(BuyListFragment.this, 2);
            }

            else if(view.getId() == searchButton.getId()) {
                refreshList();
            }
        }
    };

    @Override
    public void onResume() {
        // Reloads on resume only when UiUtils.isProgressNull() holds; refreshList sets the
        // progress dialog through showProgress.
        if(UiUtils.isProgressNull()){
            refreshList();
        }

        super.onResume();
    }

    public void refreshList() {

        // Saves the input text first, because the background load reads FromDay and ToDay from the
        // bundle, not from the views.
        ViewUtils.storeEditTextValue(fromDayInput, arguments, "FromDay");
        ViewUtils.storeEditTextValue(toDayInput, arguments, "ToDay");

        // Detaches and empties the adapter before loading, since the worker adds rows straight
        // into items; the handler reattaches it only when rows came back.
        orderListView.setAdapter(null);
        listAdapter.items.clear();
        listAdapter.notifyDataSetChanged();

        // The worker touches no views; it reports through handler with arg1 as the row count, 0
        // for no rows, or -1 for a server error or an exception whose message goes in obj.
        loadTask = new Runnable() {
            public void run() {
                int load;

                try {
                    load = loadOrderList(BuyListFragment.this);
                }
                catch (Exception ex) {
                    Message message = Message.obtain();
                    message.arg1 = -1;
                    message.arg2 = 0;
                    message.obj = ex.getMessage();

                    handler.sendMessage(message);
                    return;
                }

                Message message = Message.obtain();
                message.arg1 = load;
                message.arg2 = 0;

                handler.sendMessage(message);
            }
        };

        Thread thread = new Thread(null, loadTask, "viewOrderList_Background");
        thread.start();

        // Shown after the thread starts; every outcome of the handler dismisses it through
        // dismissProgressDelayed.
        UiUtils.showProgress(activity);
    }

    /* 구매 List 로드 */
    public static int loadOrderList(BuyListFragment fragment) throws JSONException {
        // Query fields are user info, FromDay and ToDay, joined by "|:|"; a missing date becomes
        // an empty field rather than the text "null".
        StringBuilder params = new StringBuilder();
        ViewUtils.appendInfoAndSuffix(fragment.userInfo, params, "|:|");
        String fromDay = fragment.arguments.getString("FromDay");
        params.append(fromDay == null ? "" : fromDay).append("|:|");
        String toDay = fragment.arguments.getString("ToDay");
        String query = ViewUtils.appendTwoAndGet(params, toDay != null ? toDay : "", "|:|");

        // Blocking network call on the calling thread, which is why refreshList runs this method
        // on its own thread.
        JSONObject json = ApiClient.fetchJsonObject(ApiClient.buildMobileUri(fragment.activity, "isp_CardOrderList_Q", query));

        int total = 0;

        // An errcode of "0" means success; any other value shows errmsg as a long toast and
        // returns -1.
        if(ViewUtils.jsonValueMatches(json, "errcode", "0")) {
            JSONArray rows = ApiClient.extractRssArray(json);
            // Success with no rows returns 0 and leaves the bundle dates untouched.
            if(rows == null || rows.length() == 0) {
                return 0;
            }

            total = rows.length();

            for(int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);

                // BuyItem is an inner class of the adapter, so each item is created through the
                // adapter instance.
                BuyListAdapter.BuyItem item = fragment.listAdapter.new BuyItem();

                item.inDay = ViewUtils.getTrimmedJsonValue(row, "seq", "inday");
                item.amount = row.getString("cardamt").trim();                                      /* 결제금액 */
                item.status = row.getString("cardstatus").trim();   /* 상태 */
                item.itemReason = row.getString("itemreason").trim();

                fragment.listAdapter.items.add(item);

                // Only the first row's fromday and today replace the bundle dates; the handler
                // then writes them back into the inputs.
                if(i == 0) {
                    ViewUtils.putTrimmedJsonString(row, "fromday", fragment.arguments, "FromDay");
                    ViewUtils.putTrimmedJsonString(row, "today", fragment.arguments, "ToDay");
                }
            }
        }

        else {
            ViewUtils.showTrimmedJsonToast(json, "errmsg", fragment.activity, Toast.LENGTH_LONG);

            total = -1;
        }

        return total;
    }

    /* 구매상세 List 핸들러 */
    public static class OrderListHandler extends Handler {
        public final WeakReference<BuyListFragment> fragmentRef;

        public OrderListHandler(BuyListFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message message) {
            BuyListFragment fragment = fragmentRef.get();

            if(fragment != null) {
                // Progress is dismissed for every result before branching.
                UiUtils.dismissProgressDelayed();

                // Reached for 0 (no rows) and -1 (error): the list is emptied and blank inputs get
                // defaults, the start being today's first eight characters "yyyy-MM-" plus "01",
                // the first of the month, and the end being today; only -1 adds the
                // DIALOG_MESSAGE_901 toast.
                if(message.arg1 <= 0) {
                    fragment.listAdapter.items.clear();
                    fragment.listAdapter.notifyDataSetChanged();

                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                    String today = ViewUtils.formatCurrentDate(formatter);

                    if(ViewUtils.editTextMatches(fromDayInput, "")) {
                        fragment.arguments.putString("FromDay",today.substring(0,8) + "01");
                        fromDayInput.setText(fragment.arguments.getString("FromDay"));
                    }

                    if(ViewUtils.editTextMatches(toDayInput, "")) {
                        fragment.arguments.putString("ToDay",today);
                        toDayInput.setText(fragment.arguments.getString("ToDay"));
                    }

                    if(message.arg1 < 0)
                        Toast.makeText(fragment.activity, R.string.DIALOG_MESSAGE_901, Toast.LENGTH_LONG).show();
                }

                else {
                    // Reattaching the adapter detached in refreshList makes the new rows visible.
                    fragment.orderListView.setAdapter(fragment.listAdapter);
                    fragment.listAdapter.notifyDataSetChanged();

                    // Shows the range the first row may have replaced in loadOrderList.
                    fromDayInput.setText(fragment.arguments.getString("FromDay"));
                    toDayInput.setText(fragment.arguments.getString("ToDay"));
                }
            }
        }
    }


    /* Fragment View 생성 */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sm_buylistmainfragment, container, false);

        // activity and userInfo must be set before any load, since loadOrderList uses both.
        activity = (androidx.appcompat.app.AppCompatActivity) getActivity();
        userInfo = new PrefsStore(activity.getApplicationContext());
        // Resets the shared progress dialog reference before onResume checks it with
        // isProgressNull.
        UiUtils.progressDialog = null;

        fromDayInput = (EditText) view.findViewById(R.id.edittext_BuyListMainFragment_FromDay);
        fromDayButton = (ImageButton) view.findViewById(R.id.imagebutton_BuyListMainFragment_FromDay);
        toDayInput = (EditText) view.findViewById(R.id.edittext_BuyListMainFragment_ToDay);
        toDayButton = (ImageButton) view.findViewById(R.id.imagebutton_BuyListMainFragment_ToDay);
        searchButton = (ImageButton) view.findViewById(R.id.imagebutton_BuyListMainFragment_Search);

        fromDayButton.setOnClickListener(buttonClickListener);
        toDayButton.setOnClickListener(buttonClickListener);
        searchButton.setOnClickListener(buttonClickListener);

        // Created here but attached to the list only when a load returns rows.
        listAdapter = new BuyListAdapter(activity);
        orderListView = (ListView) view.findViewById(R.id.orderlist);

        orderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });


        return view;
    }

    /* Fragment 생성 */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.arguments = getArguments();

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
