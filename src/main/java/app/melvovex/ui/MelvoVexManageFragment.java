/*
 * Shows a list of money entries for a chosen date range, with income, expense and benefit totals,
 * and opens a detail screen when a row is tapped. Each search or resume clears the list and runs
 * loadMoneyList on a background thread. That thread fills the adapter's rows and copies the totals
 * and range from the first returned element into mArgs. It then posts the row count, or -1 on
 * failure, to MessageHandler, which reattaches the adapter on the main thread and writes the
 * totals and dates to the views. Both date fields are static, so the static date-picker listeners
 * can write the picked date straight into them.
 */
package app.melvovex.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.melvovex.MelvoVexDetail;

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

public class MelvoVexManageFragment extends Fragment {
	
	public Bundle mArgs = new Bundle();
	public Runnable viewData;
	public AppCompatActivity activity;
	public static EditText mFromDayEditTxt,mToDayEditTxt;
	public ImageButton mFromDayButton,mToDayButton,mSearchButton;
	public PrefsStore pref = null;
	public ListView mListView;
	public MelvoVexAdapter adapter;
	
	/**
	 * Receives the background load's result on the main thread; msg.arg1 is the row count, 0 for
	 * no rows, or -1 for a failed call.
	 */
	public final MessageHandler messageHandler = new MessageHandler(this);
	public TextView mPlusTxt, mMinusTxt, mEqualTxt;
	
	/**
	 * Holds the fragment only weakly, so a message that arrives after the fragment is gone is
	 * dropped.
	 */
	public static class MessageHandler extends Handler {
		public final WeakReference<MelvoVexManageFragment> fragmentRef;
		public MessageHandler(MelvoVexManageFragment fragment) {
			fragmentRef = new WeakReference<MelvoVexManageFragment>(fragment);
		}
		
		@Override
		public void handleMessage(Message msg) {
			MelvoVexManageFragment fragment = fragmentRef.get();
			if (fragment != null) {
				// Dismisses the progress shown by reloadMoneyList whatever the outcome.
				UiUtils.dismissProgressDelayed();
				if (msg.arg1 > 0) {
					// The adapter is reattached here because reloadMoneyList set the list's
					// adapter to null before starting the load.
					fragment.mListView.setAdapter(fragment.adapter);
					fragment.adapter.notifyDataSetChanged();

					NumberFormat nf = NumberFormat.getNumberInstance();
					// The three totals and FromDay come from the first returned row, stored in
					// mArgs by loadMoneyList.
					fragment.mPlusTxt.setText(nf.format(Float.parseFloat(fragment.mArgs.getString("InAmtSum"))));
					fragment.mMinusTxt.setText(nf.format(Float.parseFloat(fragment.mArgs.getString("OutAmtSum"))));
					fragment.mEqualTxt.setText(nf.format(Float.parseFloat(fragment.mArgs.getString("BenefitSum"))));
					mFromDayEditTxt.setText(fragment.mArgs.getString("FromDay"));
				}
				else {
					// No rows or a failure leaves the list empty; only a failure (-1) shows the
					// toast.
					fragment.adapter.clear();
					if (msg.arg1 < 0){
						Toast.makeText(fragment.activity, R.string.DIALOG_MESSAGE_901, Toast.LENGTH_LONG).show();
					}
					
					// Empty date fields default to the first day of this month and today
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
					String strToday = ViewUtils.formatCurrentDate(dateFormat);
					
					if(ViewUtils.editTextMatches(mFromDayEditTxt, ""))
					{
						// The first 8 characters of "yyyy-MM-dd" are "yyyy-MM-", so adding "01"
						// gives the first day of the current month.
						String monthPrefix = strToday.substring(0, 8); 
						
						fragment.mArgs.putString("FromDay", monthPrefix + "01");
						
						mFromDayEditTxt.setText(fragment.mArgs.getString("FromDay"));
					}
	
					// A to-day the user already entered is kept, and the return also skips the
					// shared setText below.
					if(!ViewUtils.editTextMatches(mToDayEditTxt, ""))
					{
						return;
					}
					fragment.mArgs.putString("ToDay", strToday);
				}
				// On success this shows the ToDay sent back by the server; on the empty path it
				// shows today's date.
				mToDayEditTxt.setText(fragment.mArgs.getString("ToDay"));
			}
		} // handleMessage()
		
	};
	
	public View.OnClickListener clickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			v.startAnimation(UiUtils.fadeAnimation);
			
