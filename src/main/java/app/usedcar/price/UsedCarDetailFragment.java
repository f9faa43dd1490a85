/*
 * Shows used-car price data for one selected car in two switchable layouts and loads it from a
 * remote query in two background steps. onCreateView reads the argument Bundle, builds the header
 * texts, wires the lists and starts a PriceSectionLoader. That loader's result message reaches
 * FragmentHandler, which on success fills the section list and only then starts a YearGridLoader
 * for the model list and the yearly price grid. Both loaders call the static load methods, which
 * fill the adapters and return a row count that the handler turns into list updates or toasts. The
 * handler also drives a self-repeating message loop that keeps the year header scrolled with the
 * price grid.
 */
package app.usedcar.price;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.syvanor.mcarman.R;

import app.json.ViewUtils;
import app.net2.ApiClient;
import app.ui.UiUtils;
import androidx.appcompat.app.AppCompatActivity;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UsedCarDetailFragment
        extends Fragment {

    /**
     * Static, so every instance shares it; onCreateView sets it, and the static load methods use
     * it to build request URIs and show toasts, so it must be set before either loader runs.
     */
    public static AppCompatActivity activity;
    /**
     * Replaced in onCreate by the fragment's own arguments; the keys read from it include
     * MakerCode, ClassCode, CarCode, PriceCode, their names and MenuColor.
     */
    public Bundle arguments = new Bundle();

    public LinearLayout carNameLayout;
    public TextView carNameView;
    public ImageButton searchButton;

    public LinearLayout type1Layout;
    public LinearLayout type2Layout;

    /**
     * Holds the header rows and price rows that loadSectionList adds.
     */
    public SectionListAdapter sectionAdapter;
    public ListView sectionList;
    /**
     * Holds the runnable given to the section load thread; onCreateView makes a new one on each
     * call.
     */
    public Runnable sectionLoader;

    public ModelListAdapter modelAdapter;
    public ListView modelList;

    /**
     * Filled by loadYearGrid with one PriceInfo per model row.
     */
    public UsedCarPriceAdapter gridAdapter;
    public ListView priceList;

    /**
     * Replaced by a new YearGridLoader each time a section load succeeds.
     */
    public Runnable modelLoader;

    public TextView modelView;
    /**
     * yearScroll holds the year labels and follows contentScroll, the grid the user scrolls; the
     * touch listener and the handler loop keep their horizontal offsets equal.
     */
    public HorizontalScrollView yearScroll;
    public HorizontalScrollView contentScroll;
    public ScrollView scrollView;

    public TextView yearLabel0;
    public TextView yearLabel1;
    public TextView yearLabel2;
    public TextView yearLabel3;
    public TextView yearLabel4;
    public TextView yearLabel5;
    public TextView yearLabel6;
    public TextView yearLabel7;
    public TextView yearLabel8;
    public TextView yearLabel9;

    public TextView testView;

    /**
     * Set by loadYearGrid from the fromyy field of the last row read; yearLabel0 shows it and
     * yearLabel1 the year before it.
     */
    public int fromYear = 0;
    /**
     * Non-zero while the scroll-sync message loop is running; the touch listener starts a new loop
     * only when it is 0.
     */
    public int scrollState = 0;
    /**
     * Counts loop passes in which both scroll positions already matched; it is reset to 0 by each
     * touch that starts a loop and whenever the positions differ.
     */
    public int scrollTicks = 0;

    /**
     * Built with the no-argument Handler constructor, so it runs on the Looper of the thread that
     * constructs the fragment; both loaders post their results here.
     */
    public final FragmentHandler handler = new FragmentHandler(this);

    /**
     * Handles messages from the data loader thread(s) which are run outside this
     * fragment, e.g. to fill lists or show progress indicators, and keeps the
     * year header scrolled in sync with the price grid.
     */
    public static class FragmentHandler extends Handler {
        /**
         * Weak, so pending messages do not keep the fragment alive; once it has been collected,
         * handleMessage ignores every message.
         */
        public final WeakReference<UsedCarDetailFragment> fragmentRef;

        public FragmentHandler(final UsedCarDetailFragment fragment) {
            fragmentRef = new WeakReference<UsedCarDetailFragment>(fragment);
        }

        @Override
        public void handleMessage(
                final Message message) {

            UsedCarDetailFragment fragment;
            fragment = fragmentRef.get();

            if(fragment != null) {
                // arg1 is a loader's row count (negative on error, 0 when empty) or -2 for a
                // scroll-sync tick; arg2 tells which loader sent it, 0 for the section list and 1
                // for the year grid.
                int itemCount = message.arg1;
                int dataType = message.arg2;

                //Scrolling the grid scrollviews in sync:
                if(itemCount == -2) {
                    // Stops the loop once the two scroll positions are equal and have matched for
                    // at least 10 passes, and resets scrollState to 0 so the next touch can start
                    // a new loop. Example: with the header already aligned, passes 1 to 10 raise
                    // scrollTicks to 10 and the 11th pass ends the loop.
                    if(
                        fragment.yearScroll.getScrollX() == fragment.contentScroll.getScrollX()
                        && fragment.scrollTicks >= 10) {
                            fragment.scrollState = 0;
                            fragment.scrollTicks++;
                            return;
                    }

                    fragment.scrollTicks++;
                    // Any mismatch restarts the count of matched passes, so the loop keeps going
                    // while the grid is still moving.
                    if(fragment.yearScroll.getScrollX() != fragment.contentScroll.getScrollX()) {
                        fragment.scrollTicks = 0;
                    }
                    fragment.yearScroll.smoothScrollTo(fragment.contentScroll.getScrollX(), 0);
                    fragment.scrollState++;

                    // Re-posts itself after 1 ms, so the loop repeats until the stop condition
                    // above holds.
                    Message msg = Message.obtain();
                    msg.arg1 = -2;
                    fragment.handler.sendMessageDelayed(msg, 1);
                }
                else {

                    //Sectionlist data retrieved:
                    if(dataType == 0) {
                        // A loader exception also arrives here, because the loaders send arg1 -1
                        // when one is thrown.
                        if (itemCount < 0) {
                            fragment.sectionAdapter.clear();
                            UiUtils.dismissProgressDelayed();
                            Toast.makeText(activity,
                                    R.string.DIALOG_MESSAGE_901, Toast.LENGTH_LONG).show();
                        } else if (itemCount == 0) {
                            fragment.sectionAdapter.clear();
                            UiUtils.dismissProgressDelayed();
                            Toast.makeText(activity,
                                    R.string.DIALOG_MESSAGE_902, Toast.LENGTH_LONG).show();
                        } else {
                            // The year grid load starts only after a non-empty section list, so
                            // the model and price lists are detached and emptied first to drop
                            // rows from an earlier load.
                            fragment.sectionList.setAdapter(fragment.sectionAdapter);
                            fragment.sectionAdapter.notifyDataSetChanged();
                            UiUtils.dismissProgressDelayed();

                            fragment.modelList.setAdapter(null);
                            fragment.modelAdapter.clear();
                            fragment.priceList.setAdapter(null);
                            fragment.gridAdapter.clearItems();

                            // Its result comes back to this handler as a message with arg2 set to
                            // 1.
                            fragment.modelLoader = new YearGridLoader(fragment);
                            new Thread(null, fragment.modelLoader, "viewUsedCarModel_Background").start();
                            UiUtils.showProgress(activity);
                        }
                    }
                    //Yeargrid data retrieved:
                    else if(dataType == 1) {
                        // Progress is dismissed for every outcome of the grid load, before any
                        // list is updated.
                        UiUtils.dismissProgressDelayed();
                        if (itemCount < 0) {
                            fragment.modelAdapter.clear();
                            fragment.gridAdapter.clearItems();
                            Toast.makeText(activity,
                                    R.string.DIALOG_MESSAGE_901, Toast.LENGTH_LONG).show();
                        } else if (itemCount == 0) {
                            fragment.modelAdapter.clear();
                            fragment.gridAdapter.clearItems();
                            Toast.makeText(activity,
                                    R.string.DIALOG_MESSAGE_902, Toast.LENGTH_LONG).show();
                        } else {

                            fragment.modelList.setAdapter(fragment.modelAdapter);
                            fragment.modelAdapter.notifyDataSetChanged();
                            fragment.priceList.setAdapter(fragment.gridAdapter);
                            fragment.gridAdapter.notifyDataSetChanged();

                            // Year labels count back from fromYear: with fromYear 2015, label0
                            // shows 2015 and label1 shows 2014, while the other eight labels get
                            // fromYear with offsets -2 to -9 through setSumText.
                            fragment.yearLabel0.setText(Integer.toString(fragment.fromYear));
                            fragment.yearLabel1.setText(Integer.toString(fragment.fromYear - 1));
                            ViewUtils.setSumText(fragment.fromYear, -2, fragment.yearLabel2);
                            ViewUtils.setSumText(fragment.fromYear, -3, fragment.yearLabel3);
                            ViewUtils.setSumText(fragment.fromYear, -4, fragment.yearLabel4);
                            ViewUtils.setSumText(fragment.fromYear, -5, fragment.yearLabel5);
                            ViewUtils.setSumText(fragment.fromYear, -6, fragment.yearLabel6);
                            ViewUtils.setSumText(fragment.fromYear, -7, fragment.yearLabel7);
                            ViewUtils.setSumText(fragment.fromYear, -8, fragment.yearLabel8);
                            ViewUtils.setSumText(fragment.fromYear, -9, fragment.yearLabel9);

                            // Aligns the year header with the grid's current horizontal offset
                            // before the content is shown.
                            fragment.yearScroll.smoothScrollTo(fragment.contentScroll.getScrollX(), 0);
                            UiUtils.setListViewHeight(fragment.modelList);
                            // scrollView is made visible only here, after a grid load that
                            // returned rows.
                            fragment.scrollView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }
    }

    @Override
    public View onCreateView(
            final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.up_usedcardetailfragment, container, false);
        // The host activity must be a AppCompatActivity, or this cast throws.
        activity = (AppCompatActivity)this.getActivity();
        SharedPreferences uacPreferences = activity.getApplicationContext()
                .getSharedPreferences("MCarManPref", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = uacPreferences.edit();
        Toolbar toolbar = (Toolbar)activity.findViewById(R.id.toolbar);

        this.carNameLayout = (LinearLayout)view.findViewById(
                R.id.linearlayout_UsedCarDetailFragment_CarName);
        this.carNameView = (TextView) view.findViewById(R.id.textview_UsedCarDetailFragment_CarName);
        this.searchButton = (ImageButton) view.findViewById(R.id.button_UsedCarDetailFragment_Search);
        this.searchButton.setOnClickListener(searchClickListener);

        carNameLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
        ViewUtils.setTextColorFromBundle(this.arguments, "MenuColor", this.carNameView);

        // The name is built in levels, maker then class then car, each later level added only when
        // the earlier code is non-empty and joined by a ＞ separator. matches("") is true only for
        // an empty string, and getString returns null for a missing key, on which matches throws,
        // so MakerCode must be present.
        String carname = "";
        //Check if there's a make code, and build a name from the args if possible:
        if(!arguments.getString("MakerCode").matches("")){

            carname = ViewUtils.appendBundleValue(arguments, "MakerName", ViewUtils.newStringBuilder(""));
            if(!arguments.getString("ClassCode").matches("")){

                carname = ViewUtils.appendBundleValue(arguments, "ClassName",
                        ViewUtils.buildTwoStrings(carname, "＞"));

                if(!arguments.getString("CarCode").matches("")){

                    carname = ViewUtils.appendBundleValue(arguments, "CarName",
                            ViewUtils.buildTwoStrings(carname, "＞"));

                }

            }
        }

        this.carNameView.setText(carname);

        this.testView = (TextView)view.findViewById(R.id.textview_UsedCarDetailFragment_Test);
        // Lists the class, car and price codes with their names, each code joined to its name by ＞
        // and each pair on its own line; StringBuilder.append writes "null" if PriceCodeName is
        // missing.
        StringBuilder sb = new StringBuilder();
        ViewUtils.appendBundleString(
                this.arguments, "ClassCode", sb, "＞");
        ViewUtils.appendBundleString(
                this.arguments, "ClassName", sb, "\n");
        ViewUtils.appendBundleString(
                this.arguments, "CarCode", sb, "＞");
        ViewUtils.appendBundleString(
                this.arguments, "CarName", sb, "\n");
        ViewUtils.appendBundleString(
                this.arguments, "PriceCode", sb, "＞");
        sb.append(arguments.getString("PriceCodeName"));

        this.testView.setText(sb.toString());

        // Only one of these two layouts is visible at a time; searchClickListener swaps them.
        this.type1Layout = (LinearLayout)view.findViewById(R.id.linearlayout_UsedCarDetailFragment_Type1);
        this.type2Layout = (LinearLayout)view.findViewById(R.id.linearlayout_UsedCarDetailFragment_Type2);

        //Handling the section list and its adapter:
        this.sectionAdapter = new SectionListAdapter(activity);
        this.sectionList = (ListView)view.findViewById(R.id.sectionlist);
        this.sectionList.setDivider(new ColorDrawable(0x99a0a0a0));
        this.sectionList.setDividerHeight(1);

        this.modelView = (TextView)view.findViewById(R.id.textview_UsedCarDetailFragment_Model);
        this.yearScroll = (HorizontalScrollView)view.findViewById(
                R.id.horizontalscrollview_UsedCarDetailFragment_Year);
        this.contentScroll = (HorizontalScrollView)view.findViewById(
                R.id.horizontalscrollview_UsedCarDetailFragment);
        this.scrollView = (ScrollView)view.findViewById(R.id.scrollview_UsedCarDetailFragment);

        // Color.parseColor throws IllegalArgumentException unless MenuColor is a color string it
        // accepts, such as #RRGGBB; the same value also colors the section header rows.
        this.modelView.setBackgroundColor(Color.parseColor(arguments.getString("MenuColor")));
        this.yearScroll.setBackgroundColor(Color.parseColor(arguments.getString("MenuColor")));

        // Setting listener to scroll the grids in sync:
        this.contentScroll.setOnTouchListener(new View.OnTouchListener(){

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Forwarding each raw touch event moves the year header along with the grid while
                // the finger is down; the message loop started below then corrects any remaining
                // difference.
                yearScroll.setScrollContainer(true);
                yearScroll.dispatchTouchEvent(event);

                // A loop starts only when none is running, so a stream of touch events does not
                // stack several loops.
                if(scrollState == 0) {
                    scrollTicks = 0;
                    Message msg = Message.obtain();
                    msg.arg1 = -2;
                    handler.sendMessage(msg);
                }

                // Returning false leaves the event unconsumed, so contentScroll still scrolls
                // itself.
                return false;
            }

        });

        this.yearLabel0 = (TextView)view.findViewById(R.id.textview_UsedCarDetailFragment_Year0);
        this.yearLabel1 = (TextView)view.findViewById(R.id.textview_UsedCarDetailFragment_Year1);
        this.yearLabel2 = (TextView)view.findViewById(R.id.textview_UsedCarDetailFragment_Year2);
        this.yearLabel3 = (TextView)view.findViewById(R.id.textview_UsedCarDetailFragment_Year3);
        this.yearLabel4 = (TextView)view.findViewById(R.id.textview_UsedCarDetailFragment_Year4);
        this.yearLabel5 = (TextView)view.findViewById(R.id.textview_UsedCarDetailFragment_Year5);
        this.yearLabel6 = (TextView)view.findViewById(R.id.textview_UsedCarDetailFragment_Year6);
        this.yearLabel7 = (TextView)view.findViewById(R.id.textview_UsedCarDetailFragment_Year7);
        this.yearLabel8 = (TextView)view.findViewById(R.id.textview_UsedCarDetailFragment_Year8);
        this.yearLabel9 = (TextView)view.findViewById(R.id.textview_UsedCarDetailFragment_Year9);

        // loadYearGrid adds one row to each of these adapters per JSON row, so model names and
        // price rows line up by position.
        this.modelAdapter = new ModelListAdapter(activity);
        this.gridAdapter = new UsedCarPriceAdapter(activity);

        this.modelList = (ListView)view.findViewById(R.id.modellist);
        this.modelList.setDivider(new ColorDrawable(0x99a0a0a0));
        this.modelList.setDividerHeight(1);

        this.priceList = (ListView)view.findViewById(R.id.pricelist);
        this.priceList.setDivider(new ColorDrawable(0x99a0a0a0));
        this.priceList.setDividerHeight(1);

        // Detaches and empties the section list before the first load; the handler reattaches the
        // adapter once rows arrive.
        this.sectionList.setAdapter(null);
        this.sectionAdapter.clear();

        // Starts the first of the two loads; the handler starts the year grid load only after this
        // one returns rows.
        this.sectionLoader = new PriceSectionLoader(this);
        new Thread(null, this.sectionLoader, "viewUsedCarList_Background").start();
        UiUtils.showProgress(activity);

        return view;
    }

    @Override
    public void onCreate(
            final Bundle savedInstanceState) {

        // The fragment's argument Bundle then replaces the empty default; getArguments returns
        // null when the fragment was created without one, and onCreateView would then fail on its
        // first lookup.
        super.onCreate(savedInstanceState);

        //A Bundle with arguments should be expected for this fragment:
        arguments = this.getArguments();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    /**
     * Operates when the search button is clicked: switches between the
     * two price layouts.
     */
    public View.OnClickListener searchClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            //Selecting search button:
            if(v.getId() == searchButton.getId()){

                // Toggles: when type1Layout is visible it is hidden and type2Layout shown,
                // otherwise the reverse, and the button icon changes to match the new state.
                if(type1Layout.getVisibility() == View.VISIBLE){
                    type1Layout.setVisibility(View.GONE);
                    type2Layout.setVisibility(View.VISIBLE);
                    searchButton.setImageResource(R.drawable.ic_carlist_table2);
                }
                else{
                    type1Layout.setVisibility(View.VISIBLE);
                    type2Layout.setVisibility(View.GONE);
                    searchButton.setImageResource(R.drawable.ic_carlist_list2);
                }
            }
        }
    };

    /**
    * Loads the price list rows for the selected car into the section adapter.
    *
    * @return the number of rows, 0 when there are none, -1 on an error response
    */
   public static int loadSectionList(
           final UsedCarDetailFragment fragment)
                   throws InterruptedException, JSONException{

       StringBuilder uriSuffix = new StringBuilder();

       //Building the parameter string from the available arguments:
       ViewUtils.appendBundleString(fragment.arguments, "CarCode", uriSuffix, "|:|");
       // Parameters are joined with the |:| separator as CarCode, then PriceCode, then the word
       // list; loadYearGrid sends the same request with grid in place of list.
       String suffixString = ViewUtils.appendBundleValueWithSuffix(fragment.arguments, "PriceCode", uriSuffix, "|:|list|:|");

       //Call isp: isp_UsedCarPriceResult_Q with the parameter string and use the data response to fill in the adapter
       JSONObject jsonResponse = ApiClient.fetchJsonObject(
               ApiClient.buildMobileUri(activity, "isp_UsedCarPriceResult_Q", suffixString));

       //Check the error value embedded in a field of the JSON object:
       //On errcode success value 0 was found, the data response should contain an array. If
       //no errcode or a different value is found, an error should have been occurred which
       //should be reported.
       boolean validResponse = ViewUtils.jsonValueMatches(jsonResponse, "errcode", "0");
       JSONArray jsonArray = null;
       // Stays -1 when errcode is not 0; becomes 0 when the array is missing or empty, otherwise
       // the JSON array length.
       int rowCount = -1;
       if(validResponse) {

           jsonArray = ApiClient.extractRssArray(jsonResponse);
           String prevPriceCode = "";
           JSONObject jsonRow;
           rowCount = 0;
           if(jsonArray != null && jsonArray.length() != 0) {
                // Counts JSON rows, not adapter rows: the header rows added below are not
                // included.
                rowCount = jsonArray.length();
                SectionListAdapter.SectionRow newRow;
                for(int i = 0; i < rowCount; i++) {
                    // A header row goes before each run of rows sharing a pricecode, compared with
                    // String.matches. Example: pricecodes A, A, B give items header A, A, A,
                    // header B, B, with headerPositions 0 and 3, while rowCount stays 3.
                    jsonRow = jsonArray.getJSONObject(i);
                    //A new price code starts with a header row:
                    if(! jsonRow.getString("pricecode").matches(prevPriceCode)){
                        // Header rows carry only a title and a background color; getView checks
                        // headerPositions to inflate the header layout for them.
                        newRow = fragment.sectionAdapter.new SectionRow();
                        newRow.title = jsonRow.getString("pricecodename").trim();
                        newRow.backgroundColor = fragment.arguments.getString("MenuColor");
                        fragment.sectionAdapter.items.add(newRow);
                        fragment.sectionAdapter.headerPositions.add(
                                fragment.sectionAdapter.items.size() - 1);
                        fragment.sectionAdapter.notifyDataSetChanged();
                        prevPriceCode = jsonRow.getString("pricecode");
                    }
                    // Each JSON row becomes one data row, including the one right after its
                    // header; getString throws JSONException when a field is missing, which the
                    // loader reports as arg1 -1.
                    newRow = fragment.sectionAdapter.new SectionRow();
                    newRow.title = jsonRow.getString("pricecodename").trim();
                    newRow.year = jsonRow.getString("yy").trim();
                    newRow.highPrice = jsonRow.getString("h").trim();
                    newRow.midPrice = jsonRow.getString("m").trim();
                    newRow.lowPrice = jsonRow.getString("l").trim();
                    newRow.backgroundColor = fragment.arguments.getString("MenuColor");
                    fragment.sectionAdapter.items.add(newRow);
                    fragment.sectionAdapter.notifyDataSetChanged();
                }
               // Thread.sleep throws InterruptedException if this thread has been interrupted.
               Thread.sleep(0);
           }
       }
       // Something is wrong; attempt to display an error from the response:
       else{
           // Shows the response's errmsg text as a toast; the method still returns -1, so the
           // handler also clears the list and shows its own error toast.
           ViewUtils.showTrimmedJsonToast(jsonResponse, "errmsg", activity, Toast.LENGTH_LONG);
       }

       return rowCount;
   }

    /**
     * Loads the model list and the year price grid for the selected car.
     *
     * @return the number of rows, 0 when there are none, -1 on an error response
     * @throws JSONException
     */
    public static int loadYearGrid(
            final  UsedCarDetailFragment fragment)
                    throws  JSONException{

        StringBuilder uriSuffix = new StringBuilder();

        //Building the parameter string from the available arguments:
        ViewUtils.appendBundleString(fragment.arguments, "CarCode", uriSuffix, "|:|");
        String suffixString = ViewUtils.appendBundleValueWithSuffix(fragment.arguments, "PriceCode", uriSuffix, "|:|grid|:|");

        //Call isp: isp_UsedCarPriceResult_Q with the parameter string and use the data response to fill in the adapters
        JSONObject jsonResponse = ApiClient.fetchJsonObject(
                ApiClient.buildMobileUri(activity, "isp_UsedCarPriceResult_Q", suffixString));

        //Check the error value embedded in a field of the JSON object:
        //On errcode success value 0 was found, the data response should contain an array. If
        //no errcode or a different value is found, an error should have been occurred which
        //should be reported.
        boolean validResponse = ViewUtils.jsonValueMatches(jsonResponse, "errcode", "0");
        JSONArray jsonArray = null;
        // Same result rules as loadSectionList: -1 for a non-0 errcode, 0 for a missing or empty
        // array, otherwise the array length.
        int rowCount = -1;
        if(validResponse) {

            jsonArray = ApiClient.extractRssArray(jsonResponse);
            JSONObject jsonRow;
            rowCount = 0;
            if(jsonArray != null && jsonArray.length() != 0) {
                rowCount = jsonArray.length();

                ModelListAdapter.ModelRow newModelRow;
                UsedCarPriceAdapter.PriceInfo newPriceRow;

                // No header rows here: each JSON row gives exactly one ModelRow and one PriceInfo,
                // so both lists end with rowCount rows in the same order.
                for(int i = 0; i < rowCount; i++) {
                    jsonRow = jsonArray.getJSONObject(i);
                    newModelRow = fragment.modelAdapter.new ModelRow();
                    newModelRow.modelName = jsonRow.getString("pricecodename").trim();
                    newModelRow.autoType = jsonRow.getString("autogbn").trim();
                    fragment.modelAdapter.items.add(newModelRow);
                    fragment.modelAdapter.notifyDataSetChanged();

                    newPriceRow = fragment.gridAdapter.new PriceInfo();
                    jsonRow.getString("pricecodename").trim();
                    jsonRow.getString("autogbn").trim();
                    jsonRow.getInt("fromyy");
                    jsonRow.getInt("toyy");
                    // Ten year slots, 0 to 9, each take high, middle and low prices from the
                    // yearhN, yearmN and yearlN fields.
                    newPriceRow.highPrice0 = jsonRow.getString("yearh0").trim();
                    newPriceRow.midPrice0 = jsonRow.getString("yearm0").trim();
                    newPriceRow.lowPrice0 = jsonRow.getString("yearl0").trim();
                    newPriceRow.highPrice1 = jsonRow.getString("yearh1").trim();
                    newPriceRow.midPrice1 = jsonRow.getString("yearm1").trim();
                    newPriceRow.lowPrice1 = jsonRow.getString("yearl1").trim();
                    newPriceRow.highPrice2 = jsonRow.getString("yearh2").trim();
                    newPriceRow.midPrice2 = jsonRow.getString("yearm2").trim();
                    newPriceRow.lowPrice2 = jsonRow.getString("yearl2").trim();
                    newPriceRow.highPrice3 = jsonRow.getString("yearh3").trim();
                    newPriceRow.midPrice3 = jsonRow.getString("yearm3").trim();
                    newPriceRow.lowPrice3 = jsonRow.getString("yearl3").trim();
                    newPriceRow.highPrice4 = jsonRow.getString("yearh4").trim();
                    newPriceRow.midPrice4 = jsonRow.getString("yearm4").trim();
                    newPriceRow.lowPrice4 = jsonRow.getString("yearl4").trim();
                    newPriceRow.highPrice5 = jsonRow.getString("yearh5").trim();
                    newPriceRow.midPrice5 = jsonRow.getString("yearm5").trim();
                    newPriceRow.lowPrice5 = jsonRow.getString("yearl5").trim();
                    newPriceRow.highPrice6 = jsonRow.getString("yearh6").trim();
                    newPriceRow.midPrice6 = jsonRow.getString("yearm6").trim();
                    newPriceRow.lowPrice6 = jsonRow.getString("yearl6").trim();
                    newPriceRow.highPrice7 = jsonRow.getString("yearh7").trim();
                    newPriceRow.midPrice7 = jsonRow.getString("yearm7").trim();
                    newPriceRow.lowPrice7 = jsonRow.getString("yearl7").trim();
                    newPriceRow.highPrice8 = jsonRow.getString("yearh8").trim();
                    newPriceRow.midPrice8 = jsonRow.getString("yearm8").trim();
                    newPriceRow.lowPrice8 = jsonRow.getString("yearl8").trim();
                    newPriceRow.highPrice9 = jsonRow.getString("yearh9").trim();
                    newPriceRow.midPrice9 = jsonRow.getString("yearm9").trim();
                    newPriceRow.lowPrice9 = jsonRow.getString("yearl9").trim();
                    fragment.gridAdapter.items.add(newPriceRow);
                    fragment.gridAdapter.notifyDataSetChanged();
                    // Overwritten on each pass, so the year labels follow the fromyy of the last
                    // row.
                    fragment.fromYear = jsonRow.getInt("fromyy");
                }
            }
        }
        // Something is wrong; attempt to display an error from the response:
        else{
            // Shows errmsg as a toast and returns -1; the handler then clears both adapters.
            ViewUtils.showTrimmedJsonToast(jsonResponse, "errmsg", activity, Toast.LENGTH_LONG);
        }

        return rowCount;
    }
}
