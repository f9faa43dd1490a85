/*
 * Shows the member's point balance, opens the point-history and payment screens, and hosts a
 * shared web fragment in the web container. On each resume an AsyncTask queries the member-info
 * procedure off the main thread, stores the point and money totals in PrefsStore, and then writes
 * the stored point value into the text view. The arguments bundle, taken in onCreate, is passed to
 * the web fragment and copied into the intents for the two child screens.
 */
package app.mpoint;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.mpoint.MPointList;
import com.syvanor.mcarman.payment.PaymentMain;

import app.json.ViewUtils;
import app.net2.ApiClient;
import app.ui.PrefsStore;
import app.ui.UiUtils;
import app.ui.WebCommonFragment;

import java.text.NumberFormat;

import org.json.JSONArray;
import org.json.JSONObject;

public class MPointMainFragment extends Fragment {
	public AppCompatActivity activity;
	
	public PrefsStore prefs = null;

	public Bundle arguments = new Bundle();
	
	public TextView pointView;
	public Button listButton;

	public FrameLayout paymentLayout;
	
	/**
	 * Runs the member-info query in the background and reports through an "ErrCode" entry: 1 with
	 * MPoint and MMoney when the first row is read, 0 when the response has no rows, and -1 when
	 * errcode is not "0" or any step throws.
	 */
	public class MPointLoadTask extends AsyncTask<Object, Void, Object> {    	
		@Override
		public Object doInBackground(Object... params) {
			// The cast works because onResume passes a String[] as the whole varargs array;
			// args[0] is the procedure name and args[1] its parameter string.
			String[] args = (String[])params;
			Bundle results = new Bundle();
			try {
				JSONObject responseObj = ApiClient.fetchJsonObject(ApiClient.buildMobileUri(activity, args[0], args[1]));

				// matches needs the whole trimmed value to be exactly "0", so " 0 " passes but
				// "00" does not.
				if ( responseObj.getString("errcode").trim().matches("0") ) {
					JSONArray rssArray = ApiClient.extractRssArray(responseObj);
					if((rssArray != null) && (rssArray.length() != 0)) {
						JSONObject rssItem = rssArray.getJSONObject(0);

						results.putInt("ErrCode", 1);
						results.putInt("MPoint", rssItem.getInt("mpoint"));
						results.putInt("MMoney", rssItem.getInt("mmoney"));
					} else {
						results.putInt("ErrCode", 0);
					}
				} else {
					results.putInt("ErrCode", -1);
				}
			} catch (Exception e) {
				results.putInt("ErrCode", -1);
			}
			return results;
		}
	    
	    @Override
	    public void onPreExecute() {
	        super.onPreExecute();
	    }
	    
	    @Override
	    public void onPostExecute(Object result) {
	    	Bundle trResults = ((Bundle)result);
	    	// Any non-positive code resets both stored totals to "0", so the view shows 0 rather
	    	// than a stale balance after a failed or empty query.
	    	if ( trResults.getInt("ErrCode") > 0 ) {
	    		prefs.setMpoint(String.valueOf(trResults.getInt("MPoint")));
	    		prefs.setMmoney(String.valueOf(trResults.getInt("MMoney")));
	    	} else {
	    		prefs.editor.putString("mpoint", "0");
	    		prefs.editor.commit();
	    		prefs.editor.putString("mmoney", "0");
	    		prefs.editor.commit();
	    	}

    		// The default-locale number format adds grouping, so a stored "12345" shows as "12,345
    		// p" in an English locale.
    		NumberFormat numberFormat = NumberFormat.getNumberInstance();
    		pointView.setText(numberFormat.format(Integer.valueOf(prefs.getMpoint())) + " p");
	    	
	        super.onPostExecute(result);
	    }
	}

	
	public View.OnClickListener clickListener = new View.OnClickListener() {		
		@Override
		public void onClick( View view) {
			// Perform action on click
			if ( view.getId() == listButton.getId()) {
		    	Bundle trArgs = new Bundle();
		    	UiUtils.copyMenuArgs(trArgs, arguments);
		    	trArgs.putString("MenuTitle", "내역보기");
		    	Intent trIntent = new Intent(getActivity(), MPointList.class);
		    	trIntent.putExtras(trArgs);
		        startActivity(trIntent);
			} else if ( view.getId() == paymentLayout.getId()) {
		    	Bundle trArgs = new Bundle();
		    	UiUtils.copyMenuArgs(trArgs, arguments);
		    	trArgs.putString("SubTitle", "");
		    	Intent trIntent = new Intent(activity, PaymentMain.class);
		    	trIntent.putExtras(trArgs);
		        startActivity(trIntent);
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.mp_mpointmainfragment, container, false);
		activity = ((AppCompatActivity)getActivity());
		prefs = new PrefsStore(activity.getApplicationContext());

		pointView = (TextView)view.findViewById(R.id.textview_MPointMainFragment_Point);
		listButton = (Button)view.findViewById(R.id.button_MPointMainFragment_List);
		paymentLayout = (FrameLayout)view.findViewById(R.id.framelayout_MPointMainFragment_Payment);
		
		listButton.setOnClickListener(clickListener);
		paymentLayout.setOnClickListener(clickListener);
		
		// The web fragment goes into the activity's own fragment manager, replacing whatever
		// already sits in webcontainer, and receives the same bundle this fragment got.
		Fragment newFragment = new WebCommonFragment();
		newFragment.setArguments(arguments);
		FragmentManager fragmentManager = activity.getSupportFragmentManager();
		androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace(R.id.webcontainer, newFragment);
		transaction.commit();

		return view;	   
	}
	
    @Override
    public void onResume()
    {
		// The parameter is the prefix from appendInfoAndSuffix, then the device UUID and the
		// "point" request tag, each ended by "|:|". Running it here refreshes the balance each
		// time the fragment returns to the foreground, for example after the list or payment
		// screen closes.
		StringBuilder trBuilder = new StringBuilder();
		ViewUtils.appendInfoAndSuffix(prefs, trBuilder, "|:|");
		String memberInfoParam = trBuilder.append(prefs.getUuid()).append("|:|point|:|").toString();    
		new MPointLoadTask().execute(new String[]{"isp_MobileMemberInfo_Q", memberInfoParam});
		
        super.onResume();
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// onCreate runs before onCreateView, so the bundle handed to the web fragment and the
		// child intents is the one given to this fragment, not the empty default.
		arguments = getArguments();
	}

	@Override
	public void onDetach()
	{
	    super.onDetach();
	}
}
