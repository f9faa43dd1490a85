/*
 * Lists the user's used coupons and opens the detail screen for one of them. Each onResume clears
 * the list, bumps fetchGeneration and starts UseListFetcher. fetchUseList parses the rows on that
 * thread, posts a Runnable that appends them to the adapter, and returns the row count;
 * UseListFetcher then sends that count to UseListHandler. Because the append is posted to the same
 * handler before the message, it runs first, so the handler can attach and refresh an adapter that
 * is already filled. Tapping a row either shows why it can't be opened or replaces the container
 * with ZalnoTraListDetailFragment, carrying that row's fields.
 */
package app.zalnotra;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.zalnotra.ZalnoTraList;

import app.json.ViewUtils;
import app.ui.UiUtils;
import app.ui.PrefsStore;

import app.net2.ApiClient;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZalnoTraUseListFragment extends Fragment {

    public AppCompatActivity activity;
    public Bundle bundle = new Bundle();
    public PrefsStore userInfo = null;

    public static final int DEFAULT_ARG = 0;

    public final UseListHandler handler = new UseListHandler(this);

    public Runnable fetchTask;

    /**
     * Incremented on the main thread in each onResume and read by fetch threads, hence volatile.
     * It tags each fetch so that rows from an older fetch can be discarded.
     */
    private volatile int fetchGeneration;

    public ZalnoTraListAdapter adapter;

    public ListView useList;

    /* Thread */
    public static int fetchUseList(ZalnoTraUseListFragment fragment) throws JSONException {

        // Captured before the network call. The posted Runnable compares it with the current value
        // on the main thread, so rows from a fetch overtaken by a later onResume are dropped
        // instead of being appended to the freshly cleared adapter.
        final int generation = fragment.fetchGeneration;
        StringBuilder params = new StringBuilder();

        String paramString = ViewUtils.appendInfoAndSuffixToString(fragment.userInfo, params, "|:|");

        URI uri = ApiClient.buildMobileUri(fragment.activity, "isp_ZalnoTraUseList", paramString);
        JSONObject obj = ApiClient.fetchJsonObject(uri);

        // There are three outcomes: errcode "0" with rows returns the row count, errcode "0" with
        // no rows returns 0, and any other errcode toasts errmsg and returns -1.
        if(ViewUtils.jsonValueMatches(obj,"errcode", "0")) {
            JSONArray rssArray = ApiClient.extractRssArray(obj);

            if(!(rssArray == null || rssArray.length() == 0)) {
                // Rows are collected here and added to the adapter only on the main thread, where
                // the adapter is also cleared and displayed.
                final ArrayList<ZalnoTraListAdapter.Coupon> fetched = new ArrayList<>();
                for(int i = DEFAULT_ARG; i < rssArray.length(); i++) {

                    JSONObject rssObj = rssArray.getJSONObject(i);

                    // A missing key throws JSONException, which UseListFetcher reports as -1.
                    ZalnoTraListAdapter.Coupon coupon = fragment.adapter.new Coupon();
                    coupon.code     = rssObj.getString("gooduseid").trim();
                    coupon.category = rssObj.getString("title").trim();
                    coupon.name     = rssObj.getString("line1").trim();
                    coupon.price    = rssObj.getString("line2").trim();
                    coupon.expDays  = rssObj.getString("line3").trim();
                    coupon.imageUrl = rssObj.getString("goodimgurl").trim();
                    coupon.image    = null;

                    // status and usageState drive the checks in UseItemClickListener.
                    coupon.status = rssObj.getString("issuestate").trim();

                    coupon.usageState = rssObj.getString("usestate").trim();

                    fetched.add(coupon);

                }
                fragment.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(generation == fragment.fetchGeneration) {
                            for(ZalnoTraListAdapter.Coupon c : fetched) {
                                fragment.adapter.coupons.add(c);
                            }
                        }
                    }
                });
                // the number of loaded coupons is the result
                return rssArray.length();
            }
        } else {
            ViewUtils.showTrimmedJsonToast(obj,"errmsg", fragment.activity, Toast.LENGTH_LONG);
            return -1;

        }
        return 0;
    }

    public static class UseListHandler extends Handler {
        public final WeakReference<ZalnoTraUseListFragment> fragmentRef;

        public UseListHandler(ZalnoTraUseListFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }
        @Override
        public void handleMessage(Message msg) {
            ZalnoTraUseListFragment f = fragmentRef.get();

            if(f != null) {
                UiUtils.dismissProgressDelayed();

                // -1, from an error code or an exception, clears the list and shows the generic
                // message, and 0 clears the list. A positive count re-attaches the adapter that
                // onResume detached and redraws it with the rows the posted Runnable has already
                // appended.
                if(msg.arg1 < 0) {
                    f.adapter.clear();
                    Toast.makeText(f.activity, R.string.DIALOG_MESSAGE_901, Toast.LENGTH_LONG).show();
                } else {
                    if(msg.arg1 == 0) {
                        f.adapter.clear();
                    } else {
                        f.useList.setAdapter(f.adapter);
                        f.adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

    public class UseItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {

            int messageId = 0;

            // Refunded coupons (status 환불) and expired ones (usageState 기간만료) only show a message.
            // The status check takes precedence when both hold.
            if(adapter.coupons.get(position).status.matches("환불")) {
                messageId = R.string.DIALOG_MESSAGE_832;
            } else if(adapter.coupons.get(position).usageState.matches("기간만료")) {
                messageId = R.string.DIALOG_MESSAGE_833;
            } else {
                Bundle detailBundle = new Bundle();
                UiUtils.copyMenuArgs(detailBundle, bundle);

                // ZalnoTraListDetailFragment reads these keys: GoodUseID for its fetch, GoodImgURL
                // for the image, and the rest as text.
                detailBundle.putString("GoodUseID", adapter.coupons.get(position).code);
                detailBundle.putString("Title", adapter.coupons.get(position).category);
                detailBundle.putString("Line1", adapter.coupons.get(position).name);
                detailBundle.putString("Line2", adapter.coupons.get(position).price);
                detailBundle.putString("Line3", adapter.coupons.get(position).expDays);
                detailBundle.putString("GoodImgURL", adapter.coupons.get(position).imageUrl);

                // Created fresh with arguments, so its onCreate picks up detailBundle as args.
                Fragment detailsFragment = new ZalnoTraListDetailFragment();
                detailsFragment.setArguments(detailBundle);

                FragmentManager fragmentManager = ((ZalnoTraList) activity).getSupportFragmentManager();

                androidx.fragment.app.FragmentTransaction transaction = ViewUtils.createAnimatedTransaction(fragmentManager,
                        R.anim.slide_in_right,
                        R.anim.slide_out_left,
                        R.anim.slide_in_left,
                        R.anim.slide_out_right);
                transaction.replace(R.id.container, detailsFragment);
                // On the back stack, so Back, or IssueTask popping every entry after a successful
                // issue, removes the detail screen. This fragment's onResume then reloads the
                // list.
                transaction.addToBackStack(null);
                transaction.commit();

            }

            if(messageId != 0) {
                UiUtils.showAlertDialogRes(messageId, bundle.getString("MenuTitle"), activity, bundle.getString("MenuColor"));
            }

        }

    }

    public ZalnoTraUseListFragment() {
        /* Intentionally Blank */
    }

    /* Fragment Overrides */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {

        View layout = inflater.inflate(R.layout.gs_giftshoplistfragment, container, false);

        activity = (AppCompatActivity)getActivity();

        Toolbar mToolbar = activity.findViewById(R.id.toolbar);

        userInfo = new PrefsStore(activity.getApplicationContext());

        useList = layout.findViewById(R.id.uselist);

        // A new adapter is created with each view; its rows are loaded in onResume.
        adapter = new ZalnoTraListAdapter(getActivity());

        useList.setOnItemClickListener(new UseItemClickListener());

        return layout;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be supplied by the caller; alerts read MenuTitle and MenuColor from it.
        bundle = getArguments();

    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    @Override
    public void onResume() {

        // The order matters. Detaching and clearing the adapter and bumping the generation before
        // the thread starts means any rows posted by an earlier fetch are ignored. The list stays
        // blank until UseListHandler attaches the adapter again.
        useList.setAdapter(null);
        adapter.clear();
        fetchGeneration++;


        fetchTask = new UseListFetcher(this);
        Thread thread = new Thread(null, fetchTask, "viewUseList_Background");
        thread.start();

        UiUtils.showProgress(activity);

        super.onResume();

    }

}
