/*
 * Shows a paged staggered grid of coupons and the member's point balance. CouponLoader runs
 * loadCoupons on plain threads; loadCoupons parses a page and hands its rows to the main thread
 * through handler, where ResultHandler updates the adapter and the empty view. The adapter's
 * load-more callback steps currentPage and starts another load. PointTask refreshes the balance on
 * every resume.
 */
package app.zalnotra;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.mpoint.MPointList;
import com.syvanor.mcarman.payment.PaymentMain;

import app.json.ViewUtils;
import app.net2.ApiClient;
import app.ui.PrefsStore;
import app.ui.UiUtils;

import androidx.appcompat.app.AppCompatActivity;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.text.NumberFormat;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class ZalnoTraFragment extends Fragment {
	/**
	 * ResultHandler treats codes below it, such as the -1 sent on failure, as errors, and zero or
	 * any item count as success.
	 */
	public static final int RESULT_OK = 0;
	
	public AppCompatActivity activity;
    public Bundle arguments = new Bundle();
	public PrefsStore prefs = null;
	public RequestManager requestManager;

	public LinearLayout emptyLayout;
	public RecyclerView recyclerView;
	public StaggeredGridLayoutManager layoutManager;
	public ZalnoTraAdapter adapter;
	public TextView pointText;
	public Button listButton;
	public FrameLayout paymentLayout;
	public ImageButton moveTopButton;

	/**
	 * Bound to the looper of the thread that constructs the fragment; loadCoupons posts rows to it
	 * and CouponLoader sends results to it.
	 */
	public final ResultHandler handler = new ResultHandler(this);
	public Runnable loadRunnable;
	public int columnCount = 2;
	/**
	 * Pages are 1-based; after each page, loadCoupons overwrites currentPage and lastPage with the
	 * server's currpage and lastpage.
	 */
	public int currentPage = 1;
	public int lastPage = 1;
	public int pageSize = 20;
	/**
	 * Same list object as the adapter's; loadCoupons appends each page through a Runnable run on
	 * the handler's thread, never from the loader thread.
	 */
	public ArrayList<ZalnoTraItem> items;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        arguments = this.getArguments();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.gs_giftshopfragment, container, false);
        activity = (AppCompatActivity) getActivity();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
		prefs = new PrefsStore(activity.getApplicationContext());
		requestManager = Glide.with(this);
		UiUtils.progressDialog = null;

		emptyLayout = view.findViewById(R.id.linearlayout_ZalnoTraFragment_Empty);
		columnCount = UiUtils.isTabletOrDesktop(activity) ? 3 : 2;

		recyclerView = view.findViewById(R.id.recyclerView_ZalnoTraFragment);
        layoutManager = new StaggeredGridLayoutManager(columnCount, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        items = new ArrayList<>();
        adapter = new ZalnoTraAdapter(activity, items, recyclerView, requestManager);
        recyclerView.setAdapter(adapter);

        adapter.itemClickListener = new ItemClickHandler(this) {
			@Override
			public void onClick(View view, int position) {
			}
		};
        adapter.loadMoreListener = new LoadMoreHandler(this) {
			@Override
			public void onLoadMore() {
				recyclerView.post(new Runnable() {
					@Override
					public void run() {
						// At the last page the number stays the same, otherwise it rises by one:
						// currentPage 1 with lastPage 3 requests page 2, while 3 with 3 requests
						// page 3 again.
						currentPage = (currentPage == lastPage ? currentPage : ++currentPage);
						moveTopButton.setVisibility(currentPage > 1 ? View.VISIBLE : View.GONE);
						loadRunnable = new CouponLoader(ZalnoTraFragment.this);
				        new Thread(null, loadRunnable, "viewGoodList_Background").start();
					}
				});
			}
		};
        
        pointText = view.findViewById(R.id.textview_ZalnoTraFragment_Point);
    	listButton = view.findViewById(R.id.button_ZalnoTraFragment_List);
    	paymentLayout = view.findViewById(R.id.framelayout_ZalnoTraFragment_Payment);
    	moveTopButton = view.findViewById(R.id.imagebutton_ZalnoTraFragment_MoveTop);

        listButton.setOnClickListener(clickListener);
        paymentLayout.setOnClickListener(clickListener);
        moveTopButton.setOnClickListener(clickListener);

		moveTopButton.setVisibility(View.GONE);

        // The first page is requested only when isProgressNull() reports true, with currentPage
        // reset so the request asks for page 1.
        if (UiUtils.isProgressNull() == true) {
        	currentPage = 1;

			loadRunnable = new CouponLoader(this);
	        new Thread(null, loadRunnable, "viewGoodList_Background").start();
        }
        
		return view;
	}

	@Override
	public void onResume() {
		// The request data is joined with '|:|': the fields written by appendInfoAndSuffix, then
		// the UUID from prefs, then the field name point.
		StringBuilder datasb = new StringBuilder();
		ViewUtils.appendInfoAndSuffix(prefs, datasb, "|:|");
		datasb.append(prefs.getUuid());
		datasb.append("|:|point|:|");
		// Runs on every resume, so the balance is read again after returning from the activities
		// clickListener starts.
		new PointTask().execute(new String[] { "isp_MobileMemberInfo_Q", datasb.toString() });
		super.onResume();
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
	}
	
	/**
	 * Told apart by id: listButton opens MPointList and paymentLayout opens PaymentMain, each with
	 * the menu arguments copied into its extras, and moveTopButton scrolls to the first item.
	 */
	public View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(v.getId() == listButton.getId()) {
				Bundle payment = new Bundle();

				UiUtils.copyMenuArgs(payment, arguments);
				payment.putString("MenuTitle", "내역보기");
				Intent intent = new Intent(activity, MPointList.class);
				intent.putExtras(payment);
				startActivity(intent);
			
			} else if(v.getId() == paymentLayout.getId()) {
				Bundle payment = new Bundle();

				UiUtils.copyMenuArgs(payment, arguments);
				payment.putString("SubTitle", "");
				Intent intent = new Intent(activity, PaymentMain.class);
				intent.putExtras(payment);
				startActivity(intent);
			
			} else if(v.getId() == moveTopButton.getId()) {
				recyclerView.smoothScrollToPosition(0);
			}
		}
	};
	
	/**
	 * Reads the point balance off the main thread. ErrCode is 1 with MPoint, MMoney and a gift
	 * flag from the first row, 0 when no rows come back, and -1 for a nonzero errcode or any
	 * exception.
	 */
	public class PointTask extends AsyncTask<String, String, Bundle> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected Bundle doInBackground(String... params) {
	        Bundle mbundle = new Bundle();
	        URI touri = null;
	        
			try {
				touri = ApiClient.buildMobileUri(activity, params[0], params[1]);
				JSONObject json = ApiClient.fetchJsonObject(touri);
				
				// matches("0") needs the whole trimmed errcode to be exactly 0.
				if (json.getString("errcode").trim().matches("0") == true) {
					JSONArray rssarray = ApiClient.extractRssArray(json);
					
					if(rssarray != null && rssarray.length() != 0) {
						JSONObject rssobject = rssarray.getJSONObject(0);

			        	mbundle.putInt("ErrCode", 1);
			        	mbundle.putInt("MPoint", rssobject.getInt("mpoint"));
			        	mbundle.putInt("MMoney", rssobject.getInt("mmoney"));
			        	mbundle.putString("KBGiftYN", rssobject.getString("kbgiftyn"));
			        
					} else mbundle.putInt("ErrCode", 0);
			        
				} else mbundle.putInt("ErrCode", -1);
			} catch (Exception e) {
	        	mbundle.putInt("ErrCode", -1);
			}
	    	
			return mbundle;
		}
		
		protected void onPostExecute(Bundle result) {
	    	// Only a positive code is success; 0 and -1 both store zero balances, but only -1
	    	// shows the error toast.
	    	if(result.getInt("ErrCode") > 0) {
				prefs.setMpoint(String.valueOf(result.getInt("MPoint")));
				prefs.setMmoney(String.valueOf(result.getInt("MMoney")));
				arguments.putString("KBGiftYN", result.getString("KBGiftYN"));
			
	    	} else {
				prefs.setMpoint("0");
				prefs.setMmoney("0");
				if(result.getInt("ErrCode") < 0) Toast.makeText(activity, R.string.DIALOG_MESSAGE_901, Toast.LENGTH_LONG).show();
	    	}
	    	
			// The shown value is read back from prefs, so it is either the fetched points or the
			// stored 0; in an English locale 12345 shows as 12,345 p.
			NumberFormat point = NumberFormat.getNumberInstance();
	    	pointText.setText(point.format(Integer.valueOf(prefs.getMpoint())) + " p");
	    	
			super.onPostExecute(result);
		}
	}
	
	// Loads one page of coupons into the item list; returns the number loaded, or -1 on a server error.
	public static int loadCoupons(final ZalnoTraFragment fragment) throws Exception {
		ArrayList<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("Ecd", "CouponList"));
		params.add(new BasicNameValuePair("CmpCode", "MCarMan"));
		// Missing CatCode or Order arguments are sent as empty strings, not left out.
		String categoryCode = fragment.arguments.getString("CatCode");
		params.add(new BasicNameValuePair("CatCode", categoryCode == null ? "" : categoryCode));
		String order = fragment.arguments.getString("Order");
		params.add(new BasicNameValuePair("Order", order == null ?  "" : order));
		params.add(new BasicNameValuePair("PageSize", String.valueOf(fragment.pageSize)));
		params.add(new BasicNameValuePair("CurrPage", String.valueOf(fragment.currentPage)));
        URI touri = ApiClient.buildHttpsUri("coupon-api.example", "ZalnoTra/couponIssue.aspx", params);
        JSONObject json = ApiClient.fetchJsonObject(touri);
		// Rises with index in the loop, so it ends equal to the number of rows, or stays 0 for an
		// empty page.
		int itemCount = 0;

		if (ViewUtils.jsonValueMatches(json, "errcode", "0")) {
			JSONArray rssarray = ApiClient.extractRssArray(json);

			// A missing or empty row array returns 0 and posts nothing, so the handler only
			// refreshes the empty view and the footer.
			if(rssarray != null && rssarray.length() != 0) {
				final ArrayList<ZalnoTraItem> loaded = new ArrayList<>();
				final int[] paging = new int[2];
				for(int index = 0; index < rssarray.length(); ++index, ++itemCount) {
					JSONObject rssobject = rssarray.getJSONObject(index);
					ZalnoTraItem item = new ZalnoTraItem();
					item.itemCode = rssobject.getString("itemcode").trim();
					item.catName = rssobject.getString("catname").trim();
					item.itemName = rssobject.getString("itemname").trim();
					item.itemPrice = rssobject.getString("itemprice").trim();
					item.expDay = rssobject.getInt("expday");
					item.imageUrl = rssobject.getString("image1").trim();
					// Collected locally and handed to the shared list on the main thread. The
					// adapter is only notified later, from the handler.
					loaded.add(item);

					if (index == 0) {
						// A missing key or a non-numeric page value throws out of loadCoupons, so
						// CouponLoader reports -1 and none of this page's rows reach items.
						paging[0] = Integer.valueOf(rssobject.getString("lastpage").trim());
						paging[1] = Integer.valueOf(rssobject.getString("currpage").trim());
					}
				}
				// Posted before CouponLoader sends its result message to the same handler, so the
				// queue runs this first and ResultHandler already sees the new rows and page
				// numbers.
				fragment.handler.post(new Runnable() {
					@Override
					public void run() {
						fragment.items.addAll(loaded);
						fragment.lastPage = paging[0];
						fragment.currentPage = paging[1];
					}
				});
			}

		} else {
			// A nonzero errcode shows the server's errmsg and returns -1, after which
			// ResultHandler shows its own error toast too.
			ViewUtils.showTrimmedJsonToast(json, "errmsg", fragment.activity, Toast.LENGTH_LONG);
			itemCount = -1;
		}

		return itemCount;
	}
	
	/**
	 * Item click listener that carries its fragment; the adapter reads the fragment from it.
	 */
	public static abstract class ItemClickHandler implements ZalnoTraAdapter.ItemClickListener {
		public final ZalnoTraFragment fragment;

		public ItemClickHandler(ZalnoTraFragment fragment) {
			this.fragment = fragment;
		}
	}

	/**
	 * Load-more listener that carries its fragment; the adapter reads the fragment from it.
	 */
	public static abstract class LoadMoreHandler implements ZalnoTraAdapter.LoadMoreListener {
		public final ZalnoTraFragment fragment;

		public LoadMoreHandler(ZalnoTraFragment fragment) {
			this.fragment = fragment;
		}
	}

	/**
	 * Applies load results on its looper thread. It holds the fragment weakly, so pending messages
	 * do not keep the fragment reachable, and a message that arrives after the fragment is
	 * collected is dropped.
	 */
	public static class ResultHandler extends Handler {
		public final WeakReference<ZalnoTraFragment> fragmentRef;

		public ResultHandler(ZalnoTraFragment fragment) {
			fragmentRef = new WeakReference<>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			ZalnoTraFragment fragment = fragmentRef.get();

			if(fragment != null) {
				// A negative result is a server error or an exception. The empty view and a toast
				// are shown, and adapter.loading is cleared and the page stepped back so the failed
				// page can be requested again.
				if(msg.arg1 < RESULT_OK) {
					fragment.emptyLayout.setVisibility(View.VISIBLE);
					fragment.adapter.loading = false;
					// For example, a failed page 3 leaves currentPage at 2, so the next load-more
					// asks for page 3 again.
					if(fragment.currentPage > 1) fragment.currentPage--;

					Toast.makeText(fragment.activity, R.string.DIALOG_MESSAGE_901,
							Toast.LENGTH_LONG).show();

				} else {
					// An empty page still counts as success; the empty view follows the whole
					// list, so earlier rows stay visible.
					if(fragment.items.isEmpty()) {
						fragment.emptyLayout.setVisibility(View.VISIBLE);
					} else {
						fragment.emptyLayout.setVisibility(View.GONE);
					}

					// The footer hides once the server's current page reaches the last one, for
					// example page 3 of 3.
					fragment.adapter.footerHidden = fragment.currentPage == fragment.lastPage;
					fragment.adapter.loading = false;
					fragment.adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
