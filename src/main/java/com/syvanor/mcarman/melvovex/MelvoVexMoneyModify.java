/*
 * Hosts MoneyModifyFragment for one money entry and adds a Delete item to the toolbar. Delete
 * builds a confirmation text from the MoneyGbn extra. When the user confirms, deleteListener
 * builds a parameter string ending in MoneySeq and starts MelvoVexMoneyDeleteTask, which calls the
 * isp_BookMoneyDelete service in the background. Back on the main thread the task finishes the
 * activity on errcode 0 and shows an alert otherwise. The extras in args supply title, colours and
 * keys, and receive the server message under ErrMsg.
 */
package com.syvanor.mcarman.melvovex;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;

import com.syvanor.mcarman.R;

import app.melvovex.ui.MoneyModifyFragment;
import app.net2.ApiClient;
import app.ui.TaggedConfirmDialog;
import app.ui.PrefsStore;
import app.ui.UiUtils;
import app.json.ViewUtils;

import org.json.JSONObject;

public class MelvoVexMoneyModify extends AppCompatActivity {
    public Bundle args = new Bundle();

    public MenuItem deleteItem;

    public Toolbar toolbar;

    public PrefsStore dialogHelper = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        overridePendingTransition(R.anim.default_start_enter, R.anim.default_start_exit);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.co_single);

        // An intent without extras makes args null, and the MenuTitle read below then throws.
        this.args = getIntent().getExtras();
        this.dialogHelper = new PrefsStore(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            ViewUtils.setStatusBarColorFromBundle(args, "MenuSubColor", window);
        }

        this.toolbar = findViewById(R.id.toolbar);
        ViewUtils.setToolbarColorFromBundle(args, "MenuColor", this.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(args.getString("MenuTitle"));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    @Override public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // After a recreation the FragmentManager has already restored the form, so adding it again
        // is skipped.
        if (savedInstanceState != null) return;

        MoneyModifyFragment fragment = new MoneyModifyFragment();
        fragment.setArguments(args);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction t = fm.beginTransaction();
        t.replace(R.id.container, fragment);
        t.commit();
    }

    @Override public void finish() {
        super.finish();
        // The exit animation is set after super.finish, so a successful delete also leaves with
        // it.
        overridePendingTransition(R.anim.default_end_enter, R.anim.default_end_exit);
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        deleteItem = menu.add(0, 0, 0, R.string.action_delete).setIcon(R.drawable.ic_action_discard);
        deleteItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        return true;
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == deleteItem.getItemId()) {
            // The message is the fixed prefix, then the MoneyGbn value, then the fixed suffix, so
            // the entry type appears inside the sentence.
            String text = ViewUtils.appendBundleValueWithSuffix(args, "MoneyGbn", ViewUtils.newStringBuilder("선택한 "), "내역을 삭제합니다.");

            TaggedConfirmDialog confirmDialog = new TaggedConfirmDialog(this, text, args.getString("MenuTitle"), args.getString("MenuColor"), 0);
            // Only this callback can start the delete.
            confirmDialog.callback = deleteListener;

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public TaggedConfirmDialog.ConfirmCallback deleteListener = new TaggedConfirmDialog.ConfirmCallback() {
        @Override public void onResult(Boolean okay, int which) {
            // Cancelling reports okay as false, and nothing is sent.
            if(okay)
            {
                StringBuilder params = new StringBuilder();
                ViewUtils.appendInfoAndSuffix(dialogHelper, params, "|:|");
                // dialogHelper data goes in first with the |:| suffix, then the MoneySeq extra
                // with the same suffix. The returned string becomes the second execute argument,
                // after the procedure name.
                String paramString = ViewUtils.appendBundleValueWithSuffix(args, "MoneySeq", params, "|:|");
                MelvoVexMoneyDeleteTask task = new MelvoVexMoneyDeleteTask();
                task.execute(new String[]{"isp_BookMoneyDelete", paramString});
            }
        }

        @Override public void onClose() {
        }
    };

    public class MelvoVexMoneyDeleteTask extends AsyncTask {
        public MelvoVexMoneyDeleteTask() {
            super();
        }
        @Override public void onPreExecute() {
            super.onPreExecute();
        }

        @Override public Object doInBackground(Object[] arr) {
            // Stays -1 when the URI build, fetch, key read or number parse throws, and
            // onPostExecute treats any negative value as the network-failure case.
            int errcode = -1;
            try {
                JSONObject result = ApiClient.fetchJsonObject(ApiClient.buildMobileUri(MelvoVexMoneyModify.this, (String)arr[0], (String)arr[1]));
                // Written on the background thread into the shared args, so the main-thread alert
                // can read it. It is stored before errcode is parsed.
                args.putString("ErrMsg", result.getString("errmsg"));
                errcode = Integer.valueOf(result.getString("errcode"));
            } catch (Exception ne) { }

            return errcode;
        }

        @Override public void onPostExecute(Object result) {
            // For example, errcode "0" finishes the activity, "5" shows the server's ErrMsg, and
            // -1 shows the fixed DIALOG_MESSAGE_901 resource text.
            Integer errcode = (Integer)result;
            if(errcode < 0) // 네트웍 오류
            {
                UiUtils.showAlertDialogRes(R.string.DIALOG_MESSAGE_901, args.getString("MenuTitle"), MelvoVexMoneyModify.this, args.getString("MenuColor"));
            }
            else if(errcode == 0) // 정상완료 처리
            {
                MelvoVexMoneyModify.this.finish();
            }
            else // 조회 및 서비스 실패
            {
                UiUtils.showAlertDialog(args.getString("ErrMsg"), args.getString("MenuTitle"), MelvoVexMoneyModify.this, args.getString("MenuColor"));
            }
            super.onPostExecute(errcode);
        }
    }
}
