/*
 * Shows a table of export car prices: a list of models next to a horizontally scrolling grid of
 * ten yearly prices, with a row of ten year headings above the grid. onCreateView wires the views
 * and starts an ExportPriceLoader thread, which calls fetchExportPrices to fill both adapters from
 * the server. The loader then posts one result message, which ExportPriceHandler turns into an
 * error toast, a no-records toast, or the filled lists and year headings. The same handler also
 * runs a repeating message loop, started by touches on the price grid, that scrolls the heading
 * row to the grid's x offset.
 */
package app.export;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.syvanor.mcarman.R;

import app.json.ViewUtils;
import app.net2.ApiClient;
import app.ui.UiUtils;
import app.usedcar.price.ModelListAdapter;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExportPriceFragment extends Fragment {
	
	public AppCompatActivity activity;
	
	public LinearLayout infoLayout;
	public TextView infoText;
	public TextView modelText;
	public ScrollView contentScroll;
	public HorizontalScrollView yearScroll;
	public HorizontalScrollView priceScroll;
	
	/**
	 * yearLabel0 to yearLabel9 head the ten price columns. yearLabel0 and yearLabel1 show fromYear
	 * and fromYear-1, and the rest are set through ViewUtils.setSumText with offsets -2 to -9.
	 */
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
	
	/**
	 * fetchExportPrices fills modelAdapter and priceAdapter together, adding one row to each per
	 * record, so row i of modelList and row i of priceList describe the same car.
	 */
	public ModelListAdapter modelAdapter;
	public ListView modelList;
	public ExportCarPriceAdapter priceAdapter;
	public ListView priceList;
	
	public static final int ZERO = 0;
	/**
	 * Stays 0 until a load succeeds and fetchExportPrices sets it from the records.
	 */
	public int fromYear = ZERO;
	
	/**
	 * Replaced in onCreate by getArguments(), so it is null when the fragment was created without
	 * arguments.
	 */
	public Bundle args = new Bundle();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		args = getArguments();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View content = inflater.inflate(R.layout.ct_exportpricefragment, container, false);
		
		activity = (AppCompatActivity) getActivity();
		
        infoLayout = (LinearLayout) ViewUtils.findViewWithPrefs(activity, "MCarManPref", Context.MODE_PRIVATE, content, R.id.linearlayout_ExportPriceFragment_Info);
        infoText = (TextView) content.findViewById(R.id.textview_ExportPriceFragment_Info);
        
        infoLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
        
        ViewUtils.setTextColorFromBundle(args, "MenuColor", infoText);
        infoText.setText("주요 인기 수출차량 시세");
        
        modelText = (TextView) content.findViewById(R.id.textview_ExportPriceFragment_Model);
        yearScroll = (HorizontalScrollView) content.findViewById(R.id.horizontalscrollview_ExportPriceFragment_Year);
        priceScroll = (HorizontalScrollView) content.findViewById(R.id.horizontalscrollview_ExportPriceFragment);
        contentScroll = (ScrollView) content.findViewById(R.id.scrollview_ExportPriceFragment);
        
        // Color.parseColor throws on a missing or unparseable "MenuColor", so the arguments must
        // hold a valid color string before onCreateView runs.
        modelText.setBackgroundColor(Color.parseColor(args.getString("MenuColor")));
        yearScroll.setBackgroundColor(Color.parseColor(args.getString("MenuColor")));
        
		// Each touch on the price grid is also dispatched to yearScroll, so the heading row
		// follows the finger. When no sync loop is running (autoScrollCount is 0), the listener
		// resets scrollTicks and posts the first arg1 -2 message to start one. Returning false
		// lets priceScroll handle the touch itself as well.
		priceScroll.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				yearScroll.setScrollContainer(true);
				yearScroll.dispatchTouchEvent(event);
				if (autoScrollCount == 0) {
					scrollTicks = 0;
					Message m = Message.obtain();
	                m.arg1 = -2;
	                handler.sendMessage(m);
				}
				return false;
			}
			
		});
		
        yearLabel0 = (TextView) content.findViewById(R.id.textview_ExportPriceFragment_Year0);
        yearLabel1 = (TextView) content.findViewById(R.id.textview_ExportPriceFragment_Year1);
        yearLabel2 = (TextView) content.findViewById(R.id.textview_ExportPriceFragment_Year2);
        yearLabel3 = (TextView) content.findViewById(R.id.textview_ExportPriceFragment_Year3);
        yearLabel4 = (TextView) content.findViewById(R.id.textview_ExportPriceFragment_Year4);
        yearLabel5 = (TextView) content.findViewById(R.id.textview_ExportPriceFragment_Year5);
        yearLabel6 = (TextView) content.findViewById(R.id.textview_ExportPriceFragment_Year6);
        yearLabel7 = (TextView) content.findViewById(R.id.textview_ExportPriceFragment_Year7);
        yearLabel8 = (TextView) content.findViewById(R.id.textview_ExportPriceFragment_Year8);
        yearLabel9 = (TextView) content.findViewById(R.id.textview_ExportPriceFragment_Year9);
        
        modelAdapter = new ModelListAdapter(activity);
        priceAdapter = new ExportCarPriceAdapter(activity);
        
        modelList = (ListView) content.findViewById(R.id.modellist);
        modelList.setDivider(new ColorDrawable(0x99A0A0A0));
        modelList.setDividerHeight(1);
        
        priceList = (ListView) content.findViewById(R.id.pricelist);
        priceList.setDivider(new ColorDrawable(0x99A0A0A0));
        priceList.setDividerHeight(1);
        
        // Both lists stay without an adapter until the handler's success branch attaches them, so
        // nothing shows while loading or after a failure.
        modelList.setAdapter(null);
        modelAdapter.clear();
        priceList.setAdapter(null);
        priceAdapter.clear();
        
        // Start lengthy operation in a background thread
        loaderTask = new ExportPriceLoader(this);
        // fetchExportPrices does network I/O, so it runs on this thread. The progress indicator
        // shown next is dismissed by the handler when the loader's arg2 == 1 message arrives.
        new Thread(null, loaderTask, "viewUsedCarModel_Background").start();
        UiUtils.showProgress(activity);
		
		return content;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
	}
	
	/**
	 * Created together with the fragment, so it is bound to the looper of the thread that
	 * constructs the fragment. Loader results and scroll ticks are therefore all handled on that
	 * one thread.
	 */
	public final ExportPriceHandler handler = new ExportPriceHandler(this);
	public Runnable loaderTask;
	
    /**
     * autoScrollCount is non-zero while a scroll sync loop keeps posting messages and is set back
     * to 0 when the loop ends. scrollTicks counts loop ticks since the two scroll offsets last
     * differed.
     */
    public int autoScrollCount = 0;
    public int scrollTicks = 0;
    /**
     * Holds the fragment only through a WeakReference, so pending messages do not keep it alive,
     * and once it has been collected every message is dropped.
     */
    public static class ExportPriceHandler extends Handler {

        public final WeakReference<ExportPriceFragment> fragmentRef;

        public ExportPriceHandler(ExportPriceFragment fragment) {
            fragmentRef = new WeakReference<ExportPriceFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            ExportPriceFragment fragment = fragmentRef.get();
            /**
             * This is where we receive messages sent from the loader thread and the touch listener
             * and update the UI accordingly.
             */
            if (fragment != null) {
                // arg1 -2 marks a scroll sync tick. Loader messages carry -1 or a record count in
                // arg1, never -2, so this test comes first. The loop stops once the offsets have
                // matched on 10 ticks in a row. For example, after a tick where they differ,
                // scrollTicks becomes 0, and matching ticks then raise it to 1, 2 and so on up to
                // 10. The next matching tick clears autoScrollCount and returns without reposting.
                if (msg.arg1 == -2) {
                	if (fragment.yearScroll.getScrollX() == fragment.priceScroll.getScrollX() && fragment.scrollTicks >= 10) {
                		fragment.autoScrollCount = 0;
                		++fragment.scrollTicks;
                		return;
                	}
                	
                	++fragment.scrollTicks;
                	if (fragment.yearScroll.getScrollX() != fragment.priceScroll.getScrollX()) {
                		fragment.scrollTicks = 0;
                	}
                	// Each tick moves the heading row toward the grid's current offset and reposts
                	// itself 1 ms later. The row therefore keeps following the grid while it is
                	// still moving after the finger lifts.
                	fragment.yearScroll.smoothScrollTo(fragment.priceScroll.getScrollX(), 0);
                	++fragment.autoScrollCount;
                	
                    Message m = Message.obtain();
                    m.arg1 = -2;
                    fragment.handler.sendMessageDelayed(m, 1);
            	} else if (msg.arg2 == 1) {
            		UiUtils.dismissProgressDelayed();
                    if (msg.arg1 < 0) {
                    	// Error with communication
                    	fragment.modelAdapter.clear();
                    	fragment.priceAdapter.clear();
                    	Toast.makeText(fragment.activity, R.string.DIALOG_MESSAGE_901, Toast.LENGTH_LONG).show();
                    } else if (msg.arg1 == 0) {
                    	// No records
                    	fragment.modelAdapter.clear();
                    	fragment.priceAdapter.clear();
                        Toast.makeText(fragment.activity, R.string.DIALOG_MESSAGE_902, Toast.LENGTH_LONG).show();
                    } else {
                    	fragment.modelList.setAdapter(fragment.modelAdapter);
                    	fragment.modelAdapter.notifyDataSetChanged();
                    	fragment.priceList.setAdapter(fragment.priceAdapter);
                    	fragment.priceAdapter.notifyDataSetChanged();
                        
                        // Example: with fromYear 2020 the first two headings read "2020" and
                        // "2019".
                        fragment.yearLabel0.setText(Integer.toString(fragment.fromYear));
                        fragment.yearLabel1.setText(Integer.toString(fragment.fromYear-1));
                        ViewUtils.setSumText(fragment.fromYear, -2, fragment.yearLabel2);
                        ViewUtils.setSumText(fragment.fromYear, -3, fragment.yearLabel3);
                        ViewUtils.setSumText(fragment.fromYear, -4, fragment.yearLabel4);
                        ViewUtils.setSumText(fragment.fromYear, -5, fragment.yearLabel5);
                        ViewUtils.setSumText(fragment.fromYear, -6, fragment.yearLabel6);
                        ViewUtils.setSumText(fragment.fromYear, -7, fragment.yearLabel7);
                        ViewUtils.setSumText(fragment.fromYear, -8, fragment.yearLabel8);
                        ViewUtils.setSumText(fragment.fromYear, -9, fragment.yearLabel9);
                		
                		// Aligns the heading row with wherever the grid already sits. Only this
                		// branch makes contentScroll visible.
                		fragment.yearScroll.smoothScrollTo(fragment.priceScroll.getScrollX(), 0);
                        UiUtils.setListViewHeight(fragment.modelList);
                    	fragment.contentScroll.setVisibility(View.VISIBLE);
                    }
            	}
            }
        }
    }
    
    /**
     * Runs on the loader thread. It builds the request URI for "isp_ExportCarPriceResult_Q"
     * through ApiClient and fetches a JSON object. It returns -1 when "errcode" is not "0" (after
     * a toast of the trimmed "errmsg"), 0 when the extracted array is null or empty, and otherwise
     * the record count. A missing field makes getString or getInt throw JSONException, which stops
     * the loop part-way and reaches the loader's catch.
     */
    public static int fetchExportPrices(ExportPriceFragment fragment) throws JSONException {
    	int recordCounter = ZERO;
    	String serverParam = "|:||:|";
        java.net.URI requestUri = ApiClient.buildMobileUri(fragment.activity, "isp_ExportCarPriceResult_Q", serverParam);
        JSONObject json = ApiClient.fetchJsonObject(requestUri);
        if (!ViewUtils.jsonValueMatches(json, "errcode", "0")) {
        	// Error with communication
        	ViewUtils.showTrimmedJsonToast(json, "errmsg", fragment.activity, Toast.LENGTH_LONG);
        	recordCounter = -1;
        } else {
            // Parse out the events received and add them to the list
        	JSONArray events = ApiClient.extractRssArray(json);
            if (events != null && events.length() != 0) {
                // The loop variable is also the return value: when every record parses, it ends
                // equal to events.length(), so 12 records return 12.
                for (recordCounter = 0; recordCounter < events.length(); ++recordCounter) {
                	JSONObject objYearPrice = events.getJSONObject(recordCounter);
                	// ModelRow and CarPriceRow are inner classes, so each is created through its
                	// adapter instance.
                	ModelListAdapter.ModelRow newRow = fragment.modelAdapter.new ModelRow();
                	newRow.modelName = objYearPrice.getString("carname").trim();
                	newRow.autoType = objYearPrice.getString("autogbn").trim();
                	fragment.modelAdapter.items.add(newRow);
                	fragment.modelAdapter.notifyDataSetChanged();
                	
                	ExportCarPriceAdapter.CarPriceRow row = fragment.priceAdapter.new CarPriceRow();
                	// Read only to require these fields; the price row does not keep them
                	objYearPrice.getString("carname").trim();
                	objYearPrice.getString("autogbn").trim();
                	objYearPrice.getInt("fromyy");
                	objYearPrice.getInt("toyy");
                	// yearp0 to yearp9 fill the ten price columns that line up with yearLabel0 to
                	// yearLabel9.
                	row.price0 = objYearPrice.getString("yearp0").trim();
                	row.price1 = objYearPrice.getString("yearp1").trim();
                	row.price2 = objYearPrice.getString("yearp2").trim();
                	row.price3 = objYearPrice.getString("yearp3").trim();
                	row.price4 = objYearPrice.getString("yearp4").trim();
                	row.price5 = objYearPrice.getString("yearp5").trim();
                	row.price6 = objYearPrice.getString("yearp6").trim();
                	row.price7 = objYearPrice.getString("yearp7").trim();
                	row.price8 = objYearPrice.getString("yearp8").trim();
                	row.price9 = objYearPrice.getString("yearp9").trim();
                	fragment.priceAdapter.rows.add(row);
                	fragment.priceAdapter.notifyDataSetChanged();
                	
                	// Overwritten for each record, so the year headings use the last record's
                	// "fromyy".
                	fragment.fromYear = objYearPrice.getInt("fromyy");
                }
            }
        }
    	return recordCounter;
    }
}
