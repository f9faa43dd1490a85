/*
 * Shows one customer's details and lets the user edit or delete that customer from the toolbar
 * menu. onPostCreate places CustomerDetailFragment in the container. The Edit item swaps in
 * CustomerModifyFragment on the back stack, and back, Up or cancelFragment pop it and show Edit
 * again. Delete opens a confirm dialog whose callback starts CarCustomerDeleteTask, which calls
 * the isp_BookCustomerDelete service off the main thread and then either finishes the activity or
 * shows an alert. The intent extras in args are shared by every step: they supply title, colours
 * and CustSeq, and the task writes the server message back into them.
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

import app.melvovex.ui.CustomerDetailFragment;
import app.melvovex.ui.CustomerModifyFragment;
import app.net2.ApiClient;
import app.ui.TaggedConfirmDialog;
import app.ui.PrefsStore;
import app.ui.UiUtils;
import app.json.ViewUtils;

import org.json.JSONObject;

public class CarCustomerDetail extends AppCompatActivity {
    /**
     * Replaced in onCreate by the intent extras; an intent without extras makes it null and the
     * MenuTitle read in onCreate throws.
     */
    public Bundle args = new Bundle();

    /**
     * Null until onCreateOptionsMenu runs, which is why onBackPressed and cancelFragment check it
     * before toggling visibility.
     */
    public MenuItem editItem;
    public MenuItem deleteItem;

    public Toolbar toolbar;

    public PrefsStore dialogHelper = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        overridePendingTransition(R.anim.default_start_enter, R.anim.default_start_exit);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.co_single);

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
        // The Up arrow goes through onBackPressed, so it also pops an open edit form instead of
        // leaving the screen.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    @Override public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Skipped after a recreation because the FragmentManager restores its fragments, including
        // an open edit form; adding here would replace that restored state.
        if (savedInstanceState == null) {
            CustomerDetailFragment fragment = new CustomerDetailFragment();
            fragment.setArguments(args);
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction t = fm.beginTransaction();
            t.replace(R.id.container, fragment);
            t.commit();
        }
    }

    @Override public void finish() {
        super.finish();
        overridePendingTransition(R.anim.default_end_enter, R.anim.default_end_exit);
    }

    @Override public void onBackPressed() {
        // With the edit form on the back stack, super pops back to the detail fragment; otherwise
        // it finishes the activity.
        super.onBackPressed();
        if (editItem != null) {
            editItem.setVisible(true);
        }
    }

    /**
     * Closes the modify form after a save: back to the detail fragment, which reloads the
     * customer on resume, with Edit offered again.
     */
    public void cancelFragment() {
        getSupportFragmentManager().popBackStack();
        if (editItem != null) {
            editItem.setVisible(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        editItem = menu.add(0, 0, 0, R.string.action_edit).setIcon(R.drawable.ic_compose);
        editItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        // Edit shows only while the back stack is empty, that is, while the detail fragment is on
        // screen. After a recreation with the form open the count is 1, so it stays hidden.
        editItem.setVisible(getSupportFragmentManager().getBackStackEntryCount() == 0);

        deleteItem = menu.add(0, 1, 0, R.string.action_delete).setIcon(R.drawable.ic_action_discard);
        deleteItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        return true;
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == editItem.getItemId()) {
            // Hidden so the edit form cannot be opened again on top of itself; cancelFragment
            // shows it again when a save closes the form.
            editItem.setVisible(false);
            Bundle newArgs = new Bundle();
            // The form gets the menu styling keys plus CustSeq from the extras, and the four
            // editable fields from the arguments of the fragment now in the container. The casts
            // assume that fragment is CustomerDetailFragment.
            UiUtils.copyMenuArgs(newArgs, args);
            newArgs.putString("CustSeq", args.getString("CustSeq"));
            newArgs.putString("CustName", ((CustomerDetailFragment)getSupportFragmentManager().findFragmentById(R.id.container)).arguments.getString("CustName"));
            newArgs.putString("CustHand", ((CustomerDetailFragment)getSupportFragmentManager().findFragmentById(R.id.container)).arguments.getString("CustHand"));
            newArgs.putString("CustEMail", ((CustomerDetailFragment)getSupportFragmentManager().findFragmentById(R.id.container)).arguments.getString("CustEMail"));
            newArgs.putString("CustMemo", ((CustomerDetailFragment)getSupportFragmentManager().findFragmentById(R.id.container)).arguments.getString("CustMemo"));

            CustomerModifyFragment fragment = new CustomerModifyFragment();
            fragment.setArguments(newArgs);
            FragmentTransaction t = ViewUtils.createAnimatedTransaction(getSupportFragmentManager(), R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
            t.replace(R.id.container, fragment);
            // The back-stack entry lets back, Up and cancelFragment return to the detail view with
            // the reverse slide animations.
            t.addToBackStack(null);
            t.commit();

            return true;
        } else if (itemId == deleteItem.getItemId()) {
            TaggedConfirmDialog confirmDialog = new TaggedConfirmDialog(this,  "선택한 고객정보를 삭제합니다."
                    , args.getString("MenuTitle"), args.getString("MenuColor"), 0);
            confirmDialog.callback = deleteListener;

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public TaggedConfirmDialog.ConfirmCallback deleteListener = new TaggedConfirmDialog.ConfirmCallback() {
        @Override public void onResult(Boolean okay, int which) {
            if(okay)
            {
                StringBuilder params = new StringBuilder();
                // params is filled from dialogHelper, then the CustSeq extra, each with the |:|
                // suffix. The result is the second execute argument, after the procedure name.
                ViewUtils.appendInfoAndSuffix(dialogHelper, params, "|:|");
                String paramString = ViewUtils.appendBundleValueWithSuffix(args, "CustSeq", params, "|:|");
                CarCustomerDeleteTask task = new CarCustomerDeleteTask();
                task.execute(new String[]{"isp_BookCustomerDelete", paramString});
            }
        }

        @Override public void onClose() {
        }
    };

    /**
     * This is a raw AsyncTask: the String[] given to execute arrives as Object[] and is cast back,
     * and the Integer result reaches onPostExecute as Object.
     */
    public class CarCustomerDeleteTask extends AsyncTask {
        public CarCustomerDeleteTask() {
            super();
        }
        @Override public void onPreExecute() {
            super.onPreExecute();
        }

        @Override public Object doInBackground(Object[] arr) {
            // Stays -1 if building the URI, fetching, reading a key or parsing errcode throws.
            // Because ErrMsg is stored first, a response with errmsg but a non-numeric errcode
            // still returns -1.
            int errcode = -1;
            try {
                JSONObject result = ApiClient.fetchJsonObject(ApiClient.buildMobileUri(CarCustomerDetail.this, (String)arr[0], (String)arr[1]));
                args.putString("ErrMsg", result.getString("errmsg"));
                errcode = Integer.valueOf(result.getString("errcode"));
            } catch (Exception ne) { }

            return errcode;
        }

        @Override public void onPostExecute(Object result) {
            // For example, errcode "0" finishes the activity, "2" shows the stored ErrMsg, and a
            // failed request (-1) shows the fixed DIALOG_MESSAGE_901 text.
            Integer errcode = (Integer)result;
            if(errcode < 0) // 네트웍 오류
            {
                UiUtils.showAlertDialogRes(R.string.DIALOG_MESSAGE_901, args.getString("MenuTitle"), CarCustomerDetail.this, args.getString("MenuColor"));
            }
            else if(errcode == 0) // 정상완료 처리
            {
                CarCustomerDetail.this.finish();
            }
            else // 조회 및 서비스 실패
            {
                UiUtils.showAlertDialog(args.getString("ErrMsg"), args.getString("MenuTitle"), CarCustomerDetail.this, args.getString("MenuColor"));
            }
            super.onPostExecute(errcode);
        }
    }
}