			// Buttons are told apart by view id, and the ids 1 and 2 passed on select the from or
			// to field in showDatePicker.
			if (v.getId() == mFromDayButton.getId() ){
				showDatePicker(MelvoVexManageFragment.this,1);
			}
			else if (v.getId() == mToDayButton.getId() ){
				showDatePicker(MelvoVexManageFragment.this,2);
			}
			else if (v.getId() == mSearchButton.getId() ){
				reloadMoneyList();
			}
		}
	};
	
	/**
	 * Writes the picked date into the static from-day field in the same "yyyy-MM-dd" form that
	 * loadMoneyList sends and the picker parses.
	 */
	public static AppUtil.DateSetListener fromDayListener = new AppUtil.DateSetListener() {
		@Override
		@SuppressLint("SimpleDateFormat")
		public void onDateSet(AppUtil datePicker, Calendar date) {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			mFromDayEditTxt.setText(dateFormat.format(date.getTime()));
		}
	};

	public static AppUtil.DateSetListener toDayListener = new AppUtil.DateSetListener() {
		@Override
		@SuppressLint("SimpleDateFormat")
		public void onDateSet(AppUtil datePicker, Calendar date) {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			mToDayEditTxt.setText(dateFormat.format(date.getTime()));
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);				
		// Replaces the empty default Bundle, so the fragment must be created with arguments;
		// MenuColor and the totals are read from and written to this Bundle.
		mArgs = getArguments();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.cb_carbookmanagefragment, container, false);
		
		activity = (AppCompatActivity) getActivity();
		pref = new PrefsStore(activity.getApplicationContext());
		
		mFromDayEditTxt = (EditText) v.findViewById(R.id.edittext_MelvoVexManageFragment_FromDay);
		mFromDayButton = (ImageButton) v.findViewById(R.id.imagebutton_MelvoVexManageFragment_FromDay);
		mToDayEditTxt = (EditText) v.findViewById(R.id.edittext_MelvoVexManageFragment_ToDay);
		mToDayButton = (ImageButton) v.findViewById(R.id.imagebutton_MelvoVexManageFragment_ToDay);
		mSearchButton = (ImageButton) v.findViewById(R.id.imagebutton_MelvoVexManageFragment_Search);
		mFromDayButton.setOnClickListener(clickListener);
		mToDayButton.setOnClickListener(clickListener);
		mSearchButton.setOnClickListener(clickListener);
		
		mPlusTxt = (TextView) v.findViewById(R.id.textview_MelvoVexManageFragment_Plus);
		mMinusTxt = (TextView) v.findViewById(R.id.textview_MelvoVexManageFragment_Minus);
		mEqualTxt = (TextView) v.findViewById(R.id.textview_MelvoVexManageFragment_Equal);
		
		adapter = new MelvoVexAdapter(activity);
		mListView = (ListView) v.findViewById(R.id.moneylist);
        // The blank footer adds a list row beyond the data rows, which the click handler below has
        // to skip.
        View footerView = getActivity().getLayoutInflater().inflate(R.layout.co_listfooterblank, null);
        mListView.addFooterView(footerView);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Positions at or past the row count belong to the footer, so they open nothing.
                if (position >= adapter.rows.size()) {
                    return;
                }
                Bundle bundle = new Bundle();
                UiUtils.copyMenuArgs(bundle, mArgs);
                bundle.putString("BookSeq",adapter.rows.get(position).seq);
                Intent intent = new Intent(activity, MelvoVexDetail.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
		return v;
	}

	@Override
	public void onResume() {
		// Reloading on every resume also refreshes the list after returning from the detail
		// screen.
		reloadMoneyList();
		super.onResume();
	}

	/**
	 * Builds the request from stored prefs and both date fields, calls the isp_BookManageList
	 * service and appends one row per returned element. It returns the number of rows added, 0
	 * when the call succeeds with no data, or -1 when errcode is not "0" (after a toast of
	 * errmsg). JSON errors are thrown to the caller.
	 */
	public static int loadMoneyList(MelvoVexManageFragment fragment) throws JSONException {
		int result = 0;

		// Request parameters are joined with the "|:|" separator
		StringBuilder param = new StringBuilder();
		ViewUtils.appendInfoAndSuffix(fragment.pref, param, "|:|");
		param.append(mFromDayEditTxt.getText().toString()).append("|:|");
		// ViewUtils adds the to-day field, and its return value is the full parameter string.
		final String params = ViewUtils.appendEditTextValue(mToDayEditTxt, param, "|:|");

		final java.net.URI url = ApiClient.buildMobileUri(fragment.activity, "isp_BookManageList", params);
		final JSONObject response = ApiClient.fetchJsonObject(url);

		if (ViewUtils.jsonValueMatches(response, "errcode", "0")) {
			final JSONArray moneyList = ApiClient.extractRssArray(response);
			if (moneyList != null && moneyList.length() != 0) {
				for (int i = 0; i < moneyList.length(); i++) {
					final JSONObject moneyElement = moneyList.getJSONObject(i);

					MelvoVexAdapter.MelvoVexRow row = fragment.adapter.new MelvoVexRow();
					row.seq = moneyElement.getString("bookseq").trim();
					row.moneySeq = moneyElement.getString("moneyseq").trim();
					row.regiDay = moneyElement.getString("regiday").trim();
					row.moneyGbn = moneyElement.getString("moneygbn").trim();
					row.inAmt = moneyElement.getString("inamt").trim();
					row.outAmt = moneyElement.getString("outamt").trim();
					row.remark = moneyElement.getString("remark").trim();
					fragment.adapter.rows.add(row);

					// Totals and the range are read from the first element only, so they must be
					// the same on every element.
					if (i == 0) {
						ViewUtils.putTrimmedJsonString(moneyElement, "inamtsum", fragment.mArgs, "InAmtSum");
						ViewUtils.putTrimmedJsonString(moneyElement, "outamtsum", fragment.mArgs, "OutAmtSum");
						ViewUtils.putTrimmedJsonString(moneyElement, "benefitsum", fragment.mArgs, "BenefitSum");
						ViewUtils.putTrimmedJsonString(moneyElement, "fromday", fragment.mArgs, "FromDay");
						ViewUtils.putTrimmedJsonString(moneyElement, "today", fragment.mArgs, "ToDay");
					}
				}
				// Reached only with at least one element, so a successful empty result keeps
				// result at 0.
				result = moneyList.length();
			}
		} else {
			ViewUtils.showTrimmedJsonToast(response, "errmsg", fragment.activity, Toast.LENGTH_LONG);
			result = -1;
		}

		return result;
	}
    
	public void reloadMoneyList() {
		// Clearing before the thread starts stops the list from showing stale rows while the load
		// runs.
		mListView.setAdapter(null);
		adapter.clear();
        this.viewData = new Runnable() {
            @Override
            public void run() {
                int size = 0;

                // Any exception, including network and JSON errors, becomes arg1 = -1 so the
                // handler shows the failure toast.
                try{
                    size = loadMoneyList(MelvoVexManageFragment.this);
                } catch (Exception e) {
                    Message msg = Message.obtain();
                    msg.arg1 = -1;
                    msg.obj = e.getMessage();
                    messageHandler.sendMessage(msg);
                    return;
                }
                Message msg = Message.obtain();
                msg.arg1 = size;
                messageHandler.sendMessage(msg);
            } // run()
        };
        // Progress is shown after the thread starts and is dismissed by MessageHandler when the
        // result arrives.
        Thread thread = new Thread(null, this.viewData, "viewMoneyList_Background");
        thread.start();
        UiUtils.showProgress(activity);
	}

	/**
	 * Ids 1 (From) and 2 (To) must match the cases in DatePickerFragment.onCreateDialog; other ids do nothing.
	 */
	public static void showDatePicker(MelvoVexManageFragment fragment, int id) {
		EditText editText = null;
		switch(id){
			case 1: editText = mFromDayEditTxt; break;
			case 2: editText = mToDayEditTxt; break;
			default : return;
		}
		// The field's current text becomes the picker's starting date, and MenuColor from the
		// arguments styles the dialog.
		DatePickerFragment.newInstance(id,
			editText.getText().toString(), fragment.mArgs.getString("MenuColor")).show(
			fragment.getFragmentManager(), "dialog");
	}
	
	@Override
	public void onDetach() { 
	    super.onDetach();
	}
	
	public static class DatePickerFragment extends DialogFragment
	{
		public static DatePickerFragment newInstance(int id, String date, String color) 
		{
			DatePickerFragment fragment = new DatePickerFragment();
			Bundle args = new Bundle();
			args.putInt("id", id);
			args.putString("day", date);
			args.putString("color", color);
			fragment.setArguments(args);
			return fragment;
		}
		
		@Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) 
		{
	        int id = getArguments().getInt("id");
	        String date = getArguments().getString("day");
	        String color = getArguments().getString("color");
	        Calendar calendar = Calendar.getInstance();
	    	// The field should hold "yyyy-MM-dd": indexes 0-4 are the year, 5-7 the month, and 8
	    	// onward the day; otherwise the picker starts at today. The month is lowered by 1
	    	// because Calendar months start at 0.
	    	try {
	    		calendar.set(Integer.valueOf(date.substring(0,4)),Integer.valueOf(date.substring(5,7)) - 1,Integer.valueOf(date.substring(8)));
	    	} catch (RuntimeException e) {
	    		calendar = Calendar.getInstance();
	    	}
	    	switch(id)
	    	{
	    	// The listener chosen by id decides which date field the picked date is written to.
	    	case 1: return new DatePickerDialog(getActivity(), fromDayListener, calendar, color); 
	        case 2: return new DatePickerDialog(getActivity(), toDayListener, calendar, color); 
	        // Any id other than 1 or 2 yields no dialog.
	        default: return null;
	    	}
	    }

	    @Override
	    public void onStop(){
	       super.onStop();

	    }
	}

}
