/*
 * Searches contact entries by jijum and jehyu and dials a chosen entry. The jijum button opens
 * SingleList with request code 1, and the result stores JijumNo and JijumName and clears the jehyu
 * choice. The jehyu button needs a jijum first and opens SingleList with request code 2. The
 * search button writes Param1 to Param4 into extras and starts a KBSearchListFetchThread.
 * responseCallback parses a reply into local rows and an error bundle, then posts to the main
 * thread to merge them into extras and replace branches. Tapping a row opens the dialer with that
 * entry's tel.
 */
package com.syvanor.mcarman.common;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import androidx.appcompat.app.AppCompatActivity;

import com.syvanor.mcarman.R;

import app.json.ViewUtils;
import app.net2.ApiClient;
import app.ui.KBSearchListFetchThread;
import app.ui.UiUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KBSearchList extends AppCompatActivity {
	/**
	 * Holds the incoming menu settings plus the current JijumNo, JijumName, JehyuNo and JehyuName
	 * choices, the Param1 to Param4 search keys and the ErrCode and ErrMsg of the latest reply.
	 */
	public Bundle extras = new Bundle();
    public BranchListAdapter adapter;

	public Button jijumButton;
	public Button jehyuButton;
	public ImageButton searchButton;
	public LinearLayout titleLayout;

	/**
	 * Changed only on the main thread, in the posted result runnable and in onDestroy, so the
	 * adapter never sees it change mid-layout.
	 */
	public ArrayList<BranchInfo> branches = null;

	public ListView listView;
	public Toolbar toolbar;

	public ApiClient apiClient = ApiClient.instance;
	
	/**
	 * Bound to the main looper explicitly, so runnables posted from the response callback's thread
	 * can touch views.
	 */
	public Handler handler = new Handler(Looper.getMainLooper());

	@Override
	public void onCreate(Bundle savedInstanceState) {
		overridePendingTransition(R.anim.default_start_enter, R.anim.default_start_exit);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.co_kbsearchlist);

		extras = getIntent().getExtras();
		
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

		jijumButton = (Button) findViewById(R.id.button_KBSearchList_Jijum);
		jehyuButton = (Button) findViewById(R.id.button_KBSearchList_Jehyu);
		searchButton = (ImageButton) findViewById(R.id.imagebutton_KBSearchList_Search);
		titleLayout = (LinearLayout) findViewById(R.id.linearlayout_KBSearchList_Title);
		
		searchButton.setBackgroundResource(UiUtils.getColorButtonRes(extras.getString("MenuColorText")));
		// MenuColor must be a colour string that Color.parseColor accepts, such as "#RRGGBB";
		// otherwise it throws and onCreate fails.
		titleLayout.setBackgroundColor(Color.parseColor(extras.getString("MenuColor")));
		
		jijumButton.setOnClickListener(buttonClickListener);
		jehyuButton.setOnClickListener(buttonClickListener);
		searchButton.setOnClickListener(buttonClickListener);
		
		branches = new ArrayList<BranchInfo>();
    	this.adapter = new BranchListAdapter(this);

		listView = (ListView)this.findViewById(R.id.singlelist);
		listView.setAdapter(adapter);
		// No search runs at start, so the list stays empty until the search button is used.
		listView.setOnItemClickListener(new BranchClickListener());
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.default_end_enter, R.anim.default_end_exit);
	}

	@Override
	public void onDestroy() {
		branches.clear();
		adapter.notifyDataSetChanged();
		super.onDestroy();
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick leaves the stored choices and button labels unchanged.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1: {
				Bundle extras = data.getExtras();
				this.extras.putString("JijumNo", extras.getString("Value"));
				this.extras.putString("JijumName", extras.getString("Title"));
				jijumButton.setText(this.extras.getString("JijumName"));
				
				// A new jijum clears the jehyu choice because the jehyu list was requested with
				// the previous JijumNo as Param3.
				this.extras.putString("JehyuNo", "");
				this.extras.putString("JehyuName", "");
				jehyuButton.setText(this.extras.getString("JehyuName"));
			} break;
			
			case 2: {
				Bundle extras = data.getExtras();
				this.extras.putString("JehyuNo", extras.getString("Value"));
				this.extras.putString("JehyuName", extras.getString("Title"));
				jehyuButton.setText(this.extras.getString("JehyuName"));
			} break;
			}
		}
		
		// Runs for every request code so other results still reach the superclass.
		super.onActivityResult(requestCode, resultCode, data);
	}

	public View.OnClickListener buttonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// One listener serves all three buttons and tells them apart by view id.
			if (v.getId() == jijumButton.getId()) {
				Bundle extrasNew = new Bundle();
				// The new bundle starts from copyMenuArgs's copy of the current extras; the keys
				// below then override it for the picker.
				UiUtils.copyMenuArgs(extrasNew, extras);
				
				extrasNew.putString("MenuTitle", "지점조회");
				extrasNew.putString("MenuColor", extras.getString("MenuColor"));
				extrasNew.putString("WorkType", "single");
				// Param1 "jijum" selects the kind of list requested, and the remaining Param keys
				// are blank for this lookup.
				extrasNew.putString("Param1", "jijum");
				extrasNew.putString("Param2", "");
				extrasNew.putString("Param3", "");
				extrasNew.putString("Param4", "");
				
				Intent in = new Intent(KBSearchList.this, SingleList.class);
				in.putExtras(extrasNew);
				KBSearchList.this.startActivityForResult(in, 1);
			} else if (v.getId() == jehyuButton.getId()) {
				String jijumNo = extras.getString("JijumNo");
				// An absent JijumNo is treated like an empty one. So before any jijum is picked,
				// this branch shows alert 433 and does not open the picker.
				if (jijumNo == null) {
					jijumNo = "";
				}
				
				if (jijumNo.matches("")) {
					UiUtils.showAlertDialogRes(R.string.DIALOG_MESSAGE_433, "제휴점연락처", KBSearchList.this, extras.getString("MenuColor"));
				} else {
					Bundle extrasNew = new Bundle();
					UiUtils.copyMenuArgs(extrasNew, extras);
					
					extrasNew.putString("MenuTitle", "제휴점조회");
					extrasNew.putString("MenuColor", extras.getString("MenuColor"));
					extrasNew.putString("WorkType", "single");
					extrasNew.putString("Param1", "jehyu");
					extrasNew.putString("Param2", "");
					// Passes the chosen JijumNo so the jehyu list is requested for that jijum.
					extrasNew.putString("Param3", extras.getString("JijumNo"));
					extrasNew.putString("Param4", "");
					
					Intent in = new Intent(KBSearchList.this, SingleList.class);
					in.putExtras(extrasNew);
					KBSearchList.this.startActivityForResult(in, 2);
				}
			} else if (v.getId() == searchButton.getId()) {
				// The search keys are written into this activity's own extras rather than a new
				// bundle, and the fetch thread receives the activity. For example, jijum "07" with
				// no jehyu gives Param1 "kbsearch", Param2 "", Param3 "07" and Param4 "".
				extras.putString("Param1", "kbsearch");
				extras.putString("Param2", "");
				
				String jijumNo = extras.getString("JijumNo");
				if (jijumNo == null) {
					jijumNo = "";
				}
				extras.putString("Param3", jijumNo);
				
				String jehyuNo = extras.getString("JehyuNo");
				if (jehyuNo == null) {
					jehyuNo = "";
				}
				extras.putString("Param4", jehyuNo);
				
				new KBSearchListFetchThread(KBSearchList.this).start();
			}
		}
	};

	public class BranchClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> l, View v, int position, long id) {
			// The position indexes branches directly, matching getItemId.
			BranchInfo cinfo = branches.get(position);
			
			// ACTION_DIAL opens the dialer with the number filled in but does not place the call.
			Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + cinfo.tel));
			KBSearchList.this.startActivity(i);
		}
	}

	public class BranchListAdapter extends BaseAdapter {
		public LayoutInflater inflater;

		@Override
		public int getCount() {
			return branches.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the BranchInfo; rows are looked up in branches.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			BranchInfo info = branches.get(position);

			BranchRowHolder holder;

			// Inflates only when no recycled view is given; the holder stored as the tag lets
			// reused rows skip the view lookups.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.co_kbsearchlistrow, parent, false);
				holder = new BranchRowHolder();

				LinearLayout ll = (LinearLayout) convertView.findViewById(R.id.linearlayout_singrow_back);
				holder.jijumView = (TextView) convertView.findViewById(R.id.textview_singrow_jijum);
				holder.jehyuView = (TextView) convertView.findViewById(R.id.textview_singrow_jehyu);
				holder.telView = (TextView) convertView.findViewById(R.id.textview_singrow_tel);
				convertView.setTag(holder);
			} else {
				holder = (BranchRowHolder) convertView.getTag();
			}

			holder.jijumView.setText(info.jijumName);
			holder.jehyuView.setText(info.jehyuName);
			holder.telView.setText(info.tel);

			return convertView;
		}

		public class BranchRowHolder {
			public TextView jijumView;
			public TextView jehyuView;
			public TextView telView;
		}

		public BranchListAdapter(Context context) {
			super();
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
	}

	/**
	 * One result row built from the trimmed "jijumname", "jehyuname" and "tel" keys.
	 */
	public static class BranchInfo {
		public String jijumName;
		public String jehyuName;
		public String tel;
	}

	// Handles the response of the branch search request.
	public final Callback responseCallback = new Callback() {
		@Override
		public void onResponse(Call request, Response response) throws IOException {
			// Reads the whole reply body as text before any parsing.
			String rvalue = response.body().string();
			// Rows are read here and handed to the list on the main thread, where the adapter lives.
			final ArrayList<BranchInfo> rows = new ArrayList<BranchInfo>();
			// Error state is collected here and copied into extras on the main thread.
			final Bundle result = new Bundle();
			try {
				JSONObject obj = new JSONObject(rvalue);
				
				// getString throws JSONException for a missing key, so a reply without errcode or
				// errmsg goes to the catch block.
				String errCode = obj.getString("errcode");
				if (errCode == null) {
					errCode = "";
				}
				result.putString("ErrCode", errCode);
				
				String errMsg = obj.getString("errmsg");
				if (errMsg == null) {
					errMsg = "";
				}
		    	result.putString("ErrMsg", errMsg);
		    	
				JSONArray array = ApiClient.extractRssArray(obj);
		    	
		    	// An absent or empty array hands result to ApiClient.putNetworkError, the same
		    	// path as a parse failure.
		    	if (array == null || array.length() == 0) {
		    		ApiClient.putNetworkError(result);
	    		} else {
	    			for (int idx = 0; idx < array.length(); idx++) {
	    				JSONObject branchObj = array.getJSONObject(idx);
	    				BranchInfo info = new BranchInfo();
	    				
	    				// All three keys are required. A missing key throws partway through and
	    				// the reply counts as failed.
	    				info.jijumName = branchObj.getString("jijumname").trim();
	    				info.jehyuName = branchObj.getString("jehyuname").trim();
	    				info.tel = branchObj.getString("tel").trim();
	    				
	    	    		rows.add(info);
	    			}
	    		}
			} catch (JSONException e) {
				ApiClient.putNetworkError(result);
			}

			// Parsing stays on the callback's thread, and extras, branches and the list are
			// touched only in this main-thread runnable.
			handler.post(new Runnable() {
				@Override
				public void run() {
					// putAll overwrites the ErrCode and ErrMsg left by any earlier search.
					extras.putAll(result);
					String errCode = extras.getString("ErrCode");
					if (errCode == null) {
						errCode = "";
					}
					
					// Only ErrCode "0" after the merge replaces the list; any other code keeps the
					// rows already shown and adds a toast with message 901.
					if (errCode.equals("0")) {
						// Clearing before addAll replaces the rows instead of appending. For
						// example, a second search that returns 2 rows after one that returned 5
						// shows 2.
						branches.clear();
						branches.addAll(rows);
				    	listView.setAdapter(adapter);
						adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(KBSearchList.this, R.string.DIALOG_MESSAGE_901, Toast.LENGTH_LONG).show();
					}
				}
			});
		}

		@Override
		public void onFailure(Call request, IOException e) {
			// On a transport failure, extras and the list stay as they were, and the user sees the
			// network error text built for "KBSearchList".
			handler.post(new Runnable() {
				@Override
				public void run() {
					UiUtils.showAlert(ApiClient.networkErrorMessage("KBSearchList"), KBSearchList.this);
				}
			});
		}
	};
}
