/*
 * Shows a grid of selectable areas fetched from the server and keeps the chosen one in the args
 * bundle as City and CityCode. onCreateView builds the grid and then starts a thread running
 * AreaLoadTask, which calls loadAreas and posts its result to AreaHandler; the handler fills areas
 * on the UI thread. The adapter highlights whichever item matches City. A tap on a real item
 * notifies listener and rewrites City and CityCode, which moves the highlight. args, areas and
 * areaAdapter are shared by all these steps.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.syvanor.mcarman.R;

import app.json.ViewUtils;
import app.net2.ApiClient;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AreaFragment extends Fragment {
	public final static int defaultValue = 0;

	public interface OnAreaSelectedListener {
		public void onAreaSelected(GridView aView, String linkIndex,
				String linkName, AdapterView<?> parent, View v, int position,
				long id);
	}

	public class AreaItem {
		public String code;
		public String name;
		public String geoName;
	}

	public class AreaAdapter extends BaseAdapter {
		public class AreaViewHolder {
			public TextView nameView;
			public LinearLayout button;
		}

		public LayoutInflater inflater;

		public AreaAdapter() {
			inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public final int getCount() {
			return areas.size();
		}

		public final Object getItem(int position) {
			return areas.get(position);
		}

		public final long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			AreaViewHolder viewHolder;
			View itemView;

			if (convertView == null) {
				itemView = inflater.inflate(R.layout.co_areaitem, parent,
						false);
				viewHolder = new AreaViewHolder();
				viewHolder.button = (LinearLayout) itemView
						.findViewById(R.id.linearlayout_areaitem_button);
				viewHolder.nameView = (TextView) itemView
						.findViewById(R.id.textview_areaitem_name);

				itemView.setTag(viewHolder);
			} else {
				itemView = convertView;
				viewHolder = (AreaViewHolder) itemView.getTag();
			}

			AreaItem itm = areas.get(position);

			// City is compared as plain text, and a missing "City" matches nothing. An empty
			// City also matches the blank padding items. A match on geoName rewrites City to the
			// display name and sets CityCode.
			if (itm.name.equals(args.getString("City"))
					|| itm.geoName.equals(args.getString("City"))) {
				args.putString("CityCode", itm.code);
				args.putString("City", itm.name);
				viewHolder.button
						.setBackgroundResource(R.drawable.btn_makerselect);
			} else {
				viewHolder.button.setBackgroundResource(R.drawable.btn_maker);
			}

			viewHolder.nameView.setText(itm.name);

			return itemView;
		}

	}

	/**
	 * Static and holding only a WeakReference, so a pending message does not keep a destroyed
	 * fragment alive; once the fragment is gone, messages are dropped. The no-argument Handler
	 * constructor binds to the looper of the thread that creates it.
	 */
	public static class AreaHandler extends Handler {
		public final WeakReference<AreaFragment> fragmentRef;

		public AreaHandler(AreaFragment aFrag) {
			super();
			fragmentRef = new WeakReference<AreaFragment>(aFrag);
		}

		@Override
		public void handleMessage(Message msg) {
			AreaFragment parent = fragmentRef.get();
			if (parent != null) {
				int resCode = msg.arg1;

				// Below 0 means an exception or server error. 0 means no areas. Above 0 moves the
				// loaded items into areas and reattaches the adapter that onCreateView removed before
				// loading, unless a later onCreateView has started another loader.
				if (resCode < 0) {
					parent.areas.clear();
					parent.areaAdapter.notifyDataSetChanged();
					Toast.makeText(parent.activity,
							R.string.DIALOG_MESSAGE_901, Toast.LENGTH_LONG)
							.show();
				} else if (resCode == 0) {
					parent.areas.clear();
					parent.areaAdapter.notifyDataSetChanged();

					Toast.makeText(parent.activity,
							R.string.DIALOG_MESSAGE_902, Toast.LENGTH_LONG)
							.show();
				} else if (msg.obj == parent.loadTask) {
					// The task built its items off the UI thread, and this is the only place they
					// move into areas, which happens on the UI thread.
					parent.areas.addAll(((AreaLoadTask) msg.obj).items);
					parent.gridView.setAdapter(parent.areaAdapter);
					parent.areaAdapter.notifyDataSetChanged();
				}

			}

		}
	}

	public Bundle args = new Bundle();
	public ArrayList<AreaItem> areas = null;
	/**
	 * Created along with the fragment, so results are handled on the thread that constructed the
	 * fragment, which has to be the UI thread because the handler touches gridView.
	 */
	public AreaHandler handler = new AreaHandler(this);

	public Runnable loadTask;

	public AreaAdapter areaAdapter;

	public OnAreaSelectedListener listener;

	public androidx.appcompat.app.AppCompatActivity activity;

	public GridView gridView;

	public int columnCount = 5;
	public int itemWidth = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View areaView = inflater.inflate(R.layout.co_areafragment, container,
				false);

		activity = (androidx.appcompat.app.AppCompatActivity) getActivity();

		// get preferences
		SharedPreferences prefs = activity.getApplicationContext()
				.getSharedPreferences("MCarManPref",
						Context.MODE_PRIVATE);	
		SharedPreferences.Editor prefsEditor = prefs.edit();

		// The column count comes from an integer resource, with a separate value when
		// UiUtils.largeScreen is set; loadAreas pads the list to a multiple of it.
		columnCount = UiUtils.largeScreen ? getResources().getInteger(
				R.integer.area_count_large) : getResources().getInteger(
				R.integer.area_count);


		itemWidth = activity.getResources().getDisplayMetrics().widthPixels;

		// compute item-width
		itemWidth = itemWidth / columnCount;

		areas = new ArrayList<AreaFragment.AreaItem>();

		areaAdapter = new AreaAdapter();

		gridView = (GridView) areaView.findViewById(R.id.areagrid);
		gridView.setNumColumns(columnCount);
		gridView.setAdapter(areaAdapter);
		areaAdapter.notifyDataSetChanged();

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Taps are ignored until a listener has been set.
				if (AreaFragment.this.listener == null) {
					// do nothing
				} else {
					// Padding items have an empty code, so taps on the blank cells that fill the
					// last row are ignored.
					if (AreaFragment.this.areas.get(position).code.matches("")) {
						// do nothing

					} else {
						AreaFragment.this.listener.onAreaSelected(
								AreaFragment.this.gridView,
								AreaFragment.this.areas.get(position).code,
								AreaFragment.this.areas.get(position).name,
								parent, view, position, id);

						// City and CityCode are updated after the listener call, and
						// notifyDataSetChanged redraws the grid so that getView moves the
						// highlight to the tapped cell.
						AreaFragment.this.args.putString("CityCode",
								AreaFragment.this.areas.get(position).code);
						AreaFragment.this.args.putString("City",
								AreaFragment.this.areas.get(position).name);
						AreaFragment.this.areaAdapter.notifyDataSetChanged();
					}
				}

			}
		});

		// Detaches the adapter and empties areas before the loader thread loads the items; the
		// handler fills areas with them and reattaches the adapter on success.
		gridView.setAdapter(null);
		areaAdapter.notifyDataSetChanged();
		areas.clear();
		loadTask = new AreaLoadTask(AreaFragment.this);
		new Thread(null, loadTask, "viewAreaItem_Thread").start();

		return areaView;
	}

	@Override
	public void onDetach() {
		// Clears the selection so the args bundle names no City once the fragment has left its
		// activity.
		args.putString("CityCode", "");
		args.putString("City", "");

		areas.clear();
		areaAdapter.notifyDataSetChanged();
		super.onDetach();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Replaces the default empty Bundle with the fragment's arguments. getArguments returns
		// null when none were set, and getView and the click handler would then fail on args, so
		// the fragment needs arguments.
		args = getArguments();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Runs on the loader thread and fills items, not areas. Returns the real item count (padding
	 * excluded), 0 for none, or -1 when errcode is not "0". A missing code, codename or geoname
	 * field throws JSONException.
	 */
	public final int loadAreas(ArrayList<AreaItem> items) throws JSONException {
		int i, j;
		String targetApiId;
		JSONArray jareas;
		JSONObject jobj, jitem;
		AreaItem curitem;

		targetApiId = "isp_CarModel_Q";

		// Called on the loader thread, so this network round trip does not hold up the UI.
		jobj = ApiClient.fetchJsonObject(ApiClient.buildMobileUri(activity,
				targetApiId, "city|:|"));

		if (ViewUtils.jsonValueMatches(jobj, "errcode", "0")) {
			jareas = ApiClient.extractRssArray(jobj);

			// A missing or empty array leaves i at 0, which the handler reports as no areas.
			if (jareas == null || jareas.length() == 0) {
				i = 0;
			} else {
				for (i = 0; i < jareas.length(); ++i) {
					jitem = jareas.getJSONObject(i);
					curitem = new AreaItem();
					curitem.code = jitem.getString("code")
							.trim();
					curitem.name = jitem.getString("codename")
							.trim();
					curitem.geoName = jitem
							.getString("geoname").trim();
					items.add(curitem);
				}

				// fill the last grid row with empty items
				if (i % columnCount > 0) {
					for (j = 0; j < (columnCount - i % columnCount); ++j) {
						curitem = new AreaItem();
						curitem.code = "";
						curitem.name = "";
						curitem.geoName = "";
						items.add(curitem);
					}
				}

			}

		}

		else {
			ViewUtils.showTrimmedJsonToast(jobj, "errmsg", activity, Toast.LENGTH_LONG);
			// -1 makes the handler clear the grid and show its own error toast, in addition to the
			// errmsg toast shown here.
			i = -1;
		}

		return i;
	}

}
