/*
 * Shows areas grouped under a parent region in an ExpandableListView and returns the chosen pair
 * to the calling activity. onCreateView builds the list and an empty adapter, then starts a thread
 * that runs AreaLoadRunnable. That runnable calls loadAreas to fetch rows from the server and fill
 * the adapter. The result code comes back through AreaHandler, which attaches the adapter on
 * success or shows an error dialog built from args. Tapping a child sets RESULT_OK with City and
 * Area extras and finishes the activity.
 */
package app.ui;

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
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ExpandableListView.OnGroupCollapseListener;
import android.widget.ExpandableListView.OnGroupExpandListener;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.syvanor.mcarman.R;

import app.json.ViewUtils;
import app.net2.ApiClient;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AreaListFragment extends Fragment
{
	public static final int LOAD_SUCCESS = 0;
    /**
     * The fragment is held through a WeakReference so that a pending message does not keep the
     * fragment alive. A message that arrives after the fragment has been collected is dropped.
     */
    public static class AreaHandler extends Handler
    {
        public final WeakReference<AreaListFragment> fragment; 

        public AreaHandler(AreaListFragment f)
        {
            fragment = new WeakReference<AreaListFragment>(f); 
        }

		@Override
        public void handleMessage(android.os.Message msg)
        {
            AreaListFragment f = fragment.get();
            if (f != null)
            {
                // Only a negative arg1 shows the dialog. That is -1, from a non-zero errcode or
                // from an exception caught in AreaLoadRunnable. A result of 0 (an empty list) and
                // a positive row count both attach the adapter.
                if(msg.arg1 < LOAD_SUCCESS)
                {
                    UiUtils.showAlertDialogRes(
                    	R.string.DIALOG_MESSAGE_901,
                    	f.args.getString("SubTitle"),
                        f.activity,
                        f.args.getString("MenuColor"));
                }
                else
                {
                    // The adapter is attached only here, so the list stays empty until the first
                    // non-negative result arrives.
                    f.areaList.setAdapter(f.adapter);
                    f.adapter.notifyDataSetChanged();
                }
            }
        }

	}

    public AppCompatActivity activity;
	public Bundle args;
	public ArrayList<String> groupAreas;
	public ExpandableListView areaList;
	public AreaListAdapter adapter;
	/**
	 * Created in the constructor, so the handler runs its messages on the looper of the thread
	 * that constructs the fragment.
	 */
	public final AreaHandler handler;
	public Runnable loadTask;

	public AreaListFragment()
	{
		// Placeholder that onCreate replaces with getArguments(). The error dialog reads SubTitle
		// and MenuColor from it.
		args = new Bundle();
        groupAreas = null;
        adapter = null;
        handler = new AreaHandler(this);
	}

    /**
     * Fetches the area rows and groups consecutive rows that share a groupname. Rows must
     * therefore arrive sorted by group. Returns -1 when errcode is not "0", 0 when the list is
     * missing or empty, and otherwise the number of rows. For example, rows (A,a1), (A,a2), (B,b1)
     * give groups [A,B] and children [[lead,a1,a2],[lead,b1]], and the method returns 3. It is
     * static synchronized, so two loads never interleave their appends.
     */
    public static synchronized int loadAreas(AreaListFragment fragment)
    throws JSONException
    {
        int ret = -1;
        AreaListAdapter adapter = fragment.adapter;
        JSONObject json = ApiClient.fetchJsonObject(ApiClient.buildMobileUri(fragment.activity,
                "isp_CarModel_Q",
                "cityarea|:|"));

        if(ViewUtils.jsonValueMatches(json, "errcode", "0"))
        {
            ret = 0;
            JSONArray list = ApiClient.extractRssArray(json);
            if((list != null) && (list.length() != 0))
            {
                fragment.groupAreas = new ArrayList<String>();
                // pre holds the previous row's groupname. A new group starts whenever the name
                // differs from it, so a name that reappears later, not next to its first run,
                // becomes a second group with the same label.
                String pre = "";
                for(int i = 0; i < list.length(); i++)
                {
                    JSONObject ob = list.getJSONObject(i);

                    // pre is compared as plain text, so group names may hold any characters.
                    if((i != 0) && ob.getString("groupname").equals(pre))
                    {
                        fragment.groupAreas.add(ob.getString("codename"));
                    }
                    else
                    {
                        if(i != 0)
                        {
                            // The finished group's list is appended before a fresh list is
                            // started, so each index in children keeps matching the same index in
                            // groups.
                            adapter.children.add(fragment.groupAreas);
                            // fragment.groupAreas 초기화
                            adapter.notifyDataSetChanged();
                            fragment.groupAreas = new ArrayList<String>();
                        }
                        adapter.groups.add(ob.getString("groupname"));
                        // adapter.groups에 넣는다.
                        adapter.notifyDataSetChanged();
                        // Every group's child list starts with the same fixed entry, placed before
                        // its first codename.
                        fragment.groupAreas.add("전체지역");
                        fragment.groupAreas.add(ob.getString("codename"));
                        pre = ob.getString("groupname");
                    }
                    // 마지막 시,도에 대한 지역 정보 처리하는 루틴
                }
                // The last group's list is never appended inside the loop, because no later row
                // triggers the else branch. It is appended here.
                adapter.children.add(fragment.groupAreas);
                adapter.notifyDataSetChanged();
                // This is the count of rows, not of groups. In the example above it is 3, not 2.
                ret = list.length();
            }
        }
        return ret;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(
				R.layout.co_arealistfragment,
				container,
				false);

		activity = (AppCompatActivity)getActivity();

		Toolbar toolbar = (Toolbar)activity.findViewById(R.id.toolbar);

		Context ctx_CoArea = activity.getApplicationContext();
		SharedPreferences pref_CoArea = ctx_CoArea.getSharedPreferences("MCarManPref", Context.MODE_PRIVATE);
		Editor edit_CoArea = pref_CoArea.edit();

		// create the ExpandableListView from co_arealistfragment
		areaList = (ExpandableListView)rootView.findViewById(R.id.arealist);
		// The adapter must exist before the load thread starts, because loadAreas appends straight
		// into it.
		adapter = new AreaListAdapter(activity);

		areaList.setOnGroupClickListener(new OnGroupClickListener()
		{
			@Override
			public boolean onGroupClick(
				ExpandableListView parent,
				View v,
				int groupPosition,
				long id)
			{
				// Returning false leaves the default expand and collapse handling to the list.
				return false;
			}
		});

		// 자식리스트가 클릭될 때 동작을 설정한다(지역을 선택한 경우)
		areaList.setOnChildClickListener(new OnChildClickListener()
		{
			@Override
			public boolean onChildClick(
				ExpandableListView parent,
				View v,
				int groupPosition,
				int childPosition,
				long id)
			{
				// matches("") is true only for an empty name, so a child under an empty-named
				// group neither sets a result nor closes the activity.
				if(!adapter.groups.get(groupPosition).matches(""))
				{
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("City", adapter.groups.get(groupPosition));
					bundle.putString("Area", adapter.getChild(groupPosition, childPosition));
					intent.putExtras(bundle);
					activity.setResult(Activity.RESULT_OK, intent);
					activity.finish();
				}
				return false;
			}
		});

		// 그룹 리스트(시/도)를 접을때 동작 설정
		areaList.setOnGroupCollapseListener(new OnGroupCollapseListener()
		{
			@Override
			public void onGroupCollapse(int groupPosition)
			{
				//Do Nothing
			}
		});

		// 그룹 리스트를 펼때 동작함수.
		areaList.setOnGroupExpandListener(new OnGroupExpandListener()
		{
			@Override
			public void onGroupExpand(int groupPosition)
			{
				//Do Nothing
			}
		});

		loadTask = new AreaLoadRunnable(this);
		// The load runs off the main thread because loadAreas makes a network call before it sends
		// any message.
		Thread viewCommonInfo_Thread = new Thread(null, loadTask, "viewCommonInfo_Background");
		viewCommonInfo_Thread.start();

		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Replaces the placeholder Bundle. If the fragment was given no arguments, getArguments()
		// may be null.
		args = getArguments();
	}

    @Override
    public void onResume()
    {
        super.onResume();
    }

}
