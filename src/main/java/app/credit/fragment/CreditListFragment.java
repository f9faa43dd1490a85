/*
 * Shows a paged list of credit inquiries from the server and lets the user resend a fax for a row.
 * The work runs on background threads: ListLoader loads page 1, NextPageLoader loads the following
 * pages and ResendLoader resends a fax. They call the static fetchPage or resendFax and send a
 * Message to ListHandler, in which arg2 tells a list load from a resend and arg1 holds the count,
 * or -1 on an exception. The static fields pageNo, hasNextPage and selectedSeq carry paging and
 * selection state between those threads and the handler. onCreateView detaches the adapter and
 * starts a new page-1 load every time the view is built.
 */
package app.credit.fragment;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.json.ViewUtils;
import app.net2.ApiClient;
import app.ui.PrefsStore;
import app.ui.UiUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.syvanor.mcarman.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreditListFragment extends Fragment {
    public AppCompatActivity activity;
    /**
     * pageNo, hasNextPage and selectedSeq are static. They are shared by every
     * instance and written from worker threads.
     */
    public static int pageNo = 1;
    public static boolean hasNextPage;
    public CreditListAdapter adapter;
    /**
     * Holds the most recent load runnable; it is replaced on every first-page or next-page load.
     */
    public Runnable loadTask;
    public Runnable resendTask;
    public ListView listView;
    public static String selectedSeq = "";
    public Bundle args = new Bundle();
    public PrefsStore prefs = null;
    public View footerView;
    /**
     * ListHandler calls Handler's no-argument constructor, so it uses the looper of the thread
     * that creates the fragment, and its messages and posted rows run there.
     */
    public ListHandler handler = new ListHandler(this);

    public CreditListAdapter.RowActionListener rowListener = new CreditListAdapter.RowActionListener() {
        @Override
        public void onFaxButtonClicked(int position) {
            // The row position goes to the dialog along with the question, the menu title and the
            // color, and faxDialogListener is set as its callback.
            new app.ui.TaggedConfirmDialog(
                    activity,
                    "팩스 재전송 하시겠습니까?",
                    args.getString("MenuTitle"),
                    args.getString("MenuColor"),
                    position
            ).callback = faxDialogListener;
        }
    };

    public app.ui.TaggedConfirmDialog.ConfirmCallback faxDialogListener = new app.ui.TaggedConfirmDialog.ConfirmCallback() {
        @Override
        public void onResult(Boolean result, int position) {
            if (result) {
                // The seq is read on the UI thread and stored in the static field, where the
                // resend thread picks it up through resendFax.
                selectedSeq = adapter.items.get(position).seq;
                resendTask = new ResendLoader(CreditListFragment.this);
                // The progress shown next is dismissed by the handler when the resend message
                // arrives with arg2 1.
                new Thread(null, resendTask, "viewFaxSend_Background").start();
                UiUtils.showProgress(activity);
            }
        }

        @Override
        public void onClose() {
        }
    };

    public static class ListHandler extends android.os.Handler {
        public final java.lang.ref.WeakReference<CreditListFragment> fragmentRef;

        public ListHandler(CreditListFragment fragment) {
            this.fragmentRef = new java.lang.ref.WeakReference<>(fragment);
        }

        // arg2: 0 = list page loaded, 1 = fax resend finished
        @Override
        public void handleMessage(Message msg) {
            CreditListFragment owner = fragmentRef.get();
            if (owner == null) return;
            Toast toast;
            boolean showFooter = false;
            if (msg.arg2 == 0) {
                UiUtils.dismissProgressDelayed();
                // For a page load, a failure or an empty response clears the list on page 1, and
                // on later pages keeps the shown rows and steps pageNo back.
                if (msg.arg1 < 0) {
                    if (CreditListFragment.pageNo > 1) CreditListFragment.pageNo--;
                    else owner.adapter.clear();
                    toast = Toast.makeText(owner.activity, R.string.DIALOG_MESSAGE_901, Toast.LENGTH_LONG);
                } else if (msg.arg1 == 0) {
                    if (CreditListFragment.pageNo > 1) CreditListFragment.pageNo--;
                    else owner.adapter.clear();
                    toast = Toast.makeText(owner.activity, R.string.DIALOG_MESSAGE_902, Toast.LENGTH_LONG);
                } else {
                    // onCreateView sets the adapter to null before the first load, so page 1
                    // attaches it again and the footer and rows appear together.
                    if (CreditListFragment.pageNo == 1) {
                        owner.listView.setAdapter(owner.adapter);
                    }
                    owner.adapter.notifyDataSetChanged();
                    View view = owner.footerView;
                    // The footer is shown only when the last fetch reported more pages; INVISIBLE
                    // hides it but keeps its space in the list.
                    if (hasNextPage) showFooter = true;
                    view.setVisibility(showFooter ? View.VISIBLE : View.INVISIBLE);
                    return;
                }
                toast.show();
            } else if (msg.arg2 == 1) {
                UiUtils.dismissProgressDelayed();
                if (msg.arg1 < 0) {
                    toast = Toast.makeText(owner.activity, R.string.DIALOG_MESSAGE_901, Toast.LENGTH_LONG);
                } else if (msg.arg1 == 0) {
                    toast = Toast.makeText(owner.activity, R.string.DIALOG_MESSAGE_902, Toast.LENGTH_LONG);
                } else {
                    // ErrCode and ErrMsg were written into args by resendFax before this message
                    // was sent.
                    if (owner.args.getString("ErrCode").matches("0")) {
                        UiUtils.showAlertDialog("전송완료 되었습니다.", owner.args.getString("MenuTitle"), owner.activity, owner.args.getString("MenuColor"));
                    } else {
                        UiUtils.showAlertDialog(owner.args.getString("ErrMsg"), owner.args.getString("MenuTitle"), owner.activity, owner.args.getString("MenuColor"));
                    }
                    return;
                }
                toast.show();
            }
        }
    }

    /**
     * Sends pageNo followed by "|:|" and the stored info, and appends the rows to the adapter on
     * the UI thread.
     * Returns the number of rows received, or 0 when the response is null or empty.
     */
    public static int fetchPage(CreditListFragment owner, boolean isFirstPage) throws JSONException {
        // A next-page load increments pageNo before the request, and the handler steps it back on
        // failure: with page 2 shown, pressing the footer asks for page 3, and an empty reply
        // returns pageNo to 2.
        if (!isFirstPage) {
            pageNo++;
        }

        StringBuilder params = new StringBuilder();
        // The page number comes first, as in "3|:|", followed by the stored info and another
        // "|:|".
        params.append(pageNo).append("|:|");
        String query = ViewUtils.appendInfoAndSuffixToString(owner.prefs, params, "|:|");

        JSONArray jsonArray = ApiClient.fetchRssArray(ApiClient.buildMobileUri(owner.activity, "isp_CreditInquiry_Q", query));
        int recordCount = 0;

        if (jsonArray != null && jsonArray.length() != 0) {
            int currentPage = 0;
            int lastPage = 0;
            final java.util.List<CreditListAdapter.CreditListItem> rows = new java.util.ArrayList<>();

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                CreditListAdapter adapter = owner.adapter;
                // CreditListItem is an inner class of the adapter, so each item is created through
                // an adapter instance.
                CreditListAdapter.CreditListItem item = adapter.new CreditListItem();
                item.seq = obj.getString("seq").trim();
                item.regiName = obj.getString("reginame").trim();
                item.branchName = obj.getString("jijumname").trim();
                item.faxNo = obj.getString("faxno").trim();
                item.regiDay = obj.getString("regiday").trim();
                item.resultName = obj.getString("resultname").trim();
                // getString throws when a key is missing, so every row must carry currpage and
                // lastpage or the whole page fails with -1.
                obj.getString("currpage").trim();
                obj.getString("lastpage").trim();

                rows.add(item);

                // paging info is taken from the first row only
                if (i == 0) {
                    // getInt also accepts numbers sent as strings.
                    currentPage = obj.getInt("currpage");
                    lastPage = obj.getInt("lastpage");
                }
            }

            final CreditListAdapter target = owner.adapter;
            // Rows are gathered off the UI thread and added by a posted Runnable; the loader sends
            // its count message after this post on the same queue, so the rows are in the adapter
            // before handleMessage runs.
            owner.handler.post(new Runnable() {
                @Override
                public void run() {
                    for (CreditListAdapter.CreditListItem row : rows) target.items.add(row);
                    target.notifyDataSetChanged();
                }
            });

            // With currpage 2 and lastpage 5 the result is true; with 5 and 5 it is false and the
            // footer hides.
            hasNextPage = lastPage > currentPage;
            recordCount = jsonArray.length();
        }

        return recordCount;
    }


    /**
     * Sends the stored info, "|:|" and selectedSeq to the resend service, copies errcode and
     * errmsg from the first entry into args as ErrCode and ErrMsg, and returns 1, or 0 when the
     * response is null or empty.
     */
    public static int resendFax(CreditListFragment owner) throws JSONException {
        StringBuilder params = new StringBuilder();
        ViewUtils.appendInfoAndSuffix(owner.prefs, params, "|:|");
        params.append(selectedSeq);

        JSONArray jsonArray = ApiClient.fetchRssArray(ApiClient.buildMobileUri(owner.activity, "iwsp_CreditInquiryReSand_A", params.toString()));
        int recordCount = 0;

        if (jsonArray != null && jsonArray.length() != 0) {
            JSONObject obj = jsonArray.getJSONObject(0);
            ViewUtils.putTrimmedJsonString(obj, "errcode", owner.args, "ErrCode");
            ViewUtils.putTrimmedJsonString(obj, "errmsg", owner.args, "ErrMsg");
            recordCount = 1;
        }

        return recordCount;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler and the fax dialog read MenuTitle and MenuColor from this bundle.
        args = getArguments();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.ko_creditlistfragment, container, false);
        activity = (AppCompatActivity) getActivity();
        prefs = new PrefsStore(activity.getApplicationContext());
        adapter = new CreditListAdapter(activity);
        adapter.listener = rowListener;
        listView = fragmentView.findViewById(R.id.singlelist);
        listView.setAdapter(adapter);
        footerView = getActivity().getLayoutInflater().inflate(R.layout.co_listfooter, null);
        footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadTask = new NextPageLoader(CreditListFragment.this);
                new Thread(null, loadTask, "CreditListNextPage_Background").start();
                UiUtils.showProgress(activity);
            }
        });
        listView.addFooterView(footerView);
        // The adapter stays detached until page 1 arrives, and clear empties rows left from an
        // earlier view.
        listView.setAdapter(null);
        adapter.clear();
        // ListLoader resets pageNo to 1 before fetching, whatever page was shown before.
        loadTask = new ListLoader(CreditListFragment.this);
        new Thread(null, loadTask, "CreditList_Background").start();
        UiUtils.showProgress(activity);
        return fragmentView;
    }
}
