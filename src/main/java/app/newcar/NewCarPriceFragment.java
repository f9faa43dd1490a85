/*
 * Shows a pager of maker pages, a list of car sections for the chosen maker and a web view in a
 * child fragment, swapping a home panel and a search panel with slide animations. onCreateView
 * starts a MakerCountTask thread whose result reaches countHandler, which builds the pager adapter
 * and one indicator square per page. Tapping a maker writes query values into params, gives the
 * list a new empty SectionRowAdapter and starts a SingleRowsTask, and rowsHandler attaches that
 * adapter when its rows arrive. Both handlers are ResultHandler instances and tell results apart
 * by arg2, 0 for the page count and 1 for rows. params, taken from the arguments in onCreate,
 * carries the selection into NewCarList.
 */
package app.newcar;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentManager;

import app.json.ViewUtils;
import app.net2.ApiClient;
import app.ui.MakerFragment;
import app.ui.SectionRowAdapter;
import app.ui.SectionRowAdapter.Row;
import app.ui.UiUtils;
import app.ui.WebCommonFragment;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.newcarprice.NewCarList;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewCarPriceFragment extends Fragment {
	public AppCompatActivity activity;
    public Bundle params;
    public ViewPager makerPager;
    public MakerPagerAdapter pagerAdapter;
    public LinearLayout makerIndicator;
    public Runnable countTask;
    /**
     * Written by loadMakerPageCount on the worker thread and read by MakerPagerAdapter.getCount
     * and the indicator loop in countHandler.
     */
    public int makerPageCount;
    /**
     * Doubles as the empty-result count and as the line below which a task result means failure.
     */
    public static final int ZERO_VALUE = 0;
    /**
     * Made in the constructor with no Looper given, so it binds to the Looper of the constructing
     * thread, normally the main thread, which is what lets handleMessage touch views.
     */
    public final ResultHandler countHandler;
    public LinearLayout carNameLayout;
    public TextView carNameText;
    public ImageButton searchButton;
    public Runnable rowsTask;
    public final ResultHandler rowsHandler;
    /**
     * Cleared on every maker tap; while it is true, rowsHandler skips the scroll to
     * scrollPosition.
     */
    public Boolean loading;
    public int scrollPosition;
    /**
     * Set when a maker tap hides the home panel and kept until rowsHandler handles the rows; while
     * it is set, a slide-up of the search panel does not bring the home panel back.
     */
    public Boolean hidingFlag;
    public ListView sectionList;
    public SectionRowAdapter sectionAdapter;
    public ArrayList<Row> sectionItems;
    public LinearLayout searchLayout;
    public LinearLayout homeLayout;
    public Animation slideUpAnimation;
    public Animation slideDownAnimation;

    public NewCarPriceFragment() {
    	super();
    	// onCreate replaces this Bundle with the fragment's arguments.
    	this.params = new Bundle();
    	this.countHandler = new ResultHandler(this);
    	// One page until the server count arrives.
    	this.makerPageCount = 1;
    	this.rowsHandler = new ResultHandler(this);
    	this.sectionItems = null;
    	this.loading = false;
    	this.scrollPosition = 0;
    	this.hidingFlag = false;
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View view = inflater.inflate(R.layout.np_newcarpricefragment, container, false);
        
     // ツールバーの設置
 		activity = (AppCompatActivity) getActivity();
 		Toolbar xToolbar = (Toolbar) activity.findViewById(R.id.toolbar);
 		
 		SharedPreferences pref = activity.getApplicationContext().getSharedPreferences("MCarManPref", Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		
		// ViewPager の設定
	 	makerPager = (ViewPager) view.findViewById(R.id.makerpager);
	 	// Keeps up to ten pages on each side of the current one alive, so maker grids are not
	 	// rebuilt as the user swipes.
	 	makerPager.setOffscreenPageLimit(10);
	 	// The listener reads makerIndicator, which is assigned a few lines below; pages, and so
	 	// page changes, only exist once countHandler has given the pager an adapter.
	 	makerPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
	 		@Override
	 		public void onPageScrollStateChanged(int state) {
	 		}
	 		@Override
	 		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	 		}
	 		@Override
	 		public void onPageSelected(int position) {
	 			// Resets both neighbouring squares to grey and paints the selected one in
	 			// MenuColor; at position 0, getChildAt(-1) returns null and that side is skipped.
	 			if (makerIndicator.getChildAt(position)!=null) {
	 				if (makerIndicator.getChildAt(position-1)!=null) {
	 					((LinearLayout) makerIndicator.getChildAt(position-1)).setBackgroundColor(Color.parseColor("#E0E0E0"));
	 				}
	 				if (makerIndicator.getChildAt(position+1)!=null) {
	 					((LinearLayout) makerIndicator.getChildAt(position+1)).setBackgroundColor(Color.parseColor("#E0E0E0"));
	 				}
	 				((LinearLayout) makerIndicator.getChildAt(position)).setBackgroundColor(Color.parseColor(params.getString("MenuColor")));
	 			}
	 		}
	 	});
	 	
	 	// メーカーインデックス
	 	makerIndicator = (LinearLayout) view.findViewById(R.id.makerpager_indicator);

	 	// メーカーのページ数を取得
	 	countTask = new MakerCountTask(this);
		// Started before the rest of the view is wired up, which holds because countHandler runs
		// on the main thread, and that thread finishes this method before it can handle the
		// message.
		Thread countThread = new Thread(null, countTask, "viewMakerPageCountThread");
		countThread.start();
		
		carNameLayout = (LinearLayout) view.findViewById(R.id.linearlayout_NewCarPriceFragment_CarName);
		carNameText = (TextView) view.findViewById(R.id.textview_NewCarPriceFragment_CarName);
		
		// 検索ボタン
		searchButton = (ImageButton) view.findViewById(R.id.button_NewCarPriceFragment_Search);
		searchButton.setOnClickListener(searchClickListener);
		
		// MenuColor must be in the fragment arguments; a missing or unreadable value makes
		// parseColor throw here.
		carNameLayout.setBackgroundColor(Color.parseColor(params.getString("MenuColor")));
		
		sectionItems = new ArrayList<Row>();
		// This first adapter starts empty; each maker tap replaces it with a new one.
		sectionAdapter = new SectionRowAdapter(activity);
		sectionList = (ListView) view.findViewById(R.id.sectionlist);
		sectionList.setAdapter(sectionAdapter);
		sectionList.setOnItemClickListener(new CarItemClickListener());
		sectionList.setOnItemLongClickListener(new CarItemLongClickListener());
		
		searchLayout = (LinearLayout) view.findViewById(R.id.linearlayout_NewCarPriceFragment_Search);
		homeLayout = (LinearLayout) view.findViewById(R.id.linearlayout_NewCarPriceFragment_Home);
		
		// WebBrowser の設定
	 	Fragment webFragment = new WebCommonFragment();
	 	webFragment.setArguments(params);
	 	FragmentManager fragmentManager = getChildFragmentManager();
	 	FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
	 	fragmentTransaction.replace(R.id.webcontainer, webFragment);
	 	fragmentTransaction.commit();
	 	
	 	// 画面のスライドアニメーション
	 	slideUpAnimation = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.slide_up);
	 	// A slide-up of the home panel always swaps in the search panel; a slide-up of the search
	 	// panel swaps the home panel back in unless hidingFlag is set, so a search tap while rows
	 	// load leaves the search panel in place.
	 	slideUpAnimation.setAnimationListener(new Animation.AnimationListener() {
			 
			@Override
			public void onAnimationEnd(Animation arg0) {
				if (homeLayout.getVisibility()==View.VISIBLE) {
					homeLayout.setVisibility(View.GONE);
					searchLayout.setVisibility(View.VISIBLE);
					searchLayout.startAnimation(slideDownAnimation);
				} else {
					if (hidingFlag) {
						// フラグから落とすのはThreadの終了を待つ
					} else {
						searchLayout.setVisibility(View.GONE);
						homeLayout.setVisibility(View.VISIBLE);
						homeLayout.startAnimation(slideDownAnimation);
					}
				}
			}
			@Override
			public void onAnimationRepeat(Animation arg0) {
			}
			@Override
			public void onAnimationStart(Animation arg0) {
			}
	 
		});
	 	slideDownAnimation = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.slide_down);
	 	// Raises whichever panel is now visible above its siblings, so it draws over them where
	 	// they overlap.
	 	slideDownAnimation.setAnimationListener(new Animation.AnimationListener() {
			 
			@Override
			public void onAnimationEnd(Animation arg0) {
				if (homeLayout.getVisibility()==View.VISIBLE) {
					homeLayout.bringToFront();
				} else {
					searchLayout.bringToFront();
				}
			}
			@Override
			public void onAnimationRepeat(Animation arg0) {
			}
			@Override
			public void onAnimationStart(Animation arg0) {
			}
	 
		});
		
    	return view;
    }
	
	public class CarItemLongClickListener implements ListView.OnItemLongClickListener {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			// Returning false leaves the long press unconsumed.
			return false;
		}
		
	}
	
	public class CarItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The tapped row's group and car values go into params, which startNewCarList passes
			// on whole; a group header whose childcnt is above 1 has code "", so CarCode ends up
			// empty.
			params.putString("ClassCode", sectionAdapter.rows.get(position).groupCode);
			params.putString("ClassName", sectionAdapter.rows.get(position).groupName);
			params.putString("CarCode", sectionAdapter.rows.get(position).code);
			params.putString("CarName", sectionAdapter.rows.get(position).sectionName);
			
			startNewCarList();
		}
	}
	
	public final void startNewCarList() {
		// Every key in params, including the maker and server query values, goes as extras to
		// NewCarList.
		Intent intent = new Intent(getActivity(), NewCarList.class);
		intent.putExtras(params);
		startActivity(intent);
	}
	
	public View.OnClickListener searchClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == searchButton.getId()) {
				// The filter is cleared first; the slide only starts when the search panel is
				// showing, and its end listener then brings in the home panel.
				resetCarFilter();
				if (searchLayout.getVisibility()==View.VISIBLE) {
					searchLayout.startAnimation(slideUpAnimation);
				}
			}
		}
	 };
	
	/**
	 * Blanks every selection below the maker level; MakerCode and MakerName are kept, so a maker
	 * tap sets them only after this runs.
	 */
	public void resetCarFilter() {
		params.putString("ClassCode", "");
		params.putString("ClassName", "");
		params.putString("CarCode", "");
		params.putString("CarName", "");
		params.putString("ModelCode", "");
		params.putString("ModelName", "");
		params.putString("GradeCode", "");
		params.putString("GradeName", "");
		carNameText.setText("Information");
	}
	
	public MakerFragment.OnMakerSelectListener makerClickListener = new MakerFragment.OnMakerSelectListener() {
		@Override
		public void onMakerSelected(GridView parent, String id, String name, AdapterView<?> items, View v, int position,
				long rowId) {
			// String.matches("") is true only for the empty string, so a tap with an empty name
			// does nothing.
			if (!name.matches("")) {
				loading = false;
				scrollPosition = 0;
				// Hiding the home panel raises hidingFlag, which stays set until rowsHandler
				// handles the rows for this tap.
				if (homeLayout.getVisibility()==View.VISIBLE) {
					hidingFlag = true;
					homeLayout.startAnimation(slideUpAnimation);
				}

				resetCarFilter();
				
				// Both id and name must be non-empty to replace the stored maker; with an empty id
				// the previous maker stays in params.
				if ((!id.matches("") && (!name.matches("")))) {
					params.putString("MakerCode", id);
					params.putString("MakerName", name);
				}

				loading = false;
				
				// Each level is added only when its code is non-empty, the class level only under
				// a maker and the car level only under a class and when CarName does not match
				// ClassName as a regex; levels are joined with a full-width ＞.
				String carMenuCaption = "";
				if (!params.getString("MakerCode").matches("")) {
					carMenuCaption = ViewUtils.appendBundleValue(
							params, "MakerName", ViewUtils.newStringBuilder(carMenuCaption)).toString();
					if (!params.getString("ClassCode").matches("")) {
						carMenuCaption = ViewUtils.appendBundleValue(
								params, "ClassName",
								ViewUtils.buildTwoStrings(carMenuCaption, "＞")).toString();
						if ((!params.getString("CarCode").matches("")) &&
								(params.getString("CarName").matches(params.getString("ClassName")) == false)) {
							carMenuCaption = ViewUtils.appendBundleValue(
									params, "CarName",
									ViewUtils.buildTwoStrings(carMenuCaption, "＞")).toString();
						}
					}
				}
				carNameText.setText(carMenuCaption);
				
				// loadSectionRows reads these keys on the worker thread to build its request, so
				// they have to be set before that thread starts below.
				params.putString("ServerID", "isp_CarModel_Q");
				params.putString("ServerParam", ViewUtils.appendBundleValueWithSuffix(
						params, "MakerCode", ViewUtils.newStringBuilder("newcarname|:||:|"), "|:|").toString());
				params.putString("WorkType", "maker");
				
				// The list is detached and given a new, empty sectionAdapter before SingleRowsTask
				// starts adding rows to it. The handler attaches it when its rows arrive.
				sectionList.setAdapter(null);
				sectionItems.clear();
				sectionAdapter = new SectionRowAdapter(activity);

				rowsTask = new SingleRowsTask(NewCarPriceFragment.this);
				Thread rowsThread = new Thread(null, rowsTask, "SingleRowsThread");
				rowsThread.start();

				// rowsHandler dismisses it when rows for the current adapter arrive, or on an
				// empty or failed result.
				UiUtils.showProgress(activity);
			}
		}
	};
	
	public class MakerPagerAdapter extends FragmentStatePagerAdapter {
	
	    public MakerPagerAdapter(FragmentManager fm) {
	        // Behaviour 0 is BEHAVIOR_SET_USER_VISIBLE_HINT, under which pages are not capped at
	        // STARTED when off screen.
	        super(fm, 0);
	    }
	
	    @Override
	    public int getCount() {
	        // Read when the adapter is set, so makerPageCount must be stored before countHandler
	        // creates this adapter; loadMakerPageCount does that on the worker thread.
	        return makerPageCount;
	    }
		@Override
		public Fragment getItem(int position) {
			// Every page is a new MakerFragment with the same server query, differing only by its
			// position; taps on it go to makerClickListener.
			Bundle bundle = new Bundle();
			bundle.putString("ServerID", "isp_MakerPager_Q");
			bundle.putString("ServerParam", "newmaker");

			MakerFragment maker = new MakerFragment(position);
			maker.setArguments(bundle);
			maker.itemClickListener = makerClickListener;
			return maker;
		}
	}
	
	/**
	 * Holds the fragment through a WeakReference, so a queued message does not keep a finished
	 * fragment alive and is dropped once the fragment has been collected.
	 */
	public static class ResultHandler extends Handler {
		public final WeakReference<NewCarPriceFragment> fragmentRef;

		public ResultHandler(NewCarPriceFragment fragment) {
			fragmentRef = new WeakReference<NewCarPriceFragment>(fragment);
		}
		
		@Override
		public void handleMessage(Message msg) {
			NewCarPriceFragment fragment = fragmentRef.get();
			
			if (fragment != null) {
				Toast toast = null;
				// arg2 0 comes from MakerCountTask and 1 from SingleRowsTask; any other value is
				// ignored.
				switch (msg.arg2) {
				case 0:
					// For the page count, -1 is a failure and shows message 901, 0 means the
					// server sent no rows and shows 902, and a positive value builds the pager.
					if (msg.arg1 >= ZERO_VALUE ) {
						if (msg.arg1 != ZERO_VALUE) {
							fragment.pagerAdapter = fragment.new MakerPagerAdapter(fragment.getChildFragmentManager());
							fragment.makerPager.setAdapter(fragment.pagerAdapter);

							MakerFragment maker = (MakerFragment) fragment.pagerAdapter.getItem(0);
							// Resets the static selectedCode shared by all maker pages before they
							// draw.
							MakerFragment.selectedCode = "";

							// Each square is half the bar's height with a quarter of that as
							// margin on each side: a 40 px bar gives 20 px squares with 5 px
							// margins left and right.
							int indicatorSize = fragment.makerIndicator.getHeight() / 2;
							for (int pageNo=0; pageNo<fragment.makerPageCount; pageNo++) {
								LinearLayout makerIndicator = new LinearLayout(fragment.activity);
								LinearLayout.LayoutParams makerIndicatorLayout =
										new LinearLayout.LayoutParams(indicatorSize, indicatorSize);
								makerIndicatorLayout.setMargins(indicatorSize / 4, 0, indicatorSize / 4, 0);
								
								makerIndicator.setLayoutParams(makerIndicatorLayout);
								
								// The first square takes MenuColor because the pager opens on page
								// 0.
								if (pageNo == 0) {
									makerIndicator.setBackgroundColor(Color.parseColor(fragment.params.getString("MenuColor")));
								} else {
									makerIndicator.setBackgroundColor(Color.parseColor("#E0E0E0"));
								}
								fragment.makerIndicator.addView(makerIndicator);
							}
							return;
						}
						toast = Toast.makeText(fragment.activity, R.string.DIALOG_MESSAGE_902, Toast.LENGTH_LONG);
					} else {
						toast = Toast.makeText(fragment.activity, R.string.DIALOG_MESSAGE_901, Toast.LENGTH_LONG);
					}
					break;
				case 1:
					if (msg.arg1 >= ZERO_VALUE) {
						if ((msg.arg1 != ZERO_VALUE)) {
							// The rows of a maker tapped before the current one are dropped.
							if (msg.obj != fragment.sectionAdapter) {
								return;
							}
							fragment.sectionList.setAdapter(fragment.sectionAdapter);
							// Makes the list read rows that were added while it was detached.
							fragment.sectionAdapter.notifyDataSetChanged();
							
							// 目的の位置の３行下までスクロールする
							if (!fragment.loading) {
								if (fragment.scrollPosition != 0) {
									// With scrollPosition 5 the list scrolls toward row 8, and the
									// value is cleared so the next load does not scroll again.
									fragment.sectionList.smoothScrollToPosition(3 + fragment.scrollPosition);
									fragment.scrollPosition = 0;
								}
							}
							
							UiUtils.dismissProgressDelayed();
							
							if (fragment.hidingFlag) {
								fragment.hidingFlag = false;
							}
							return;
						}
						// An empty result shows message 902 and a failure 901, and both dismiss
						// the progress and clear hidingFlag; the failure branch does not compare
						// msg.obj, so it runs for any adapter.
						fragment.sectionItems.clear();
						fragment.sectionAdapter.notifyDataSetChanged();
						UiUtils.dismissProgressDelayed();
						fragment.hidingFlag = false;
						toast = Toast.makeText(fragment.activity, R.string.DIALOG_MESSAGE_902, Toast.LENGTH_LONG);
					} else {
						fragment.sectionItems.clear();
						fragment.sectionAdapter.notifyDataSetChanged();
						UiUtils.dismissProgressDelayed();
						fragment.hidingFlag = false;
						toast = Toast.makeText(fragment.activity, R.string.DIALOG_MESSAGE_901, Toast.LENGTH_LONG);
					}
					break;
				default:
					return;
				}
				// Reached only through break, and each branch that breaks has set toast.
				toast.show();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// getArguments must not be null: the fragment has to be created with an arguments Bundle,
		// which also holds MenuColor. The keys are blanked so later getString calls followed by
		// matches never meet null.
		params = getArguments();
		params.putString("MakerCode", "");
		params.putString("MakerName", "");
		params.putString("ClassCode", "");
		params.putString("ClassName", "");
		params.putString("CarCode", "");
		params.putString("CarName", "");
		params.putString("ModelCode", "");
		params.putString("ModelName", "");
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}
	
	/**
	 * Runs on the SingleRowsTask thread. Each change of groupcode from the previous row starts a
	 * header row. If the group has childcnt 1, its header carries that child's code and no child
	 * row follows. Otherwise the header's code is "", and each row with a codename adds a child
	 * row. Rows (G1,1), (G2,2,A), (G2,2,B) give G1, G2, A, B and return 3. The rows go into
	 * adapter, which is not shown while they are added.
	 */
	public static int loadSectionRows(NewCarPriceFragment fragment, SectionRowAdapter adapter)
			throws InterruptedException, JSONException {
		// Starting at "" makes the first row open a header unless its own groupcode is empty.
		String lastCode = "";

		String serverID = fragment.params.getString("ServerID");
		String serverParam = fragment.params.getString("ServerParam");
		
		JSONObject jsonData = ApiClient.fetchJsonObject(
				ApiClient.buildMobileUri(fragment.activity, serverID, serverParam));
		// Only errcode "0" counts as success; otherwise the server's errmsg is shown and -1
		// returned.
		if (ViewUtils.jsonValueMatches(jsonData, "errcode", "0")) {
			JSONArray array = ApiClient.extractRssArray(jsonData);
			if ((array != null) && (array.length()!=ZERO_VALUE)) {
				for (int item=0; item<array.length(); item++){
					JSONObject object = array.getJSONObject(item);
					// groupcode is matched as a regular expression against the previous code, so
					// rows must arrive grouped; a group split by another group gets a second
					// header.
					if (object.getString("groupcode").matches(lastCode)==false) {
						Row addSectionItem = adapter.new Row();
						addSectionItem.sectionName = object.getString("groupname").trim();
						if (object.getInt("childcnt") == 1) {
							addSectionItem.code = object.getString("code").trim();
						} else {
							addSectionItem.code = "";
						}
						addSectionItem.groupCode = object.getString("groupcode").trim();
						addSectionItem.groupName = object.getString("groupname").trim();
						adapter.addRow(addSectionItem);
						
						lastCode = object.getString("groupcode");
					}
					if ((object.getString("codename").matches("") == false) && (object.getInt("childcnt") != 1)) {
						Row addSectionItem = adapter.new Row();
						addSectionItem.sectionName = object.getString("codename").trim();
						addSectionItem.code = object.getString("code").trim();
						addSectionItem.groupCode = object.getString("groupcode").trim();
						addSectionItem.groupName = object.getString("groupname").trim();
						adapter.rows.add(addSectionItem);
						adapter.notifyDataSetChanged();
					}
				}
				Thread.sleep(ZERO_VALUE);
				// The count is of server rows, not list rows, so rowsHandler sees 0 only when the
				// server sent none.
				return array.length();
			} else {
				return ZERO_VALUE;
			}
		} else {
			ViewUtils.showTrimmedJsonToast(jsonData, "errmsg", fragment.activity, Toast.LENGTH_LONG);
			return -1;
		}
	}

	 public static int loadMakerPageCount(NewCarPriceFragment fragment, int makerMatrix)
				throws InterruptedException, JSONException {
		 // The request carries a fixed word and makerMatrix between |:| separators; with
		 // makerMatrix 12 the value ends in "|:|12|:|".
		 String serverParam = "newmakercnt|:|" + "전체" + "|:|"
					+ String.valueOf(makerMatrix) + "|:|";
		 
		 JSONObject jsonData = ApiClient.fetchJsonObject(
				 ApiClient.buildMobileUri(fragment.activity, "isp_MakerPager_Q", serverParam));
		 if (ViewUtils.jsonValueMatches(jsonData, "errcode", "0")) {
			 JSONArray array = ApiClient.extractRssArray(jsonData);
			 if ((array != null) && (array.length()!=ZERO_VALUE)) {
				 JSONObject object = array.getJSONObject(0);
				 // Stored straight onto the fragment from the worker thread for MakerPagerAdapter
				 // to read on the main thread; the 1 returned below only reports success.
				 fragment.makerPageCount = object.getInt("pagecnt");
				 Thread.sleep(ZERO_VALUE);
			 } else {
				 return ZERO_VALUE;
			 }
		 } else {
			ViewUtils.showTrimmedJsonToast(jsonData, "errmsg", fragment.activity, Toast.LENGTH_LONG);
			return -1;
		 }
		 
		 return 1;
	 }
}
