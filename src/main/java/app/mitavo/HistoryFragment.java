/*
 * Shows history rows for one member between a from-day and a to-day. search copies the two date
 * fields into the arguments bundle, empties the list, shows a progress dialog and runs loadHistory
 * on a new thread. loadHistory calls the isp_GoodUseHistory_Q procedure, appends rows to the
 * adapter and returns a count that UiHandler receives in msg.arg1. UiHandler then either
 * reattaches the adapter and shows the range taken from the first row, or defaults empty date
 * fields to the current month and toasts on error. The date fields are static so the static
 * date-picker listeners and showDayDialog can reach them.
 */
package app.mitavo;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.json.ViewUtils;
import app.net2.ApiClient;
import app.ui.UiUtils;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import datepicker.AppUtil;
import datepicker.DatePickerDialog;

import com.syvanor.mcarman.R;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryFragment extends Fragment
{
	/**
	 * Static, so every instance shares it; onCreateView sets it, and onDestroyView clears it only
	 * while it still belongs to this fragment's view.
	 */
	public static EditText fromDayField;
	public ImageButton fromDayButton;
	public static EditText toDayField;
	public ImageButton toDayButton;
	public ImageButton searchButton;
	public LinearLayout titleLayout;
	public TextView titleView;
	public ListView listView;
	public HistoryAdapter adapter;
	public AppCompatActivity activity;
	public Runnable loadTask;
	
	public Bundle arguments = new Bundle();
	
	/**
	 * A Handler built without a Looper binds to the thread that constructs the fragment, and
	 * handleMessage runs there.
	 */
	public final UiHandler handler = new UiHandler(this);

	public static class UiHandler extends Handler
	{
		/**
		 * Weak, so a message still queued after the fragment is gone does not keep it alive; a
		 * cleared reference drops the message.
		 */
		public final WeakReference<HistoryFragment> host;
		
		public UiHandler(HistoryFragment fragment)
		{
			this.host = new WeakReference<HistoryFragment>(fragment);
		}
		
		@Override
		public void handleMessage(Message msg)
		{
			final HistoryFragment fragment = this.host.get();
			
			if (fragment != null)
			{
				// The progress dialog is dismissed before the view check so it goes away even when
				// the result is dropped.
				UiUtils.dismissProgressDelayed();
				if (fragment.getView() == null) // view destroyed; the static fields may belong to another view
				{
					return;
				}
				// msg.arg1 is the loadHistory result: a row count above 0, 0 for no rows, or -1
				// for a server error or exception.
				if (msg.arg1 <= 0) // no items loaded
				{
					fragment.adapter.items.clear();
					fragment.adapter.notifyDataSetChanged();
					
					SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
					String today = ViewUtils.formatCurrentDate(dayFormat);
					
					if (ViewUtils.editTextMatches(fromDayField, ""))
					{
						// today is yyyy-MM-dd, so its first eight characters keep the year, the
						// month and the dash, and appending 01 gives the first day of the current
						// month.
						fragment.arguments.putString("FromDay", today.substring(0, 8) + "01");
						fromDayField.setText(fragment.arguments.getString("FromDay"));
					}
					
					if (ViewUtils.editTextMatches(toDayField, ""))
					{
						fragment.arguments.putString("ToDay", today);
						toDayField.setText(fragment.arguments.getString("ToDay"));
					}
					
					if (msg.arg1 < 0) // error loading items
					{
						Toast.makeText(fragment.activity, R.string.DIALOG_MESSAGE_901, Toast.LENGTH_LONG).show();
					}
				}
				else // items loaded successfully
				{
					// search detached the adapter with setAdapter(null), so it is attached again
					// here.
					fragment.listView.setAdapter(fragment.adapter);
					fragment.adapter.notifyDataSetChanged();
					// These show FromDay and ToDay as loadHistory overwrote them from the first
					// row.
					fromDayField.setText(fragment.arguments.getString("FromDay"));
					toDayField.setText(fragment.arguments.getString("ToDay"));
				}
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		arguments = getArguments();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View Layout = inflater.inflate(R.layout.sm_mykbhistoryfragment, container, false);
		this.activity = (AppCompatActivity)this.getActivity();
		
		activity.getApplicationContext().getSharedPreferences("MCarManPref", Context.MODE_PRIVATE).edit();
		// Clears the shared progress dialog reference, which onResume checks through
		// isProgressNull before starting a search.
		UiUtils.progressDialog = null;
		
		fromDayField = (EditText)Layout.findViewById(R.id.edittext_MyKBHistoryFragment_FromDay);
		fromDayButton = (ImageButton)Layout.findViewById(R.id.imagebutton_MyKBHistoryFragment_FromDay);
		toDayField = (EditText)Layout.findViewById(R.id.edittext_MyKBHistoryFragment_ToDay);
		toDayButton = (ImageButton)Layout.findViewById(R.id.imagebutton_MyKBHistoryFragment_ToDay);
		searchButton = (ImageButton)Layout.findViewById(R.id.imagebutton_MyKBHistoryFragment_Search);
		titleLayout = (LinearLayout)Layout.findViewById(R.id.linearlayout_MyKBHistoryFragment_Title);
		titleView = (TextView)Layout.findViewById(R.id.textview_MyKBHistoryFragment_Title);
		
		// MenuColor must be a colour string that Color.parseColor accepts.
		titleLayout.setBackgroundColor(Color.parseColor(arguments.getString("MenuColor")));		
		fromDayButton.setOnClickListener(clickListener);
		toDayButton.setOnClickListener(clickListener);
		searchButton.setOnClickListener(clickListener);
		
		// The adapter is attached to the list only once UiHandler receives a positive count.
		adapter = new HistoryAdapter(activity);
		listView = (ListView)Layout.findViewById(R.id.gooduselist);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) { }
		});
		
		titleView.setText(arguments.getString("ToTitle"));
		return Layout;
	}
	@Override
	public void onDestroyView()
	{
		View root = getView();
		if (root != null && fromDayField == root.findViewById(R.id.edittext_MyKBHistoryFragment_FromDay))
		{
			fromDayField = null;
		}
		if (root != null && toDayField == root.findViewById(R.id.edittext_MyKBHistoryFragment_ToDay))
		{
			toDayField = null;
		}
		super.onDestroyView();
	}
	
	@Override
	public void onDetach()
	{
		super.onDetach();
	}
	
	public void search()
	{
		// The typed dates go into arguments first because loadHistory reads them from there, not
		// from the fields.
		ViewUtils.storeEditTextValue(fromDayField, arguments, "FromDay");
		ViewUtils.storeEditTextValue(toDayField, arguments, "ToDay");
		
		// The list is detached and emptied so rows from an earlier search do not show while
		// loading.
		listView.setAdapter(null);
		adapter.items.clear();
		adapter.notifyDataSetChanged();
		
		loadTask = new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// Runs on the worker thread; an exception sends -1 instead, with its message
					// in msg.obj.
					int result = loadHistory(HistoryFragment.this);
					
					Message msg = Message.obtain();
					msg.arg1 = result;
					msg.arg2 = 0;
					handler.sendMessage(msg);
				}
				catch (Exception e)
				{
					Message msg = Message.obtain();
					msg.arg1 = -1;
					msg.arg2 = 0;
					msg.obj = e.getMessage();
					handler.sendMessage(msg);
				}
			}
		};
		
		Thread thread = new Thread(null, loadTask, "viewGoodUseList_Background");
		thread.start();
		// The progress dialog is shown after the thread starts, and UiHandler dismisses it when
		// the result arrives.
		UiUtils.showProgress(activity);
	}
	
	/**
	 * Static and given the fragment explicitly: it reads the dates and ToMobileIdx from arguments,
	 * adds rows to fragment.adapter.items and returns how many rows the reply had.
	 */
	public static int loadHistory(HistoryFragment fragment) throws JSONException
	{
		StringBuilder ArgsBuilder = new StringBuilder();
		
		ViewUtils.appendBundleString(fragment.arguments, "ToMobileIdx", ArgsBuilder, "|:|");
		String fromDay = fragment.arguments.getString("FromDay");
		// A missing day is sent as an empty field, which keeps the |:| positions fixed.
		ArgsBuilder.append(fromDay != null ? fromDay : "")
		.append("|:|");
		String toDay = fragment.arguments.getString("ToDay");
		String args = ViewUtils.appendTwoAndGet(ArgsBuilder, toDay != null ? toDay : "", "|:|");
		
		final java.net.URI Url = ApiClient.buildMobileUri(fragment.activity, "isp_GoodUseHistory_Q", args);
		JSONObject JsonRoot = ApiClient.fetchJsonObject(Url);
		
		// Any errcode but 0 shows errmsg as a toast and returns -1, which UiHandler treats as an
		// error.
		if (!ViewUtils.jsonValueMatches(JsonRoot, "errcode", "0"))
		{
			ViewUtils.showTrimmedJsonToast(JsonRoot, "errmsg", fragment.activity, Toast.LENGTH_LONG);
			return -1;
		}
		
		JSONArray content = ApiClient.extractRssArray(JsonRoot);
		
		// No rows returns 0, so UiHandler clears the list and fills any empty date field with a
		// default.
		if (content == null || content.length() == 0)
		{
			return 0;
		}
		
		for (int i = 0; i < content.length(); ++i)
		{
			JSONObject Node = content.getJSONObject(i);
			// HistoryItem is an inner class, so it is created through the adapter instance.
			HistoryAdapter.HistoryItem item = fragment.adapter.new HistoryItem();
			item.date = ViewUtils.getTrimmedJsonValue(Node, "gooduseid", "itemday");
			item.itemName = Node.getString("itemname").trim();
			// Kept as a string; HistoryAdapter parses it as an int when the row is shown.
			item.quantity = Node.getString("newqty").trim();
			item.remark = Node.getString("remark").trim();
			
			fragment.adapter.items.add(item);
			
			// the first row carries the effective date range
			if (i == 0)
			{
				ViewUtils.putTrimmedJsonString(Node, "fromday", fragment.arguments, "FromDay");
				ViewUtils.putTrimmedJsonString(Node, "today", fragment.arguments, "ToDay");
			}
		}
		
		return content.length();
	}
	
	@Override
	public void onResume()
	{
		// A search starts only when isProgressNull is true, so a resume while the shared progress
		// dialog is set does not start another load.
		if (UiUtils.isProgressNull())
		{
			search();
		}
		
		super.onResume();
	}
	
	public View.OnClickListener clickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (v.getId() == fromDayButton.getId())
			{
				// The id, 1 for the from-day and 2 for the to-day, selects both the field that is
				// read and the picker listener.
				HistoryFragment.showDayDialog(HistoryFragment.this, 1);
			}
			else if (v.getId() == toDayButton.getId())
			{
				HistoryFragment.showDayDialog(HistoryFragment.this, 2);
			}
			else if (v.getId() == searchButton.getId())
			{
				HistoryFragment.this.search();
			}
		}
	};
	
	/**
	 * Takes its id, day and colour from the arguments bundle that newInstance sets, rather than
	 * from fields.
	 */
	public static class DayPickerDialog extends DialogFragment
	{
		public static DayPickerDialog newInstance(int id, String day, String color)
		{
			DayPickerDialog dialog = new DayPickerDialog();
			Bundle args = new Bundle();
			
			args.putInt("id", id);
			args.putString("day", day);
			args.putString("color", color);
			dialog.setArguments(args);
			
			return dialog;
		}
		
		@Override
		public void onStop()
		{
			super.onStop();
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			int id = getArguments().getInt("id");
			String day = getArguments().getString("day");
			String color = getArguments().getString("color");
			
			Calendar cal = Calendar.getInstance();
			// day must be yyyy-MM-dd: characters 0 to 4 give the year, 5 to 7 the month, and 8
			// onward the day. The month is lowered by one because Calendar months start at 0, so
			// 09 becomes 8. A shorter string, such as an empty field, throws
			// StringIndexOutOfBoundsException.
			cal.set(Integer.valueOf(day.substring(0, 4)),
					Integer.valueOf(day.substring(5, 7)) - 1,
					Integer.valueOf(day.substring(8)));
			
			switch (id)
			{
				case 1:
					return new DatePickerDialog(getActivity(), fromDayPicker, cal, color);
					
				case 2:
					return new DatePickerDialog(getActivity(), toDayPicker, cal, color);
					
				// Ids other than 1 and 2 create no dialog.
				default:
					return null;
			}
		}
	}
	
	/**
	 * Opens the picker preset to the current text of the chosen field; an unknown id returns
	 * without showing anything.
	 */
	public static void showDayDialog(HistoryFragment fragment, int id)
	{
		EditText field;
		
		switch (id)
		{
			case 1:
				field = fromDayField;
				break;
				
			case 2:
				field = toDayField;
				break;
				
			default:
				return;
		}
		
		DayPickerDialog newFragment = DayPickerDialog.newInstance(id, field.getText().toString(), fragment.arguments.getString("MenuColor"));
		newFragment.show(fragment.getFragmentManager(), "dialog");
	}
	
	/**
	 * This static listener writes into the static fromDayField, so the picked date lands in
	 * whichever view set that field last.
	 */
	@SuppressLint("SimpleDateFormat")
	public static AppUtil.DateSetListener fromDayPicker = new AppUtil.DateSetListener()
	{
		@Override
		public void onDateSet(AppUtil view, Calendar calendar)
		{
			// Formats with the same yyyy-MM-dd pattern that DayPickerDialog parses, so the field
			// can be reopened in the picker.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			fromDayField.setText(sdf.format(calendar.getTime()));
		}
	};
	
	@SuppressLint("SimpleDateFormat")
	public static AppUtil.DateSetListener toDayPicker = new AppUtil.DateSetListener()
	{
		@Override
		public void onDateSet(AppUtil view, Calendar calendar)
		{
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			// Same as fromDayPicker, but for toDayField.
			toDayField.setText(sdf.format(calendar.getTime()));
		}
	};

}
