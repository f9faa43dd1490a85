/*
 * Lists the cars matching the number passed in the "CarNo" extra and lets the user pick one.
 * onCreate builds the header and an empty list, starts a CarNoSearchWorker on its own thread and
 * shows a progress indicator. loadCarList sends the "isp_CarModel_Q" request, appends each
 * returned row to cars and returns a count. The handler reads msg.arg1 using the same codes: a
 * positive value shows the rows, 0 shows message 902, and a negative value shows message 901.
 * Tapping a row sends its DemoNo and CarSeq back to the caller as the result, then closes the
 * screen.
 */
package com.syvanor.mcarman.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import androidx.appcompat.app.AppCompatActivity;

import com.syvanor.mcarman.R;

import app.json.ViewUtils;
import app.net2.ApiClient;
import app.ui.CarNoSearchWorker;
import app.ui.UiUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarNoSearchList extends AppCompatActivity {
	public Bundle extras = new Bundle();
    public CarListAdapter adapter;
	public Runnable loadRunnable;
	/**
	 * Shared by the adapter, which reads rows by position, and loadCarList, which appends to it.
	 */
	public ArrayList<CarInfo> cars = null;
	public Toolbar toolbar;
	public ListView listView;
	
	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there.
	 * For example, arg1 = 3 attaches the adapter and shows three rows, and every branch dismisses
	 * the progress indicator shown in onCreate.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int resultCode = msg.arg1;
			if (resultCode > 0) {
				// Re-attaches the adapter that onCreate detached, so the list appears only once
				// results exist.
				listView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				UiUtils.dismissProgressDelayed();
			} else if (resultCode == 0) {
				// Empties the list before the no-result message so no stale rows stay visible.
				cars.clear();
				adapter.notifyDataSetChanged();
				UiUtils.dismissProgressDelayed();
				Toast.makeText(CarNoSearchList.this, R.string.DIALOG_MESSAGE_902, Toast.LENGTH_LONG).show();
			} else {
				cars.clear();
				adapter.notifyDataSetChanged();
				UiUtils.dismissProgressDelayed();
				Toast.makeText(CarNoSearchList.this, R.string.DIALOG_MESSAGE_901, Toast.LENGTH_LONG).show();
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		overridePendingTransition(R.anim.default_start_enter, R.anim.default_start_exit);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.co_carnosearchlist);

		extras = getIntent().getExtras();
		
		SharedPreferences pref = this.getSharedPreferences("MCarManPref", Activity.MODE_PRIVATE);
		Editor editor = pref.edit();

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			Window window = this.getWindow();
			ViewUtils.setStatusBarColorFromBundle(extras, "MenuSubColor", window);
		}
		
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		ViewUtils.setToolbarColorFromBundle(extras, "MenuColor", toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setTitle(extras.getString("MenuTitle"));
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// The list must exist before the adapter, because getCount reads cars.size().
		cars = new ArrayList<CarInfo>();
    	this.adapter = new CarListAdapter(this);

		listView = (ListView)this.findViewById(R.id.singlelist);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new CarItemClickListener());

		// Detaching leaves the list blank until the handler re-attaches the adapter after a
		// successful load.
		listView.setAdapter(null);
		adapter.notifyDataSetChanged();
		cars.clear();
    	
		loadRunnable = new CarNoSearchWorker(this); // 동작할 일.
    	// The worker gets this activity and runs off the main thread. The progress indicator stays
    	// up until the handler dismisses it.
    	Thread thread = new Thread(null, loadRunnable, "SingleRowsThread");
		thread.start();
		UiUtils.showProgress(this);
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.default_end_enter, R.anim.default_end_exit);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDestroy() {
		cars.clear();
		adapter.notifyDataSetChanged();
		super.onDestroy();
	}

	public class CarItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> l, View v, int position, long id) {
			// getItemId returns the position, so the position indexes cars directly.
			CarInfo ci = cars.get(position);
			Intent data = new Intent();
			Bundle extras = new Bundle();
			extras.putString("DemoNo", ci.demoNo);
			extras.putString("CarSeq", ci.carSeq);
			data.putExtras(extras);
			// The caller reads the chosen row from the "DemoNo" and "CarSeq" extras; finish() then
			// plays the exit animation.
			setResult(RESULT_OK, data);
			finish();
		}
	}

	public class CarListAdapter extends BaseAdapter {
		public LayoutInflater inflater;

		@Override
		public int getCount() {
			return cars.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the CarInfo; callers look rows up in cars.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CarInfo ci = cars.get(position);

			CarRowHolder holder;

			// A row is inflated only when there is no recycled view; its holder is kept as the
			// view's tag so later binds skip findViewById.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.co_carnosearchlistrow, parent, false);
				holder = new CarRowHolder();

				LinearLayout ll = (LinearLayout) convertView.findViewById(R.id.linearlayout_singrow_back);
				holder.titleView = (TextView) convertView.findViewById(R.id.textview_singrow_title);
				holder.line1View = (TextView) convertView.findViewById(R.id.textview_singrow_line1);
				holder.line2View = (TextView) convertView.findViewById(R.id.textview_singrow_line2);
				holder.carNoView = (TextView) convertView.findViewById(R.id.textview_carlistrow_carno);
				holder.priceView = (TextView) convertView.findViewById(R.id.textview_carlistrow_carprice);
				convertView.setTag(holder);
			} else {
				holder = (CarRowHolder) convertView.getTag();
			}

			holder.titleView.setText(ci.carName);
			holder.line1View.setText(ci.firstLine);
			holder.line2View.setText(ci.secondLine);
			holder.carNoView.setText(ci.carNo);
			holder.priceView.setText(ci.price);

			return convertView;
		}

		public class CarRowHolder {
			public TextView titleView;
			public TextView line1View;
			public TextView line2View;
			public TextView carNoView;
			public TextView priceView;
		}

		public CarListAdapter(Context context) {
			super();
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
	}

	/**
	 * One result row; every field is the trimmed string of the matching JSON key.
	 */
	public static class CarInfo {
		public String carName;
		public String firstLine;
		public String secondLine;
		public String carNo;
		public String price;
		public String demoNo;
		public String carSeq;
	}

	// Returns the number of loaded rows, 0 when there are none and -1 when the server reports an error.
	public static int loadCarList(CarNoSearchList list) throws InterruptedException, JSONException {
		// Stays -1 unless errcode is "0".
		int resultCode = -1;
		
		String carNo = list.extras.getString("CarNo");
		// Builds the request argument as "carnosearch|:|" + CarNo + "|:|". For example, CarNo
		// "1234" gives "carnosearch|:|1234|:|". A missing CarNo puts the text null in its place.
		carNo += "|:|";
		carNo = "carnosearch|:|" + carNo;

    	JSONObject result = ApiClient.fetchJsonObject(ApiClient.buildMobileUri(list, "isp_CarModel_Q", carNo));
    	
    	if (ViewUtils.jsonValueMatches(result, "errcode", "0")) {
			JSONArray array = ApiClient.extractRssArray(result);
			// A success with an absent or empty array returns 0.
			resultCode = 0;
    		
    		if (array != null && array.length() != 0) {
    			for (int idx = 0; idx < array.length(); idx++) {
    				JSONObject obj = array.getJSONObject(idx);
    				CarInfo ci = new CarInfo();

    				// getString throws JSONException for a missing key, and the exception leaves
    				// loadCarList. Rows added before the bad one stay in cars.
    				ci.carName = obj.getString("carname").trim();
    				ci.firstLine = obj.getString("line1").trim();
    				ci.secondLine = obj.getString("line2").trim();
    				ci.carNo = obj.getString("carno").trim();
    				ci.price = obj.getString("carprice").trim();
    				ci.demoNo = obj.getString("demono").trim();
    				ci.carSeq = obj.getString("carseq").trim();
    				list.cars.add(ci);
    			}
    		    		
	    		// The result is the number of rows in the reply. For example, five array entries
	    		// return 5 and add five CarInfo objects.
	    		resultCode = array.length();
	    		Thread.sleep(0);
    		}
    	} else {
    		// Any errcode other than "0" shows the trimmed errmsg and returns -1.
    		ViewUtils.showTrimmedJsonToast(result, "errmsg", list, Toast.LENGTH_LONG);
    	}
    	
    	return resultCode;
	}
}
