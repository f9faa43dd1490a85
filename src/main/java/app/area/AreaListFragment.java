/*
 * Drives an area tab that shows, for one city, a pager of calvovio grids and an expandable list of
 * areas and their calvovios, and turns taps into CarList, CalvovioSearch or AreaList launches.
 * Network work runs on plain threads, and results come back through UpdateHandler on the thread
 * that built the fragment. A city pick, and the first view creation, calls loadCalvovioPages. Its
 * success builds the pager and starts AreaLoadRunnable, whose success attaches the filled list.
 * The shared arguments bundle holds the city, area and calvovio selection and is passed on, in
 * part, to every launched screen.
 */
package app.area;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentManager;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.areasearch.AreaList;
import com.syvanor.mcarman.areasearch.CalvovioSearch;
import com.syvanor.mcarman.carsearch.CarList;
import com.syvanor.mcarman.common.NotifyingScrollView;

import app.area.AreaExpandableAdapter.AreaItem;
import app.json.ViewUtils;
import app.net2.ApiClient;
import app.ui.AreaFragment;
import app.ui.PrefsStore;
import app.ui.UiUtils;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Area tab screen. It loads the page count for the chosen city, then the area/calvovio list, each on
 * a worker thread. Results come back through UpdateHandler: arg2 names the stage (0 = page count,
 * 1 = area list) and the sign of arg1 gives the outcome (-1 failed, 0 empty, positive success).
 */
public class AreaListFragment extends Fragment {
    /**
     * Filled by loadAreaList on the worker thread. It is recreated before each list load, and its
     * groups and children lists are read by position in the open* helpers.
     */
    public AreaExpandableAdapter areaAdapter;
    public CalvovioPagerAdapter pagerAdapter;
    public AppCompatActivity activity;
    /**
     * Replaced in onCreate by the fragment's own arguments, and from then on shared with the child
     * AreaFragment. It must hold MenuColor, which is parsed as a color in several places.
     */
    public Bundle arguments = new Bundle();
    public FrameLayout areaContainer;
    public NotifyingScrollView scrollView;
    public LinearLayout blankLayout;
    public LinearLayout areaNameLayout;
    public TextView areaNameView;
    public ImageButton searchButton;
    public ViewPager pager;
    public LinearLayout pagerIndicator;
    public ExpandableListView areaList;
    public Toolbar toolbar;
    public PrefsStore locationHelper = null;

    /**
     * Number of calvovio grid columns, taken from resources in onCreateView. It is sent to the
     * server with the page-count request and also sets the pager height.
     */
    public int columnCount = 3;
    /**
     * Written by loadPageCount from the server's pagecnt. It sets both the number of pager pages
     * and the number of indicator dots.
     */
    public int pageCount = 1;
    public ArrayList<AreaExpandableAdapter.AreaItem> currentGroup = null;
    /**
     * Built in the constructor, so it posts to the looper of the thread that creates the fragment.
     */
    public final AreaListFragment.UpdateHandler handler;
    public Runnable loadPageCountTask, singleRowsTask;

    /**
     * These stay 0 until the area list first loads successfully. The scroll listener reads them.
     */
    public float scrollRange, toolbarHeight, statusBarHeight;

    /**
     * Doubles as the stage-0 marker in arg2 and as the starting result of the loaders.
     */
    public static final int defaultCode = 0;

    public AreaListFragment() {

        this.handler = new AreaListFragment.UpdateHandler(this);
    }

    public View.OnClickListener searchClickListener = view -> {
        if(view.getId() != searchButton.getId()) {
            return;
        }
        // An empty AreaGbn sends the whole city through openCarListForArea. Any other value goes
        // through openCarListForGroup. With -1 positions, both leave AreaCode, Area and the
        // calvovio fields empty.
        boolean isGroupLevel = arguments.getString("AreaGbn", "").matches("");
        
        if(isGroupLevel) {
            openCarListForArea(this, -1);
        } else {
            openCarListForGroup(this, -1, -1);
        }
    };

