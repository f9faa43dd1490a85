/*
 * Shows the catalog edit form with a delete action. onCreate styles the toolbar from the launching
 * Intent's extras and creates the PrefsStore session; onPostCreate puts a CatalogWriteFragment in
 * the container with the extras as its arguments. Delete opens a TaggedConfirmDialog. When the
 * user confirms, confirmListener builds the request parameter from the session and the fragment's
 * CatalogSeq and starts DeleteTask, whose background call either finishes the screen or leaves the
 * form open with a toast.
 */
package com.syvanor.mcarman.catalog;

import android.content.Intent;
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
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.syvanor.mcarman.R;

import app.net2.ApiClient;
import app.catalog.ui.CatalogWriteFragment;
import app.ui.PrefsStore;
import app.ui.TaggedConfirmDialog;

import app.json.ViewUtils;

import org.json.JSONObject;

public class CatalogWrite extends AppCompatActivity {

	public Bundle          extras = new Bundle();
	public Toolbar			toolbar;
	public MenuItem		deleteItem;
	/**
	 * Created in onCreate; confirmListener reads it when the user confirms, which can only happen
	 * after the menu exists.
	 */
	public PrefsStore session = null;

	public TaggedConfirmDialog.ConfirmCallback confirmListener = new TaggedConfirmDialog.ConfirmCallback() {

		@Override
		public void onClose() {
			// Do nothing
		}

		@Override
		public void onResult(Boolean result, int id) {
			// A declined dialog does nothing, and the id argument is not read.
			if (result) {
				CatalogWriteFragment fragment = (CatalogWriteFragment)
						getSupportFragmentManager().findFragmentById(R.id.container);

				// Read from the fragment in the container, which onPostCreate created as a
				// CatalogWriteFragment.
				String catalogSeq = fragment.args.getString("CatalogSeq");

				// Build param
				StringBuilder paramBuilder = new StringBuilder();
				ViewUtils.appendInfoAndSuffix(session, paramBuilder, "|:|");
				// Every part ends in |:|: whatever appendInfoAndSuffix wrote, then the session
				// uuid, then the sequence, so for sequence 7 the string ends with the uuid
				// followed by |:|7|:|.
				String param = paramBuilder
						.append(session.getUuid()).append("|:|")
						.append(catalogSeq).append("|:|").toString();

				// Element 0 is the procedure name and element 1 the parameter, the order in which
				// doInBackground reads them.
				new DeleteTask().execute(new String[] { "isp_MobileCatalogDelete_A", param });
			}
		}

	};


    @Override
    public void onCreate(Bundle savedInstanceState) {
		overridePendingTransition(R.anim.default_start_enter, R.anim.default_start_exit);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.co_single);

		// 초기 변수 설정
		Intent intent = getIntent();
		extras = intent.getExtras();

		// init
		session = new PrefsStore(this);

		/**
		 * toolbar color setting
		 */
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			final Window window = getWindow();

			// Only Bundle
			ViewUtils.setStatusBarColorFromBundle(extras, "MenuSubColor", window);
		}

		// toolbar
		toolbar = (Toolbar)findViewById(R.id.toolbar);

		// Only Bundle
		ViewUtils.setToolbarColorFromBundle(extras, "MenuColor", toolbar);

		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setTitle(extras.getString("MenuTitle"));
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				CatalogWrite.this.onBackPressed();
			}
		});

    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (savedInstanceState != null) return;
        Fragment fragment = new CatalogWriteFragment();
		fragment.setArguments(extras);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.container, fragment);
        ft.commit();
    }

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.default_end_enter, R.anim.default_end_exit);
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        deleteItem = menu.add(Menu.NONE, Menu.NONE, Menu.NONE, R.string.action_delete)
                .setIcon(R.drawable.ic_action_discard);
        deleteItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == deleteItem.getItemId()) {    // catalog delete

            // The message, the extras' MenuTitle and MenuColor and the tag 0 go to the dialog, and
            // confirmListener is attached as its callback.
            new TaggedConfirmDialog(CatalogWrite.this, "모바일 전단지를 삭제합니다."
					+ "", extras.getString("MenuTitle"), extras.getString("MenuColor"),
					0).callback = confirmListener;

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

	public class DeleteTask extends AsyncTask<String, Void, Integer> {

		@Override
		public void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		public Integer doInBackground(String... string) {
			// Success needs errcode "0" in the server's reply; anything else reports a failure.
			int ret = 1;

			String spName = string[0];
			String param = string[1];

			try {

				// Runs on the background thread; only an errcode of exactly 0 after trim keeps ret
				// at 1.
				JSONObject response = ApiClient.fetchJsonObject(ApiClient.buildMobileUri(CatalogWrite.this, spName, param));
				if (!response.getString("errcode").trim().matches("0")) {
					ret = -1;
				}

			} catch (Exception e) {
				// Any failure, including a missing errcode key, is logged and reported as -1.
				Log.e("CatalogWrite", "Catalog delete request failed", e);
				ret = -1;
			}

			return ret;
		}

		@Override
		public void onPostExecute(Integer info) {

			// Only a call the server accepted closes the screen. Otherwise the form stays open and
			// a short message is shown.
			if (info > 0) {
				// Goes through the overridden finish, so the end animation plays.
				finish();
			} else {
				Toast.makeText(CatalogWrite.this, "모바일 전단지를 삭제하지 못했습니다.", Toast.LENGTH_SHORT).show();
			}

			super.onPostExecute(info);
		}

	}

}
