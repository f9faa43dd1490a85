/*
 * Drives a car search screen made of a pager of maker pages, a breadcrumb title, a section list,
 * and a search panel that slide animations swap with an about panel. The searchArgs bundle holds
 * the chosen maker, class, car, model and grade, plus the ServerID and ServerParam of the next row
 * query. Worker threads run the static loaders, which fetch JSON and return -1 on a server error,
 * 0 on no data or a positive count, and post that code to ResultHandler, where arg2 0 marks the
 * maker page count and 1 the section rows. Picking a maker loads car names, picking a car loads
 * its models, and picking a model or pressing search opens CarList.
 */
package app.cardetail;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

import androidx.fragment.app.FragmentStatePagerAdapter;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.carsearch.CarList;

import app.json.ViewUtils;
import app.net2.ApiClient;
import app.ui.MakerFragment;
import app.ui.SectionRowAdapter;
import app.ui.UiUtils;
import app.ui.WebCommonFragment;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.text.NumberFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarSearchFragment extends Fragment {

    /**
     * Base of the load result codes: RESULT_OK - 1 (-1) means a server error or exception,
     * RESULT_OK (0) means no data, and RESULT_OK + 1 or any positive count means success.
     */
    public static final int RESULT_OK = 0;
    public AppCompatActivity activity;
    /**
     * Replaced in onCreate by the fragment's arguments bundle, so every filter change below is
     * written into that bundle. It must carry a MenuColor string that Color.parseColor accepts,
     * such as #RRGGBB, or the title bar and indicator coloring throw.
     */
    public Bundle searchArgs = new Bundle();
    /**
     * Built with the fragment, so it uses the looper of the thread that constructs the fragment;
     * both worker threads post their results here.
     */
    public final ResultHandler resultHandler = new ResultHandler(this);
    public Runnable countTask;
    public Runnable rowsTask;
    public ViewPager makerPager;
    public MakerPagerAdapter makerPagerAdapter;
    /**
     * Stays 1 until loadMakerPageCount overwrites it from the worker thread;
     * MakerPagerAdapter.getCount returns it and ResultHandler draws this many indicator squares.
     */
    public int pageCount = 1;
    public LinearLayout makerIndicator;
    public LinearLayout carNameLayout;
    public TextView carNameText;
    public ImageButton aboutButton;
    public ImageButton searchButton;
    public ListView sectionList;
    public SectionRowAdapter sectionAdapter;
    public LinearLayout aboutLayout;
    public LinearLayout searchLayout;
    public Animation slideUpAnimation;
    public Animation slideDownAnimation;
    /**
     * Set to true when a car row starts a model load; while it is true, ResultHandler skips
     * restoring scrollPosition after the load.
     */
    public Boolean fromCarList = false;
    /**
     * List position to reselect after the next successful row load; it is reset to 0 once used or
     * when a maker is picked.
     */
    public int scrollPosition = 0;
    /**
     * When true, the end of a slide-up that would reveal the about panel does nothing.
     */
    public Boolean infoLocked = false;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(
                R.layout.cs_carsearchfragment, container, false);

        // The host activity must be a AppCompatActivity, otherwise this cast throws.
        activity = (AppCompatActivity) getActivity();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        SharedPreferences sharedPref = activity.getApplicationContext().getSharedPreferences("MCarManPref", Context.MODE_PRIVATE);
        final SharedPreferences.Editor ed = sharedPref.edit();

        makerPager = view.findViewById(R.id.makerpager);
        makerPager.setOffscreenPageLimit(1);
        makerPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // highlights the indicator of the selected maker page
            @Override
            public void onPageSelected(int position) {
                // Only the two neighbouring squares are reset to gray before the selected one
                // takes MenuColor. With position 2 selected, squares 1 and 3 turn gray and square
                // 2 is colored.
                if (makerIndicator.getChildAt(position) != null) {
                    if (makerIndicator.getChildAt(position - 1) != null) {
                        ((LinearLayout) makerIndicator.getChildAt(position - 1)).setBackgroundColor(Color.parseColor("#E0E0E0"));
                    }
                    if (makerIndicator.getChildAt(position + 1) != null) {
                        ((LinearLayout) makerIndicator.getChildAt(position + 1)).setBackgroundColor(Color.parseColor("#E0E0E0"));
                    }
                    ((LinearLayout) makerIndicator.getChildAt(position)).setBackgroundColor(Color.parseColor(searchArgs.getString("MenuColor")));
                }
            }

            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        // Assigned before the count thread starts, because ResultHandler adds the indicator
        // squares into this layout when the page count arrives.
        makerIndicator = view.findViewById(R.id.makerpager_indicator);

        // The maker page count is fetched off the main thread, and its result arrives as an arg2 0
        // message.
        countTask = new MakerCountTask(this);
        Thread thread = new Thread(null, countTask, "viewMakerPageCountThread");
        thread.start();

        carNameLayout = view.findViewById(R.id.linearlayout_CarSearchFragment_CarName);
        carNameText = view.findViewById(R.id.textview_CarSearchFragment_CarName);
        aboutButton = view.findViewById(R.id.imagebutton_CarSearchFragment_About);
        searchButton = view.findViewById(R.id.imagebutton_CarSearchFragment_Search);
        aboutButton.setOnClickListener(buttonClickListener);
        searchButton.setOnClickListener(buttonClickListener);

        carNameLayout.setBackgroundColor(Color.parseColor(searchArgs.getString("MenuColor")));

        // The fragment keeps this one adapter across reloads: reloadRows clears it and the worker
        // thread refills it.
        sectionAdapter = new SectionRowAdapter(activity);
        sectionList = view.findViewById(R.id.sectionlist);
        sectionList.setAdapter(sectionAdapter);
        sectionList.setOnItemClickListener(new ItemClickListener());
        sectionList.setOnItemLongClickListener(new ItemLongClickListener());

        searchLayout = view.findViewById(R.id.linearlayout_CarSearchFragment_Search);
        aboutLayout = view.findViewById(R.id.linearlayout_CarSearchFragment_About);

        // The web panel gets the same searchArgs bundle and is placed into R.id.webcontainer
        // through this fragment's child fragment manager.
        WebCommonFragment webFragment = new WebCommonFragment();
        webFragment.setArguments(searchArgs);
        androidx.fragment.app.FragmentManager webFm = getChildFragmentManager();
        androidx.fragment.app.FragmentTransaction webFragmentTransaction = webFm.beginTransaction();
        webFragmentTransaction.replace(R.id.webcontainer, webFragment);
        webFragmentTransaction.commit();

        slideUpAnimation = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.slide_up);
        slideUpAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            // swaps the search and about panels once the old one has slid away
            @Override
            public void onAnimationEnd(Animation animation) {
                // If the about panel is visible, it was the panel that slid up, so the search
                // panel is shown. Otherwise the search panel slid up and the about panel replaces
                // it, with the title set to Information.
                if (aboutLayout.getVisibility() == View.VISIBLE) {
                    aboutLayout.setVisibility(View.GONE);
                    searchLayout.setVisibility(View.VISIBLE);
                    searchLayout.startAnimation(slideDownAnimation);
                } else {
                    if (infoLocked) {
                        return;
                    }
                    searchLayout.setVisibility(View.GONE);
                    aboutLayout.setVisibility(View.VISIBLE);
                    carNameText.setText("Information");
                    aboutLayout.startAnimation(slideDownAnimation);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        slideDownAnimation = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.slide_down);
        slideDownAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Whichever panel is now visible is moved to the front of its parent's drawing
                // order, so it draws above its siblings.
                LinearLayout to = null;
                if (aboutLayout.getVisibility() == View.VISIBLE) {
                    to = aboutLayout;
                } else {
                    to = searchLayout;
                }
                to.bringToFront();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        return view;
    }

    public View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Search opens CarList at the current maker, class and car level. Model and grade are
            // cleared first, and since the view is the search button, carListFnc does not step the
            // filters back.
            if (view.getId() == searchButton.getId()) {
                searchArgs.putString("ModelCode", "");
                searchArgs.putString("ModelName", "");
                searchArgs.putString("GradeCode", "");
                searchArgs.putString("GradeName", "");
                carListFnc(CarSearchFragment.this, view);
            } else {
                if (view.getId() == aboutButton.getId()) {
                    // About works only while the search panel is showing. It drops the maker and
                    // every lower filter, then slides the search panel up so the about panel
                    // follows.
                    if (searchLayout.getVisibility() == View.VISIBLE) {
                        searchArgs.putString("MakerCode", "");
                        searchArgs.putString("MakerName", "");
                        clearSearchFilters();
                        searchLayout.startAnimation(slideUpAnimation);
                    }
                }
            }
        }
    };

    // opens the car list with the current filters, then steps the filters back one level
    public static void carListFnc(CarSearchFragment fragment, View view) {
        // The target bundle is filled before any filter is cleared, so CarList receives the full
        // selection.
        Bundle targetBundle = new Bundle();
        targetBundle.putAll(fragment.searchArgs);
        UiUtils.copyMenuArgs(targetBundle, fragment.searchArgs);

        targetBundle.putString("SubTitle", "");

        Intent intent = new Intent(fragment.getActivity(), CarList.class);

        // For a list row tap, the fragment then steps back one level. With a model chosen, model
        // and grade are cleared and the next tap still picks a model; otherwise, with a class
        // chosen, class and car are cleared. Example: ModelCode M1 opens CarList with M1, and
        // searchArgs goes back to an empty ModelCode.
        if (view.getId() != fragment.searchButton.getId()) {
            // onCreate seeds each of these keys with "", so getString does not return null here.
            if (!fragment.searchArgs.getString("ModelCode").matches("")) {
                fragment.searchArgs.putString("ModelCode", "");
                fragment.searchArgs.putString("ModelName", "");
                fragment.searchArgs.putString("GradeCode", "");
                fragment.searchArgs.putString("GradeName", "");
            } else {
                if (!fragment.searchArgs.getString("ClassCode").matches("")) {
                    fragment.searchArgs.putString("ClassCode", "");
                    fragment.searchArgs.putString("ClassName", "");
                    fragment.searchArgs.putString("CarCode", "");
                    fragment.searchArgs.putString("CarName", "");
                }
            }
        }

        intent.putExtras(targetBundle);
        fragment.startActivity(intent);
    }

    public MakerFragment.OnMakerSelectListener makerSelectListener = new MakerFragment.OnMakerSelectListener() {
        @Override
        public void onMakerSelected(GridView parent, String makerCode, String makerName, final AdapterView<?> parentAdapter, View view, int position, long id) {
            // A maker named 전체선택 goes through selectMaker, and if the search panel is showing,
            // slides it up so the about panel appears.
            if (makerName.matches("전체선택")) {
                scrollPosition = 0;
                selectMaker(makerCode, makerName);
                if (searchLayout.getVisibility() == View.VISIBLE) {
                    searchLayout.startAnimation(slideUpAnimation);
                }
            } else if (!makerName.matches("") && !makerName.equals(searchArgs.getString("MakerName"))) {
                scrollPosition = 0;
                selectMaker(makerCode, makerName);
                if (aboutLayout.getVisibility() == View.VISIBLE) {
                    aboutLayout.startAnimation(slideUpAnimation);
                }
            }
        }
    };

    public class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(final AdapterView<?> parent, View view, int position, long id) {

            // An empty ClassCode means the list shows car names, so the tapped row sets class and
            // car. Otherwise the list shows models, and the row sets model and grade before
            // CarList opens.
            if (searchArgs.getString("ClassCode").matches("")) {
                searchArgs.putString("ClassCode", sectionAdapter.rows.get(position).groupCode);
                searchArgs.putString("ClassName", sectionAdapter.rows.get(position).groupName);
                searchArgs.putString("CarCode", sectionAdapter.rows.get(position).code);
                searchArgs.putString("CarName", sectionAdapter.rows.get(position).sectionName);
                // A row with a car code loads that car's models instead of opening CarList. A
                // group header with an empty code falls through to carListFnc with only the class
                // set, and carListFnc clears the class again after copying it.
                if (!searchArgs.getString("CarCode").matches("")) {
                    String carNameString = "";
                    // The breadcrumb reads Maker＞Class＞Car, and the car part is left out when it
                    // equals the class name. For maker A, class B and car B, the title reads A＞B.
                    if (!searchArgs.getString("MakerCode").matches("")) {
                        carNameString = ViewUtils.newStringBuilder(carNameString)
                                .append(searchArgs.getString("MakerName"))
                                .toString();
                        if (!searchArgs.getString("ClassCode").matches("")) {
                            carNameString = ViewUtils.newStringBuilder(carNameString)
                                    .append("＞")
                                    .append(searchArgs.getString("ClassName"))
                                    .toString();
                            if (!searchArgs.getString("CarCode").matches("") && !searchArgs.getString("CarName").equals(searchArgs.getString("ClassName"))) {
                                carNameString = ViewUtils.newStringBuilder(carNameString)
                                        .append("＞")
                                        .append(searchArgs.getString("CarName"))
                                        .toString();
                            }
                        }
                    }
                    carNameText.setText(carNameString);

                    searchArgs.putString("ServerID", "isp_CarModel_Q");
                    // Example: maker M, class C and car K give carmodel|:||:|M|:|C|:|K|:|.
                    searchArgs.putString("ServerParam", ViewUtils.newStringBuilder("carmodel|:||:|")
                            .append(searchArgs.getString("MakerCode")).append("|:|")
                            .append(searchArgs.getString("ClassCode")).append("|:|")
                            .append(searchArgs.getString("CarCode")).append("|:|")
                            .toString());
                    fromCarList = true;
                    scrollPosition = position;
                    reloadRows();

                    return;
                }
            } else {
                // Model rows carry the model in groupCode and groupName and the grade in code and
                // sectionName.
                searchArgs.putString("ModelCode", sectionAdapter.rows.get(position).groupCode);
                searchArgs.putString("ModelName", sectionAdapter.rows.get(position).groupName);
                searchArgs.putString("GradeCode", sectionAdapter.rows.get(position).code);
                searchArgs.putString("GradeName", sectionAdapter.rows.get(position).sectionName);
            }

            carListFnc(CarSearchFragment.this, view);
        }
    }

    public class ItemLongClickListener implements AdapterView.OnItemLongClickListener {
        @Override
        public boolean onItemLongClick(final AdapterView<?> parent, View view, int position, long id) {
            // Returning false reports the long press as not handled.
            return false;
        }
    }

    /**
     * Resets every level below the maker; MakerCode and MakerName are left as they are.
     */
    public void clearSearchFilters() {
        searchArgs.putString("ClassCode", "");
        searchArgs.putString("ClassName", "");
        searchArgs.putString("CarCode", "");
        searchArgs.putString("CarName", "");
        searchArgs.putString("ModelCode", "");
        searchArgs.putString("ModelName", "");
        searchArgs.putString("GradeCode", "");
        searchArgs.putString("GradeName", "");
    }

    public void selectMaker(String makerCode, String makerName) {
        // Filters are cleared before the maker is set, so the class branch of the breadcrumb below
        // is not taken here, and the title is either the maker name or empty.
        clearSearchFilters();
        // A maker is set only when both code and name are non-empty. The name 전체선택 with an empty
        // code clears it, and any other partial input leaves the previous maker in place.
        if (!(makerCode.matches("") || makerName.matches(""))) {
            searchArgs.putString("MakerCode", makerCode);
            searchArgs.putString("MakerName", makerName);
        } else if (makerName.matches("전체선택")) {
            searchArgs.putString("MakerCode", "");
            searchArgs.putString("MakerName", "");
        }

        // A false value lets ResultHandler apply any nonzero scrollPosition after this load.
        fromCarList = false;

        String carNameString = "";
        if (!searchArgs.getString("MakerCode").matches("")) {
            carNameString = ViewUtils.newStringBuilder(carNameString)
                    .append(searchArgs.getString("MakerName"))
                    .toString();
            if (!searchArgs.getString("ClassCode").matches("")) {
                carNameString = ViewUtils.newStringBuilder(carNameString)
                        .append("＞")
                        .append(searchArgs.getString("ClassName"))
                        .toString();
                if (!searchArgs.getString("CarCode").matches("") && !searchArgs.getString("CarName").matches(searchArgs.getString("ClassName"))) {
                    carNameString = ViewUtils.newStringBuilder(carNameString)
                            .append("＞")
                            .append(searchArgs.getString("CarName"))
                            .toString();
                }
            }
        }

        carNameText.setText(carNameString);

        // With no maker there is no query, so the list keeps its current rows and no thread
        // starts.
        if (searchArgs.getString("MakerCode").matches("")) {
            return;
        }

        // Example: maker code M gives carname|:||:|M|:|.
        searchArgs.putString("ServerID", "isp_CarModel_Q");
        searchArgs.putString("ServerParam", ViewUtils.newStringBuilder("carname|:||:|")
                .append(searchArgs.getString("MakerCode")).append("|:|")
                .toString());

        reloadRows();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments must not be null here, and the fragment then works on that same bundle.
        // Seeding every filter key with "" keeps the later getString(...).matches("") calls from
        // meeting null, while MenuColor and other passed keys stay as given.
        searchArgs = getArguments();

        searchArgs.putString("Country", "");
        searchArgs.putString("MakerCode", "");
        searchArgs.putString("MakerName", "");
        searchArgs.putString("ClassCode", "");
        searchArgs.putString("ClassName", "");
        searchArgs.putString("CarCode", "");
        searchArgs.putString("CarName", "");
        searchArgs.putString("ModelCode", "");
        searchArgs.putString("ModelName", "");
        searchArgs.putString("GradeCode", "");
        searchArgs.putString("GradeName", "");

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    // returns 1 when the page count was loaded, 0 when there is no data, -1 on a server error
    public static int loadMakerPageCount(final CarSearchFragment me, int groupMakerCount) throws InterruptedException, JSONException {
        String ServerID = "isp_MakerPager_Q";
        // Example: groupMakerCount 12 gives makercnt|:|전체|:|12|:|.
        String ServerParam = "makercnt|:|전체|:|" + groupMakerCount + "|:|";

        final URI uri = ApiClient
                .buildMobileUri(me.activity, ServerID, ServerParam);

        // Blocks on the caller's thread; MakerCountTask calls this from a worker thread.
        final JSONObject json = ApiClient.fetchJsonObject(uri);

        // Any errcode other than "0" shows the server's errmsg and reports -1.
        if (!ViewUtils.jsonValueMatches(json, "errcode", "0")) {
            ViewUtils.showTrimmedJsonToast(json, "errmsg", me.activity, Toast.LENGTH_LONG);
            return RESULT_OK - 1;
        }

        JSONArray items = ApiClient.extractRssArray(json);
        if (items == null || items.length() == 0) {
            return RESULT_OK;
        }

        JSONObject item = items.getJSONObject(0);
        // Only the first item's pagecnt is used. It is written here on the worker thread and read
        // afterwards by ResultHandler and MakerPagerAdapter.
        me.pageCount = item.getInt("pagecnt");

        Thread.sleep(0);

        return RESULT_OK + 1;
    }

    // returns the number of items read, 0 when there is no data, -1 on a server error
    public static int loadCarRows(final CarSearchFragment me) throws JSONException {
        // The query comes from whichever ServerID and ServerParam selectMaker or the item click
        // stored last.
        final String ServerID = me.searchArgs.getString("ServerID");
        final String ServerParam = me.searchArgs.getString("ServerParam");

        final URI uri = ApiClient
                .buildMobileUri(me.activity, ServerID, ServerParam);

        final JSONObject json = ApiClient.fetchJsonObject(uri);

        if (!ViewUtils.jsonValueMatches(json, "errcode", "0")) {
            ViewUtils.showTrimmedJsonToast(json, "errmsg", me.activity, Toast.LENGTH_LONG);
            return RESULT_OK - 1;
        }

        JSONArray items = ApiClient.extractRssArray(json);
        if (items == null || items.length() == 0) return RESULT_OK;

        final NumberFormat numberFormat = NumberFormat.getNumberInstance();

        // Items are expected in groupcode order: a header row is emitted for the first item and
        // each time groupcode differs from the previous item's.
        String lastGroupCode = "";
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            SectionRowAdapter.Row row;
            // a group header row is added whenever the group code changes
            if (!item.getString("groupcode").matches(lastGroupCode)) {
                row = me.sectionAdapter.new Row();
                row.sectionName = item.getString("groupname").trim();
                // The group's groupdemocnt becomes the header count, formatted with the locale
                // number format and the suffix " 대".
                row.count = ViewUtils.appendFormattedInteger(numberFormat, ViewUtils.parseJsonInteger(item, "groupdemocnt"),
                        new StringBuilder(), " 대").toString();
                // A group whose only child has the group's own name collapses into its header: the
                // header takes the child's code, and the child row is skipped below. Example:
                // group A with one child A and code C1 yields one header with code C1, while group
                // B with children B1 and B2 yields a header with code "" and two child rows.
                row.code = ((item.getInt("childcnt") == 1 && item.getString("groupname").equals(item.getString("codename")))
                        ? item.getString("code").trim() : "");
                row.groupCode = item.getString("groupcode").trim();
                row.groupName = item.getString("groupname").trim();
                me.sectionAdapter.addRow(row);
                lastGroupCode = item.getString("groupcode");
            }
            // Children with an empty codename are dropped, as are collapsed single children.
            if (item.getString("codename").matches("")
                    || (item.getInt("childcnt") == 1 && item.getString("groupname").equals(item.getString("codename")))
            ) {
                continue;
            }

            row = me.sectionAdapter.new Row();
            row.sectionName = item.getString("codename").trim();
            row.count = ViewUtils.appendFormattedInteger(numberFormat, ViewUtils.parseJsonInteger(item, "democnt"),
                    new StringBuilder(), " 대").toString();
            row.code = item.getString("code").trim();
            row.groupCode = item.getString("groupcode").trim();
            row.groupName = item.getString("groupname").trim();
            me.sectionAdapter.rows.add(row);
            me.sectionAdapter.notifyDataSetChanged();
        }

        // Returns the JSON item count, not the number of rows added.
        return items.length();
    }

    public final void reloadRows() {

        // The list is detached and emptied before the worker starts filling sectionAdapter;
        // ResultHandler reattaches it only when rows arrive.
        sectionList.setAdapter(null);
        sectionAdapter.clear();

        rowsTask = new Runnable() {
            @Override
            public void run() {
                int result;

                try {
                    result = loadCarRows(CarSearchFragment.this);
                } catch (Exception e) {
                    Message msg = Message.obtain();
                    msg.arg1 = RESULT_OK - 1;
                    msg.arg2 = 1;
                    msg.obj = e.getMessage();
                    resultHandler.sendMessage(msg);
                    return;
                }

                Message msg = Message.obtain();
                msg.arg1 = result;
                msg.arg2 = 1;
                resultHandler.sendMessage(msg);
            }
        };

        // Each call starts its own thread, which posts its result with arg2 1. The progress shown
        // next is dismissed by ResultHandler for every outcome.
        Thread thread = new Thread(null, rowsTask, "SingleRowsThread");
        thread.start();

        UiUtils.showProgress(activity);
    }

    // arg2 0: maker page count result, arg2 1: section rows result
    public static class ResultHandler extends Handler {
        /**
         * Held weakly so queued results do not keep the fragment alive; once the fragment is
         * collected, messages are ignored.
         */
        public final WeakReference<CarSearchFragment> fragmentRef;

        public ResultHandler(CarSearchFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            CarSearchFragment me = fragmentRef.get();

            if (me == null) return;

            Toast toast = null;

            switch (msg.arg2) {
                case 0:
                    // For the page count, -1 and 0 show an error or no-data toast from string
                    // resources. A positive code builds the pager and one indicator square per
                    // page, with the first square in MenuColor.
                    if (msg.arg1 < RESULT_OK) {
                        toast = Toast.makeText(me.activity,
                                R.string.DIALOG_MESSAGE_901,
                                Toast.LENGTH_LONG);
                    } else if (msg.arg1 == RESULT_OK) {
                        toast = Toast.makeText(me.activity,
                                R.string.DIALOG_MESSAGE_902,
                                Toast.LENGTH_LONG);
                    } else {
                        me.makerPagerAdapter = me.new MakerPagerAdapter(me.getChildFragmentManager());
                        me.makerPager.setAdapter(me.makerPagerAdapter);

                        MakerFragment makerfragment = (MakerFragment) me.makerPagerAdapter.getItem(0);
                        // Resets MakerFragment's shared selected code for the new pager.
                        MakerFragment.selectedCode = "";

                        // Each square's side is half the indicator height, with a quarter of that
                        // side as its left and right margins. A height of 40 px gives 20 px
                        // squares with 5 px margins; before layout the height is 0, and so is each
                        // square.
                        int indicatorsize = me.makerIndicator.getHeight() / 2;

                        for (int i = 0; i < me.pageCount; i++) {
                            LinearLayout tempLayout = new LinearLayout(me.activity);
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(indicatorsize, indicatorsize);
                            layoutParams.setMargins(indicatorsize / 4, 0, indicatorsize / 4, 0);
                            tempLayout.setLayoutParams(layoutParams);
                            tempLayout.setBackgroundColor(Color.parseColor(i == 0 ? me.searchArgs.getString("MenuColor") : "#E0E0E0"));
                            me.makerIndicator.addView(tempLayout);
                        }
                    }

                    break;
                case 1:
                    // For rows, on an error or no data the adapter is only notified while still
                    // detached from the list, and the progress is dismissed with a toast.
                    if (msg.arg1 < RESULT_OK) {
                        me.sectionAdapter.notifyDataSetChanged();
                        UiUtils.dismissProgressDelayed();
                        toast = Toast.makeText(me.activity,
                                R.string.DIALOG_MESSAGE_901,
                                Toast.LENGTH_LONG);
                    } else if (msg.arg1 == RESULT_OK) {
                        me.sectionAdapter.notifyDataSetChanged();
                        UiUtils.dismissProgressDelayed();
                        toast = Toast.makeText(me.activity,
                                R.string.DIALOG_MESSAGE_902,
                                Toast.LENGTH_LONG);
                    } else {
                        // Success reattaches the adapter that reloadRows removed.
                        me.sectionList.setAdapter(me.sectionAdapter);
                        me.sectionAdapter.notifyDataSetChanged();
                        if (me.fromCarList == false) {
                            // The selection lands three rows above the remembered one:
                            // scrollPosition 10 selects row 7.
                            if (me.scrollPosition != 0) {
                                me.sectionList.setSelection(me.scrollPosition - 3);
                                me.scrollPosition = 0;
                            }
                        }

                        UiUtils.dismissProgressDelayed();
                    }

                    break;
            }

            if (toast != null) toast.show();
        }
    }

    public class MakerPagerAdapter extends FragmentStatePagerAdapter {
        public MakerPagerAdapter(androidx.fragment.app.FragmentManager fragmentManager) {
            // BEHAVIOR_SET_USER_VISIBLE_HINT keeps the older paging behavior, where off-screen
            // pages within the limit are resumed and told their visibility through
            // setUserVisibleHint.
            super(fragmentManager, BEHAVIOR_SET_USER_VISIBLE_HINT);
        }

        @Override
        public int getCount() {
            // Read each time the pager asks, so pageCount must already hold the fetched count
            // before setAdapter, which ResultHandler does in that order.
            return pageCount;
        }

        @Override
        public Fragment getItem(int position) {
            // Every page gets the same query arguments and differs only by the position passed to
            // MakerFragment; all pages share makerSelectListener.
            Bundle fragmentBundle = new Bundle();

            fragmentBundle.putString("ServerID", "isp_MakerPager_Q");
            fragmentBundle.putString("ServerParam", "maker");

            MakerFragment makerfragment = new MakerFragment(position);
            makerfragment.setArguments(fragmentBundle);

            makerfragment.itemClickListener = makerSelectListener;

            return makerfragment;
        }
    }
}