    public NotifyingScrollView.OnScrollChangedListener scrollListener = (scrollView, l, t, oldl, oldt) -> {
        int[] location = new int[2];
        blankLayout.getLocationOnScreen(location);
        
        // AppBar가 화면 상단에 닿으면 AreaName을 고정
        float limit = toolbarHeight + statusBarHeight;
        // Once blankLayout's top scrolls above the bottom of the toolbar and status bar, the name
        // bar is pushed down by the overlap so it stays visible. For example, with a limit of 200
        // and a top at 150, setY(50).
        if (location[1] < limit) {
            areaNameLayout.setY(limit - location[1]);
        } else {
            areaNameLayout.setY(0);
        }

        // 스크롤 양에 비례해 지역 컨테이너를 아래로 이동
        t = Math.min(Math.max(t, 0), (int) scrollRange);
        // With t clamped to 0..scrollRange, the container moves by 0..255 pixels in proportion to
        // it. Halfway through the range gives 127.
        float percentage = (float) t / scrollRange;
        int updatedY = (int) (percentage * 255);
        areaContainer.setTranslationY(updatedY);
    };

    /**
     * One page per pageCount. Each page is a CalvovioListFragment for its position, built with the
     * City and columnCount that are current when the page is created.
     */
    public class CalvovioPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Behavior 0 is FragmentStatePagerAdapter's BEHAVIOR_SET_USER_VISIBLE_HINT mode.
         */
        public CalvovioPagerAdapter(FragmentManager fm) {
            super(fm, 0);
        }

        // 페이지 수
        @Override
        public int getCount() {
            // The count is read live, so a new pageCount only takes effect once the handler builds
            // and sets a fresh adapter.
            return pageCount;
        }

