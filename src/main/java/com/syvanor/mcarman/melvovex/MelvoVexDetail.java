/*
 * Shows one car book entry and lets the user edit or delete it. onCreate replaces args with the
 * launching intent's extras and styles the status bar and toolbar from them. onPostCreate then
 * puts a MelvoVexDetailFragment built on those args into the container. The edit item swaps in a
 * MelvoVexRegiFragment on the back stack, filled from the detail fragment's own args, and
 * onBackPressed pops it and shows the edit item again. After the user confirms a delete,
 * deleteListener starts DeleteTask, which calls the server and finishes the activity when the
 * returned code is 0.
 */
package com.syvanor.mcarman.melvovex;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;

import com.syvanor.mcarman.R;

import app.melvovex.ui.MelvoVexDetailFragment;
import app.melvovex.ui.MelvoVexRegiFragment;
import app.json.ViewUtils;
import app.net2.ApiClient;
import app.ui.TaggedConfirmDialog;
import app.ui.PrefsStore;
import app.ui.UiUtils;

import org.json.JSONObject;

/**
 * Detail screen for one car book entry. It hosts MelvoVexDetailFragment, and its menu either opens
 * an edit form or deletes the entry.
 */
public class MelvoVexDetail extends AppCompatActivity {
	public Toolbar toolbar;
	/**
	 * Replaced in onCreate by the intent extras. DeleteTask also writes the server's ErrMsg into
	 * it, so the menu handlers and the task both read and write this one bundle.
	 */
	public Bundle args = new Bundle();

	public MenuItem editItem;
	public MenuItem deleteItem;
	/**
	 * Created in onCreate and read only by deleteListener when it builds the delete parameter
	 * string.
	 */
	public PrefsStore helper = null;
	
	//////////////////////////////////////////////////
	// CallBack Definitions
	//////////////////////////////////////////////////
	public TaggedConfirmDialog.ConfirmCallback deleteListener = new TaggedConfirmDialog.ConfirmCallback() {
		@Override
		public void onClose() {
		}

		@Override
		public void onResult(Boolean result, int rid) {
			// A false result means the user declined, and no request is sent.
			if(result) {
				StringBuilder sb = new StringBuilder();
				// The parameter string is built in order: the values from helper go in first, then
				// BookSeq from args, each followed by the "|:|" suffix; the string returned by the
				// second call is what gets sent.
				ViewUtils.appendInfoAndSuffix(helper, sb, "|:|");
				String param = ViewUtils.appendBundleValueWithSuffix(args, "BookSeq", sb, "|:|");
				// DeleteTask takes the procedure name as params[0] and the parameter string as
				// params[1].
				new DeleteTask().execute("isp_BookCarDelete", param);
			}
		}
	};

	//////////////////////////////////////////////////
	// Call Backs Methods
	//////////////////////////////////////////////////

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// On recreation the fragment manager restores the fragment already in the container, so
		// adding a new one here would put a second copy on screen.
		if (savedInstanceState != null) return;
		Fragment f = new MelvoVexDetailFragment();
		// 번들은 액티비티에서 만들어서 프래그먼트로..
		f.setArguments(args);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// replace rather than add, so the container holds only this fragment.
		ft.replace(R.id.container, f);
		ft.commit();
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

    	int id = item.getItemId();

