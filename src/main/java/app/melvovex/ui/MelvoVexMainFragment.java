/*
 * Shows the car list for a date range and routes its buttons and rows to other screens. reloadList
 * copies the two date fields into the shared params bundle and starts a worker thread that calls
 * viewCarList to fill the adapter from the isp_BookCarList API; the worker posts the row count, or
 * -1 on error, to MainHandler, which rebinds or clears the list on the main thread. params holds
 * the range, sort, menu color, the CustGbn chosen by a row button and the menu arguments copied
 * into each Intent the fragment starts. The date fields are static so the static date-picker
 * listeners can write into them.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.melvovex.MelvoVexDetail;
import com.syvanor.mcarman.melvovex.MelvoVexMain;
import com.syvanor.mcarman.melvovex.MelvoVexManage;
import com.syvanor.mcarman.melvovex.MelvoVexRegi;
import com.syvanor.mcarman.melvovex.CarCustomerInput;
import com.syvanor.mcarman.melvovex.CarCustomerMain;
import com.syvanor.mcarman.melvovex.CarCustomerView;

import app.json.ViewUtils;
import app.net2.ApiClient;
import app.ui.PrefsStore;
import app.ui.UiUtils;

import datepicker.AppUtil;
import datepicker.DatePickerDialog;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MelvoVexMainFragment extends Fragment {

	public androidx.appcompat.app.AppCompatActivity activity;
	public ListView listView;

	/**
	 * Static so the static fromDayListener and toDayListener can reach it; it refers to the field
	 * in the most recently created fragment view.
	 */
	public static EditText fromDayEdit;
	public ImageButton fromDayButton;
	public static EditText toDayEdit;
	public ImageButton toDayButton;
	public ImageButton searchButton;
	public Button customerButton;
	public Button manageButton;

	/**
	 * Rebuilt on each reloadList and run on its own thread, not on the main thread.
	 */
	public Runnable loadTask;
	/**
	 * Replaced by the fragment arguments in onCreate; read and written by the loader, the handler,
	 * the date picker and the navigation code.
	 */
	public Bundle params = new Bundle();

	public PrefsStore localStore = null;

	/**
	 * Holds the fragment weakly, so a message delivered after the fragment has been collected is
	 * dropped.
	 */
	public static class MainHandler extends Handler {

		public final WeakReference<MelvoVexMainFragment> fragmentRef;

		public MainHandler( MelvoVexMainFragment fragment ) {
			fragmentRef = new WeakReference<MelvoVexMainFragment>( fragment );
		}

		@Override
		public void handleMessage( Message msg ) {
			final MelvoVexMainFragment fragment = this.fragmentRef.get();
			if( fragment != null ) {

				String today = new SimpleDateFormat ("yyyy-MM-dd").format(Calendar.getInstance().getTime());

				try {
					UiUtils.dismissProgressDelayed();
				}
				finally {
				}

				// arg1 is the result of viewCarList: a positive count rebinds the adapter and
				// shows the dates taken from the first row; 0 clears the list; -1 clears it and
				// also shows the error toast.
				if( msg.arg1 > 0 ) {
					// Reattaches the adapter that reloadList detached before loading.
					fragment.listView.setAdapter( fragment.adapter );
					fragment.adapter.notifyDataSetChanged();

					fromDayEdit.setText( fragment.params.getString("FromDay") );
					toDayEdit.setText( fragment.params.getString("ToDay") );
				}
				else {
					fragment.adapter.items.clear();
					fragment.adapter.notifyDataSetChanged();

					if( msg.arg1 < 0 )
						Toast.makeText( fragment.activity, R.string.DIALOG_MESSAGE_901, Toast.LENGTH_LONG ).show();

					// empty date fields default to the first day of this month and today
					if( ViewUtils.editTextMatches(fromDayEdit, "") ) {
						// today is in yyyy-MM-dd form, so its first eight characters keep the
						// year, month and both hyphens, and appending 01 gives the first day of
						// the month.
						fragment.params.putString( "FromDay", today.substring(0,8)+"01" );
						fromDayEdit.setText( fragment.params.getString("FromDay") );
					}
					if( ViewUtils.editTextMatches(toDayEdit, "") ) {
						fragment.params.putString( "ToDay", today );
						toDayEdit.setText( fragment.params.getString("ToDay") );
					}
				}
			}
		}
	};

	public final MainHandler handler = new MainHandler( this );

	/**
	 * Dispatches by comparing view ids, so it relies on onCreateView having assigned all five
	 * button fields before any click.
	 */
	public View.OnClickListener buttonClickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			v.startAnimation( UiUtils.fadeAnimation );

			if( v.getId() == fromDayButton.getId() ) {
				// 1 and 2 select the from and to fields in both showDatePicker and
				// DatePickerDialogFragment.
				showDatePicker( 1 );
			}
			else if( v.getId() == toDayButton.getId() ) {
				showDatePicker( 2 );
			}
			else if( v.getId() == searchButton.getId() ) {
				reloadList();
			}
			else if( v.getId() == customerButton.getId() ) {
				Bundle menuArgs = new Bundle();

				UiUtils.copyMenuArgs( menuArgs, params );

				Intent intent = null;

				intent = new Intent( activity, CarCustomerMain.class );

				intent.putExtras( menuArgs );
				startActivity( intent );
			}
			else if( v.getId() == manageButton.getId() ) {
				Bundle menuArgs = new Bundle();

				UiUtils.copyMenuArgs( menuArgs, params );

				Intent intent = null;

				intent = new Intent( activity, MelvoVexManage.class );

				intent.putExtras( menuArgs );
				startActivity( intent );
			}
		}
	};
	
	

	public MelvoVexCarAdapter.OnRowButtonListener rowClickListener = new MelvoVexCarAdapter.OnRowButtonListener(){

		@Override
		public void onButtonClick(View v) {
			// The tag is the position set by MelvoVexCarAdapter.getView on each bind.
			int position = (Integer) v.getTag();
			if( v.getId() == R.id.button_carbookrow_custbuy ) {
				// CustGbn is kept in params so openCustomerInput and openCustomerView can tell
				// which button was used. A customer sequence of exactly "0" opens the input
				// screen; any other value opens the view screen for that customer.
				params.putString( "CustGbn", "매입" );
				if( adapter.getRow(position).buyCustSeq.matches("0") )
					openCustomerInput( position );
				else
					openCustomerView( position );
			}
			else if( v.getId() == R.id.button_carbookrow_custsale ) {
				params.putString( "CustGbn", "판매" );
				if( adapter.getRow(position).saleCustSeq.matches("0") )
					openCustomerInput( position );
				else
					openCustomerView( position );
			}
		}
	};

	/**
	 * Touches views and shows the progress dialog, so it runs on the main thread; only the network
	 * load runs on the separate thread.
	 */
	public void reloadList() {
		// The dates are copied into params first because viewCarList reads them from there on the
		// worker thread.
		ViewUtils.storeEditTextValue( fromDayEdit, params, "FromDay" );
		ViewUtils.storeEditTextValue( toDayEdit, params, "ToDay" );

		// The adapter is detached and emptied before loading, so viewCarList appends to an empty
		// list and MainHandler attaches it again afterwards.
		listView.setAdapter( null );

		adapter.items.clear();
		adapter.notifyDataSetChanged();

		loadTask = new Runnable() {

			@Override
			public void run() {
				Message msg = null;

				// Any exception, including a JSONException from a missing field, becomes arg1 = -1
				// with its message in obj.
				try {
					int count = viewCarList();
					
					msg = Message.obtain();
					msg.arg1 = count;
					handler.sendMessage( msg );
				}
				catch( Exception e ) {
					msg = Message.obtain();
					msg.arg1 = -1;
					msg.obj = e.getMessage();
					handler.sendMessage( msg );
				}
			}
		};

		Thread thr = new Thread( null, loadTask, "viewCarList_Background" );
		thr.start();

		UiUtils.showProgress( activity );
	}

	/**
	 * Runs on the worker thread. Returns the number of rows appended to adapter.items, 0 when the
	 * response array is null or empty, or -1 when errcode is not "0".
	 */
	public int viewCarList() throws JSONException {
		int count = 0;

		// request fields are joined with the "|:|" separator
		StringBuilder query = new StringBuilder();
		ViewUtils.appendInfoAndSuffix(localStore, query, "|:|"); 
		
		// A missing key adds an empty field, so the query always carries the same number of
		// separators; with both dates set and no Sort, it ends FromDay|:|ToDay|:||:|.
		query = query.append(params.getString("FromDay") != null ? params.getString("FromDay") : "").append("|:|");
		query = query.append(params.getString("ToDay") != null ? params.getString("ToDay") : "").append("|:|");
		query = query.append(params.getString("Sort") != null ? params.getString("Sort") : "").append("|:|");
		
		final JSONObject jsonObj = ApiClient.fetchJsonObject( ApiClient.buildMobileUri( this.activity, "isp_BookCarList", query.toString() ) ); 

		if( ViewUtils.jsonValueMatches(jsonObj, "errcode", "0") ) {
			JSONArray jsonArr = ApiClient.extractRssArray( jsonObj );

			if( jsonArr != null && jsonArr.length() != 0 ) {
				for( int i = 0; i < jsonArr.length(); i++ ) {
					JSONObject jsonRow = jsonArr.getJSONObject( i );

					// Items belong to an adapter instance, hence the qualified new.
					MelvoVexCarAdapter.MelvoVexItem item = adapter.new MelvoVexItem();

					// getString throws JSONException when a key is missing, which aborts the load;
					// MainHandler then gets -1 and clears any rows already added.
					item.bookSeq = jsonRow.getString("bookseq").trim();
					item.carName = jsonRow.getString("carname").trim();
					item.carNo = jsonRow.getString("carno").trim();
					item.demoType = jsonRow.getString("demotype").trim();
					item.carPrice = jsonRow.getString("carprice").trim();
					item.line1 = jsonRow.getString("line1").trim();
					item.inAmount = jsonRow.getString("inamt").trim();
					item.outAmount = jsonRow.getString("outamt").trim();
					item.benefit = jsonRow.getString("benefit").trim();

					item.buyCustSeq = jsonRow.getString("buycustseq").trim();
					item.saleCustSeq = jsonRow.getString("salecustseq").trim();

					item.carImageUrl = jsonRow.getString("carimg").trim();

					adapter.items.add( item );

					// Only the first row's fromday and today replace the range in params, and
					// MainHandler then writes them into the date fields.
					if( i == 0 ) {
						ViewUtils.putTrimmedJsonString( jsonRow, "fromday", params, "FromDay" );
						ViewUtils.putTrimmedJsonString( jsonRow, "today", params, "ToDay" );
					}

					count++;
				}
			}
		}
		else {
			// After this toast, the -1 makes MainHandler clear the list and show its own error
			// toast as well.
			ViewUtils.showTrimmedJsonToast( jsonObj, "errmsg", activity, Toast.LENGTH_LONG );
			return -1; //ERROR STATE
		}

		return count;
	}

	public MelvoVexCarAdapter adapter;
	/**
	 * Writes straight into the static date field; params is updated only when the next reloadList
	 * stores the fields.
	 */
	public static AppUtil.DateSetListener fromDayListener = new AppUtil.DateSetListener() {

        public void onDateSet( AppUtil view, Calendar date ) {
        	@SuppressLint("SimpleDateFormat") SimpleDateFormat fmt = new SimpleDateFormat ("yyyy-MM-dd");

        	fromDayEdit.setText( fmt.format(date.getTime()) );
        }
    };

    public static AppUtil.DateSetListener toDayListener = new AppUtil.DateSetListener() {

        public void onDateSet( AppUtil view, Calendar date ) {
        	@SuppressLint("SimpleDateFormat") SimpleDateFormat fmt = new SimpleDateFormat ("yyyy-MM-dd");

        	toDayEdit.setText( fmt.format(date.getTime()) );
        }
    };

    /**
     * Falls back to today when the field does not hold a yyyy-MM-dd string, which keeps the
     * substring parsing in DatePickerDialogFragment in range; ids other than 1 and 2 do nothing.
     */
    public void showDatePicker( int id ) {
        DatePickerDialogFragment frag = null;

        EditText editText = null;

        switch( id ) {
        case 1:
        	editText = fromDayEdit;
        	break;
        case 2:
        	editText = toDayEdit;
        	break;
        default:
        	return;
        }

        String tmpDatetime = editText.getText().toString(); 
        if( !tmpDatetime.matches("\\d{4}-\\d{2}-\\d{2}") )
        	tmpDatetime = new SimpleDateFormat ("yyyy-MM-dd").format(Calendar.getInstance().getTime());
        frag = DatePickerDialogFragment.newInstance( id, tmpDatetime, params.getString("MenuColor") );
        frag.show( getFragmentManager(), "dialog" );
    }


    /**
     * Opens the customer input screen for the row's booking, passing the CustGbn the row button
     * just stored.
     */
    public void openCustomerInput( int position ) {
		Bundle menuArgs = new Bundle();

		UiUtils.copyMenuArgs( menuArgs, params );
		menuArgs.putString( "BookSeq", adapter.items.get(position).bookSeq );
		menuArgs.putString( "CustGbn", params.getString("CustGbn") );

		Intent intent = null;

		intent = new Intent( activity, CarCustomerInput.class );
		
		intent.putExtras( menuArgs );
		startActivity( intent );
	}

    public void openCustomerView( final int position ) {
		Bundle menuArgs = new Bundle();

		UiUtils.copyMenuArgs( menuArgs, params );
		menuArgs.putString( "BookSeq", adapter.items.get(position).bookSeq );
		menuArgs.putString( "CustGbn", params.getString("CustGbn") );
		// The customer sequence follows CustGbn: the buy button's value takes buyCustSeq, any
		// other value takes saleCustSeq.
		menuArgs.putString( "CustSeq", params.getString("CustGbn").matches("매입") ? adapter.items.get(position).buyCustSeq : adapter.items.get(position).saleCustSeq );

		Intent intent = null;

		intent = new Intent( activity, CarCustomerView.class );

		intent.putExtras( menuArgs );
		startActivity( intent );
	}

	/**
	 * Carries the id, start day and color in its arguments and, when built, picks the static
	 * listener that matches the id.
	 */
	public static class DatePickerDialogFragment extends androidx.fragment.app.DialogFragment {

        public static DatePickerDialogFragment newInstance( int id, String datetime, String color ) {
        	DatePickerDialogFragment dialog = new DatePickerDialogFragment();

            Bundle args = new Bundle();
            args.putInt( "id", id );
            args.putString( "day", datetime );
            args.putString( "color", color );
            dialog.setArguments( args );

            return dialog;
        }

		@Override
        public Dialog onCreateDialog( Bundle savedInstanceState ) {
            int id = this.getArguments().getInt( "id" );
            String day = this.getArguments().getString( "day" );
            String color = this.getArguments().getString( "color" );

            // day is in yyyy-MM-dd form
            Calendar calendar = Calendar.getInstance();
            // Calendar months are zero-based, hence the minus one; substring(8) takes the day
            // after the second hyphen.
            calendar.set( Integer.valueOf(day.substring(0,4)), Integer.valueOf(day.substring(5,7)) - 1, Integer.valueOf(day.substring(8)) );

            switch( id ) {
            case 1:
                return new DatePickerDialog( getActivity(), fromDayListener, calendar, color );
            case 2:
                return new DatePickerDialog( getActivity(), toDayListener, calendar, color );
            }

            // Any id other than 1 or 2 yields no dialog.
            return null;
        }

        @Override
        public void onStop() {

        	super.onStop();
        }
    }

    @Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		// params becomes the fragment arguments; later code reads it without null checks, so the
		// fragment needs arguments.
		params = getArguments();
	}

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {

		View view = inflater.inflate( R.layout.cb_carbookmainfragment, container, false);

		activity = (androidx.appcompat.app.AppCompatActivity) getActivity();
		localStore = new PrefsStore(activity.getApplicationContext()); 
        // Clearing the shared progress dialog reference lets the check in onResume start a load
        // when the view first appears.
        UiUtils.progressDialog = null;

		adapter = new MelvoVexCarAdapter(activity);
		// Row button clicks come back to rowClickListener.
		adapter.buttonListener = this.rowClickListener;

		listView = (ListView) view.findViewById(R.id.carlist);
		// The footer row opens the register screen using the hosting MelvoVexMain's args. The host
		// activity must be a MelvoVexMain.
		final View footer = getActivity().getLayoutInflater().inflate(R.layout.cb_carbookmainrow_footer, null);
		footer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MelvoVexMain parentActivity = (MelvoVexMain) activity;
				
				Bundle args = new Bundle();

				UiUtils.copyMenuArgs( args, parentActivity.args );

				Intent intent = null;

				intent = new Intent( parentActivity, MelvoVexRegi.class );

				intent.putExtras( args );
				parentActivity.startActivity( intent );
			}
		});
		// The footer sits after the last car row and has its own click handler.
		listView.addFooterView(footer);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        		Bundle menuArgs = new Bundle();

        		UiUtils.copyMenuArgs( menuArgs, params );

        		// position indexes adapter.items directly, since the list has no header rows.
        		menuArgs.putString( "BookSeq", adapter.items.get(position).bookSeq );

        		Intent intent = null;

        		intent = new Intent( activity, MelvoVexDetail.class );

        		intent.putExtras( menuArgs );
        		startActivity( intent );
            }
        });
		fromDayEdit = (EditText) view.findViewById(R.id.edittext_MelvoVexMainFragment_FromDay);
		fromDayButton = (ImageButton) view.findViewById(R.id.imagebutton_MelvoVexMainFragment_FromDay);
		toDayEdit = (EditText) view.findViewById(R.id.edittext_MelvoVexMainFragment_ToDay);
		toDayButton = (ImageButton) view.findViewById(R.id.imagebutton_MelvoVexMainFragment_ToDay);
		searchButton = (ImageButton) view.findViewById(R.id.imagebutton_MelvoVexMainFragment_Search);
		customerButton = (Button) view.findViewById(R.id.button_MelvoVexMainFragment_Customer);
		manageButton = (Button) view.findViewById(R.id.button_MelvoVexMainFragment_Manage);
		
		fromDayButton.setOnClickListener( buttonClickListener );
		toDayButton.setOnClickListener( buttonClickListener );
		searchButton.setOnClickListener( buttonClickListener );
		customerButton.setOnClickListener( buttonClickListener );
		manageButton.setOnClickListener( buttonClickListener );
		
		// A null or empty saved date leaves the field as inflated, so MainHandler can fill in the
		// defaults after the first load.
		if( !(params.getString("FromDay") != null ? params.getString("FromDay") : "").matches("") )
			fromDayEdit.setText( params.getString("FromDay") );
		if( !(params.getString("ToDay") != null ? params.getString("ToDay") : "").matches("") )
			toDayEdit.setText( params.getString("ToDay") );

		return view;
    }

    @Override
    public void onResume() {
    	// Reloads on resume only when UiUtils.isProgressNull() is true; onCreateView clears the
    	// dialog reference, so the first resume after the view is created loads the list.
    	if( UiUtils.isProgressNull() )
    		reloadList();

    	super.onResume();
    }

    @Override
    public void onDetach() {
    	super.onDetach();
    }


}
