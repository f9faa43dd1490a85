/*
 * On each resume with no progress dialog showing, the fragment empties the list, starts a
 * CalvovioLoadTask thread and shows progress. loadDanjis fetches the rows and appends them to
 * adapter.items. LoadHandler, back on the UI thread, dismisses progress and either reattaches the
 * adapter or shows an error. A tap opens CarList, the shop button opens CalvovioShopList, and a
 * long press asks to confirm a delete. On confirmation DeleteCalvovioTask sends the request,
 * slides the row out, and RowRemoveListener removes the item. adapter.items, session and arguments
 * are shared across these paths.
 */
package app.calvovio.ui;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.carsearch.CarList;
import com.syvanor.mcarman.danjisearch.CalvovioMain;
import com.syvanor.mcarman.danjisearch.CalvovioShopList;

import app.json.ViewUtils;
import app.net2.ApiClient;
import app.ui.PrefsStore;
import app.ui.TaggedConfirmDialog;
import app.ui.UiUtils;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the list of calvovio rows and reloads it on each resume while no progress dialog is showing.
 */
public class CalvovioMainFragment extends Fragment {
	public static final int defaultCode = 0x00;
	
	/**
	 * onCreate replaces this bundle with the fragment's own arguments; the click handlers copy
	 * menu values from it.
	 */
	public Bundle arguments = new Bundle();
	
	
	public Runnable loadTask;
	public CalvovioListAdapter adapter;
	public AppCompatActivity activity;
	public ListView listView;
    
	/**
	 * The handler holds the fragment only weakly, so a queued message does not keep a destroyed
	 * fragment alive. It drops the message if the fragment is gone.
	 */
	public static class LoadHandler extends Handler {
		public final WeakReference<CalvovioMainFragment> fragmentRef;

		public LoadHandler(CalvovioMainFragment fragment) {
			fragmentRef = new WeakReference<CalvovioMainFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			CalvovioMainFragment fragment = fragmentRef.get();
	        if (null == fragment) return;
	        
	        UiUtils.dismissProgressDelayed();
		    // arg1 of 0 (no rows) and -1 (failure) both empty the list, and only -1 shows the
		    // error toast. A positive count reattaches the adapter, because onResume detached it
		    // before loading.
		    if(msg.arg1<=0)
		    {
		    	fragment.adapter.items.clear();
		    	fragment.adapter.notifyDataSetChanged();
		    	if(msg.arg1<0) Toast.makeText(fragment.activity, R.string.DIALOG_MESSAGE_901, Toast.LENGTH_LONG).show();
		    }
		    else
		    {
		    	fragment.listView.setAdapter(fragment.adapter);
		    	fragment.adapter.notifyDataSetChanged();
		    }
		}
	}
	public final LoadHandler handler = new LoadHandler(this);