		if (id == editItem.getItemId()) {
			// Hidden while the edit form is shown so it cannot be opened a second time;
			// onBackPressed makes it visible again.
			editItem.setVisible(false);
			// The detail fragment
			MelvoVexDetailFragment df = (MelvoVexDetailFragment) getSupportFragmentManager().findFragmentById(R.id.container);
			Bundle args = new Bundle();
			// The new bundle starts with only the menu args, and each entry field below is then
			// copied under the same key from the detail fragment's args rather than the
			// activity's.
			UiUtils.copyMenuArgs(args, this.args);
			ViewUtils.copyBundleValueAndGetFragmentManager(df.args, "BookSeq", args, "BookSeq", this);
			ViewUtils.copyBundleValueAndGetFragmentManager(df.args, "DemoNo", args, "DemoNo", this);
			ViewUtils.copyBundleValueAndGetFragmentManager(df.args, "CarNo", args, "CarNo", this);
			ViewUtils.copyBundleValueAndGetFragmentManager(df.args, "MakerCode", args, "MakerCode", this);
			ViewUtils.copyBundleValueAndGetFragmentManager(df.args, "ClassCode", args, "ClassCode", this);
			ViewUtils.copyBundleValueAndGetFragmentManager(df.args, "CarCode", args, "CarCode", this);
			ViewUtils.copyBundleValueAndGetFragmentManager(df.args, "ModelCode", args, "ModelCode", this);
			ViewUtils.copyBundleValueAndGetFragmentManager(df.args, "GradeCode", args, "GradeCode", this);
			ViewUtils.copyBundleValueAndGetFragmentManager(df.args, "MakerName", args, "MakerName", this);
			ViewUtils.copyBundleValueAndGetFragmentManager(df.args, "ClassName", args, "ClassName", this);
			ViewUtils.copyBundleValueAndGetFragmentManager(df.args, "CarName", args, "CarName", this);
			ViewUtils.copyBundleValueAndGetFragmentManager(df.args, "ModelName", args, "ModelName", this);
			ViewUtils.copyBundleValueAndGetFragmentManager(df.args, "GradeName", args, "GradeName", this);
			ViewUtils.copyBundleValueAndGetFragmentManager(df.args, "RegiDay", args, "RegiDay", this);
			ViewUtils.copyBundleValueAndGetFragmentManager(df.args, "BuyGbn", args, "BuyGbn", this);
			ViewUtils.copyBundleValueAndGetFragmentManager(df.args, "YYMM", args, "YYMM", this);
			ViewUtils.copyBundleValueAndGetFragmentManager(df.args, "Year", args, "Year", this);
			ViewUtils.copyBundleValueAndGetFragmentManager(df.args, "Month", args, "Month", this);
			// Km is copied directly with putString instead of through the helper used for the
			// other keys.
			args.putString("Km", df.args.getString("Km"));
			
			Fragment fragment = new MelvoVexRegiFragment();
			fragment.setArguments(args);

			// The first two animations play when the form slides in, and the last two play when
			// the back stack is popped.
			FragmentTransaction transaction = ViewUtils.createAnimatedTransaction(getSupportFragmentManager(), R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
			transaction.replace(R.id.container, fragment);
			// Adding to the back stack lets onBackPressed return to the detail fragment instead of
			// closing the activity.
			transaction.addToBackStack(null);
			transaction.commit();
			return true;
		} else if(id == deleteItem.getItemId()) {
			// 삭제처리..
			new TaggedConfirmDialog(this, "\uc120\ud0dd\ud55c \ucc28\ub7c9\uc758 \uc7a5\ubd80\ub0b4\uc5ed\uc744 \uc0ad\uc81c\ud569\ub2c8\ub2e4."
				, args.getString("MenuTitle"), args.getString("MenuColor"), 0)
			.callback = deleteListener;
			
			// The dialog's callback field is set right after construction, and deleteListener then
			// decides whether to start DeleteTask.
			return true;
	    }
		 
		// Items not added by this activity, such as the home button, fall through to the default
		// handling.
		return super.onOptionsItemSelected(item);
	}

	//////////////////////////////////////////////////
	// Overrides Methods
	//////////////////////////////////////////////////
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Animation
		overridePendingTransition(R.anim.default_start_enter, R.anim.default_start_exit);

		super.onCreate(savedInstanceState);

		// 1. 레이아웃 및 변수 생성
		setContentView(R.layout.co_single);
		// 1-1. Get extras passed
		args = getIntent().getExtras();
		helper = new PrefsStore(this);

