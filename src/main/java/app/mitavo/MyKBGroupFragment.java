/*
 * Loads a customer list from the server on a background thread, lets the user select rows, and
 * forwards the selection in one of three ways: to a PriviRaFragment, to a GroupMessageFragment as
 * SMS or NOTE, or through a chain of save requests that ends by opening ZalnoTra. The args Bundle
 * is the shared state. "First" decides whether onCreateView reloads or reuses the adapter,
 * storeSelection writes the Send* keys, and ProcTask keeps the ProcID that links the chained
 * requests. Row selection lives in each CustomerItem's selected field, where only "1" counts as
 * selected.
 */
package app.mitavo;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.zalnotra.ZalnoTra;
import com.syvanor.mcarman.systemmore.MyKBGroup;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.appcompat.app.AppCompatActivity;
import app.json.ViewUtils;
import app.net2.ApiClient;
import app.ui.PrefsStore;
import app.ui.UiUtils;

public class MyKBGroupFragment extends Fragment {

	public static final int STATUS_OK = 0;

	public Bundle                args = new Bundle ();         	
	public PrefsStore prefs = null;
	public AppCompatActivity			   host;
    public EditText	               nameEdit;
    public ImageButton                selectAllButton;
    public ImageButton                searchButton;
    public ListView                   listView;
    public CustomerAdapter			   adapter;
    public Button                     presentButton;
    public Button                     priviRaButton;
    public Button                     groupSmsButton;
    public Button                     groupTagButton;
    /**
     * Holds the most recent background load started by reloadCustomers.
     */
    public Runnable     			   loadTask;
    /**
     * Receives the result of the background load and updates the list on the main thread.
     */
    public final ResultHandler        handler = new ResultHandler(this);
    /**
     * Index just past the last row sent by a save request; onPostExecute continues the scan for
     * selected rows from here.
     */
    public int                        procIndex = 0;
 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // getArguments() is used as the mutable state Bundle itself, so the keys written below
        // travel with the fragment's arguments.
        args = getArguments ();
        // "1" makes the first onCreateView fetch the list; the forwarding actions set "0" so that
        // coming back reuses the loaded rows.
        args.putString("First", "1");
		adapter = new CustomerAdapter (getActivity ());
	}

    public View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
		    int resId = v.getId ();
		    // The button fields are assigned in onCreateView, and the listener is attached only
		    // there, so these comparisons never run before they are set.
		    if (resId == searchButton.getId())
				reloadCustomers ();
		    else if (resId == selectAllButton.getId())
		    	setAllSelection ("1");
		    else if (resId == groupSmsButton.getId()||resId == groupTagButton.getId()) {
		    	sendGroupMessage (resId == groupSmsButton.getId() ? "SMS" : "NOTE");
		    }
		    else if (resId == priviRaButton.getId()) {
		    	// Set to "0" so that returning to this fragment shows the existing selection
		    	// instead of refetching.
		    	args.putString("First", "0");
		    	storeSelection();
		        // SendCnt is written by storeSelection just above; with nothing selected, the
		        // click does nothing.
		        if (args.getInt("SendCnt") > 0) {
			    	Bundle bundle = new Bundle ();
			    	UiUtils.copyMenuArgs(bundle, args);		    	
			    	bundle.putString("ToMobileIdx", "");
			    	bundle.putString("GroupMobileIdx", args.getString("SendMobileIdx"));
			    	StringBuilder sb = new StringBuilder ();
			    	ViewUtils.appendBundleString(args, "SendRegiName", sb, "외 ");
			    	// The title is whatever appendBundleString adds for the first selected name,
			    	// followed by the count of the other recipients; with three rows selected the
			    	// number appended is 2.
			    	sb.append(String.valueOf(args.getInt ("SendCnt") - 1))
			    			 .append("명");
			    	bundle.putString("ToTitle", sb.toString());
			    	
					PriviRaFragment sendFragment = new PriviRaFragment();
					sendFragment.setArguments (bundle);
					((MyKBGroup)host).replaceFragment(sendFragment);
		        }
		    }
		    else if (resId == presentButton.getId()) {
		    	args.putString("ProcID", "");
		    	// Only the first selected row is sent here. ProcTask.onPostExecute sends the
		    	// remaining rows one at a time and opens ZalnoTra after the last one succeeds. If
		    	// no row is selected, no request is made.
		    	procIndex = 0;
		        for (int i = 0; i < adapter.getCount(); i++) {
					if ((adapter.getItemAt(i)).selected.matches("1")) {
				    	// Field order is ProcID, mobileIdx, regiName, mobileNo, an empty field and
				    	// 1, each followed by "|:|"; the first request carries an empty ProcID
				    	// because args was reset just above.
				    	String data = new StringBuilder ()
				    		.append(args.getString("ProcID") != null ? args.getString("ProcID") : "")
				    		.append("|:|")
							.append(adapter.getItemAt(i).mobileIdx)
							.append("|:|")
							.append(adapter.getItemAt(i).regiName)
							.append("|:|")
							.append(adapter.getItemAt(i).mobileNo)
							.append("|:||:|1|:|")
							.toString();						
						new ProcTask ().execute(new String[]{"isp_ZalnoTraTempSave", data});
						procIndex = i + 1;
						break;
					}
		        }
		    } 			
		}
    };

	public static class ResultHandler extends Handler {
		/**
		 * A weak reference, so a message still queued after the fragment is gone finds null and is
		 * dropped.
		 */
		public final WeakReference<MyKBGroupFragment> fragmentRef;
		
		public ResultHandler(MyKBGroupFragment fragment) {
			fragmentRef = new WeakReference<MyKBGroupFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			MyKBGroupFragment fragment = fragmentRef.get();
			if (fragment != null) {
				UiUtils.dismissProgressDelayed();
				// arg1 is loadCustomers' return value: -1 for a server error or exception, 0 for
				// an empty list, otherwise the row count.
				if (msg.arg1 < 0) {
					fragment.adapter.clearItems();
					Toast.makeText(fragment.host, R.string.DIALOG_MESSAGE_901, Toast.LENGTH_LONG)
						 .show();
				}
				else if (msg.arg1 == 0)
					fragment.adapter.clearItems();
				else {
					// The adapter is attached again here because reloadCustomers detached it
					// before the background thread started filling items.
					fragment.listView.setAdapter(fragment.adapter);
					fragment.adapter.notifyDataSetChanged();				
				}
            }
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.sm_mykbgroupfragment, container, false);
        host = (AppCompatActivity)getActivity ();
		prefs = new PrefsStore(host.getApplicationContext());
        selectAllButton = (ImageButton)rootView.findViewById(R.id.imagebutton_MyKBGroupFragment_SelectAll);
        nameEdit  = (EditText)rootView.findViewById(R.id.edittext_MyKBGroupFragment_Name);
        searchButton = (ImageButton)rootView.findViewById(R.id.imagebutton_MyKBGroupFragment_Search);
        ViewUtils.setImageButtonBackgroundFromBundle(args, "MenuColor", searchButton);
        selectAllButton.setOnClickListener(clickListener);
        searchButton.setOnClickListener(clickListener);
        listView = (ListView)rootView.findViewById(R.id.singlelist);
		// The blank footer is added before any setAdapter call on this list.
		View footer = getActivity ().getLayoutInflater().inflate(R.layout.co_listfooterblank2, null);
		listView.addFooterView(footer);
		presentButton = (Button)rootView.findViewById(R.id.button_MyKBGroupFragment_Present);
		priviRaButton = (Button)rootView.findViewById(R.id.button_MyKBGroupFragment_PriviRa);
		groupSmsButton = (Button)rootView.findViewById(R.id.button_MyKBGroupFragment_GroupSMS);
		groupTagButton = (Button)rootView.findViewById(R.id.button_MyKBGroupFragment_GroupTag);
		presentButton.setOnClickListener(clickListener);
		priviRaButton.setOnClickListener(clickListener);
		groupSmsButton.setOnClickListener(clickListener);
		groupTagButton.setOnClickListener(clickListener);
		
        // When "First" is not "1", the adapter still holds the earlier rows and selections, so it
        // is only reattached.
        if (args.getString("First").matches("1"))
        	reloadCustomers ();
        else {
            listView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
		return rootView;
	}

	/**
	 * Writes the selection into args: SendMobileIdx is each selected mobileIdx followed by a
	 * comma, SendRegiName is the first non-empty regiName among the selected rows, and SendCnt is
	 * how many rows are selected. For example, selected rows with mobileIdx 12 and 34 give
	 * "12,34," and a count of 2.
	 */
	public final void storeSelection () {
		String sendIDs = "";
		String sendName = "";
		int sendCnt = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
			if ((adapter.getItemAt(i)).selected.matches("1")) {
				// If a selected row has an empty regiName, sendName stays "" and the next selected
				// row's name is taken instead.
				if (sendName.matches(""))
					sendName = (adapter.getItemAt(i)).regiName;
				sendIDs = new StringBuilder ()
						.append(sendIDs)
						.append(adapter.getItemAt(i).mobileIdx)
						.append(",")
						.toString();
				sendCnt++;
			}
        }
        args.putString("SendMobileIdx", sendIDs);
        args.putString("SendRegiName", sendName);
        args.putInt("SendCnt", sendCnt);		
	}
	
	/**
	 * Sets every row's flag to the given string; "1" selects all rows, and any other value leaves
	 * every row unselected.
	 */
	public void setAllSelection (String select) {
        for (int i = 0; i < adapter.getCount(); i++) {
			adapter.getItemAt(i).selected = select;
        }
        adapter.notifyDataSetChanged();
	}
	
    public void reloadCustomers () {
        // Detaches the adapter before clearing and refilling, so the list does not draw from items
        // while the background thread is adding to them.
        listView.setAdapter(null);
        adapter.clearItems ();
        loadTask = new Runnable () {
            public void run () {
            	int result;
                Message msg;
                
            	try {
            		result = loadCustomers ();
            	} catch (Exception e) {
    				msg = Message.obtain();
    				msg.arg1 = -1;
    				// The handler reads only arg1, so the exception message carried in obj is not
    				// shown.
    				msg.obj = e.getMessage();
    				handler.sendMessage(msg);
    				return;
            	}
				msg = Message.obtain();
				msg.arg1 = result;
				handler.sendMessage(msg);
            }
        };
        Thread t = new Thread(null, loadTask, "viewCustomerList_Background");
        t.start();
        // Shown after the thread starts; ResultHandler dismisses it when the result message
        // arrives.
        UiUtils.showProgress(host);
    }

    /**
     * Runs on the background thread and appends rows straight into adapter.items. It returns -1
     * when errcode is not "0", 0 when the rss array is missing or empty, and otherwise the number
     * of rows added.
     */
    public int loadCustomers () throws JSONException {
		int totalCnt = 0;
		StringBuilder sb = new StringBuilder ();
		ViewUtils.appendInfoAndSuffix(prefs, sb, "|:|");
		// The request data is the prefs info with its suffix followed by the name filter from
		// nameEdit, so an empty filter is still sent.
		String dataValues = ViewUtils.appendEditTextValue(nameEdit, sb, "|:|");
        java.net.URI url = ApiClient.buildMobileUri(host, "isp_MyFinanceDealerList", dataValues);
        JSONObject retJSON = ApiClient.fetchJsonObject(url);
        if (ViewUtils.jsonValueMatches(retJSON, "errcode", "0")) {
        	JSONObject rssJSON;
        	JSONArray jsonArray = ApiClient.extractRssArray(retJSON);
            if (jsonArray == null || jsonArray.length() == 0)
            	return 0;
            totalCnt = jsonArray.length ();
            for (int i=0; i<totalCnt; i++) {
            	rssJSON = jsonArray.getJSONObject(i);    		
				CustomerAdapter.CustomerItem row = adapter.new CustomerItem ();
				row.mobileIdx = (rssJSON.getString("mobileidx").trim ());
				row.title = (rssJSON.getString("title").trim ());
				row.line1 = (rssJSON.getString("line1").trim ());
				row.imageUrl = (rssJSON.getString("imgurl").trim ());
	            row.regiName = (rssJSON.getString("reginame").trim ());
	            row.mobileNo = (rssJSON.getString("mobileno").trim ());
	            // These values are discarded, but getString throws if a key is missing, and the
	            // exception fails the whole load with -1 through reloadCustomers.
	            rssJSON.getString("city").trim ();
	            rssJSON.getString("area").trim ();
	            rssJSON.getString("danjiname").trim ();
	            rssJSON.getString("shopno").trim ();
	            rssJSON.getString("shopname").trim ();
	            rssJSON.getString("email").trim ();
	            rssJSON.getString("memberkindname").trim ();
	            rssJSON.getString("powerreqday").trim ();
	            rssJSON.getString("powersendday").trim ();
	            rssJSON.getString("powerconfirmday").trim ();
	            row.state = rssJSON.getString("powerreqstate").trim ();
	            
	            // Rows start unselected; only the value "1" is treated as selected.
	            row.selected = "";
	            adapter.items.add (row);
            }
        }
        else {
        	ViewUtils.showTrimmedJsonToast(retJSON, "errmsg", host, Toast.LENGTH_LONG);
        	return -1;
        }
		return totalCnt;
    }

    /**
     * The execute call passes a String[] that becomes the varargs array itself, so doInBackground
     * can cast it back: element 0 is the procedure name and element 1 is the "|:|"-joined data.
     */
    public class ProcTask extends AsyncTask {

		@Override
		public void onPreExecute() 
		{
			UiUtils.showProgress(host);
			super.onPreExecute();
		}
		
		@Override
		public Object doInBackground(Object... params) 
		{	
			// Stays -1 when any exception occurs, including a missing key or an errcode that is
			// not an integer.
			int result = -1;
			String[] ret = (String[])params;

			try	{
				JSONObject jsonObj =
						ApiClient.fetchJsonObject(ApiClient.buildMobileUri(host, ret[0], ret[1]));
				String errorCode = jsonObj.getString ("errcode").trim();				
	            if (errorCode.matches("0")) {
		        	JSONArray jsonArray = ApiClient.extractRssArray(jsonObj);
					if (jsonArray == null || jsonArray.length() == 0)
						return -1;
					JSONObject rssJSON = jsonArray.getJSONObject (0);					
					// Kept in args so the next chained request and openZalnoTra use the same
					// ProcID.
					args.putString("ProcID", rssJSON.getString("procid"));
	            }
				// Kept so that onPostExecute can show the server's message for a nonzero errcode.
				args.putString("ErrMsg", jsonObj.getString ("errmsg"));
				result = Integer.valueOf(jsonObj.getString ("errcode").trim());
			} catch (Exception e) {
			}
			return result;
		}

		@Override
		public void onPostExecute(Object result) 
		{
			Integer status = (Integer)result;
			int flag;
			UiUtils.dismissProgressDelayed();
			InputMethodManager imm = (InputMethodManager) host.getSystemService(Context.INPUT_METHOD_SERVICE);
	        // A negative flag shows the generic error dialog; otherwise the status chooses between
	        // continuing the chain and showing ErrMsg.
	        flag = ViewUtils.hideKeyboardAndReturn(nameEdit,imm,0,status);
	        if (flag < 0)
	        	UiUtils.showAlertDialogRes(R.string.DIALOG_MESSAGE_901, args.getString("MenuTitle"), host, args.getString("MenuColor"));
	        else if (status == 0) {
	        	// Reached when the row just sent was the last one in the list, so nothing is left
	        	// to scan.
	        	if (procIndex >= adapter.getCount())
	    			openZalnoTra ();
	        	else {
	        		// Example: with rows 1 and 3 of five selected, the click sends row 1 and sets
	        		// procIndex to 2. The next result sends row 3 and sets it to 4. The result
	        		// after that finds no selected row from index 4 on, so complete stays true and
	        		// ZalnoTra opens.
	        		boolean complete = true;
	        		for (int i = procIndex; i < adapter.getCount(); i++) {
						if ((adapter.getItemAt(i)).selected.matches("1")) {
					    	String data = new StringBuilder ()
					    		.append(args.getString("ProcID") != null ? args.getString("ProcID") : "")
					    		.append("|:|")
								.append(adapter.getItemAt(i).mobileIdx)
								.append("|:|")
								.append(adapter.getItemAt(i).regiName)
								.append("|:|")
								.append(adapter.getItemAt(i).mobileNo)
								.append("|:||:|1|:|")
								.toString();						
							new ProcTask ().execute(new String[]{"isp_ZalnoTraTempSave", data});
							procIndex = i + 1;
							complete = false;
							break;
						}
	        		}
	        		if (complete)
	        			openZalnoTra ();
				}
	        }
	        else 
	        	UiUtils.showAlertDialog(args.getString("ErrMsg"), args.getString("MenuTitle"), host, args.getString("MenuColor"));
			super.onPostExecute(result);
		}
	} 
	
    /**
     * Starts ZalnoTra with the copied menu arguments, a fixed MenuTitle of "선물하기", and the ProcID
     * returned by the last successful save.
     */
    public void openZalnoTra () {
		Bundle bundle = new Bundle ();
    	UiUtils.copyMenuArgs(bundle, args);		    	
    	bundle.putString("MenuTitle", "선물하기");
    	bundle.putString("ProcID", args.getString("ProcID"));
		Intent intent = new Intent(getActivity(), ZalnoTra.class);
    	intent.putExtras (bundle);
		// Clears activities above an existing ZalnoTra so that instance receives the new ProcID.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);		
    }
    
    /**
     * storeSelection fills SendMobileIdx first; the loop below then collects the phone numbers,
     * each followed by ";", and rewrites SendRegiName and SendCnt with the same values.
     */
    public void sendGroupMessage (String msgType) {
		args.putString("First", "0");
    	storeSelection();
		String sendNos = "";
		String sendName = "";
		int sendCnt = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
			if ((adapter.getItemAt(i)).selected.matches("1")) {
				if (sendName.matches(""))
					sendName = (adapter.getItemAt(i)).regiName;
				sendNos = new StringBuilder ()
						.append(sendNos)
						.append(adapter.getItemAt(i).mobileNo)
						.append(";")
						.toString();
				sendCnt++;
			}
        }
        args.putString("SendMobileNo", sendNos);
        args.putString("SendRegiName", sendName);
        args.putInt("SendCnt", sendCnt);
        // With no selected rows, nothing is opened, but "First" has already been set to "0".
        if (args.getInt("SendCnt") > 0) {
	    	Bundle bundle = new Bundle ();
	    	UiUtils.copyMenuArgs(bundle, args);	    	
            bundle.putString("MsgType", msgType);
	    	bundle.putString("GroupMobileIdx", args.getString("SendMobileIdx"));
	    	bundle.putString("GroupMobileNo", args.getString("SendMobileNo"));
	    	StringBuilder sb = new StringBuilder ();
	    	ViewUtils.appendBundleString(args, "SendRegiName", sb, "외 ");
	    	sb.append(String.valueOf(args.getInt ("SendCnt") - 1))
	    			 .append("명");
	    	bundle.putString("ToTitle", sb.toString());
	    	
			// The message type is "SMS" or "NOTE", chosen by which group button was clicked.
			Fragment fragment = new GroupMessageFragment ();
			fragment.setArguments (bundle);
			((MyKBGroup)host).replaceFragment(fragment);
        }    	
    }
    
	@Override
	public void onResume() {
		((MyKBGroup)host).setTitle(args.getString("MenuTitle"));
		super.onResume();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}


}
