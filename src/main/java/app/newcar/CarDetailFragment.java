/*
 * Shows a new car's detail page: a header image pager, title text, and three tabbed web pages.
 * onCreateView starts a background thread running InfoLoader, which calls fetchDetail; fetchDetail
 * posts the fetched image URL, title and Line1 into arguments through the handler, and InfoLoader
 * then sends a result message that the handler turns into a toast or into filled views and an
 * image load. The tab host and the page pager are kept on the same index by TabSyncListener and
 * the page-change listener, and a scroll listener pins the tab bar under the action bar as the
 * page scrolls.
 */
package app.newcar;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.common.NotifyingScrollView;
import com.syvanor.mcarman.newcarprice.NewCarDetail;

import app.json.ViewUtils;
import app.net2.ApiClient;
import app.ui.ActivityTabContent;
import app.ui.FragmentTabAdapter;
import app.ui.ImagePagerAdapter;
import app.ui.UiUtils;
import app.ui.WebCommonFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarDetailFragment extends Fragment {

	public static final int DEFAULT_TAB = 0;
	
	public AppCompatActivity activity;
	
	/**
	 * Heights in pixels of the image and title blocks, measured after the details load; their sum
	 * is the scroll position at which the tab bar reaches the top.
	 */
	public int imageHeight = 0;
	public int titleHeight = 0;
	
	public NotifyingScrollView scrollView;
	/**
	 * Action bar and status bar heights in pixels, set when the details load; they stay 0 until
	 * then, so before that the tab bar is pinned at the very top of the screen.
	 */
	public float topOffset, statusOffset;
    public TabHost tabHost;
    public TextView titleView, line1View;
    public LinearLayout imageLayout, titleLayout, blankLayout;
    public ViewPager imagePager;
    public ViewPager fragmentPager;
    public ImagePagerAdapter imageHelper;
    public FragmentTabAdapter tabAdapter;

	/**
	 * Page heights in dp that setPagerHeight applies when tab 0, 1 or 2 is selected.
	 */
	public int firstTabOffset = 0, secondTabOffset = 0, thirdTabOffset = 0;
	
	public Runnable infoLoader;

	public Bundle arguments = new Bundle();
	
	/**
	 * A Handler built with no Looper argument is bound to the looper of the thread that creates
	 * the fragment, so InfoLoader's messages and the posted copy run there.
	 */
	public final InfoHandler handler = new InfoHandler(this);

	/**
	 * Runs on the background thread and returns 1 when the first result row was read, 0 when there
	 * are no rows, and -1 when errcode is not "0"; JSON errors and missing keys are thrown to the
	 * caller. The query is NewCode then NewItem from arguments, separated by "|:|".
	 */
	public static int fetchDetail(final CarDetailFragment fragment) throws JSONException {
		StringBuilder queryBuilder = new StringBuilder();
		ViewUtils.appendBundleString(fragment.arguments, "NewCode", queryBuilder, "|:|");
		String query = ViewUtils.appendBundleValueWithSuffix(fragment.arguments, "NewItem", queryBuilder, "|:|");

	    JSONObject responseObj = ApiClient.fetchJsonObject(ApiClient.buildMobileUri(fragment.activity, 
				"isp_NewCarPriceDetail_Q", query));
	    int trResult = 1;
	    
	    if ( ViewUtils.jsonValueMatches(responseObj, "errcode", "0") ) {
	        JSONArray rssArray = ApiClient.extractRssArray(responseObj);
			if((rssArray != null) && (rssArray.length() != 0)) {
				JSONObject rssItem = rssArray.getJSONObject(0);

				// These values are copied into arguments on the UI thread, ahead of the message
				// that marks them ready.
				final Bundle trFetched = new Bundle();
				trFetched.putString("ImgURL", rssItem.getString("imgurl"));
				trFetched.putString("Title", rssItem.getString("title"));
				trFetched.putString("Line1", rssItem.getString("line1"));
				fragment.handler.post(new Runnable() {
					public void run() {
						fragment.arguments.putAll(trFetched);
					}
				});
			} else {
				trResult = 0;
			}
	    } else {
	    	// The server's errmsg is shown here, and the -1 return then makes the handler show its
	    	// own failure message as well.
	    	ViewUtils.showTrimmedJsonToast(responseObj, "errmsg", fragment.activity, Toast.LENGTH_LONG);
	    	trResult = -1;
	    }
	    return trResult;
	}

	/**
	 * Holds the fragment only weakly, so a message that arrives after the fragment has been
	 * collected is dropped rather than keeping the fragment in memory.
	 */
	public static class InfoHandler extends Handler {
	    public final WeakReference<CarDetailFragment> fragmentRef;
	    
	    public InfoHandler(CarDetailFragment fragment) {
	    	fragmentRef = new WeakReference<CarDetailFragment>(fragment);
	    }
		
	    @Override
		public void handleMessage(Message msg) {
	    	final CarDetailFragment fragment = fragmentRef.get();
	    	if ( fragment != null ) {
	    		// arg1 carries fetchDetail's code or -1 from InfoLoader: negative shows one
	    		// failure message, zero another, and positive fills the header from the values
	    		// already copied into arguments.
	    		if ( msg.arg1 < 0 ) {
	    			Toast.makeText(fragment.activity, R.string.DIALOG_MESSAGE_901, Toast.LENGTH_LONG).show();
	    		} else if ( msg.arg1 == 0 ) {
	    			Toast.makeText(fragment.activity, R.string.DIALOG_MESSAGE_902, Toast.LENGTH_LONG).show();
	    		} else {
	    			fragment.topOffset = UiUtils.getActionBarHeight(fragment.activity);
	    			fragment.statusOffset = UiUtils.getStatusBarHeight(fragment.activity);
	    			ImagePagerAdapter trHelper = fragment.imageHelper;
	    			String trImageUrl = fragment.arguments.getString("ImgURL");
	    			trHelper.pager = fragment.imagePager;
	    			trHelper.pagerAdapter = fragment.imageHelper;
	    			trHelper.new ImageLoadTask().execute(new String[]{trImageUrl});
	    			fragment.titleView.setText(fragment.arguments.getString("Title"));
	    			fragment.line1View.setText(fragment.arguments.getString("Line1"));
	    			// These heights become the scroll target in the page-change callback, so they
	    			// must be read after the layout pass that follows setting the title text.
	    			fragment.titleLayout.post(new Runnable() {
	    				public void run() {
	    			fragment.imageHeight = fragment.imageLayout.getHeight();
	    			fragment.titleHeight = fragment.titleLayout.getHeight();
	    			// An empty image URL collapses the image pager to zero height, and imageHeight
	    			// becomes 0 so the scroll target is just the title height.
	    			if(fragment.arguments.getString("ImgURL").matches("")) {
	    				fragment.imageHeight = 0;
	    				fragment.imagePager.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, fragment.imageHeight));
	    			}
	    				}
	    			});
	    		}
	    	}
		}
	}
	
    public NotifyingScrollView.OnScrollChangedListener scrollListener = new NotifyingScrollView.OnScrollChangedListener() {

        @Override
		@TargetApi(11)
		public void onScrollChanged(ScrollView who, int l, int t, int oldl, int oldt) {
        	// The blank layout marks where the tab bar sits in the page; while it has scrolled
        	// above the offset line, the tab bar is shifted down by the difference. With offset
        	// 200 and the blank layout at y 150, setY(50) keeps the bar at 200 on screen.
        	int[] trTabLocation = new int[2];
            
        	blankLayout.getLocationOnScreen(trTabLocation);

        	// Keep the tab bar pinned below the action bar and status bar.
    		float offset = topOffset + statusOffset;
    		if (trTabLocation[1] < offset) {
                tabHost.setY(offset - trTabLocation[1]);
            } else {
            	tabHost.setY(0);
            }
    		
    		// The scroll position t is clamped to the range from 0 to the pager height minus the
    		// action bar height, and that fraction is scaled to 255 pixels of translation. With a
    		// pager 600 high, topOffset 150 and t 225, the fraction is 225/450 = 0.5, giving 127.
    		int imageShift = (int) (255 * (Math.min(Math.max(t, 0), 
    				imagePager.getHeight()-(int)topOffset) / (float) (imagePager.getHeight()-(int)topOffset)));
    		imagePager.setTranslationY(imageShift);
        }
    };
	
    /**
     * Each tab gets an ActivityTabContent for the given activity as its content.
     */
    public static void addTab(AppCompatActivity activity, TabHost tabHost, TabHost.TabSpec tabSpec) {
    	tabSpec.setContent(new ActivityTabContent(activity));
    	tabHost.addTab(tabSpec);
    }
    
    /**
     * Sets the fragment pager height, given in dp.
     */
	public void setPagerHeight( final int newHeight ) {
		// Ensure the code is run on the UI thread.
		Runnable runnable = new Runnable() {
			public void run() {
				// Width is the full display width in pixels and height is newHeight converted from
				// dp; runOnUiThread runs the change at once when already on the UI thread and
				// posts it otherwise.
				fragmentPager.setLayoutParams(new LinearLayout.LayoutParams(
						getResources().getDisplayMetrics().widthPixels, (int)UiUtils.dpToPx(activity, newHeight)));
			}
		};
		
		activity.runOnUiThread( runnable );
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	
    	View rootView = inflater.inflate(R.layout.np_newcardetailfragment, container, false);

		activity = ((AppCompatActivity)getActivity());

		Toolbar mActionBarToolbar = (Toolbar) activity.findViewById(R.id.toolbar);
		
		SharedPreferences prefs = activity.getApplicationContext().getSharedPreferences(
				"MCarManPref", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = prefs.edit();

		imageHelper = new ImagePagerAdapter(activity);
		imagePager = (ViewPager)rootView.findViewById(R.id.viewpager_NewCarDetail_Images);
		// The image pager height is the screen width divided by 1.3333, a 4:3 frame, so a
		// 1080-pixel wide screen gives 810.
		imagePager.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)((double)UiUtils.getScreenWidth(activity) / 1.3333)));
		
		scrollView = (NotifyingScrollView)rootView.findViewById(R.id.scrollview_NewCarDetail);
		scrollView.setOnScrollChangedListener(scrollListener);
		
		titleView = (TextView)rootView.findViewById(R.id.textview_NewCarDetail_Title);
		line1View = (TextView)rootView.findViewById(R.id.textview_NewCarDetail_Line1);
		imageLayout = (LinearLayout)rootView.findViewById(R.id.linearlayout_NewCarDetail_Image);
		titleLayout = (LinearLayout)rootView.findViewById(R.id.linearlayout_NewCarDetail_Title);
		blankLayout = (LinearLayout)rootView.findViewById(R.id.linearlayout_NewCarDetail_Blank);
        // Initialize the background thread...
        infoLoader = new InfoLoader(this);
        
        // The thread starts before the tab host and pager below are set up; its result reaches the
        // views only through the handler.
        Thread infoThread = new Thread(null, infoLoader, "viewBaseinfos_Background");
		infoThread.start(); 
        
        fragmentPager = (ViewPager)rootView.findViewById(R.id.viewpager_NewCarDetail_Fragment);

	    // Provide content for the tab spec. We could provide a view
	    // that will act as an indicator, but it is easier to just
	    // use one of the built-in indicators based on a text label.
        tabHost = (TabHost)rootView.findViewById(android.R.id.tabhost);
        tabHost.setup();
        
        // getActivity is cast to NewCarDetail, so this fragment must be hosted by that activity or
        // a ClassCastException is thrown.
        addTab((NewCarDetail) getActivity(), tabHost,
                tabHost.newTabSpec("차량가격").setIndicator("차량가격"));
        addTab((NewCarDetail) getActivity(), tabHost,
                tabHost.newTabSpec("옵션정보").setIndicator("옵션정보"));
        addTab((NewCarDetail) getActivity(), tabHost,
                tabHost.newTabSpec("제원정보").setIndicator("제원정보"));
    	// arguments must hold a MenuColor string that Color.parseColor accepts, such as "#RRGGBB";
    	// otherwise this throws.
    	tabHost.setBackgroundColor(Color.parseColor(arguments.getString("MenuColor")));
	    
        for(int i=0;i<tabHost.getTabWidget().getTabCount();i++) 
        { 
        	TextView tv = (TextView) tabHost.getTabWidget().getChildTabViewAt(i).findViewById(android.R.id.title);
            tv.setTextColor(Color.parseColor("#FFFFFF"));
        } 
	    
	    // TabSyncListener moves the pager to the chosen tab, and the page listener below moves the
	    // tab to the chosen page; each checks the current index first, so one change does not
	    // bounce back and forth.
	    tabHost.setOnTabChangedListener(new TabSyncListener(this));
		
	    ArrayList<Fragment> fragmentList = new ArrayList<Fragment>();
	    Fragment newFragment = null;
		Bundle trArguments = null;
		// 차량가격
		trArguments = new Bundle();
		UiUtils.copyMenuArgs(trArguments, arguments);
		trArguments.putString("Title", "차량가격");
		trArguments.putString("NewCode", arguments.getString("NewCode"));
		trArguments.putString("NewItem", arguments.getString("NewItem"));
		newFragment = new WebCommonFragment(); 
		newFragment.setArguments(trArguments);

		Fragment newFragment2 = null;
		Bundle trArguments2 = null;
		// 옵션정보
		trArguments2 = new Bundle();
		UiUtils.copyMenuArgs(trArguments2, arguments);
		trArguments2.putString("Title", "옵션정보");
		trArguments2.putString("NewCode", arguments.getString("NewCode"));
		trArguments2.putString("NewItem", arguments.getString("NewItem"));
		newFragment2 = new WebCommonFragment(); 
		newFragment2.setArguments(trArguments2);

		Fragment newFragment3 = null;
		Bundle trArguments3 = null;
		// 제원정보
		trArguments3 = new Bundle();
		UiUtils.copyMenuArgs(trArguments3, arguments);
		trArguments3.putString("Title", "제원정보");
		trArguments3.putString("NewCode", arguments.getString("NewCode"));
		trArguments3.putString("NewItem", arguments.getString("NewItem"));
		newFragment3 = new WebCommonFragment(); 
		newFragment3.setArguments(trArguments3);
		
		fragmentList.add(newFragment);
		fragmentList.add(newFragment2);
		fragmentList.add(newFragment3);
		
		tabAdapter = new FragmentTabAdapter(getChildFragmentManager(), fragmentList);
		fragmentPager.setAdapter(tabAdapter);
		// A limit of 3 keeps all three pages alive, so their web content is not rebuilt when
		// switching tabs.
		fragmentPager.setOffscreenPageLimit(3);
		fragmentPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) { 
			} 
			 
			@Override
			public void onPageScrolled(int position, float offset, int offsetPixels) { 
			} 
			 
			@Override
			public void onPageSelected(int position) {
				if ( tabHost.getCurrentTab() != position ) {
					tabHost.setCurrentTab( position );
				}
				// top reach check -> if true -> top reach !!!!
            	int[] trTabLocation = new int[2];
				tabHost.getLocationOnScreen(trTabLocation);
				// When the tab bar is at or above the pinned line, the page scrolls back so the
				// bar sits right under it, letting the new page start from its top.
				if(trTabLocation[1] <= ((int)topOffset + (int)statusOffset)) {
					scrollView.smoothScrollTo(0, imageHeight + titleHeight);
				}
				
				// Pages beyond index 2 keep their current height.
				if(position == 0) setPagerHeight(firstTabOffset);
				else if(position == 1) setPagerHeight(secondTabOffset);
				else if(position == 2) setPagerHeight(thirdTabOffset);
			}
		});

	    return rootView; 
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Replaces the empty default with the bundle given to this fragment, which onCreateView
		// and fetchDetail read from.
		arguments = getArguments();
	}

	@Override
	public void onDetach()
	{
	    super.onDetach();
	}
}
