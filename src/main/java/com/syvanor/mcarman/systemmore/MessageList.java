/*
 * Shows one conversation in a single-pane layout and keeps it current while the screen is in
 * front. onCreate takes the intent extras and styles the window from them, and onPostCreate adds
 * the conversation fragment with those extras, but only on a fresh start. pushReceiver is
 * registered in onResume and unregistered in onPause, so a "MCarManPush" broadcast reloads the
 * list only between those two calls. The delete item leaves its work to the conversation fragment.
 */
package com.syvanor.mcarman.systemmore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.syvanor.mcarman.R;

import app.json.ViewUtils;
import app.mitavo.MessageListFragment;

/**
 * One conversation (MessageListFragment). While in front it reloads the conversation on the
 * "MCarManPush" broadcast that MyFirebaseMessagingService sends instead of a notification. The
 * delete item opens and closes the fragment's selection bar, as MessageBox does for its list.
 */
public class MessageList extends AppCompatActivity {

	public Toolbar toolbar;

	public Bundle extras = new Bundle();

	public MenuItem deleteMenuItem;

	/**
	 * Looks the fragment up when a broadcast arrives instead of holding a reference, so it acts on
	 * whatever is in the container; any fragment other than the conversation is ignored.
	 */
	public BroadcastReceiver pushReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
			if (fragment instanceof MessageListFragment) {
				((MessageListFragment) fragment).reloadList();
			}
		}
	};

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// After a restore, the fragment manager has already recreated the fragment, so a new one
		// is added only on a fresh start.
		if (savedInstanceState != null) return;

		// Display the fragment as the main content.
		Fragment fragment = new MessageListFragment();
		fragment.setArguments(extras);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.container, fragment);
		transaction.commit();
	}

	/**
	 * The toolbar keeps the title given to the action bar, so a new title goes there too.
	 */
	public void setTitle(String title) {
		// This is an overload of Activity.setTitle, not an override, because it takes a String.
		// Calls with a String land here and write straight to the action bar that onCreate set up.
		getSupportActionBar().setTitle(title);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		deleteMenuItem = menu.add(0, 0, 0, R.string.action_delete).setIcon(R.drawable.ic_action_discard);
		deleteMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Delete is the only item added, so any other id goes to the default handling.
		if (item.getItemId() == deleteMenuItem.getItemId()) {
			Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
			if (fragment instanceof MessageListFragment) {
				((MessageListFragment) fragment).toggleBottomBar();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.default_end_enter, R.anim.default_end_exit);
	}

	@Override
	public void onBackPressed() {
		// Only the default behaviour: pop a back stack entry if there is one, otherwise finish.
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		overridePendingTransition(R.anim.default_start_enter, R.anim.default_start_exit);
		super.onCreate(savedInstanceState);

		// co_single has no drawer, so unlike the drawer screens, Back here never has a drawer to
		// close first.
		setContentView(R.layout.co_single);

		extras = getIntent().getExtras();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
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
	}

	@Override
	public void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter("MCarManPush");
		// The export flag exists from Android 13 on; RECEIVER_NOT_EXPORTED keeps broadcasts from
		// other apps out of this receiver.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(pushReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(pushReceiver, filter);
		}
	}

	@Override
	public void onPause() {
		// Pairs with the registration in onResume. Unregistering a receiver that is not registered
		// throws, so the two calls must stay in matching lifecycle steps.
		unregisterReceiver(pushReceiver);
		super.onPause();
	}
}
