/*
 * Hosts the estimate form in a single-pane layout, with EstimateWriteFragment in the container and
 * a toolbar colored and titled from the launching intent's extras. Delete opens a confirmation
 * dialog. Its callback builds a "|:|"-joined payload and passes it, with a request name, to
 * DeleteEstimateTask. That task calls ApiClient on a background thread and either closes the
 * activity or shows a message. The second toolbar item pushes MoveAmtRegiFragment onto the back
 * stack and hides both items. onBackPressed shows them again and restores the title when that
 * single entry is popped.
 */
package com.syvanor.mcarman.estimate;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.syvanor.mcarman.R;

import java.net.URI;

import app.ui.PrefsStore;
import app.ui.TaggedConfirmDialog;
import app.estimate.EstimateWriteFragment;
import app.setting.fragment.MoveAmtRegiFragment;
import app.net2.ApiClient;
import app.json.ViewUtils;

public class EstimateWrite extends AppCompatActivity
{
	/**
	 * Starts empty, but onCreate replaces it with the intent's extras. The same bundle supplies
	 * the title and colors and is set as arguments on both fragments.
	 */
	public Bundle extras = new Bundle();
	/**
	 * Created in onCreate. The delete callback reads its uuid and passes it to
	 * ViewUtils.appendInfoAndSuffix.
	 */
	public PrefsStore estimateData = null;
    /**
     * Set as the dialog callback in onOptionsItemSelected. The request is built and sent only when
     * onResult gets true as its first argument; false does nothing.
     */
    public TaggedConfirmDialog.ConfirmCallback deleteListener =
        new TaggedConfirmDialog.ConfirmCallback()
        {
            public void onResult(Boolean cancel, int requestCode)
            {
                if (cancel)
                {
                    // The cast relies on the container holding EstimateWriteFragment. The delete
                    // item is hidden while MoveAmtRegiFragment is shown.
                    EstimateWriteFragment fragment =
                        (EstimateWriteFragment) getSupportFragmentManager().
                            findFragmentById(R.id.container);
                    
                    String estimateSeq =
                        fragment.estimateArgs.getString("EstimateSeq");
                    
                    // Each field is followed by "|:|". With uuid "u1" and sequence "7", the
                    // payload ends in "u1|:|7|:|" after whatever the helper wrote.
                    StringBuilder sb = new StringBuilder();
                    ViewUtils.appendInfoAndSuffix(estimateData, sb, "|:|");
                    sb.append(estimateData.getUuid());
                    sb.append("|:|");
                    sb.append(estimateSeq);
                    sb.append("|:|");
                        
                    String isp = "isp_MobileEstimateDelete_A";
                    // Element 0 is the request name and element 1 the payload, which is the order
                    // doInBackground reads them in.
                    String[] strings = { isp, sb.toString() };
                    new DeleteEstimateTask().execute(strings);
                }
            }
            
            public void onClose() {}
        };
    
    public Toolbar toolbar;
    /**
     * Assigned in onCreateOptionsMenu. onOptionsItemSelected hides both items when the second
     * screen is pushed, and onBackPressed shows them again.
     */
    public MenuItem deleteItem, newItem;
	
	public void onCreate(final Bundle savedInstanceState)
	{
		// Runs before super.onCreate so the entering animation applies to this activity's start.
		overridePendingTransition(R.anim.default_start_enter,
								  R.anim.default_start_exit);
				
		super.onCreate(savedInstanceState);
		setContentView(R.layout.co_single);

		extras = getIntent().getExtras();
		estimateData = new PrefsStore(EstimateWrite.this);
			
		// Status bar coloring needs API 21; older devices only get the colored toolbar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			Window window = getWindow();
			ViewUtils.setStatusBarColorFromBundle(extras, "MenuSubColor", window);
		}
				
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		ViewUtils.setToolbarColorFromBundle(extras, "MenuColor", toolbar);

		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setTitle(extras.getString("MenuTitle"));
		