		// 1-2. 상태바
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			// Runs only on Lollipop and newer, where a window's status bar colour can be set;
			// older versions keep the default colour.
			ViewUtils.setStatusBarColorFromBundle(args, "MenuSubColor", window);
		}
		
		// 1-3. 툴바
		toolbar = (Toolbar)findViewById(R.id.toolbar);
		ViewUtils.setToolbarColorFromBundle(args, "MenuColor", toolbar);
		// 메뉴명칭 등록
		setSupportActionBar(toolbar);
		ActionBar bar = getSupportActionBar();
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setDisplayShowHomeEnabled(true);
		// The title comes from the MenuTitle extra, the same value the dialogs below use as their
		// title.
		bar.setTitle(args.getString("MenuTitle"));
		// The up arrow goes through onBackPressed, so when the edit form is open it closes the
		// form first.
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Close the activity
				onBackPressed();
			}
		});
    }
	
	@Override
	public void finish() {
		// overridePendingTransition must follow super.finish so that the exit animation applies to
		// this closing.
		super.finish();
		// Animation
		overridePendingTransition(R.anim.default_end_enter, R.anim.default_end_exit);
	}

    @Override
	public void onBackPressed() {
		FragmentManager fm = getSupportFragmentManager();
		// A back stack entry exists only after the edit item has opened the form.
		if(fm.getBackStackEntryCount() > 0) {
			// This is a sub...
			fm.popBackStack();
			// Menu...
			editItem.setVisible(true);
		} else {
			// This is a base...
			super.onBackPressed();
		}
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Items get ids 0 and 1, and onOptionsItemSelected reads them back through these fields.
    	editItem = menu.add(0, 0, 0, R.string.action_edit)
    			.setIcon(R.drawable.ic_compose);
    	editItem.setShowAsAction(
    			MenuItem.SHOW_AS_ACTION_IF_ROOM |
    			MenuItem.SHOW_AS_ACTION_WITH_TEXT);

    	deleteItem = menu.add(0, 1, 0, R.string.action_delete)
    			.setIcon(R.drawable.ic_action_discard);
    	deleteItem.setShowAsAction(
    			MenuItem.SHOW_AS_ACTION_IF_ROOM |
    			MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		
		return true;
	}

    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	//////////////////////////////////////////////////
	// Asynchronious Task Definition (DeleteTask)
	//////////////////////////////////////////////////
	public class DeleteTask extends AsyncTask<String, Integer, Integer> {

		@Override
		public void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		public Integer doInBackground(String... params) {
			// Starts at -1 so that any failure is reported as the generic error.
			int result = -1;
			try {

				JSONObject json = ApiClient.fetchJsonObject(ApiClient.buildMobileUri(MelvoVexDetail.this, params[0], params[1]));
				
				// errmsg is saved in args so onPostExecute can show the server's own text.
				// getString throws if the key is missing, and that case lands in the catch.
				args.putString("ErrMsg", json.getString("errmsg"));
				
				// errcode is trimmed before parsing, so " 0 " becomes 0. A non-numeric value
				// throws and yields -1.
				result = Integer.valueOf(json.getString("errcode").trim());

			} catch (Exception e) {
				// Any exception, whether from the network or from JSON parsing, maps to -1.
				result = -1;
			}
			return result;
		}

		@Override
		public void onPostExecute(Integer result) {
			// Message Out
			if(result < 0) {
				// A negative code, including -1 from any failure, shows the fixed message
				// resource. A code of 0 closes the screen. A positive code, for example "3", shows
				// the errmsg saved from that response.
				UiUtils.showAlertDialogRes(
						R.string.DIALOG_MESSAGE_901
						, args.getString("MenuTitle")
						, MelvoVexDetail.this
						, args.getString("MenuColor"));
			} else if(result == 0) {
				finish();
			} else {
				UiUtils.showAlertDialog(
						args.getString("ErrMsg")
						, args.getString("MenuTitle")
						, MelvoVexDetail.this
						, args.getString("MenuColor"));
			}
			super.onPostExecute(result);
		}
	}

	//////////////////////////////////////////////////
	// User Defined Method Definitions
	//////////////////////////////////////////////////
	public void openMoneyInput(String gbn) {
		// Starts MelvoVexMoneyInput for this entry, passing the menu args, BookSeq, and gbn as
		// MoneyGbn.
		Bundle bundle = new Bundle();
		UiUtils.copyMenuArgs(bundle, args);
		// BookSeq is put in explicitly next to the menu args, so the money input screen knows
		// which entry it works on.
		bundle.putString("BookSeq", args.getString("BookSeq"));
		bundle.putString("MoneyGbn", gbn);

		Intent intent = new Intent(MelvoVexDetail.this, MelvoVexMoneyInput.class);
        intent.putExtras(bundle);

        startActivity(intent);
	}
}
