/*
 * Shows a paged list of cars from a car search request and lets the user pick one, either
 * returning its code to the caller or first saving it into an estimate on the server. onCreateView
 * either opens a search screen and waits for its result, or calls reloadCarList at once. Each load
 * runs fetchCarList on a background thread, which posts the parsed rows to the main thread and
 * then sends a row count to ResultHandler. The adapter, the page number and the more-pages flag
 * are static, so every instance of this fragment shares them. ResultHandler attaches the adapter
 * to the list only after a successful page 1, and later pages, fetched by tapping the list footer,
 * only add rows and notify.
 */
package app.estimate;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.estimate.EstimateCarList;
import com.syvanor.mcarman.estimate.EstimateCarSearch;

import androidx.appcompat.app.AppCompatActivity;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import app.json.ViewUtils;
import app.net2.ApiClient;
import app.ui.CarListAdapter;
import app.ui.PrefsStore;
import app.ui.UiUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EstimateCarListFragment extends Fragment {

    public AppCompatActivity activity;
	public Bundle arguments = new Bundle();

    public PrefsStore estimateDb = null;
    public RequestManager imageManager;

    // 아답타.
    public static CarListAdapter carListAdapter;

    public View footerView;
    /**
     * Set only from the first row of a non-empty reply, and true while lastpage is greater than
     * currpage.
     */
    public static boolean hasMore;
    /**
     * One-based page number sent in the query. reloadCarList resets it to 1, and fetchCarList
     * increments it before each later request, so after a reload and two footer taps it is 3.
     */
    public static int page = 1;

    public TextView titleView;

    public ListView listView;
    /**
     * Holds the last background job started; each reload or footer tap replaces it.
     */
    public Runnable loadTask;
    /**
     * Created together with the fragment. Background threads reach the UI through it with both
     * posted rows and result messages, and it holds the fragment only weakly.
     */
    public final ResultHandler resultHandler = new ResultHandler(this);

    /**
     * Builds the search query, calls the server and parses one page, blocking the calling thread.
     * It returns the row count when errcode is 0 and rows came back, 0 when errcode is 0 but the
     * array is absent or empty, and -1 after showing the server's errmsg otherwise. JSON errors
     * propagate to the caller. With onCreate false, the static page is advanced before the request
     * is built.
     */
    public static int fetchCarList(EstimateCarListFragment fragment, boolean onCreate) throws JSONException {
        JSONArray rssArray;
        JSONObject jsonObject;
        JSONObject rootObject;
        CarListAdapter.CarItem carItem;
        String curr_page = "";
        String last_page = "";
        int ret = 0;
        if (!onCreate) {
            page++;
        }
        // Fields are joined with the |:| separator in a fixed positional order, and absent strings
        // become empty fields so that later positions keep their place.
        StringBuilder sb = new StringBuilder();
        ViewUtils.appendAltInfoAndSuffix(fragment.estimateDb, sb, "|:|");
        sb.append((fragment.arguments.getString("Country") == null ? "" : fragment.arguments.getString("Country"))).append("|:|");
        sb.append((fragment.arguments.getString("MakerCode") == null ? "" : fragment.arguments.getString("MakerCode"))).append("|:|");
        sb.append((fragment.arguments.getString("ClassCode") == null ? "" : fragment.arguments.getString("ClassCode"))).append("|:|");
        sb.append((fragment.arguments.getString("CarCode") == null ? "" : fragment.arguments.getString("CarCode"))).append("|:|");
        sb.append((fragment.arguments.getString("ModelCode") == null ? "" : fragment.arguments.getString("ModelCode"))).append("|:|");
        sb.append((fragment.arguments.getString("GradeCode") == null ? "" : fragment.arguments.getString("GradeCode"))).append("|:|");
        sb.append((fragment.arguments.getString("Gas") == null ? "" : fragment.arguments.getString("Gas"))).append("|:|");
        sb.append((fragment.arguments.getString("AutoGbn") == null ? "" : fragment.arguments.getString("AutoGbn"))).append("|:|");
        sb.append((fragment.arguments.getString("Color") == null ? "" : fragment.arguments.getString("Color"))).append("|:|");
        ViewUtils.appendBundleInt(fragment.arguments, "FromYY", sb, "|:|");
        ViewUtils.appendBundleInt(fragment.arguments, "ToYY", sb, "|:|");
        ViewUtils.appendBundleInt(fragment.arguments, "FromKm", sb, "|:|");
        ViewUtils.appendBundleInt(fragment.arguments, "ToKm", sb, "|:|");
        ViewUtils.appendBundleInt(fragment.arguments, "FromDemoAmt", sb, "|:|");
        ViewUtils.appendBundleInt(fragment.arguments, "ToDemoAmt", sb, "|:|");
        sb.append((fragment.arguments.getString("CatName") == null ? "" : fragment.arguments.getString("CatName"))).append("|:|");
        sb.append((fragment.arguments.getString("City") == null ? "" : fragment.arguments.getString("City"))).append("|:|");
        sb.append((fragment.arguments.getString("Area") == null ? "" : fragment.arguments.getString("Area"))).append("|:|");
        sb.append((fragment.arguments.getString("CalvovioNo") == null ? "" : fragment.arguments.getString("CalvovioNo"))).append("|:|");
        sb.append((fragment.arguments.getString("ShopNo") == null ? "" : fragment.arguments.getString("ShopNo"))).append("|:|");
        sb.append((fragment.arguments.getString("SearchGbn") == null ? "" : fragment.arguments.getString("SearchGbn"))).append("|:|");
        // The separator run after SearchFiled leaves two empty fields before the page number.
        sb.append((fragment.arguments.getString("SearchFiled") == null ? "" : fragment.arguments.getString("SearchFiled"))).append("|:||:||:|");
        sb.append(page).append("|:|");
        sb.append((fragment.arguments.getString("SafeYN") == null ? "" : fragment.arguments.getString("SafeYN"))).append("|:|");
        // PhotoYN is added last through ViewUtils.appendTwoAndGet, and the finished query goes to
        // the isp_CarSearchResult_Q procedure.
        rootObject = ApiClient.fetchJsonObject(ApiClient.buildMobileUri(fragment.activity, "isp_CarSearchResult_Q", ViewUtils.appendTwoAndGet(sb, (fragment.arguments.getString("PhotoYN") == null ? "" : fragment.arguments.getString("PhotoYN")), "|:|")));
        if (ViewUtils.jsonValueMatches(rootObject, "errcode", "0")) {
            // A null or empty array leaves ret at 0 and hasMore unchanged from the previous load.
            if ((rssArray = ApiClient.extractRssArray(rootObject)) != null && rssArray.length() != 0) {
                final ArrayList<CarListAdapter.CarItem> rows = new ArrayList<>();
                int i = 0;
                while (i < rssArray.length()) {
                    jsonObject = rssArray.getJSONObject(i);
                    // Rows are collected here and appended to the shared adapter list on the main
                    // thread, where the list is notified in the same step.
                    carItem = carListAdapter.new CarItem();
                    carItem.code = jsonObject.getString("demono").trim();
                    carItem.title = jsonObject.getString("car1").trim();
                    carItem.subtitle = jsonObject.getString("car2").trim();
                    carItem.price = ViewUtils.getTrimmedJsonValue(jsonObject, "car3", "carprice");
                    carItem.imageUrl = jsonObject.getString("carimg").trim();
                    // throws if the paging fields are missing
                    jsonObject.getString("currpage").trim();
                    jsonObject.getString("lastpage").trim();
                    rows.add(carItem);
                    // The paging numbers are read from the first row only, though every row must
                    // still carry them because of the checks above.
                    if (i == 0) {
                        curr_page = jsonObject.getInt("currpage") + "";
                        last_page = jsonObject.getInt("lastpage") + "";
                    }
                    ++(i);
                }
                // Posting before this method returns puts the row update ahead of the result
                // message on the same handler queue, so the rows are already in the adapter when
                // ResultHandler notifies it.
                fragment.resultHandler.post(new Runnable() {
                    public void run() {
                        for (CarListAdapter.CarItem row : rows) {
                            carListAdapter.items.add(row);
                        }
                        carListAdapter.notifyDataSetChanged();
                    }
                });
                ret = i;
                // For example, currpage 2 and lastpage 5 give hasMore true, while currpage 5 and
                // lastpage 5 give false, and ResultHandler then hides the footer.
                hasMore = (Integer.parseInt(last_page) > Integer.parseInt(curr_page));
            }
        } else {
            // Returning -1 here makes ResultHandler show its own failure toast as well.
            ViewUtils.showTrimmedJsonToast(rootObject, "errmsg", fragment.activity, Toast.LENGTH_LONG);
            ret = -1;
        }
        return ret;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.st_estimatecarlistfragment, container,false);
        this.activity = (AppCompatActivity)this.getActivity();
        this.estimateDb = new PrefsStore(activity.getApplicationContext());
        this.imageManager = Glide.with(this);

        LinearLayout linearLayoutName = (LinearLayout)view.findViewById(R.id.linearlayout_EstimateCarListFragment_Name);
		this.titleView = (TextView)view.findViewById(R.id.textview_EstimateCarListFragment_Name);

        String Title = "";

        // matches needs the whole SelectGbn value to equal the literal, because none of the three
        // literals holds a regex metacharacter. The other two values also force the Country and
        // SearchGbn fields that fetchCarList puts into the query.
        if ((this.arguments.getString("SelectGbn") == null ? "" : this.arguments.getString("SelectGbn")).matches("검색")) {
            Title = "직접검색차량";
        }
        else if ((this.arguments.getString("SelectGbn") == null ? "" : this.arguments.getString("SelectGbn")).matches("광고")) {
            this.arguments.putString("Country", "견적서");
            this.arguments.putString("SearchGbn", this.arguments.getString("SelectGbn"));
            Title = "광고중인차량";
        }
        else if ((this.arguments.getString("SelectGbn") == null ? "" : this.arguments.getString("SelectGbn")).matches("관심")) {
            this.arguments.putString("Country", "견적서");
            this.arguments.putString("SearchGbn", this.arguments.getString("SelectGbn"));
            Title = "관심등록차량";
        }

        this.titleView.setText(Title);
		// MenuColor must be a color string that Color.parseColor accepts, or this line throws.
		this.titleView.setTextColor(Color.parseColor(this.arguments.getString("MenuColor")));

		// Assigning through this writes the static adapter, so it replaces the list of any earlier
		// instance.
		this.carListAdapter = new CarListAdapter(this.activity, this.imageManager);
		this.carListAdapter.filterText = "견적서";

		this.listView = (ListView)view.findViewById(R.id.selectlist);
        this.listView.setDivider(new ColorDrawable(0x99A0A0A0));
        this.listView.setDividerHeight(1);

        this.footerView = getActivity().getLayoutInflater().inflate(R.layout.co_listfooter, null);

        // Each tap starts LoadCarListTask on a new thread, which advances page before it fetches.
        this.footerView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                loadTask = new LoadCarListTask(EstimateCarListFragment.this);
                new Thread(null, loadTask, "viewCarList_Background").start();
                UiUtils.showProgress(activity);
            }
        });
        // The footer is the list's only extra row and sits after the items, so the item positions
        // match the adapter indexes used in onItemClick.
        this.listView.addFooterView(footerView);

        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Bundle args;
                Intent intent;
            // When RegiGbn matches the literal, the tap returns the row code at once. Otherwise
            // EstimateSaveTask first saves the code to the server.
            if ((EstimateCarListFragment.this.arguments.getString("RegiGbn") == null ? "" : EstimateCarListFragment.this.arguments.getString("RegiGbn")).matches("장부관리")) {
                    args = new Bundle();
                    args.putString("DemoNo", carListAdapter.items.get(position).code);

                    intent = new Intent();
                    intent.putExtras(args);
                    // It returns the chosen DemoNo to the caller.
                    activity.setResult(Activity.RESULT_OK, intent);
                    activity.finish();
                }
                else {
                    new EstimateSaveTask().execute(new String[]{carListAdapter.items.get(position).code});
                }
            }
        });
        // This SelectGbn value defers loading until the search screen returns its filters under
        // request code 1.
        if ((this.arguments.getString("SelectGbn") == null ? "" : this.arguments.getString("SelectGbn")).matches("검색")) {
            Bundle args = new Bundle();
            UiUtils.copyMenuArgs(args, arguments);
            Intent intent = new Intent(this.getActivity(), EstimateCarSearch.class);
            intent.putExtras(args);
            startActivityForResult(intent, 1);
        }
        else {
            this.reloadCarList();
        }
        return view;
    }

    /**
     * Detaches and empties the adapter, then fetches page 1 on a new thread. ResultHandler
     * reattaches the adapter once page 1 returns rows.
     */
    public void reloadCarList() {
		this.listView.setAdapter(null);
        this.carListAdapter.clear();
        this.loadTask = new Runnable() {
            public void run() {
                int ret;
                try {
                    // Reset on the background thread before the fetch, so this request always asks
                    // for page 1.
                    EstimateCarListFragment.page = 1;
                    ret = EstimateCarListFragment.fetchCarList(EstimateCarListFragment.this, true);
                } catch (Exception e) {
                    Message m = Message.obtain();
                    m.arg1 = -1;
                    m.obj = e.getMessage();
                    resultHandler.sendMessage(m);
                    return;
                }
                Message m = Message.obtain();
                m.arg1 = ret;
                resultHandler.sendMessage(m);
            }
        };
        new Thread(null, this.loadTask, "viewCarList_Background").start();
        UiUtils.showProgress(this.activity);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A returned bundle merges its search fields over the current arguments before the reload.
		// Cancelling, or returning no data, closes the host activity.
		if(requestCode == 1) {
			if(resultCode == Activity.RESULT_OK && data != null) {
				Bundle b = data.getExtras();
				this.arguments.putAll(b);
                this.reloadCarList();
			}
            else {
                ((EstimateCarList)this.activity).finish();
            }
		}
	}

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the empty default Bundle, so arguments must have been set on the fragment:
        // later code reads this field without null checks.
        this.arguments = this.getArguments();
    }
    public void onDetach() {
        super.onDetach();
    }
    public void onResume() {
        super.onResume();
    }

	// 스레드에서 구동할 핸들러.
    public static class ResultHandler extends Handler {
        /**
         * Weak, so a queued message does not keep a destroyed fragment alive, and messages that
         * arrive after it is collected are dropped.
         */
        public final WeakReference<EstimateCarListFragment> fragmentRef;

        public ResultHandler(EstimateCarListFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);

        }

        /**
         * Runs on the handler's looper after each fetch, with arg1 holding the row count, 0 for an
         * empty reply or -1 for a failure.
         */
        @Override
        public void handleMessage(Message msg) {
            EstimateCarListFragment fragment = this.fragmentRef.get();
            if(fragment != null) {
                UiUtils.dismissProgressDelayed();
                if(msg.arg1 < 0) {
                    // A failed later page keeps the rows already loaded.
                    if(page == 1)
                        carListAdapter.clear();
                    Toast.makeText(fragment.activity, R.string.DIALOG_MESSAGE_901, Toast.LENGTH_LONG).show();
                }
                else if(msg.arg1 == 0) {
                    // An empty later page keeps the rows already loaded.
                    if(page == 1)
                        carListAdapter.clear();
                    Toast.makeText(fragment.activity, R.string.DIALOG_MESSAGE_902, Toast.LENGTH_LONG).show();
                }
                else {
                    // The footer stays in the list either way, and INVISIBLE hides it while
                    // keeping its space.
                    if(hasMore) {
                        fragment.footerView.setVisibility(View.VISIBLE);
                    } else {
                        fragment.footerView.setVisibility(View.INVISIBLE);
                    }

                    // Only page 1 attaches the adapter, matching reloadCarList, which detached it;
                    // later pages only notify.
                    if(page == 1)
                        fragment.listView.setAdapter(carListAdapter);

                    carListAdapter.notifyDataSetChanged();
                }
            }
        }
    }

	/**
	 * Saves the tapped car into the estimate named by EstimateSeq and, on success, returns the
	 * updated arguments to the caller.
	 */
	public class EstimateSaveTask extends AsyncTask {
		@Override
		public void onPreExecute() {
			super.onPreExecute();
		}

		@Override
        public Object doInBackground(Object[] param) {
            JSONObject rootObject;
            int ret = 0;
            // execute received the String[] itself as its varargs array, so the cast holds and
            // strings[0] is the row code.
            String[] strings = (String[]) param;
            StringBuilder sb = new StringBuilder();
            // Field order is the two stored info blocks from estimateDb, then EstimateSeq, then
            // the row code, each separated by |:|.
            ViewUtils.appendInfoAndSuffix(EstimateCarListFragment.this.estimateDb, sb, "|:|");
            ViewUtils.appendAltInfoAndSuffix(EstimateCarListFragment.this.estimateDb, sb, "|:|");
            sb.append((EstimateCarListFragment.this.arguments.getString("EstimateSeq") == null ? "" : EstimateCarListFragment.this.arguments.getString("EstimateSeq"))).append("|:|");
            String query = ViewUtils.appendTwoAndGet(sb, strings[0], "|:|");
            rootObject = ApiClient.fetchJsonObject(ApiClient.buildMobileUri(EstimateCarListFragment.this.activity, "isp_MobileEstimateImsiSave_A", query));
            try {
                if (rootObject.getString("errcode").trim().matches("0")) {
                    JSONArray rssArray = ApiClient.extractRssArray(rootObject);
                    if (rssArray != null && rssArray.length() != 0) {
                        JSONObject jsonObject = rssArray.getJSONObject(0);
                        // The server's estimateseq overwrites the argument, so the returned bundle
                        // and any later save carry the new sequence.
                        arguments.putString("EstimateSeq", jsonObject.getString("estimateseq").trim());
                        ret = 1;
                    }
                }
            }
            catch (Exception e) {
                ret = -1;
            }
            return Integer.valueOf(ret);
        }
		
		public void onPostExecute(Object param) {
			Integer result = (Integer)param;
			
			// Only a positive result closes the activity. A result of 0 leaves the list open with
			// no message, and -1 shows an error message.
			if(result > 0) {
				// The whole argument bundle, now holding the saved EstimateSeq, becomes the
				// activity result.
				Intent intent = new Intent();
				intent.putExtras(EstimateCarListFragment.this.arguments);
				
				EstimateCarListFragment.this.activity.setResult(Activity.RESULT_OK, intent);
                EstimateCarListFragment.this.activity.finish();
			} else if(result < 0) {
				Toast.makeText(EstimateCarListFragment.this.activity, R.string.DIALOG_MESSAGE_901, Toast.LENGTH_LONG).show();
			}
			
			super.onPostExecute(result);
		}
	}
}
