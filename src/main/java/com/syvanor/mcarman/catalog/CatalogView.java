/*
 * Shows one catalog with a share action and keeps its share title and image current. onCreate
 * styles the toolbar from the launching Intent's extras and starts SnsInfoTask. The task asks the
 * server for the catalog's SNS data off the main thread and writes the title and image back into
 * extras when the reply succeeds with a row. onPostCreate shows a CatalogViewFragment with those
 * extras. The share action copies CatalogSeq, CatalogTitle and SNSImage from extras into the
 * bundle for ShareSNS, so a share before the task ends uses the Intent's values.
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.common.ShareSNS;

import app.net2.ApiClient;
import app.catalog.ui.CatalogViewFragment;

import app.json.ViewUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class CatalogView extends AppCompatActivity {

	public Toolbar			toolbar;
	public Bundle 		    extras = new Bundle();
	public MenuItem		shareItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        overridePendingTransition(R.anim.default_start_enter, R.anim.default_start_exit);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.co_single);

		// 초기 변수 설정
		Intent intent = getIntent();
		extras = intent.getExtras();

		getSharedPreferences("MCarManPref", MODE_PRIVATE).edit();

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
				CatalogView.this.onBackPressed();
			}
		});

		// Started on every creation, recreation included, whether or not the fragment is rebuilt.
		new SnsInfoTask().execute();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (savedInstanceState != null) return;

        Fragment fragment = new CatalogViewFragment();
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
        shareItem = menu.add(Menu.NONE, Menu.NONE, Menu.NONE, R.string.action_share)
                .setIcon(R.drawable.ic_share);
		shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == shareItem.getItemId()) {
			Bundle bundle = new Bundle();
			ViewUtils.mergeBundlesAndPut(bundle, extras, "ShareGbn", "Catalog", "EstimateSeq", "");
			bundle.putString("CatalogSeq", extras.getString("CatalogSeq"));
			bundle.putString("DemoNo", "");
			// CatalogTitle and SNSImage here are the values SnsInfoTask may have replaced.
			bundle.putString("Title", extras.getString("CatalogTitle"));
			bundle.putString("CarName", "");
			bundle.putString("SNSImage", extras.getString("SNSImage"));
			bundle.putString("SendGbn", "");
			Intent intent = new Intent(CatalogView.this, ShareSNS.class);
			intent.putExtras(bundle);
			startActivity(intent);

			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Inner non-static class, so it reads and writes the activity's extras and uses the activity
	 * as the context for the request.
	 */
	public class SnsInfoTask extends AsyncTask<String, Void, Integer> {

		/**
		 * Set only when the reply has errcode 0 and at least one row; onPostExecute treats a null
		 * title as no update.
		 */
		private String resultTitle;
		private String resultImage;

		@Override
		public void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		public Integer doInBackground(String... string) {
			// Codes before the final increment are 1 for a row read, 0 for a non-zero errcode and
			// -1 for any exception; after ret++ these become 2, 1 and 0. An empty or missing rss
			// array returns 0 directly and skips the increment.
			int ret = 0;

			StringBuilder paramBuilder = new StringBuilder();

			String param = ViewUtils.appendBundleValueWithSuffix(extras,
					"CatalogSeq", paramBuilder, "|:|");

			JSONObject jsonData = ApiClient.fetchJsonObject(
					ApiClient.buildMobileUri(CatalogView.this, "isp_MobileCatalogSNS_Q", param));

			try {

				// A missing errcode, catalogtitle or snsimage key throws JSONException and ends in
				// the catch.
				String errCode = jsonData.getString("errcode").trim();

				// matches("0") needs the trimmed code to be exactly 0.
				if (errCode.matches("0")) {
					JSONObject jsonObject = null;
					JSONArray jsonArray = ApiClient.extractRssArray(jsonData);

					if (jsonArray == null || jsonArray.length() == 0) {

						return 0;

					} else {

						// Only the first row is used; any further rows are ignored.
						jsonObject = jsonArray.getJSONObject(0);
						String catalogTitle = jsonObject.getString("catalogtitle").trim();
						String snsImage = jsonObject.getString("snsimage").trim();

						// Bundle
						resultTitle = catalogTitle;
						resultImage = snsImage;

						ret = 1;

					}
				} else {

					ret = 0;
				}

			} catch (Exception e) {
				ret = -1;
			}

			// the reported code is shifted up by one
			ret++;
			return ret;
		}

		@Override
		public void onPostExecute(Integer info) {
			super.onPostExecute(info);
			// The info code is not read; whether extras change depends only on resultTitle.
			if (resultTitle != null) {
				extras.putString("CatalogTitle", resultTitle);
				extras.putString("SNSImage", resultImage);
			}
		}
	}

}
