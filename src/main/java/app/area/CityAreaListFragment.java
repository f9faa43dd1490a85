/*
 * Lists the groups and their codes for one city in a ScrollView, with a child AreaFragment above
 * it for picking another city. Picking a city, or creating the view with a non-empty CityCode,
 * runs reloadSections. That clears the adapter and starts a worker whose loadSections fetches rows
 * and adds header and detail rows under the adapter lock. AreaHandler then reattaches the list and
 * measures the heights the scroll listener uses. activeLoadingThread marks the one worker whose
 * rows and result count, so a worker replaced by a newer reload stops adding rows and sends no
 * message. A tap on a header opens CarList for that group, while a tap on a detail row opens
 * CalvovioSearch.
 */
package app.area;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.areasearch.CalvovioSearch;
import com.syvanor.mcarman.carsearch.CarList;
import com.syvanor.mcarman.common.NotifyingScrollView;

import app.net2.ApiClient;
import app.ui.AreaFragment;
import app.ui.SectionRowAdapter;
import app.ui.UiUtils;
import app.json.ViewUtils;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CityAreaListFragment extends Fragment {
	/**
	 * The arg1 value, and the loadSections result, for a city with no rows.
	 */
	public static final int NO_ROWS = 0;

	public androidx.appcompat.app.AppCompatActivity activity;
	/**
	 * Replaced in onCreate by the bundle from getArguments. The same object is handed to
	 * AreaFragment and updated by cityPickListener, so later reads see the current city.
	 */
	public Bundle arguments = new Bundle();
	public FrameLayout areaContainer;

	/**
	 * Cleared alongside the adapter; the list rows themselves live in adapter.rows.
	 */
	public ArrayList<SectionRowAdapter.Row> items = null;
	public SectionRowAdapter adapter;
	public ListView sectionList;

	public Runnable loadTask;
	/** The worker whose rows belong to the current city; cleared under the adapter lock. */
	private volatile Thread activeLoadingThread;
	public final AreaHandler handler = new AreaHandler(this);
	public Toolbar toolbar;

	public NotifyingScrollView scrollView;
	public LinearLayout areaNameLayout;
	public LinearLayout blankLayout;
	public TextView areaNameView;
	public ImageButton searchButton;
	/**
	 * These three stay 0 until the first successful load, when AreaHandler measures them.
	 */
	public float toolbarHeight;
	public float statusBarHeight;
	public float containerHeight;

	@Override
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.as_arealistfragment,
				container, false);
		activity = (androidx.appcompat.app.AppCompatActivity) getActivity();
		// Looked up in the activity's views, not in this fragment's layout.
		toolbar = activity.findViewById(R.id.toolbar);

		SharedPreferences prefs = activity.getApplicationContext()
				.getSharedPreferences("MCarManPref", Activity.MODE_PRIVATE);
		Editor editor = prefs.edit();

		areaContainer = view.findViewById(R.id.areacontainer);

		// The picker is placed in areacontainer through the activity's fragment manager and gets
		// this fragment's arguments bundle and cityPickListener.
		AreaFragment areaFragment = new AreaFragment();
		areaFragment.setArguments(arguments);
		areaFragment.listener = cityPickListener;
		String cityName = arguments.getString("CityName");
		areaFragment.args.putString("City", cityName == null ? "" : cityName);
		androidx.fragment.app.FragmentManager fragmentManager = activity.getSupportFragmentManager();
		androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace(R.id.areacontainer, areaFragment);
		transaction.commit();

		scrollView = view.findViewById(R.id.scrollview_AreaListFragment);
		scrollView.setOnScrollChangedListener(scrollListener);
		blankLayout = view.findViewById(R.id.linearlayout_AreaListFragment_Blank);
		areaNameLayout = view.findViewById(R.id.linearlayout_AreaListFragment_AreaName);
		areaNameView = view.findViewById(R.id.textview_AreaListFragment_AreaName);
		searchButton = view.findViewById(R.id.imagebutton_AreaListFragment_Search);
		searchButton.setOnClickListener(searchClickListener);

		// MenuColor must be a colour string Color.parseColor accepts, such as "#RRGGBB", or this
		// call throws.
		areaNameLayout.setBackgroundColor(Color.parseColor(
				arguments.getString("MenuColor")));

		items = new ArrayList<>();
		adapter = new SectionRowAdapter(activity);
		sectionList = view.findViewById(R.id.sectionlist);
		sectionList.setAdapter(adapter);
		sectionList.setOnItemClickListener(new ItemClickListener());
		sectionList.setOnItemLongClickListener(new ItemLongClickListener());

		String cityCode = arguments.getString("CityCode");
		if (cityCode == null) cityCode = "";
		// With no CityCode, nothing loads until a city is picked.
		if (!cityCode.matches("")) {
			areaNameView.setText(arguments.getString("City"));
			reloadSections();
		}

		return view;
	}

	public class ItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int indexInSection,
								long arg3) {
			// The click position is the adapter position. Positions in sectionPositions open the
			// car list for that row's group; any other row opens CalvovioSearch with its own code.
			if (adapter.sectionPositions.contains(indexInSection)) {
				startCarList(CityAreaListFragment.this, indexInSection);
			} else {
				Bundle menuArgs = new Bundle();
				ViewUtils.mergeBundlesAndPut(menuArgs, arguments,
						"Country", "단지",
						"AreaCode", "");
				menuArgs.putString("Area", "");
				// A detail row's own code is sent as CalvovioNo, with its name as CalvovioName.
				menuArgs.putString("CalvovioNo", adapter.rows.get(indexInSection).code);
				menuArgs.putString("CalvovioName", adapter.rows.get(indexInSection).sectionName);

				Intent intent = new Intent(getActivity(), CalvovioSearch.class);
				intent.putExtras(menuArgs);
				startActivity(intent);
			}
		}
	}

	public class ItemLongClickListener implements AdapterView.OnItemLongClickListener {
		@Override
		public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2,
									   long arg3) {
			return false;	// don't consume
		}	    
	}

	public View.OnClickListener searchClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Guards on the id so only the search button opens the whole-city car list.
			if(v.getId() == searchButton.getId()) {
				startCarList(CityAreaListFragment.this, -1);
			}
		}
	};

	public NotifyingScrollView.OnScrollChangedListener scrollListener = new NotifyingScrollView.OnScrollChangedListener() {

		@Override
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		public void onScrollChanged(ScrollView who, int l, int t, int oldl, int oldt) {
			int[] pos = new int[] { 0, 0 };

			blankLayout.getLocationOnScreen(pos);

			// Pins the area name bar under the toolbar. With a toolbar of 168 px and a status bar
			// of 72 px, refY is 240; if blankLayout's top is at 200, the bar moves down 40 px to
			// hold its screen position.
			float topY = pos[1];
			float refY = toolbarHeight+statusBarHeight;				

			if (topY < refY) {
				areaNameLayout.setY(refY - pos[1]);				
			} else {
				areaNameLayout.setY(0);
			}

			// t is clamped to [0, containerHeight] and scaled to 0..255 px. For containerHeight
			// 600 and t 300 that gives 127. While containerHeight is still 0, the float result is
			// NaN and the int cast yields 0.
			float newTop = Math.min(Math.max(t, 0), containerHeight);
			int offset = (int) ((newTop / containerHeight) * 255.0f);
			areaContainer.setTranslationY(offset);
		}
	};

	/**
	 * Called by AreaFragment when the user picks a city.
	 */
	public AreaFragment.OnAreaSelectedListener cityPickListener = 
			new AreaFragment.OnAreaSelectedListener() {
				@Override
				public void onAreaSelected(GridView cityPickGrid,
										   String newCityCode, String newCityName, AdapterView<?> parent, View view,
										   int position, long id) {
					// A new city clears any area and calvovio selection before the reload, so later
					// screens never mix old and new codes.
					arguments.putString("CityCode", newCityCode);
					arguments.putString("City", newCityName);
					arguments.putString("AreaCode", "");
					arguments.putString("Area", "");
					arguments.putString("CalvovioNo", "");
					arguments.putString("CalvovioName", "");

					areaNameView.setText(newCityName);
					reloadSections();
				}	
			};

	/**
	 * The adapter is detached and emptied under its lock, and activeLoadingThread is nulled there,
	 * so an older worker fails its next check. The new thread is stored before start() so its own
	 * checks pass from its first row.
	 */
	public final void reloadSections() {
		sectionList.setAdapter(null);
		synchronized (adapter) {
			activeLoadingThread = null;
			items.clear();
			adapter.clear();
		}

		loadTask = new Runnable() {
			@Override
			public void run() {
				int errcode = 0;
				try {
					errcode = loadSections(CityAreaListFragment.this);
				} catch (Exception e) {
					// A worker that is no longer the active one returns quietly, so its result
					// cannot clear or reattach the newer city's list.
					if (Thread.currentThread() != activeLoadingThread) return;
					Message message = Message.obtain();
					message.arg1 = -1;
					message.obj = e.getMessage();
					handler.sendMessage(message);
					return;
				}
				if (Thread.currentThread() != activeLoadingThread) return;
				Message message = Message.obtain();
				message.arg1 = errcode;
				handler.sendMessage(message);
			}
		};

		Thread loadingThread = new Thread(null, loadTask, "SingleRowsThread");
		activeLoadingThread = loadingThread;
		loadingThread.start();
		// Each AreaHandler branch dismisses this progress indicator.
		UiUtils.showProgress(activity);
	}

	/**
	 * Sends "calvovio", six empty fields and then CityCode, with "|:|" after each. Returns -1 after
	 * the error toast, 0 for no rows, and 1 otherwise.
	 */
	public static int loadSections(CityAreaListFragment fragment) throws InterruptedException, JSONException {
		// "danji" followed by seven "|:|", which leaves six empty fields before CityCode.
		StringBuilder params = new StringBuilder("danji|:||:||:||:||:||:||:|");
		String paramString = ViewUtils.appendBundleValueWithSuffix(fragment.arguments, "CityCode", params, "|:|");

		final java.net.URI rssUri = ApiClient.buildMobileUri(fragment.activity, "isp_CarModel_Q", paramString);
		JSONObject rssJson = ApiClient.fetchJsonObject(rssUri);
		if (!ViewUtils.jsonValueMatches(rssJson, "errcode", "0")) {
			ViewUtils.showTrimmedJsonToast(rssJson, "errmsg", fragment.activity, Toast.LENGTH_LONG);
			return -1;
		}

		JSONArray rssItems = ApiClient.extractRssArray(rssJson);
		if (rssItems == null || rssItems.length() == 0) return 0;

		// Counts are formatted with the default locale's grouping.
		NumberFormat count_nf = NumberFormat.getNumberInstance();
		String prev_section_code = "";			
		for (int index = 0; index < rssItems.length(); index++) {

			JSONObject rssItem = rssItems.getJSONObject(index);

			if (!rssItem.getString("groupcode").matches(prev_section_code)) {
				SectionRowAdapter.Row groupRow = fragment.adapter.new Row();
				groupRow.sectionName = rssItem.getString("groupname").trim();
				groupRow.count = ViewUtils.appendFormattedInteger(count_nf,
						ViewUtils.parseJsonInteger(rssItem, "groupdemocnt"), new StringBuilder(), " 대");
				groupRow.code = "";
				groupRow.groupCode = rssItem.getString("groupcode").trim();
				groupRow.groupName = rssItem.getString("groupname").trim();
				synchronized (fragment.adapter) {
					// The check and the add share the lock that reloadSections clears under, so
					// rows from a replaced worker never reach the new city's list. The 0 returned
					// here is dropped by run().
					if (Thread.currentThread() != fragment.activeLoadingThread) return 0;
					// Headers go through addRow while detail rows go straight into rows;
					// ItemClickListener uses sectionPositions to tell the two kinds apart.
					fragment.adapter.addRow(groupRow);
				}
				// The untrimmed groupcode is stored, matching the untrimmed value compared above.
				prev_section_code = rssItem.getString("groupcode");
			}

			SectionRowAdapter.Row detailRow = fragment.adapter.new Row();
			detailRow.sectionName = rssItem.getString("codename").trim();
			detailRow.count = ViewUtils.appendFormattedInteger(count_nf,
					ViewUtils.parseJsonInteger(rssItem, "democnt"), new StringBuilder(), " 대");
			detailRow.code = rssItem.getString("code").trim();
			detailRow.groupCode = rssItem.getString("groupcode").trim();
			detailRow.groupName = rssItem.getString("groupname").trim();
			synchronized (fragment.adapter) {
				if (Thread.currentThread() != fragment.activeLoadingThread) return 0;
				fragment.adapter.rows.add(detailRow);
			}
			fragment.adapter.notifyDataSetChanged();
		}
		Thread.sleep(0);
		return 1;
	}

	public static class AreaHandler extends Handler {
		public final WeakReference<CityAreaListFragment> fragmentRef;

		public AreaHandler(CityAreaListFragment fragment) {
			fragmentRef = new WeakReference<>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			CityAreaListFragment fragment = fragmentRef.get();
			if (fragment == null) return;
			switch(msg.arg1) {
				case NO_ROWS:
					fragment.items.clear();
					fragment.adapter.notifyDataSetChanged();
					UiUtils.dismissProgressDelayed();

					Toast.makeText(fragment.activity, R.string.DIALOG_MESSAGE_902, Toast.LENGTH_LONG).show();
					break;
				case -1:
					fragment.items.clear();
					fragment.adapter.notifyDataSetChanged();
					UiUtils.dismissProgressDelayed();

					Toast.makeText(fragment.activity, R.string.DIALOG_MESSAGE_901, Toast.LENGTH_LONG).show();
					break;
				default:
					// Heights are read here, after loading, when the toolbar and container have
					// been laid out.
					fragment.toolbarHeight = fragment.toolbar.getHeight();
					fragment.statusBarHeight = UiUtils.getStatusBarHeight(fragment.activity);

					fragment.sectionList.setAdapter(fragment.adapter);
					fragment.adapter.notifyDataSetChanged();		
					UiUtils.dismissProgressDelayed();
					fragment.containerHeight = fragment.areaContainer.getHeight();
					// setListViewHeight runs after the adapter is attached, so it sees the full
					// set of rows.
					UiUtils.setListViewHeight(fragment.sectionList);
			}
		}
	}

	/**
	 * An index of -1 means the whole city with no area; otherwise the area comes from that row's
	 * group. The calvovio selection is always cleared.
	 */
	public static void startCarList(CityAreaListFragment fragment, int index) {
		Bundle menuArgs = new Bundle();
		UiUtils.copyMenuArgs(menuArgs, fragment.arguments);
		// Country, CityCode and City are set after copyMenuArgs, so these values win over any
		// copied ones.
		menuArgs.putString("Country", "지역");
		menuArgs.putString("CityCode", fragment.arguments.getString("CityCode"));
		menuArgs.putString("City", fragment.arguments.getString("City"));
		if (index == -1) {
			menuArgs.putString("AreaCode", "");
			menuArgs.putString("Area", "");
		} else {
			menuArgs.putString("AreaCode", fragment.adapter.rows.get(index).groupCode);
			menuArgs.putString("Area", fragment.adapter.rows.get(index).groupName);
		}	
		menuArgs.putString("CalvovioNo", "");
		menuArgs.putString("CalvovioName", "");

		Intent intent = new Intent(fragment.getActivity(), CarList.class);
		intent.putExtras(menuArgs);
		fragment.startActivity(intent);		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Needs arguments to be set. Every creation resets the area and calvovio selection.
		arguments = getArguments();		
		// These writes go into the bundle returned by getArguments, which is the same object the
		// later code reads and passes on.
		arguments.putString("AreaCode", "");
		arguments.putString("Area", "");
		arguments.putString("CalvovioNo", "");
		arguments.putString("CalvovioName", "");
	}


	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

}
