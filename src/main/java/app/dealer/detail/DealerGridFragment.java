/*
 * Shows dealer search results as a paged staggered grid and starts a dealer detail or car list
 * screen on tap. loadDealers runs fetchDealers on a new thread, which builds the request from
 * prefs and searchParams, parses rows, and posts a runnable that appends them and updates the
 * paging fields; loadDealers then sends a result message. Both go to the same handler, so rows and
 * paging values are applied before handleMessage toggles the empty view, footer and isLoading.
 * Scrolling near the end advances currentPage until it reaches lastPage.
 */
package app.dealer.detail;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.carsearch.EmpCarList;
import com.syvanor.mcarman.dealersearch.DealerDetail;

import app.json.ViewUtils;
import app.net2.ApiClient;
import app.ui.PrefsStore;
import app.ui.UiUtils;

import androidx.appcompat.app.AppCompatActivity;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DealerGridFragment extends Fragment {
    /**
     * Replaced in onCreate by the fragment's arguments; the search word in it is sent with each
     * page request.
     */
    public Bundle searchParams = new Bundle();

    //---------------------Layout's definitions------------------
    public RecyclerView recyclerView;
    public DealerGridAdapter adapter;
    public StaggeredGridLayoutManager layoutManager;
    public RequestManager glide;
    //------------------------Etc------------------------------
    public PrefsStore prefs = null;
    public AppCompatActivity activity;
    public ArrayList<DealerItem> items;
    /**
     * Set in onCreateView to 3 columns on tablet or desktop, otherwise 2.
     */
    public int spanCount = 2;
    /**
     * currentPage is the page being requested or last received; lastPage and totalCount come from
     * the first row of a reply.
     */
    public int currentPage = 1, lastPage = 1, totalCount = 0, pageSize = 20;
    public LinearLayout emptyView;
    //-------------Thread specific definitions------------
    public final ResultHandler handler = new ResultHandler(this);
    public Runnable loadRunnable;
    public static final int initialMessage = 0;

    // A handler to process a response from a background thread
    public static class ResultHandler extends Handler {
        // A WeakReference keeps this handler from leaking the fragment
        public final WeakReference<DealerGridFragment> fragmentRef;

        public ResultHandler(DealerGridFragment parentFragment) {
            super();
            // The WeakReference lets the fragment be collected when no strong references to it are left.
            fragmentRef = new WeakReference<>(parentFragment);
        }

        @Override
        public void handleMessage(Message msg) {
            DealerGridFragment fragment = fragmentRef.get();
            if (fragment != null) {
                // A negative arg1 comes from either an exception in loadDealers or an error reply
                // from fetchDealers.
                if (msg.arg1 < 0) {
                    // Loaded rows stay visible; the empty view is shown only when nothing is loaded.
                    if (fragment.items.isEmpty()) {
                        fragment.emptyView.setVisibility(View.VISIBLE);
                        fragment.recyclerView.setVisibility(View.GONE);
                    }
                    // The failed page is requested again on the next scroll.
                    if (fragment.currentPage > 1) {
                        fragment.currentPage -= 1;
                    }
                    fragment.adapter.isLoading = false;
                    Toast.makeText(fragment.activity, R.string.DIALOG_MESSAGE_901, Toast.LENGTH_LONG).show();
                } else {
                    // totalCount was set by the posted runnable before this message, so an empty
                    // first page leaves it at 0 and swaps the grid for the empty view.
                    if (fragment.totalCount == 0) {
                        fragment.emptyView.setVisibility(View.VISIBLE);
                        fragment.recyclerView.setVisibility(View.GONE);
                    } else {
                        fragment.emptyView.setVisibility(View.GONE);
                        fragment.recyclerView.setVisibility(View.VISIBLE);
                    }
                    // The footer is hidden once the last page has arrived, e.g. page 5 of 5, but
                    // not on page 4 of 5.
                    fragment.adapter.hideFooter = fragment.currentPage == fragment.lastPage;
                    fragment.adapter.isLoading = false;
                    // Rebinds all rows so the footer picks up the new hideFooter value.
                    fragment.adapter.notifyDataSetChanged();
                }

            }
        }
    }


    /**
     * Fetches the page at currentPage and posts its rows to be appended to items on the UI thread. Returns the row count, 0 for
     * an empty page, or -1 on a server error. Throws if a row lacks a field.
     */
    public static int fetchDealers(final DealerGridFragment fragment) throws JSONException {
        // Rows and paging values are applied to the fragment on the UI thread.
        final ArrayList<DealerItem> rows = new ArrayList<>();
        int replyPage = fragment.currentPage, replyLast = 1, replyTotal = 0;
        int rowCount = 0;

        // Parameters joined by "|:|": member info, search word, page, page size, latitude, longitude
        StringBuilder builder = new StringBuilder();
        ViewUtils.appendInfoAndSuffix(fragment.prefs, builder, "|:|");
        ViewUtils.appendBundleString(fragment.searchParams, "SearchWord", builder, "|:|");
        // Page number and page size come straight from the fragment, e.g. "1|:|20|:|" for the
        // first page.
        builder.append(String.valueOf(fragment.currentPage)).append("|:|").append(String.valueOf(fragment.pageSize)).append("|:|");
        String latitude = fragment.prefs.prefs.getString("latitude", "");
        builder.append(latitude == null ? "" : latitude).append("|:|");
        String longitude = fragment.prefs.prefs.getString("longitude", "");
        String params = ViewUtils.appendTwoAndGet(builder, longitude != null ? longitude : "", "|:|");
        // The joined parameters are sent with the "isp_DealerSearchList" name; the network fetch
        // blocks, so this method runs off the UI thread.
        JSONObject result = ApiClient.fetchJsonObject(ApiClient.buildMobileUri(fragment.activity, "isp_DealerSearchList", params));
        // Only an errcode of "0" is treated as success; any other reply shows its errmsg and
        // returns -1.
        if (ViewUtils.jsonValueMatches(result, "errcode", "0")) {
            JSONArray dealers = ApiClient.extractRssArray(result);
            // A null or empty row array is a successful empty page and returns 0.
            if (dealers != null && dealers.length() != 0) {
                for (int i = 0; i < dealers.length(); i++) {
                    JSONObject dealerRow = dealers.getJSONObject(i);
                    DealerItem newdealer = new DealerItem();
                    // getString throws JSONException when a field is absent, which loadDealers
                    // turns into an arg1 of -1.
                    newdealer.mobileIdx = dealerRow.getString("mobileidx").trim();
                    newdealer.line1 = dealerRow.getString("line1").trim();
                    newdealer.line2 = dealerRow.getString("line2").trim();
                    newdealer.line3 = dealerRow.getString("line3").trim();
                    newdealer.supporterYn = dealerRow.getString("supporteryn").trim();
                    newdealer.imageUrl = dealerRow.getString("imgurl").trim();
                    rows.add(newdealer);

                    // Paging values are read from the first row only, e.g. a first row with
                    // currpage 2, lastpage 5 and totalcnt 93 sets those three fields.
                    if (i == 0) {
                        // Integer.valueOf throws NumberFormatException on non-numeric text; it is
                        // not a JSONException but loadDealers still catches it.
                        replyPage = Integer.valueOf(dealerRow.getString("currpage").trim());
                        replyLast = Integer.valueOf(dealerRow.getString("lastpage").trim());
                        replyTotal = Integer.valueOf(dealerRow.getString("totalcnt").trim());
                    }
                }
                rowCount = dealers.length();
            }
        } else {
            ViewUtils.showTrimmedJsonToast(result, "errmsg", fragment.activity, Toast.LENGTH_LONG);
            rowCount = -1;
        }
        // Copied into final locals so the posted runnable can capture them.
        final int newPage = replyPage, newLast = replyLast, newTotal = replyTotal;
        final boolean hasRows = rowCount > 0;
        // Posted before loadDealers sends its result message, so on the same handler queue this
        // runs first and handleMessage sees the updated fields.
        fragment.handler.post(new Runnable() {
            @Override
            public void run() {
                if (hasRows) {
                    // Appends to the list the adapter shares, so earlier pages stay in place.
                    fragment.items.addAll(rows);
                    fragment.currentPage = newPage;
                    fragment.lastPage = newLast;
                    fragment.totalCount = newTotal;
                    fragment.adapter.notifyDataSetChanged();
                } else if (fragment.currentPage == 1) {
                    // An empty or failed first page leaves lastPage at 1 and totalCount at 0.
                    fragment.lastPage = 1;
                    fragment.totalCount = 0;
                }
            }
        });
        return rowCount;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.ds_dealergridfragment, container, false);
        // Activity and prefs must be set before loadDealers, since fetchDealers reads both.
        activity = (AppCompatActivity) getActivity();
        prefs = new PrefsStore(activity.getApplicationContext());
        glide = Glide.with(this);
        emptyView = (LinearLayout) root.findViewById(R.id.linearlayout_DealerGridFragment_Empty);
        spanCount = UiUtils.isTabletOrDesktop(activity) ? 3 : 2;

        recyclerView = (RecyclerView)root.findViewById(R.id.recyclerView_DealerGridFragment);
        // The layout manager is set before the adapter is built because the adapter's constructor
        // casts it.
        layoutManager = new StaggeredGridLayoutManager(spanCount, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        items = new ArrayList<>();
        adapter = new DealerGridAdapter(activity, items, recyclerView, glide);
        recyclerView.setAdapter(adapter);
        adapter.clickListener = new DealerGridAdapter.ItemClickListener() {
            @Override
            public void onStartActivity(int position) {
                // Supporters ("Y") open the dealer detail screen keyed by MobileIdx; others open
                // the car list with the same index passed as DemoIdx.
                if (items.get(position).supporterYn.matches("Y")) {
                    Bundle bundle = new Bundle();
                    UiUtils.copyMenuArgs(bundle, searchParams);
                    bundle.putString("MenuTitle", items.get(position).line1);
                    bundle.putString("MobileIdx", items.get(position).mobileIdx);
                    Intent intent = new Intent(getActivity(), DealerDetail.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
                else {
                    Bundle bundle = new Bundle();
                    UiUtils.copyMenuArgs(bundle, searchParams);
                    bundle.putString("MenuTitle", items.get(position).line1);
                    bundle.putString("DemoIdx", items.get(position).mobileIdx);
                    Intent intent = new Intent(getActivity(), EmpCarList.class);
                    intent.putExtras(bundle);
                    // With FLAG_ACTIVITY_CLEAR_TOP an existing car list instance in the task is
                    // brought forward and activities above it are closed.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            }
        };
        adapter.loadMoreListener = new DealerGridAdapter.LoadMoreListener() {
            @Override
            public void onLoadMore() {
                // A request is made only while pages remain, e.g. from page 3 of 5 it fetches page
                // 4; at page 5 of 5 nothing is fetched.
                if (currentPage != lastPage) {
                    currentPage += 1;
                    loadDealers();
                }
            }
        };

        // The first page is requested as soon as the view is created.
        currentPage = 1;
        loadDealers();
        return root;
    }

    public void loadDealers() {
        // Each call starts its own background thread; the adapter's isLoading flag is what gates
        // scroll-triggered calls.
        loadRunnable = new Runnable() {
            public void run() {
                Message msg;
                int i;
                try {
                    i = fetchDealers(DealerGridFragment.this);
                } catch (Exception e) {
                    msg = Message.obtain();
                    msg.arg1 = -1;
                    msg.obj = e.getMessage();
                    handler.sendMessage(msg);
                    return;
                }

                msg = Message.obtain();
                msg.arg1 = i;
                // arg1 carries the row count: 0 for an empty page or -1 for an error reply.
                handler.sendMessage(msg);
            }
        };
        new Thread(null, loadRunnable, "viewDealerList_Background").start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the default empty bundle with the arguments the parent set, carrying the search
        // word and menu values.
        searchParams = getArguments();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