        // 페이지별 단지 목록 프래그먼트
        @Override
        public Fragment getItem(int position) {
            Bundle args = new Bundle();
            args.putString("ServerID","isp_CalvovioPager_Q");
            args.putString("ServerParam", "calvovio");
            args.putString("City", arguments.getString("City"));
            args.putInt("NumColumn", columnCount);

            CalvovioListFragment frag = new CalvovioListFragment(position);
            frag.setArguments(args);
            frag.selectListener = calvovioClickListener;

            return frag;
        }
    }

    /**
     * AreaFragment is given this listener in onCreateView.
     */
    public AreaFragment.OnAreaSelectedListener areaSelectListener = new AreaFragment.OnAreaSelectedListener() {
        @Override
        public void onAreaSelected(GridView parent, String code, String name, AdapterView<?> adapterView, View view, int position, long id) {
            // Picking a new city clears the area and calvovio selection, then reloads the pager for
            // that city.
            arguments.putString("CityCode", code);
            arguments.putString("City", name);
            arguments.putString("AreaCode", "");
            arguments.putString("Area", "");
            arguments.putString("CalvovioNo", "");
            arguments.putString("CalvovioName", "");
            areaNameView.setText(name);
            loadCalvovioPages();
        }
    };

    /**
     * The fragment is held weakly, so a pending message does not keep a destroyed fragment alive.
     * If it has been collected, the message is dropped.
     */
    public static class UpdateHandler extends Handler {
        public final WeakReference<AreaListFragment> fragmentRef;

        public UpdateHandler(AreaListFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            AreaListFragment fragment = fragmentRef.get();
            if (fragment == null) return;

            // Each result closes the progress shown for the step that produced it. The stage-0
            // success path shows it again for the list load.
            UiUtils.dismissProgressDelayed();
            Toast toast = null;

            switch(msg.arg2) {
                case 0:
                    switch(Integer.signum(msg.arg1)) {
                        case -1:
                            toast = Toast.makeText(fragment.activity, R.string.DIALOG_MESSAGE_901, Toast.LENGTH_LONG);
                            break;
                        case 0:
                            toast = Toast.makeText(fragment.activity, R.string.DIALOG_MESSAGE_902, Toast.LENGTH_LONG);
                            break;
                        default:
                            // 높이를 너비를 열 갯수로 나눈 값으로 맞춤

                            ViewGroup.LayoutParams params = fragment.pager.getLayoutParams();
                            // Makes the pager one grid row tall, with square cells. For example, a
                            // width of 1080 and 3 columns gives a height of 360.
                            params.width = fragment.pager.getWidth();
                            params.height = fragment.pager.getWidth()  /fragment.columnCount;

                            fragment.pager.requestLayout();

                            // A new adapter is built each time, so getCount and getItem pick up
                            // the pageCount and City that were just loaded.
                            fragment.pagerAdapter = fragment.new CalvovioPagerAdapter(fragment.getChildFragmentManager());
                            fragment.pager.setAdapter(fragment.pagerAdapter);


                            // Dot size is half the indicator's height, and the side margins are a
                            // quarter of the dot. For example, a height of 40 gives a 20-pixel dot
                            // with 5-pixel margins.
                            int indicatorSize = fragment.pagerIndicator.getHeight() / 2;

                            for(int x = 0; x < fragment.pageCount; x++) {
                                LinearLayout dot = new LinearLayout(fragment.activity);
                                LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(indicatorSize, indicatorSize);
                                int margin = indicatorSize / 4;
                                dotParams.setMargins(margin, 0, margin, 0);
                                dot.setLayoutParams(dotParams);

                                // The first dot starts highlighted to match page 0. The
                                // page-change listener moves the highlight later.
                                String color = (x == 0) ? fragment.arguments.getString("MenuColor") : "#E0E0E0";
                                dot.setBackgroundColor(Color.parseColor(color));
                                fragment.pagerIndicator.addView(dot);
                            }

                            // A fresh adapter is filled by the worker. The list is detached until
                            // stage 1 succeeds, so it never shows an adapter that is changing off
                            // the main thread.
                            fragment.areaAdapter = new AreaExpandableAdapter(fragment.activity);
                            fragment.areaAdapter.clickListener = fragment.tagClickListener;
                            fragment.areaList.setAdapter((ExpandableListAdapter) null);

                            // The area list is only requested after the page count succeeds. A
                            // failure in stage 0 ends the chain with a toast.
                            fragment.singleRowsTask = new AreaLoadRunnable(fragment);
                            (new Thread(null, fragment.singleRowsTask, "SingleRowsThread")).start();
                            UiUtils.showProgress(fragment.activity);
                            break;
                    }
                    break;

                case 1:
                    switch(Integer.signum(msg.arg1)) {
                        case -1:
                            toast = Toast.makeText(fragment.activity, R.string.DIALOG_MESSAGE_901, Toast.LENGTH_LONG);
                            break;
                        case 0:
                            toast = Toast.makeText(fragment.activity, R.string.DIALOG_MESSAGE_902, Toast.LENGTH_LONG);
                            break;
                        default:
                            // City may have been rewritten from the first result row by
                            // loadAreaList.
                            fragment.areaNameView.setText(fragment.arguments.getString("City"));
                            // These are cached here for scrollListener, after layout has given the
                            // views real sizes.
                            fragment.toolbarHeight = fragment.toolbar.getHeight();
                            fragment.statusBarHeight = UiUtils.getStatusBarHeight(fragment.activity);

                            fragment.areaList.setAdapter(fragment.areaAdapter);
                            fragment.areaAdapter.notifyDataSetChanged();

                            // The container's height becomes the scroll distance over which the
                            // 0..255 translation is spread.
                            fragment.scrollRange = fragment.areaContainer.getHeight();

                            UiUtils.setListViewHeight(fragment.areaList);
                            break;
                    }
            }

            if(toast != null) {
                toast.show();
            }

            }
    }

    public final void loadCalvovioPages() {
        // The success path adds pageCount new dots. Clearing first keeps repeated city picks from
        // stacking the old dots with the new ones.
        pagerIndicator.removeAllViews();

        loadPageCountTask = new Runnable() {
            @Override
            public void run() {
                Message msg = Message.obtain();
                int result = AreaListFragment.defaultCode;

                try {
                    // Any exception becomes a stage-0 message with arg1 -1 and the exception text
                    // in obj. Otherwise loadPageCount's 1, 0 or -1 is passed through as-is.
                    result = loadPageCount(AreaListFragment.this, columnCount);
                } catch (Exception e) {
                    msg.arg1 = -1;
                    msg.arg2 = AreaListFragment.defaultCode;
                    msg.obj = e.getMessage();
                    handler.sendMessage(msg);
                    return;
                }

                msg.arg1 = result;
                msg.arg2 = AreaListFragment.defaultCode;

                handler.sendMessage(msg);
            }
        };

        (new Thread(null, loadPageCountTask, "viewCalvovioPageCount_Thread")).start();
    }

    /**
     * A tap on a calvovio grid cell opens the calvovio search for that calvovio, like a child tap in
     * the area list (openCalvovioSearch).
     */
    public CalvovioListFragment.AreaSelectListener calvovioClickListener = new CalvovioListFragment.AreaSelectListener() {
        @Override
        public void onAreaSelected(int pos, String code, String name, String govCode) {
            Bundle args = new Bundle();
            // The city-level bundle is merged into args, with Country set to 단지 and AreaCode
            // cleared. Area and the calvovio fields are then set directly below.
            ViewUtils.mergeBundlesAndPut(args, arguments, "Country", "단지", "AreaCode", "");
            args.putString("Area", "");
            args.putString("CalvovioNo", code);
            args.putString("CalvovioName", name);

            Intent calvovioActivity = new Intent(getActivity(), CalvovioSearch.class);
            calvovioActivity.putExtras(args);

            startActivity(calvovioActivity);
        }
    };

    public AreaExpandableAdapter.AreaClickListener tagClickListener = new AreaExpandableAdapter.AreaClickListener() {

        @Override
        public void onAreaClick(View view) {
            // A tag is either "group-child", for example "3-5" for group 3 and child 5, or a bare
            // group index such as "3".
            String tag = (String) view.getTag();

            if(tag.contains("-")) {
                Integer groupPosition = Integer.valueOf(tag.substring(0, tag.indexOf("-")));
                Integer childPosition = Integer.valueOf(tag.substring(tag.indexOf("-") + 1));

                // The same AreaGbn rule as the list's own click listeners applies: empty opens the
                // calvovio search for a child, and any other value opens CarList by group.
                if (arguments.getString("AreaGbn").matches("")) {
                    openCalvovioSearch(AreaListFragment.this, groupPosition, childPosition);
                } else {
                    openCarListForGroup(AreaListFragment.this, groupPosition, childPosition);
                }
            } else {
                Integer groupPosition = Integer.valueOf(tag);

                if (arguments.getString("AreaGbn").matches("")) {
                    openCarListForArea(AreaListFragment.this, groupPosition);
                } else {
                    openCarListForGroup(AreaListFragment.this, groupPosition, -1);
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View listview = inflater.inflate(R.layout.as_areaexpandablelistfragment, container, false);

        // The toolbar belongs to the host activity, not to this fragment's layout.
        activity = (AppCompatActivity) getActivity();
        toolbar = (Toolbar) activity.findViewById(R.id.toolbar);

        this.locationHelper = new PrefsStore(activity.getApplicationContext());
        areaContainer = (FrameLayout) listview.findViewById(R.id.areacontainer);

        locationHelper = new PrefsStore(activity.getApplicationContext());
        // The city starts from the stored GPS address. If that is empty, it falls back to 서울
        // before the first load.
        String initialCity = locationHelper.getGpsAddress1();
        arguments.putString("City", initialCity);
        
        // Large screens use a different resource for the column count. The count is fixed before
        // the first page-count request.
        if (!UiUtils.largeScreen) {
            columnCount = getResources().getInteger(R.integer.calvovio_count);
        } else {
            columnCount = getResources().getInteger(R.integer.calvovio_count_large);
        }
        
        // The child fragment shares this fragment's arguments bundle and reports city picks
        // through areaSelectListener.
        AreaFragment aFrag = new AreaFragment();
        aFrag.setArguments(arguments);
        aFrag.listener = areaSelectListener;
        initialCity = locationHelper.getGpsAddress1();
        aFrag.args.putString("City", initialCity);

        FragmentManager manager = getChildFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();

        transaction.replace(R.id.areacontainer, aFrag);
        transaction.commit();

        scrollView = (NotifyingScrollView) listview.findViewById(R.id.scrollview_AreaListFragment);
        scrollView.setOnScrollChangedListener(scrollListener);

        blankLayout = (LinearLayout) listview.findViewById(R.id.linearlayout_AreaListFragment_Blank);
        areaNameLayout = (LinearLayout) listview.findViewById(R.id.linearlayout_AreaListFragment_AreaName);
        areaNameView = (TextView) listview.findViewById(R.id.textview_AreaListFragment_AreaName);

        searchButton = (ImageButton) listview.findViewById(R.id.imagebutton_AreaListFragment_Search);
        searchButton.setOnClickListener(searchClickListener);
        // Throws if MenuColor is missing or is not a color string that Color.parseColor accepts.
        areaNameLayout.setBackgroundColor(Color.parseColor(arguments.getString("MenuColor")));
        // The city's name bar opens the list of its complexes by area (AreaList).
        areaNameLayout.setOnClickListener(v -> {
            Bundle args = new Bundle();
            UiUtils.copyMenuArgs(args, arguments);
            args.putString("CityCode", arguments.getString("CityCode"));
            args.putString("City", arguments.getString("City"));
            args.putString("CityName", arguments.getString("City"));
            startActivity(new Intent(getActivity(), AreaList.class).putExtras(args));
        });

        pager = (ViewPager) listview.findViewById(R.id.danjipager);
        // Keeps up to 10 pages on each side of the current page alive instead of recreating them.
        pager.setOffscreenPageLimit(10);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Only the current page's dot and its two direct neighbours are recolored. All the
                // other dots keep their colors.
                LinearLayout navigator_current = (LinearLayout) pagerIndicator.getChildAt(position);

                if(navigator_current != null) {
                    LinearLayout navigator_prior = (LinearLayout) pagerIndicator.getChildAt(position - 1);

                    if(navigator_prior != null) {
                        navigator_prior.setBackgroundColor(Color.parseColor("#E0E0E0"));
                    }

                    LinearLayout navigator_next = (LinearLayout) pagerIndicator.getChildAt(position + 1);

                    if(navigator_next != null) {
                        navigator_next.setBackgroundColor(Color.parseColor("#E0E0E0"));
                    }

                    navigator_current.setBackgroundColor(Color.parseColor(arguments.getString("MenuColor")));
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

            @Override
            public void onPageScrollStateChanged(int position) { }
        });

        // This is looked up after the listener is added. That is fine, because the listener only
        // runs on later page changes.
        pagerIndicator = (LinearLayout) listview.findViewById(R.id.danjipager_indicator);

        // A placeholder adapter so group and child clicks have data to read before the first load
        // replaces it.
        areaAdapter = new AreaExpandableAdapter(activity);
        areaAdapter.clickListener = tagClickListener;

        areaList = (ExpandableListView) listview.findViewById(R.id.arealist);
        areaList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Only groups with no children navigate on a tap. Groups with children just expand
                // or collapse.
                if(areaAdapter.children.get(groupPosition).size() == 0) {
                    boolean isGroupSearch = arguments.getString("AreaGbn").matches("");

                    if(isGroupSearch) {
                        openCarListForArea(AreaListFragment.this, groupPosition);
                    } else {
                        openCarListForGroup(AreaListFragment.this, groupPosition, -1);
                    }
                }

                // Returning false lets ExpandableListView still perform its default expand or
                // collapse.
                return false;
            }
        });
        //1. 지역 대분류 선택시 차량리스트 이동

        areaList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                if(arguments.getString("AreaGbn").matches("")) {
                    openCalvovioSearch(AreaListFragment.this, groupPosition, childPosition);

                } else {
                    openCarListForGroup(AreaListFragment.this, groupPosition, childPosition);
                }

                return false;
            }
        });

        areaList.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            public void onGroupCollapse(int groupPosition) {
                // The list height is recalculated after every expand or collapse, so it follows
                // the rows that are visible.
                UiUtils.setListViewHeight(areaList);
            }
        });

        areaList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            public void onGroupExpand(int groupPosition) {
                UiUtils.setListViewHeight(areaList);
            }
        });

        String city = arguments.getString("City");
        if(city == null) city = "";

        if(city.matches("")) {
            arguments.putString("City", "서울"); // 기본 프리뷰 서울.
        }

        // Starts the page-count → area-list chain for the city set above.
        loadCalvovioPages();

        return listview;
    }

    public static int loadPageCount(AreaListFragment frag, int numColumns) throws InterruptedException, JSONException {
        // This stays 1 on success, so the handler's success branch depends on it being positive,
        // not on the page count.
        int result = 1;
        // Fields are separated by "|:|". For example, city 서울 with 3 columns gives
        // "danjicnt|:|서울|:|3|:|".
        String extra = "danjicnt|:|" + frag.arguments.getString("City") +
                        "|:|" + String.valueOf(numColumns) + "|:|";

        JSONObject mainObject = ApiClient.fetchJsonObject(ApiClient.buildMobileUri(frag.activity, "isp_CalvovioPager_Q", extra));
        // Success means errcode equals "0". Any other response shows its errmsg and returns -1.
        boolean success = ViewUtils.jsonValueMatches(mainObject, "errcode", "0");

        if(success) {
            JSONArray baseArray = ApiClient.extractRssArray(mainObject);

            if (baseArray == null || baseArray.length() == 0) {
                result = 0;
            } else {
                JSONObject baseObject = baseArray.getJSONObject(0);
                // Only the first row is read, and its pagecnt replaces pageCount.
                frag.pageCount = baseObject.getInt("pagecnt");
                Thread.sleep(0L);
            }
        } else {
            ViewUtils.showTrimmedJsonToast(mainObject, "errmsg", frag.activity, Toast.LENGTH_LONG);
            result = -1;
        }

        return result;
    }

    /**
     * Fills the adapter's groups and children from the area rows and returns the row count, 0 when
     * there are no rows, or -1 on a server error. For example, 12 rows return 12.
     */
    public static int loadAreaList(AreaListFragment frag) throws JSONException {
        AreaExpandableAdapter areaAdapter = frag.areaAdapter;
        ArrayList<AreaExpandableAdapter.AreaItem> currentGroup = null;
        String serverID = "isp_CarModel_Q";
        // Seven empty "|:|" fields precede the city, which is appended with a "|:|" suffix.
        String extra = "danjiweb|:||:||:||:||:||:||:|";
        extra = ViewUtils.appendBundleValueWithSuffix(frag.arguments, "City", new StringBuilder(extra), "|:|");
        JSONObject mainObject = ApiClient.fetchJsonObject(ApiClient.buildMobileUri(frag.activity, serverID, extra));
        boolean success = ViewUtils.jsonValueMatches(mainObject, "errcode", "0");
        int i = defaultCode;
        
        if(success) {
            JSONArray baseArray = ApiClient.extractRssArray(mainObject);

            if (baseArray != null && baseArray.length() != 0) {
                NumberFormat df = NumberFormat.getNumberInstance();
                JSONObject baseObject;
                String lastGroupName = "";
                currentGroup = new ArrayList<AreaExpandableAdapter.AreaItem>();

                for (i = 0; i < baseArray.length(); i++) {
                    baseObject = baseArray.getJSONObject(i);

                    // Rows are grouped while their groupname repeats. Each new name starts a
                    // group, so a name that comes back after another name forms a separate group.
                    if(baseObject.getString("groupname").equals(lastGroupName)) {
                        // A row with an empty codename adds no child, which can leave a group with
                        // zero children.
                        if (!baseObject.getString("codename").matches("")) {
                            AreaItem temp = areaAdapter.new AreaItem();

                            temp.type = baseObject.getString("areagbn").trim();
                            temp.title = baseObject.getString("codename").trim();
                            temp.count = ViewUtils.appendFormattedInteger(df, ViewUtils.parseJsonInteger(baseObject, "democnt"),
                                    new StringBuilder(), " 대");
                            temp.id = baseObject.getString("code").trim();
                            temp.detail = baseObject.getString("groupcode").trim();
                            temp.extra = baseObject.getString("groupname").trim();
                            temp.note = baseObject.getString("govdanjino").trim();

                            currentGroup.add(temp);
                        }
                    } else {
                        // The previous group's child list is pushed when the next group starts.
                        // This keeps children at the same index as its group in groups.
                        if(i != 0) {
                            areaAdapter.children.add(currentGroup);
                            areaAdapter.notifyDataSetChanged();

                            currentGroup = new ArrayList<AreaExpandableAdapter.AreaItem>();
                        }

                        AreaItem temp = areaAdapter.new AreaItem();

                        temp.type = baseObject.getString("areagbn").trim();
                        temp.title = baseObject.getString("groupname").trim();
                        temp.count = ViewUtils.appendFormattedInteger(df, ViewUtils.parseJsonInteger(baseObject, "groupdemocnt"),
                                new StringBuilder(), " 대");
                        // Group items have no id or note, so openCarListForArea uses only detail
                        // (groupcode) and extra (groupname).
                        temp.id = "";
                        temp.detail = baseObject.getString("groupcode").trim();
                        temp.extra = baseObject.getString("groupname").trim();
                        temp.note = "";

                        areaAdapter.groups.add(temp);
                        areaAdapter.notifyDataSetChanged();

                        if (!baseObject.getString("codename").matches("")) {
                            AreaItem temp2 = areaAdapter.new AreaItem();

                            temp2.type = baseObject.getString("areagbn").trim();
                            temp2.title = baseObject.getString("codename").trim();
                            temp2.count = ViewUtils.appendFormattedInteger(df, ViewUtils.parseJsonInteger(baseObject, "democnt"),
                                    new StringBuilder(), " 대");
                            // Child items carry code in id and govdanjino in note. openCalvovioSearch
                            // reads id, and openCarListForGroup reads note.
                            temp2.id = baseObject.getString("code").trim();
                            temp2.detail = baseObject.getString("groupcode").trim();
                            temp2.extra = baseObject.getString("groupname").trim();
                            temp2.note = baseObject.getString("govdanjino").trim();

                            currentGroup.add(temp2);
                        }

                        lastGroupName = baseObject.getString("groupname");
                    }

                    // The first row sets AreaGbn, CityCode and City, which drive later navigation
                    // choices and the name shown.
                    if(i == 0) {
                        ViewUtils.putTrimmedJsonString(baseObject, "areagbn", frag.arguments, "AreaGbn");
                        ViewUtils.putTrimmedJsonString(baseObject, "citycode", frag.arguments, "CityCode");
                        ViewUtils.putTrimmedJsonString(baseObject, "cityname", frag.arguments, "City");
                    }
                }

                // Pushes the last group's children, since no later group start pushes them.
                areaAdapter.children.add(currentGroup);
                areaAdapter.notifyDataSetChanged();
            }
        } else {
            ViewUtils.showTrimmedJsonToast(mainObject, "errmsg", frag.activity, Toast.LENGTH_LONG);
            i = -1;
        }

        // After a full loop, i equals the row count. It stays at defaultCode when there are no
        // rows.
        return i;
    }

    /**
     * Launches CarList with Country 지역. Passing -1 means the whole city, and a group index adds
     * that group's code and name as AreaCode and Area.
     */
    public static void openCarListForArea(AreaListFragment frag, int groupPosition) {
        Bundle args = new Bundle();
        UiUtils.copyMenuArgs(args, frag.arguments);

        args.putString("Country", "지역");
        args.putString("CityCode", frag.arguments.getString("CityCode"));
        args.putString("City", frag.arguments.getString("City"));

        // When a group index is given, AreaCode comes from the group's groupcode and Area from its
        // groupname.
        if(groupPosition == -1) {
            args.putString("AreaCode", "");
            args.putString("Area", "");
        } else {
            args.putString("AreaCode", frag.areaAdapter.groups.get(groupPosition).detail);
            args.putString("Area", frag.areaAdapter.groups.get(groupPosition).extra);
        }

        args.putString("CalvovioNo", "");
        args.putString("CalvovioName", "");

        Intent carListActivity = new Intent(frag.getActivity(), CarList.class);
        carListActivity.putExtras(args);

        frag.startActivity(carListActivity);
    }

    /**
     * Launches CarList for the whole city (-1, -1), one group (g, -1), or one child's calvovio (g,
     * c), using the child's note as CalvovioNo.
     */
    public static void openCarListForGroup(AreaListFragment frag, int groupPosition, int childPosition) {
        Bundle args = new Bundle();
        UiUtils.copyMenuArgs(args, frag.arguments);

        args.putString("Country", "지역");
        args.putString("CityCode", frag.arguments.getString("CityCode"));
        args.putString("City", frag.arguments.getString("City"));

        // With no group, the child position is ignored and the search covers the whole city.
        if(groupPosition == -1) {
            args.putString("AreaCode", "");
            args.putString("Area", "");

        } else {
            // With a child picked, the search is by calvovio and the area fields are left empty.
            if(childPosition != -1) {
                // 소분류 선택 시 단지로 지정
                args.putString("Country", "단지");

                args.putString("AreaCode", "");
                args.putString("Area", "");

                args.putString("CalvovioNo", frag.areaAdapter.getChild(groupPosition, childPosition).note);
                args.putString("CalvovioName", frag.areaAdapter.getChild(groupPosition, childPosition).title);

                startCarList(frag, args);
                return;
            } else {
                // The same area fields as openCarListForArea, but the menu args and Country are
                // carried over in the same way.
                args.putString("AreaCode", frag.areaAdapter.groups.get(groupPosition).detail);
                args.putString("Area", frag.areaAdapter.groups.get(groupPosition).extra);
            }
        }

        // Reached for the whole-city and group cases, so neither sends a calvovio filter.
        args.putString("CalvovioNo", "");
        args.putString("CalvovioName", "");

        startCarList(frag, args);
    }

    public static void startCarList(AreaListFragment frag, Bundle args) {
        Intent carListActivity = new Intent(frag.getActivity(), CarList.class);
        carListActivity.putExtras(args);

        frag.startActivity(carListActivity);
    }

    /**
     * Requires a valid group and child position, because both fields are read straight from the
     * adapter.
     */
    public static void openCalvovioSearch(AreaListFragment frag, int groupPosition, int childPosition) {
        Bundle args = new Bundle();

        // A child tap searches by that child's code as CalvovioNo.
        ViewUtils.mergeBundlesAndPut(args, frag.arguments, "Country", "단지", "AreaCode", "");
        args.putString("Area", "");
        // Here the child's id, its code, is used as CalvovioNo, whereas the CarList path uses
        // note.
        args.putString("CalvovioNo", frag.areaAdapter.getChild(groupPosition, childPosition).id);
        args.putString("CalvovioName", frag.areaAdapter.getChild(groupPosition, childPosition).title);

        Intent calvovioActivity = new Intent(frag.getActivity(), CalvovioSearch.class);
        calvovioActivity.putExtras(args);

        frag.startActivity(calvovioActivity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requires the fragment to be created with arguments. From here on, every read and write
        // goes to that bundle.
        arguments = this.getArguments();

        // 최초 진입 전 초기화.
        arguments.putString("CityCode", "");
        arguments.putString("City", "");
        arguments.putString("AreaCode", "");
        arguments.putString("Area", "");
        arguments.putString("CalvovioNo", "");
        arguments.putString("CalvovioName", "");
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
