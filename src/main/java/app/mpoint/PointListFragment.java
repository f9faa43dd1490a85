/*
 * Shows a member's point history for a date range, with total, earned and used points. refresh
 * copies the two date fields into arguments and runs fetchPointList on a background thread. That
 * thread fills the adapter and arguments from the API and posts the row count to ListHandler with
 * arg2 0. When there are no rows, the handler defaults the dates and starts PointTotalTask, whose
 * reply arrives with arg2 1 and sets only the overall total. The date EditTexts and their picker
 * listeners are static, so they refer to the most recently created view.
 */
package app.mpoint;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.syvanor.mcarman.R;

import app.json.ViewUtils;
import app.net2.ApiClient;
import app.ui.PrefsStore;
import app.ui.UiUtils;
import datepicker.AppUtil;
import datepicker.DatePickerDialog;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PointListFragment extends Fragment {
	public AppCompatActivity activity;
	public Bundle arguments = new Bundle();
	public PrefsStore helper = null;
	public ImageButton fromDayButton;
	/**
	 * Static so the static date listeners and ListHandler can write to it; each onCreateView
	 * reassigns it.
	 */
	public static EditText fromDayEdit;
	public ImageButton toDayButton;
	public static EditText toDayEdit;
	public ImageButton searchButton;
	public TextView totalPointText;
	public TextView buyPointText;
	public TextView usePointText;
	public PointListAdapter adapter;
	public ListView pointList;
	public Runnable fetchTask;
	public Runnable totalTask;
	/**
	 * Built on the thread that constructs the fragment, so handleMessage runs on that thread's
	 * looper while the fetch threads only send Messages.
	 */
	public final ListHandler handler = new ListHandler(this);
	
	/**
	 * Dialog for picking one end of the range; id chooses the listener (1 from, 2 to) and day is
	 * the field's current text.
	 */
	public static class DatePickerFragment extends DialogFragment {
		public static DatePickerFragment newInstance(int id, String day, String color) {
			DatePickerFragment f = new DatePickerFragment();
			Bundle args = new Bundle();
			args.putInt("id", id);
			args.putString("day", day);
			args.putString("color", color);
			f.setArguments(args);
			return f;
		}
		
		public void onStop() {
		    super.onStop();
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			int id = getArguments().getInt("id");
			String day = getArguments().getString("day");
			String color = getArguments().getString("color");
			
			Calendar calender = Calendar.getInstance();
			// Reads day as yyyy-MM-dd by position: characters 0-3 are the year, 5-6 the month and
			// 8 onward the day. The month is reduced by one because Calendar months start at zero.
			// An empty field makes substring throw.
			calender.set(Integer.valueOf(day.substring(0, 4)), Integer.valueOf(day.substring(5, 7)) - 1, Integer.valueOf(day.substring(8)));
	    
			switch (id) {
				case 1 : return new DatePickerDialog(getActivity(), fromDayListener, calender, color);
				case 2 : return new DatePickerDialog(getActivity(), toDayListener, calender, color);
		    }
			
			// Any id other than 1 or 2 yields no dialog.
			return null;
	    }
	}
	
	@SuppressLint("SimpleDateFormat")
	public static AppUtil.DateSetListener fromDayListener = new AppUtil.DateSetListener() {
		@Override
		public void onDateSet(AppUtil datePicker, Calendar calendar) {
			// Writes the date back in the same yyyy-MM-dd form that the picker parses.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			fromDayEdit.setText(dateFormat.format(calendar.getTime()));
		}
	};
	
	@SuppressLint("SimpleDateFormat")
	public static AppUtil.DateSetListener toDayListener = new AppUtil.DateSetListener() {
		@Override
		public void onDateSet(AppUtil datePicker, Calendar calendar) {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			toDayEdit.setText(dateFormat.format(calendar.getTime()));
		}
	};
	
    /**
     * Picking a date only fills a field; the search button stores both fields and fetches again.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
        	if (v.getId() == fromDayButton.getId()) {
        		showDatePicker(PointListFragment.this, 1);
        	} else if (v.getId() == toDayButton.getId()) {
        		showDatePicker(PointListFragment.this, 2);
        	} else if (v.getId() == searchButton.getId()) {
        		refresh();
        	}
        }
    };
	
	public static class ListHandler extends Handler {
		/**
		 * Held weakly so a queued message does not keep a detached fragment alive; a collected
		 * fragment means the message is dropped.
		 */
		public final WeakReference<PointListFragment> fragmentRef;
		public ListHandler(PointListFragment fragment) { fragmentRef = new WeakReference<PointListFragment>(fragment); }
		public void handleMessage(Message msg) {
			PointListFragment fragment = fragmentRef.get();
			
			if (fragment != null) {
				// arg2 names the replying task: 0 for the list, 1 for the total. arg1 is the row
				// count, 0 for no rows, or -1 for a server error or exception.
				switch (msg.arg2) {
					case 0 :
						UiUtils.dismissProgressDelayed();
						// No rows or an error: the list is emptied and all three totals are reset
						// to zero.
						if (msg.arg1 <= 0) {
			        		fragment.adapter.items.clear();
				    		fragment.adapter.notifyDataSetChanged();
							
							SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
							String today = ViewUtils.formatCurrentDate(dateFormat);
							
							// Only empty fields get a default, so a range already entered is kept.
							// The start keeps the first eight characters of today's yyyy-MM-dd
							// text, yyyy-MM-, and appends 01 to give the first day of the month.
							if (ViewUtils.editTextMatches(fromDayEdit, "")) {
								fragment.arguments.putString("FromDay", today.substring(0, 8).concat("01"));
								fromDayEdit.setText(fragment.arguments.getString("FromDay"));
							}
							
							if (ViewUtils.editTextMatches(toDayEdit, "")) {
								fragment.arguments.putString("ToDay", today);
								toDayEdit.setText(fragment.arguments.getString("ToDay"));
							}
							
							fragment.totalPointText.setText("0");
							fragment.buyPointText.setText("0");
							fragment.usePointText.setText("0");
							
							// After a failure no total is fetched; for an empty range the overall
							// total is still fetched and shown by the arg2 1 branch.
							if (msg.arg1 < 0) {
								Toast.makeText(fragment.activity, R.string.DIALOG_MESSAGE_901, Toast.LENGTH_LONG).show();
								return;
							}
							
							fragment.totalTask = new PointTotalTask(fragment);
							new Thread(null, fragment.totalTask, "viewPointTotal_Background").start();
							UiUtils.showProgress(fragment.activity);
			    			
			        		return;
						}
						
						// refresh detached the adapter; it is reattached only once rows exist.
						fragment.pointList.setAdapter(fragment.adapter);
						fragment.adapter.notifyDataSetChanged();
						
						// Both fields are overwritten with the range copied from the first
						// returned row.
						fromDayEdit.setText(fragment.arguments.getString("FromDay"));
						toDayEdit.setText(fragment.arguments.getString("ToDay"));
						
						NumberFormat numberFormat = NumberFormat.getNumberInstance();
						// The three totals were copied from the first row in fetchPointList; each
						// must parse as int.
						fragment.totalPointText.setText(numberFormat.format(Integer.parseInt(fragment.arguments.getString("MPointTotal"))));
						fragment.buyPointText.setText(numberFormat.format(Integer.parseInt(fragment.arguments.getString("MPointBuy"))));
						fragment.usePointText.setText(numberFormat.format(Integer.parseInt(fragment.arguments.getString("MPointUse"))));
					break;
					case 1 :
						UiUtils.dismissProgressDelayed();
						if (msg.arg1 <= 0) {
							Toast.makeText(fragment.activity, R.string.DIALOG_MESSAGE_901, Toast.LENGTH_LONG).show();
							return;
						}
						
						// Only the overall total changes; earned and used stay at the zeros set in
						// the list branch.
						numberFormat = NumberFormat.getNumberInstance();
						fragment.totalPointText.setText(numberFormat.format(Integer.parseInt(fragment.arguments.getString("MPointTotal"))));
					break;
				}
			}
		}
	}
	
	/**
	 * i selects which field seeds the picker: 1 from, 2 to; other values do nothing.
	 */
	public static void showDatePicker(PointListFragment fragment, int i) {
		String day = null;
		
		switch (i) {
			case 1 :
				day = fromDayEdit.getText().toString();
			break;
			case 2 :
				day = toDayEdit.getText().toString();
			break;
			default :
				return;
	    }
			
		DatePickerFragment.newInstance(i, day, fragment.arguments.getString("MenuColor")).show(fragment.getFragmentManager(), "dialog");
	}
	
	/**
	 * Runs on a worker thread. The parameter string starts with what ViewUtils.appendInfoAndSuffix
	 * adds from the PrefsStore, then FromDay and ToDay each followed by |:|, with a null date sent
	 * as empty. Returns the row count, 0 when errcode is 0 but no rows came back, or -1 after
	 * showing errmsg.
	 */
	public static int fetchPointList(PointListFragment fragment) throws JSONException {
    	StringBuilder param = new StringBuilder();
    	ViewUtils.appendInfoAndSuffix(fragment.helper, param, "|:|");
		param.append(fragment.arguments.getString("FromDay") == null ? "" : fragment.arguments.getString("FromDay")).append("|:|");
		param.append(fragment.arguments.getString("ToDay") == null ? "" : fragment.arguments.getString("ToDay")).append("|:|");
		
        JSONObject json = ApiClient.fetchJsonObject(ApiClient.buildMobileUri(fragment.activity, "isp_MPointList_Q", param.toString()));
        
        if (ViewUtils.jsonValueMatches(json, "errcode", "0")) {
            JSONArray rss = ApiClient.extractRssArray(json);
        	
        	if (rss != null && rss.length() != 0) {
                for (int i = 0; i < rss.length(); i++) {
                    JSONObject jsonObject = rss.getJSONObject(i);
                    
					// Rows are appended to adapter.items on this worker thread; the handler
					// notifies the list once the count arrives.
					PointListAdapter.PointRow item = fragment.adapter.new PointRow();
					
					item.itemDay = ViewUtils.getTrimmedJsonValue(jsonObject, "gooduseid", "itemday");
					// These three keys must exist, or getString throws a JSONException that the
					// calling Runnable reports as arg1 -1.
					item.newQty = jsonObject.getString("newqty").trim();
					item.useQty = jsonObject.getString("useqty").trim();
					item.itemReason = jsonObject.getString("itemreason").trim();

					fragment.adapter.items.add(item);
					
					// Range and totals are repeated on every row, so only the first row's values
					// are copied into arguments.
					if (i == 0) {
						ViewUtils.putTrimmedJsonString(jsonObject, "fromday", fragment.arguments, "FromDay");
						ViewUtils.putTrimmedJsonString(jsonObject, "today", fragment.arguments, "ToDay");
						ViewUtils.putTrimmedJsonString(jsonObject, "mpointtotal", fragment.arguments, "MPointTotal");
						ViewUtils.putTrimmedJsonString(jsonObject, "mpointbuy", fragment.arguments, "MPointBuy");
						ViewUtils.putTrimmedJsonString(jsonObject, "mpointuse", fragment.arguments, "MPointUse");
					}
                }
                
                return rss.length();
        	}
        } else {
        	ViewUtils.showTrimmedJsonToast(json, "errmsg", fragment.activity, Toast.LENGTH_LONG);
        	return -1;
        }
        
        return 0;
    }
	
	/**
	 * Same reply handling as fetchPointList, but sends only the appendInfoAndSuffixToString
	 * prefix; returns 1 when a row exists, 0 when none, and -1 on a server error.
	 */
	public static int fetchPointTotal(PointListFragment fragment) throws JSONException {
		StringBuilder param = new StringBuilder();
		String params = ViewUtils.appendInfoAndSuffixToString(fragment.helper, param, "|:|");
		
		JSONObject json = ApiClient.fetchJsonObject(ApiClient.buildMobileUri(fragment.activity, "isp_MPointUseTotal", params));
		
		if (ViewUtils.jsonValueMatches(json, "errcode", "0")) {
			JSONArray rss = ApiClient.extractRssArray(json);
			
			if (rss != null && rss.length() != 0) {
				ViewUtils.putTrimmedJsonString(rss.getJSONObject(0), "mpointtotal", fragment.arguments, "MPointTotal");
				return 1;
			}
		} else {
			ViewUtils.showTrimmedJsonToast(json, "errmsg", fragment.activity, Toast.LENGTH_LONG);
			return -1;
		}
		
		return 0;
	}
	
    public void refresh() {
    	// Whatever the fields hold, typed or picked, becomes the requested range.
    	ViewUtils.storeEditTextValue(fromDayEdit, arguments, "FromDay");
    	ViewUtils.storeEditTextValue(toDayEdit, arguments, "ToDay");
    	
		// Clear existing response before requesting a new list.
		pointList.setAdapter(null);
		adapter.items.clear();
		adapter.notifyDataSetChanged();
    	
		fetchTask = new Runnable() {
			public void run() {
				int result = 0;
				
				try {
					result = fetchPointList(PointListFragment.this);
				} catch (Exception e) {
					// An exception takes the same handler path as a server error, through arg1 -1
					// in the list branch.
					Message message = Message.obtain();
					message.arg1 = -1;
					message.arg2 = 0;
					message.obj = e.getMessage();
					handler.sendMessage(message);
					return;
				}
				
				Message message = Message.obtain();
				message.arg1 = result;
				message.arg2 = 0;
				handler.sendMessage(message);
			}
		};
		// The progress dialog shown here is dismissed by ListHandler when the reply arrives.
		new Thread(null, fetchTask, "viewPointList_Background").start();
		UiUtils.showProgress(activity);
    }
    
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View view = inflater.inflate(R.layout.mp_mpointlistfragment, container, false);
		
    	activity = (AppCompatActivity)getActivity();
    	helper = new PrefsStore(activity.getApplicationContext());
    	
    	// Clears the shared progress reference that onResume checks before refreshing.
    	UiUtils.progressDialog = null;
    	
    	fromDayEdit = (EditText)view.findViewById(R.id.edittext_MPointListFragment_FromDay);
		fromDayButton = (ImageButton)view.findViewById(R.id.imagebutton_MPointListFragment_FromDay);
		toDayEdit = (EditText)view.findViewById(R.id.edittext_MPointListFragment_ToDay);
		toDayButton = (ImageButton)view.findViewById(R.id.imagebutton_MPointListFragment_ToDay);
		searchButton = (ImageButton)view.findViewById(R.id.imagebutton_MPointListFragment_Search);
		
		fromDayButton.setOnClickListener(clickListener);
		toDayButton.setOnClickListener(clickListener);
		searchButton.setOnClickListener(clickListener);
		
		totalPointText = (TextView)view.findViewById(R.id.textview_MPointListFragment_Point);
		buyPointText = (TextView)view.findViewById(R.id.textview_MPointListFragment_BuyPoint);
		usePointText = (TextView)view.findViewById(R.id.textview_MPointListFragment_UsePoint);
		
		adapter = new PointListAdapter(activity);
		pointList = (ListView)view.findViewById(R.id.pointlist);
		
		// A blank footer is added on each view creation, before any adapter is set.
		View footerView = getActivity().getLayoutInflater().inflate(R.layout.co_listfooterblank, null);
		pointList.addFooterView(footerView);
		
		return view;
    }
	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        arguments = getArguments();
    }
    
	@Override
	public void onDetach() {
	    super.onDetach();
	}
	
	@Override
	public void onResume() {
		// Refresh runs only when UiUtils reports no progress dialog.
		if (UiUtils.isProgressNull()) {
			refresh();
		}
		
		super.onResume();
	}
}