		toolbar.setNavigationOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) {
				onBackPressed();
			}
		});
	    	    			
		return;
	}

	public void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		// On recreation the FragmentManager restores the container's fragment itself, so a new one
		// is built only on first creation.
		if (savedInstanceState != null) return;
		
	    Fragment fragment = new EstimateWriteFragment();
		fragment.setArguments(extras);
		
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction =
		    fragmentManager.beginTransaction();
		
		fragmentTransaction.replace(R.id.container, fragment);
        fragmentTransaction.commit();
		
		return;
	}
	
	public void finish()
	{
		super.finish();
		
		// Runs after super.finish so this exit plays the closing animation instead of the default.
		overridePendingTransition(R.anim.default_end_enter,
								  R.anim.default_end_exit);
		
		return;
	}
	
	public void onBackPressed()
	{
	    FragmentManager fragmentManager = getSupportFragmentManager();
	    
	    if (fragmentManager.getBackStackEntryCount() > 0)
	    {
    	    // A count of 1 means this pop returns to EstimateWriteFragment, so the title and both
    	    // items hidden on push are restored first.
    	    if (fragmentManager.getBackStackEntryCount() == 1)
    	    {
        	    toolbar.setTitle(extras.getString("MenuTitle"));
        	    deleteItem.setVisible(true);
        	    newItem.setVisible(true);
        	}
	        
	        fragmentManager.popBackStack();
	    }
	    else {super.onBackPressed();}
	    	    
	    return;
	}
	
	public boolean onCreateOptionsMenu(Menu menu)
	{	    	    	    
	    // Ids 0 and 1 are what onOptionsItemSelected compares through getItemId.
	    deleteItem = menu.add(0, 0, 0, R.string.action_delete).
                          setIcon(R.drawable.ic_action_discard);
	    
	    deleteItem.
            setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM |
                            MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	    
	    newItem = menu.add(0, 1, 0, R.string.action_new).
	                   setIcon(R.drawable.ic_action_settings);
	    
	    newItem.
	        setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM |
	                        MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	    
		return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    int id = item.getItemId();
	    
		if (id == deleteItem.getItemId())
		{
		    // The dialog gets the Korean prompt, the menu title and color, and request code 0. The
		    // callback is assigned on the instance after construction.
		    new TaggedConfirmDialog (EstimateWrite.this,
		                      "모바일 견적서를 삭제합니다.",
		                      extras.getString("MenuTitle"),
		                      extras.getString("MenuColor"),
		                      0).
		        callback = deleteListener;
		    
		    // The delete branch consumes the event; the other branch falls through to super.
		    return true;
		}
		else if (id == newItem.getItemId())
		{
		    EstimateWriteFragment fragment =
		        (EstimateWriteFragment) getSupportFragmentManager().
		            findFragmentById(R.id.container);
		    
		    // The replaced fragment stays on the back stack with reloadRequested set, and it
		    // reappears when the entry is popped.
		    fragment.reloadRequested = true;
		    
		    Fragment newFragment = new MoveAmtRegiFragment();
		    newFragment.setArguments(extras);
		    		    
		    FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction =
                ViewUtils.createAnimatedTransaction(fragmentManager,
                                          R.anim.slide_in_right,
                                          R.anim.slide_out_left,
                                          R.anim.slide_in_left,
                                          R.anim.slide_out_right);
            
		    fragmentTransaction.replace(R.id.container, newFragment);
		    // The back stack entry lets onBackPressed return to the estimate form instead of
		    // closing the activity.
		    fragmentTransaction.addToBackStack(null);		    
		    fragmentTransaction.commit();
		    
		    // Both items stay hidden until onBackPressed pops this entry.
		    deleteItem.setVisible(false);
		    newItem.setVisible(false);
		}

		return super.onOptionsItemSelected(item);
	}
		
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}
	
	public class DeleteEstimateTask extends AsyncTask<String, Void, Integer>
    {
        public void onPreExecute()
        {
            super.onPreExecute();
        }
        
        public Integer doInBackground(String... strings)
        {
            // Stays -1 if building the URI or the request throws. It becomes 1 only after
            // fetchJsonObject returns, and the returned JSON is not read here.
            Integer resultCode = -1;
                        
            try
            {
                URI uri = ApiClient.buildMobileUri(EstimateWrite.this,
                                         strings[0], strings[1]);
                    
                ApiClient.fetchJsonObject(uri);                    
                resultCode = 1;
            }
            catch (Exception exception)
            {
                Log.e("EstimateWrite", "Delete request failed", exception);
            }
            
            return resultCode;
        }
        
        public void onPostExecute(Integer resultCode)
        {
            // Only a successful request closes the screen. On failure the activity stays open and
            // shows a short message.
            if (resultCode > 0) {finish();}
            else
            {
                Toast.makeText(EstimateWrite.this, "모바일 견적서 삭제에 실패했습니다.",
                               Toast.LENGTH_SHORT).show();
            }
            
            super.onPostExecute(resultCode);
        }
    }
}
