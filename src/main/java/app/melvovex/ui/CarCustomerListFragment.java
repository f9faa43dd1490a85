/*
 * Lists customers matching a name search and opens a detail screen for the tapped one. reloadList
 * clears the list, runs loadCustomers on a new thread with the stored info and search text, and
 * reports to ListHandler through a Message. That Message's arg1 is the row count, 0 for none or -1
 * for failure. The handler hides the progress indicator and either attaches the filled adapter or
 * clears it. The list reloads on every resume and on each search tap.
 */
package app.melvovex.ui;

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
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.melvovex.CarCustomerDetail;

import app.json.ViewUtils;
import app.net2.ApiClient;
import app.ui.PrefsStore;
import app.ui.UiUtils;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarCustomerListFragment extends Fragment {
	public static final int DEFAULT_ARG = 0x0;
	/**
	 * Replaced by the fragment arguments in onCreate and used for menu styling and for the menu
	 * values copied to the detail screen.
	 */
	public Bundle args = new Bundle();
	public PrefsStore helper = null;
	public androidx.appcompat.app.AppCompatActivity activity;
	public EditText searchInput;
	public ImageButton searchButton;
	public ListView listView;
	public CustomerListAdapter adapter;
	public Runnable loadRunnable;
	/**
	 * Created along with the fragment, so it handles messages on the Looper of the creating
	 * thread.
	 */
	public final ListHandler handler = new ListHandler(this);
	
    @Override
    public void onCreate(Bundle bundle){
    	super.onCreate(bundle);
    	args = getArguments();
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.cb_carcustomermainfragment, container, false);
		activity = (androidx.appcompat.app.AppCompatActivity)getActivity();
		helper = new PrefsStore(activity.getApplicationContext());
		searchInput = (EditText)v.findViewById(R.id.edittext_CarCustomerMainFragment_Name);
		searchButton = (ImageButton)v.findViewById(R.id.imagebutton_CarCustomerMainFragment_Search);
		ViewUtils.setImageButtonBackgroundFromBundle(args, "MenuColor", searchButton);
		searchButton.setOnClickListener(clickListener);
		adapter = new CustomerListAdapter(activity);
		listView = (ListView)v.findViewById(R.id.singlelist);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id){
				moveDetailInfo(position);
			}
		});
		return v;
	}

    @Override
    public void onDetach(){
    	super.onDetach();
    }

    @Override
    public void onResume(){
    	// Reloading here means returning from the detail screen fetches the list again.
    	reloadList();
    	super.onResume();
    }
    
	public View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			v.startAnimation(UiUtils.fadeAnimation);
			if(v.getId() == searchButton.getId()) {
				reloadList();
			}
		}
	};
	private void moveDetailInfo(int position) {
		Bundle bundle = new Bundle();
		UiUtils.copyMenuArgs(bundle, args);
		// position indexes adapter.items, which matches the rows because the adapter is attached
		// only after loading fills it.
		bundle.putString("CustSeq", adapter.items.get(position).seq);
		Intent intent = new Intent(activity, CarCustomerDetail.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}
	public void reloadList() {
		// The adapter is detached before being cleared and refilled on the worker thread; the
		// handler reattaches it only when rows were found.
		listView.setAdapter(null);
		adapter.clear();
		loadRunnable = new Runnable(){
			public void run() {
				int ret;
				try {
					ret = loadCustomers(CarCustomerListFragment.this);
				} catch(Exception e) {
					// An exception is reported as -1, with its message placed in msg.obj.
					Message msg = Message.obtain();
					msg.arg1 = -1;
					msg.obj = e.getMessage();
					handler.sendMessage(msg);
					return;
				}
				Message msg = Message.obtain();
				msg.arg1 = ret;
				handler.sendMessage(msg);
			}
		};
		Thread thread = new Thread(null, loadRunnable, "viewCustomerList_Background");
		thread.start();
		UiUtils.showProgress(activity);
	}
	/**
	 * Fills fragment.adapter.items from each returned row with trimmed fields and returns the row
	 * count, 0 for an empty result, or -1 after showing the server's errmsg as a toast for a
	 * non-zero error code.
	 */
	public static int loadCustomers(CarCustomerListFragment fragment) throws JSONException {
		StringBuilder sb = new StringBuilder();
		ViewUtils.appendInfoAndSuffix(fragment.helper, sb, "|:|");
		// The parameter string is the stored info followed by the search text, each ended by
		// "|:|".
		String params = ViewUtils.appendEditTextValue(fragment.searchInput, sb, "|:|");

		JSONObject json = ApiClient.fetchJsonObject(ApiClient.buildMobileUri(fragment.activity, "isp_BookCustomerList", params));
		if (!json.getString("errcode").trim().matches("0")) {
			ViewUtils.showTrimmedJsonToast(json, "errmsg", fragment.activity, Toast.LENGTH_LONG);
			return -1;
		}
		JSONArray arr = ApiClient.extractRssArray(json);
		if(arr == null || arr.length() == 0) {
			return 0;
		}
		int i;
		for(i=0; i<arr.length(); i++) {
			JSONObject row = arr.getJSONObject(i);
			CustomerListAdapter.CustomerItem item = fragment.adapter.new CustomerItem();
			item.seq = row.getString("custseq").trim();
			item.name = row.getString("custname").trim();
			item.tel = row.getString("custhand").trim();
			item.buyCount = row.getString("buy").trim();
			item.saleCount = row.getString("sale").trim();
			item.imageUrl = row.getString("imgurl").trim();
			fragment.adapter.items.add(item);
		}
		// After the loop i equals arr.length(), e.g. three rows return 3.
		return i;
	}
	public static class ListHandler extends Handler {
		public final WeakReference<CarCustomerListFragment> fragmentRef;
		public ListHandler(CarCustomerListFragment fragment) { fragmentRef = new WeakReference<CarCustomerListFragment>(fragment); }
		@Override public void handleMessage(Message msg) {
			CarCustomerListFragment fragment = fragmentRef.get();
			if (fragment != null) {
				UiUtils.dismissProgressDelayed();
				// An arg1 of 0 or less clears the adapter; only negative values show the 901
				// toast, so an empty search result shows nothing.
				if (msg.arg1 <= 0) {
					fragment.adapter.clear();
					if (msg.arg1 < 0) {
						Toast.makeText(fragment.activity, R.string.DIALOG_MESSAGE_901, Toast.LENGTH_LONG).show();
					}
				} else {
					fragment.listView.setAdapter(fragment.adapter);
					fragment.adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
