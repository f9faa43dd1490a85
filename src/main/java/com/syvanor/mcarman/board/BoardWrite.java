/*
 * Hosts a post-editing fragment and drives it from the toolbar. Refresh clears the fragment's
 * params, its text fields and every photo slot. Save checks title and content, then either submits
 * straight away or starts copying images. The activity owns the photo slot list, which the save
 * path reaches through the fragment's activity reference: rows holds rowCount entries, and
 * imageIndex is the slot the copy starts from. Back pops the fragment back stack and restores the
 * title and menu items on the last pop.
 */
package com.syvanor.mcarman.board;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;

import com.syvanor.mcarman.R;

import app.board.photo.BoardWriteFragment;
import app.board.photo.ImageCopyThread;
import app.mitavo.CarItem;
import app.json.ViewUtils;
import app.ui.UiUtils;

import java.util.ArrayList;

public class BoardWrite extends AppCompatActivity {

	// Properties
	public Bundle extras = new Bundle();

	public Toolbar toolbar;
	public MenuItem refreshMenuItem;
	public MenuItem saveMenuItem;
	
	// Board Images
	public int rowCount = 4;
	/**
	 * Set to 0 on every save and passed to ImageCopyThread as its starting slot.
	 */
	public int imageIndex = 0;
	public ArrayList<CarItem> rows = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		overridePendingTransition(R.anim.default_start_enter, R.anim.default_start_exit);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.co_single);

		extras = getIntent().getExtras();

		//-------------------------------------------------------------------------
		getSharedPreferences("MCarManPref", Activity.MODE_PRIVATE).edit();

		//-------------------------------------------------------------------------
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			Window window = this.getWindow();
			ViewUtils.setStatusBarColorFromBundle(extras, "MenuSubColor", window);
		}

		//-------------------------------------------------------------------------
		toolbar = findViewById(R.id.toolbar);
		ViewUtils.setToolbarColorFromBundle(extras, "MenuColor", toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setTitle(extras.getString("MenuTitle"));
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});

		//-------------------------------------------------------------------------
		rows = new ArrayList<CarItem>();

		// Empty image rows
		for (int i = 0; i < rowCount; i++) {

			// Each slot starts with an empty title and a null image. Save treats an empty title in
			// slot 0 as "no images attached".
			CarItem emptyRow = new CarItem();
			emptyRow.title = "";
			emptyRow.image = null;
			rows.add(emptyRow);

		}

	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// On recreation the restored fragment is kept rather than replaced by a fresh one.
		if (savedInstanceState != null) return;

		// Replace View : Fragment
		Fragment newFragment = new BoardWriteFragment();
		newFragment.setArguments(extras);

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.container, newFragment);
		fragmentTransaction.commit();

	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.default_end_enter, R.anim.default_end_exit);
	}

	@Override
	public void onBackPressed() {

	    FragmentManager manager = getSupportFragmentManager();
	    // At a count of exactly 1, the title and both menu items are restored before popBackStack() runs.
	    // This needs onCreateOptionsMenu to have set the items, otherwise they are null.
	    if (manager.getBackStackEntryCount() > 0) {

	    	if (manager.getBackStackEntryCount() == 1)
	    	{
		    	toolbar.setTitle(extras.getString("MenuTitle"));
				saveMenuItem.setVisible(true);
				refreshMenuItem.setVisible(true);
	    		
	    	}
	    	
	    	manager.popBackStack();
	    	
	    } else {
	    	// With an empty back stack the default back handling runs and the screen is left.
	    	super.onBackPressed();
	    }
	    
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Ids 0 and 1 are read back through these fields in onOptionsItemSelected and
		// onBackPressed.
		refreshMenuItem = menu.add(0, 0, 0, R.string.action_refresh).setIcon(R.drawable.ic_refresh);
		refreshMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		saveMenuItem = menu.add(0, 1, 0, R.string.action_save).setIcon(R.drawable.ic_action_save);
		saveMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		
		return true;

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		BoardWriteFragment contentFragment = null;
		
		int id = item.getItemId();

		if (id == refreshMenuItem.getItemId()) {

			// Assumes the fragment in R.id.container is the BoardWriteFragment placed in
			// onPostCreate; the cast depends on it.
			contentFragment = (BoardWriteFragment)getSupportFragmentManager().findFragmentById(R.id.container);
			
			// The ID is emptied together with the text keys and the visible fields, so params and
			// screen agree after a refresh.
			contentFragment.params.putString("BoardID", "");
			contentFragment.params.putString("BoardTitle", "");
			contentFragment.params.putString("BoardContent", "");
			contentFragment.titleEdit.setText("");
			contentFragment.contentEdit.setText("");
			
			// rowCount is read through the fragment's activity reference, and each slot from 0 to
			// rowCount-1 is cleared.
			for (int i = 0; i < ((BoardWrite) contentFragment.activity).rowCount; i++) {
				contentFragment.clearPhoto(i);
			}
			
			return true;
			
		} else if (id == saveMenuItem.getItemId()) {

			contentFragment = (BoardWriteFragment)getSupportFragmentManager().findFragmentById(R.id.container);
			
			// The on-screen text is copied into params first, so the checks below read what the
			// user typed, not older values.
			ViewUtils.storeEditTextValue(contentFragment.titleEdit, contentFragment.params, "BoardTitle");
			ViewUtils.storeEditTextValue(contentFragment.contentEdit, contentFragment.params, "BoardContent");

			// matches("") is true only for an exactly empty string, so a title of spaces passes.
			// The title is checked before the content, so when both are empty only the title
			// message appears.
			if (contentFragment.params.getString("BoardTitle").matches("")) {
				UiUtils.showAlertDialogRes(R.string.DIALOG_MESSAGE_470, contentFragment.params.getString("MenuTitle"), contentFragment.activity, contentFragment.params.getString("MenuColor"));
				return true;
			}

			if (contentFragment.params.getString("BoardContent").matches("")) {
				UiUtils.showAlertDialogRes(R.string.DIALOG_MESSAGE_471, contentFragment.params.getString("MenuTitle"), contentFragment.activity, contentFragment.params.getString("MenuColor"));
				return true;
			}
			
			// Both image keys are emptied on every save, whichever branch follows.
			contentFragment.params.putString("ImagePaths", "");
			contentFragment.params.putString("ImageOrders", "");
			
			BoardWrite writeActivity = (BoardWrite) contentFragment.activity;
			writeActivity.imageIndex = 0;
			
			// Only slot 0 decides the branch. An empty title there sends the post with no image
			// step, even if later slots hold images.
			if (writeActivity.rows.get(0).title.equals(""))
			{
				// no images: save the post directly
				contentFragment.new BoardSubmitTask().execute(new String[0]);
			}
			else
			{
				// The copy starts at imageIndex, which was just set to 0.
				new ImageCopyThread(contentFragment, ((BoardWrite) contentFragment.activity).imageIndex).start();
			}
			
			return true;

		} 

		return super.onOptionsItemSelected(item);

	}

	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Forwarded so a permission request started by the container fragment gets its result
		// there.
		getSupportFragmentManager().findFragmentById(R.id.container).onRequestPermissionsResult(requestCode, permissions, grantResults);

	}

}