	/**
	 * Runs on the worker thread and appends straight to adapter.items without notifying;
	 * LoadHandler notifies later on the UI thread. Returns the number of rows added, 0 when the
	 * array is missing or empty, or -1 after an error toast when errcode is not "0".
	 */
	public static int loadDanjis(CalvovioMainFragment fragment) throws JSONException
	{
		int iResult = 0;
		
		// Request arguments are joined with the "|:|" separator
		String args = fragment.session.getUuid() + "|:|";
		JSONObject json = ApiClient.fetchJsonObject(ApiClient.buildMobileUri(fragment.activity, "isp_CalvovioManage_Q", args));
		
		if(ViewUtils.jsonValueMatches(json, "errcode", "0"))
		{
			JSONArray rssarray = ApiClient.extractRssArray(json);
			if(rssarray == null || rssarray.length() == 0) return 0;
			for (int i = 0; i < rssarray.length(); i++)
			{
				json = rssarray.getJSONObject(i);
				// CalvovioItem is an inner class, so it needs an adapter instance to create it.
				CalvovioListAdapter.CalvovioItem calvovioItem = fragment.adapter.new CalvovioItem();
				// getString throws JSONException when a key is missing, which stops the loop part
				// way. CalvovioLoadTask then reports -1, and the handler clears any rows already
				// added.
				calvovioItem.calvovioNo = json.getString("danjino").trim();
				calvovioItem.calvovioName = json.getString("danjiname").trim();
				calvovioItem.line1 = json.getString("line1").trim();
				calvovioItem.line2 = json.getString("line2").trim();
				calvovioItem.line3 = json.getString("line3").trim();
				// The count grows with each row added, so a three-entry array returns 3.
				fragment.adapter.items.add(calvovioItem); iResult += 1;
			}
		}
		else
		{
			ViewUtils.showTrimmedJsonToast(json, "errmsg", fragment.activity, Toast.LENGTH_LONG); iResult = -1;
		}
		return iResult;
	}
	
	
	/**
	 * Set in onCreateView; loadDanjis reads its uuid and the delete confirmation builds its
	 * request from it.
	 */
	public PrefsStore session = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		arguments = getArguments();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.ds_danjimainfragment, container, false);
		activity = (AppCompatActivity)getActivity();
		session = new PrefsStore(activity.getApplicationContext());
		// The shared progress dialog field is cleared here before onResume runs its isProgressNull
		// check.
		UiUtils.progressDialog = null;
		adapter = new CalvovioListAdapter(activity);
		// Field initializers run when the fragment is constructed, so shopListener is already set
		// when it is handed to the adapter.
		adapter.shopListener = shopListener;

		listView = (ListView) rootView.findViewById(R.id.listview_CalvovioMain);
 		View footer = getActivity().getLayoutInflater().inflate(R.layout.ds_danjimainrow_footer, null);
 		// The click handler casts activity to CalvovioMain, so the host must be one.
 		footer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((CalvovioMain)activity).startManage();
			}
		});
 		listView.addFooterView(footer);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View v, int position, long id) {
				// The position indexes adapter.items directly. The new bundle gets the menu
				// arguments plus the country marker and the selected row's number and name.
				Context context = getActivity();
				Bundle args = new Bundle();
				UiUtils.copyMenuArgs(args, arguments);
				args.putString("Country", "단지");
				args.putString("CalvovioNo", adapter.items.get(position).calvovioNo);
				args.putString("CalvovioName", adapter.items.get(position).calvovioName);
				Intent intent = new Intent(context, CarList.class);
				intent.putExtras(args);
				startActivity(intent);
			}
		});

		// Returning true consumes the long press, so no ordinary item click follows. The position
		// travels through the dialog and comes back in confirmCallback.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				String message = ViewUtils.appendTwoAndGet(new StringBuilder(), adapter.items.get(position).calvovioName, "를 관심단지에서 삭제합니다.");
				TaggedConfirmDialog dialog = new TaggedConfirmDialog(activity, message, arguments.getString("MenuTitle"), CalvovioMainFragment.this.arguments.getString("MenuColor"), position);
				dialog.callback = confirmListener;
				return true;
			}
		});
		return rootView;
	}
	/**
	 * The adapter sets shopGbn to "Shop" just before calling this, so the value passed on is that
	 * marker.
	 */
	public CalvovioListAdapter.ShopClickListener shopListener = new CalvovioListAdapter.ShopClickListener() {
		@Override
		public void onShopClick(int position) {
			Context context = CalvovioMainFragment.this.getActivity();
			Bundle args = new Bundle();
			
			UiUtils.copyMenuArgs(args, arguments);
			args.putString("CalvovioNo", adapter.items.get(position).calvovioNo);
			args.putString("CalvovioName", adapter.items.get(position).calvovioName);
			args.putString("ShopGbn", adapter.items.get(position).shopGbn);
			Intent intent = new Intent(context, CalvovioShopList.class);
			intent.putExtras(args);
			startActivity(intent);
		}
	};
	
	@Override
	public void onResume() {
		// A reload starts only when no progress dialog is showing. The adapter is detached and the
		// items cleared before the thread starts, so the list stays empty until LoadHandler
		// reattaches it.
		if(UiUtils.isProgressNull())
		{
			listView.setAdapter(null);
			adapter.items.clear();
			adapter.notifyDataSetChanged();
			loadTask = new CalvovioLoadTask(this);
			new Thread(null, loadTask, "viewCalvovioList_Background").start();
			UiUtils.showProgress(activity);
		}
		super.onResume();
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
	}
	
	/**
	 * On confirmation the request arguments are built from the session part, the row's calvovioNo
	 * and separators, and the delete task is started with the same position.
	 */
	public TaggedConfirmDialog.ConfirmCallback confirmListener = new TaggedConfirmDialog.ConfirmCallback() {
		@Override
		public void onResult(Boolean result, int position) {
			if(result)
			{
				//데이터 삭제
		        StringBuilder sb = new StringBuilder();
		        // Resulting args: session part, "|:|", calvovioNo, "|:|".
		        ViewUtils.appendAltInfoAndSuffix(session, sb, "|:|");
		        
             	String args = ViewUtils.appendTwoAndGet(sb, adapter.items.get(position).calvovioNo, "|:|");
				new DeleteCalvovioTask(position).execute(new String[]{"isp_CalvovioManage_A", args});
			}
		}
		@Override
		public void onClose() {}
	};
	
	/**
	 * doInBackground returns 1 when errcode is "0" and -1 otherwise. onPostExecute runs on the UI
	 * thread and animates only on success; a failure shows nothing.
	 */
	public class DeleteCalvovioTask extends AsyncTask<String, Void, Integer>{
    	public int position;
    	public DeleteCalvovioTask(int position)
    	{
    		super();
    		this.position = position;
    	}
		@Override
		public void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		public Integer doInBackground(String... param) {
			int iResult = 0;
			String task = param[0];
			String args = param[1];
			try {
				// The request counts as success only when errcode is "0". Any other reply or an
				// exception gives -1.
				JSONObject json = ApiClient.fetchJsonObject(ApiClient.buildMobileUri(activity, task, args));
				iResult = ViewUtils.jsonValueMatches(json, "errcode", "0") ? 1 : -1;
			} catch (Exception e) {
				iResult = -1;
			}
			return iResult;
		}
		
		@Override
		public void onPostExecute(Integer iResult) {
			if(iResult>0)
			{
				View view = UiUtils.getListItemView(position, listView);
				// The row slides left by its full width over 500 ms. setFillAfter keeps it off
				// screen until RowRemoveListener clears the animation and removes the item.
				TranslateAnimation anim = new TranslateAnimation(0, -view.getWidth(), 0, 0);
				anim.setDuration(500);
				anim.setFillAfter(true);
				anim.setAnimationListener(new RowRemoveListener(CalvovioMainFragment.this, view, position));
				view.startAnimation(anim);
			}
			super.onPostExecute(iResult);
		}
	}
}
