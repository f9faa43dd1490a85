/*
 * Shows one customer and lets the user edit or delete it. onPostCreate shows a
 * CustomerViewFragment built from the launching intent's extras. The Edit action copies that
 * fragment's customer fields into a CustomerModifyFragment pushed on the back stack. Edit stays
 * hidden while that form is open and is shown again on back or cancelFragment. Delete asks for
 * confirmation, then DeleteCustomerTask calls the server in the background, and the activity
 * finishes when the server returns errcode 0.
 */
package com.syvanor.mcarman.melvovex;

import android.os.AsyncTask;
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
import androidx.fragment.app.FragmentManager;

import com.syvanor.mcarman.R;

import app.melvovex.ui.CustomerModifyFragment;
import app.melvovex.ui.CustomerViewFragment;
import app.json.ViewUtils;
import app.net2.ApiClient;
import app.ui.PrefsStore;
import app.ui.TaggedConfirmDialog;
import app.ui.UiUtils;

import org.json.JSONObject;

public class CarCustomerView extends AppCompatActivity {
    /**
     * Both items stay null until the options menu is created, so the back and cancel paths check
     * before touching Edit.
     */
    public MenuItem editMenuItem;
    public MenuItem deleteMenuItem;
    public Toolbar toolbar;
    public Bundle extras = new Bundle();
    public PrefsStore session = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.overridePendingTransition(R.anim.default_start_enter, R.anim.default_start_exit);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.co_single);
        // Besides MenuTitle, MenuColor and MenuSubColor, these extras supply the CustSeq and
        // BookSeq that the delete request sends.
        extras = getIntent().getExtras();
        session = new PrefsStore(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = CarCustomerView.this.getWindow();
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
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // A recreated activity already has its fragment restored by the fragment manager.
        if (savedInstanceState != null) {
            return;
        }
        Fragment fragment = new CustomerViewFragment();
        fragment.setArguments(extras);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.container, fragment);
        fragmentTransaction.commit();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super pops the modify fragment when one is on the back stack, or finishes the activity
        // when none is; either way the view fragment is what remains, so Edit fits again.
        if (editMenuItem != null) {
            editMenuItem.setVisible(true);
        }
    }

    /**
     * Closes the modify form after a save: back to the view fragment, which reloads the customer
     * on resume, with Edit offered again.
     */
    public void cancelFragment() {
        // popBackStack is asynchronous, so the view fragment returns after this method ends, while
        // Edit is shown at once.
        getSupportFragmentManager().popBackStack();
        if (editMenuItem != null) {
            editMenuItem.setVisible(true);
        }
    }

    @Override
    public void finish() {
        super.finish();
        this.overridePendingTransition(R.anim.default_end_enter, R.anim.default_end_exit);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Ids 0 for Edit and 1 for Delete are what onOptionsItemSelected compares against.
        editMenuItem = menu.add(0, 0, 0, R.string.action_edit);
        editMenuItem.setIcon(R.drawable.ic_compose);
        editMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        // Edit shows only when the back stack is empty, meaning the view fragment fills the
        // container.
        editMenuItem.setVisible(getSupportFragmentManager().getBackStackEntryCount() == 0);
        deleteMenuItem = menu.add(0, 1, 0, R.string.action_delete);
        deleteMenuItem.setIcon(R.drawable.ic_action_discard);
        deleteMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        if (i == editMenuItem.getItemId()) {
            editMenuItem.setVisible(false);
            Bundle bundle = new Bundle();
            UiUtils.copyMenuArgs(bundle, extras);
            // The cast relies on the container holding a CustomerViewFragment, which is true while
            // Edit is visible. Customer fields come from that fragment's args, and the menu
            // styling keys come from the activity's extras through copyMenuArgs.
            bundle.putString("CustSeq", ((CustomerViewFragment) getSupportFragmentManager().findFragmentById(R.id.container)).args.getString("CustSeq"));
            bundle.putString("CustName", ((CustomerViewFragment) getSupportFragmentManager().findFragmentById(R.id.container)).args.getString("CustName"));
            bundle.putString("CustHand", ((CustomerViewFragment) getSupportFragmentManager().findFragmentById(R.id.container)).args.getString("CustHand"));
            bundle.putString("CustEMail", ((CustomerViewFragment) getSupportFragmentManager().findFragmentById(R.id.container)).args.getString("CustEMail"));
            bundle.putString("CustMemo", ((CustomerViewFragment) getSupportFragmentManager().findFragmentById(R.id.container)).args.getString("CustMemo"));
            Fragment fragment = new CustomerModifyFragment();
            fragment.setArguments(bundle);
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = ViewUtils.createAnimatedTransaction(fragmentManager, R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
            fragmentTransaction.replace(R.id.container, fragment);
            // The back stack entry is what lets back or cancelFragment return to the view
            // fragment.
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
            return true;
        } else if (i == deleteMenuItem.getItemId()) {
            TaggedConfirmDialog optionDialog = new TaggedConfirmDialog(this, "선택한 고객정보를 삭제합니다.", extras.getString("MenuTitle"), extras.getString("MenuColor"), 0);
            // Confirming calls deleteConfirmListener.onResult with selected true, which starts the
            // delete.
            optionDialog.callback = deleteConfirmListener;
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public TaggedConfirmDialog.ConfirmCallback deleteConfirmListener = new TaggedConfirmDialog.ConfirmCallback() {
        @Override
        public void onResult(Boolean selected, int requestCode) {
            if (selected) {
                StringBuilder sb = new StringBuilder();
                // Post data is the session fields, then CustSeq and BookSeq from the activity
                // extras, each followed by |:|. The string sent is the one
                // appendBundleValueWithSuffix returns.
                ViewUtils.appendInfoAndSuffix(session, sb, "|:|");

                ViewUtils.appendBundleString(extras, "CustSeq", sb, "|:|");
                String postData = ViewUtils.appendBundleValueWithSuffix(extras, "BookSeq", sb, "|:|");
                // execute receives the String[] itself as its varargs array, so doInBackground
                // gets that array and its cast to String[] succeeds. Index 0 is the procedure name
                // and index 1 the post data.
                new DeleteCustomerTask().execute(new String[]{"isp_BookCustomerDelete", postData});
            }
        }
        @Override
        public void onClose() {

        }
    };

    // Calls the delete procedure; the result is the server's errcode, or -1 on failure.
    public class DeleteCustomerTask extends AsyncTask {
        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Integer doInBackground(Object[] params) {
            String[] paramStrings = (String[]) params;
            int error;
            try {
                String spName = paramStrings[0].toString();
                String postData = paramStrings[1];

                JSONObject rsp = ApiClient.fetchJsonObject(ApiClient.buildMobileUri(CarCustomerView.this, spName, postData));
                // errmsg is kept in extras for onPostExecute to show. A missing errmsg or errcode,
                // or an errcode that is not an integer, lands in the catch and gives -1.
                extras.putString("ErrMsg", rsp.getString("errmsg"));
                error = Integer.valueOf(rsp.getString("errcode").trim());
            } catch (Exception e) {
                error = -1;
            }
            return Integer.valueOf(error);
        }
        @Override
        public void onPostExecute(Object result) {
            Integer errcode = (Integer) result;
            // Example: errcode " 0 " is trimmed to 0 and the activity finishes, "3" shows the
            // stored errmsg, and -1 shows DIALOG_MESSAGE_901.
            if (errcode.intValue() < 0) {
                UiUtils.showAlertDialogRes(R.string.DIALOG_MESSAGE_901, extras.getString("MenuTitle"), CarCustomerView.this, extras.getString("MenuColor"));
            } else if (errcode.intValue() == 0) {
                finish();
            } else {
                UiUtils.showAlertDialog(extras.getString("ErrMsg"), extras.getString("MenuTitle"), CarCustomerView.this, extras.getString("MenuColor"));
            }
            super.onPostExecute(result);
        }
    }
}
