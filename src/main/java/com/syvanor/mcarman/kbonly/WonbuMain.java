/*
 * Decides whether a separate ledger app can be opened for the signed-in user, and installs or
 * launches it. After storage permission is granted, a worker thread calls fetchConfirmation, which
 * fills the shared extras bundle from a server reply and posts -1 (exception), 0 (no rows) or 1 to
 * ConfirmHandler on the UI thread. With ErrCode "0", the handler offers an APK download if the
 * target package is missing, launches it by deep link when TSResetYN is "Y", or runs
 * NumberClearTask, whose success starts the confirmation again. Every failure path shows a message
 * and leaves through onBackPressed.
 */
package com.syvanor.mcarman.kbonly;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.syvanor.mcarman.R;

import app.credit.fragment.ApkInstallHandler;
import app.credit.fragment.DownloadProgressHandler;
import app.net.DownloadController;
import app.net2.ApiClient;
import app.json.ViewUtils;
import app.ui.AlertDialogView;
import app.ui.UiUtils;
import app.ui.PrefsStore;
import app.ui.TaggedConfirmDialog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WonbuMain extends AppCompatActivity {

    public static final int defaultCode = 0;
    /**
     * Replaced in onCreate by the launching intent's extras; after that it is the one store shared
     * by the worker thread, the handler and the dialogs. It holds menu settings from the caller
     * and the account fields that fetchConfirmation writes.
     */
    public Bundle extras = new Bundle();

    public Runnable confirmTask;
    /**
     * Created while the activity is constructed on the main thread, so its messages are handled
     * there even though the worker thread sends them.
     */
    public final ConfirmHandler handler = new ConfirmHandler(this);

    /**
     * Picks which of two string resources the install prompt shows: DIALOG_MESSAGE_193 when true,
     * DIALOG_MESSAGE_192 when false.
     */
    public Boolean useAltMessage = false;
    /**
     * Checked in onResume; when false, the screen closes as soon as it comes back to the
     * foreground.
     */
    public Boolean isActive = true;

    public Toolbar toolbar;
    public ProgressDialog progressDialog;

    public PrefsStore session = null;

    /**
     * Answer to the install prompt. Accepting downloads the APK from the TSDownload URL with a
     * horizontal progress dialog; declining or closing leaves the screen.
     */
    public TaggedConfirmDialog.ConfirmCallback dialogListener = new TaggedConfirmDialog.ConfirmCallback() {
        @Override
        public void onResult(Boolean result, int tag) {
            if (result) {
                DownloadController mDownload = new DownloadController();
                mDownload.resultCallback = new ApkInstallHandler(WonbuMain.this);
                mDownload.progressListener = new DownloadProgressHandler(WonbuMain.this);

                // Same folder and file name that ConfirmHandler deletes before launching, so a
                // leftover installer is removed once the app is found installed.
                String destPath = String.valueOf(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS + "/mcarman/memo/"));
                String TSDownload = extras.getString("TSDownload");
                String TSSaveFile = ViewUtils.concatTwoStrings(destPath, "/CarLedger.apk");
                // The download URL and the destination path go in as the two task parameters;
                // ApkInstallHandler and DownloadProgressHandler, set just above, receive the
                // result and the progress.
                mDownload.new DownloadTask(null).execute(new String[]{TSDownload, TSSaveFile});

                progressDialog = new ProgressDialog(WonbuMain.this);
                progressDialog.setIndeterminate(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setTitle("TS모바일포털");
                progressDialog.show();
            } else {
                onBackPressed();
            }

        }

        @Override
        public void onClose() {
            onBackPressed();
        }
    };

    public AlertDialogView.AlertListener errorListener = new AlertDialogView.AlertListener() {
        @Override
        public void onConfirm(int result) {
            // Only result 0 leaves the screen; any other value keeps the activity open.
            if (result == 0) {
                onBackPressed();
            }
        }
        @Override
        public void onClose() {
            onBackPressed();
        }
    };



    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the entry animation applies to this activity; finish() sets
        // the matching exit pair.
        overridePendingTransition(R.anim.default_start_enter, R.anim.default_start_exit);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ko_wonbumain);

        this.extras = this.getIntent().getExtras();
        session = new PrefsStore(this);

        // Attempt to update status bar background color.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            ViewUtils.setStatusBarColorFromBundle(this.extras, "MenuSubColor", window);
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Status bar and toolbar colours come from the caller's MenuSubColor and MenuColor extras;
        // the status bar call runs only on Lollipop and later.
        ViewUtils.setToolbarColorFromBundle(this.extras, "MenuColor", toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        getSupportActionBar().setTitle(this.extras.getString("MenuTitle"));

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        //이러한 스레드가 이 어플리케이션에서 사용되는 권한을 가지고 있는지 검사한다
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_DENIED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_DENIED) {
            // Both storage permissions being held skips the request, and the server check starts
            // at once.
            runConfirmInBackground();
        } else {
            // Request code 200 must match the case in onRequestPermissionsResult, which resumes
            // the flow.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 200);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 200: {
                // An empty result array counts as denied, and so does a missing READ grant. Only
                // the READ entry is checked: for example, [READ, WRITE] with [GRANTED, DENIED]
                // still continues.
                Boolean readGranted = permissions.length > 0 && grantResults.length > 0;
                for (int i = 0; i < permissions.length; i++) {
                    String permission = permissions[i];
                    int grantResult = grantResults[i];

                    if(permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        if(grantResult != PackageManager.PERMISSION_GRANTED) {
                            readGranted = false;
                        }
                    }
                }
                if (readGranted) {
                    runConfirmInBackground();
                } else {
                    // Without read access the screen closes instead of starting the check.
                    finish();
                    break;
                }
            }
        }
    }

    /**
     * Runs on the worker thread started by runConfirmInBackground. Returns 0 when the reply has no
     * rows and 1 after copying the first row into extras; getString throws JSONException for any
     * missing key, which the caller turns into -1.
     */
    public static int fetchConfirmation(WonbuMain parentInstance) throws JSONException {
        StringBuilder infoString = new StringBuilder();
        ViewUtils.appendInfoAndSuffix(parentInstance.session, infoString, "|:|");
        // The query suffix is the session info plus the "|:|" separator, then the session UUID,
        // then "|:|and|:|", sent to the isp2_WBCLConfirm service.
        String postfix = infoString.append(parentInstance.session.getUuid()).append("|:|and|:|").toString();

        URI uri = ApiClient.buildMobileUri(parentInstance, "isp2_WBCLConfirm", postfix);

        JSONArray jsonArray = ApiClient.fetchRssArray(uri);

        if (jsonArray == null || jsonArray.length() <= 0) {
            // Runs on a worker thread; the handler shows the message for a 0 result.
            return 0;
        }

        JSONObject jsonObject = jsonArray.getJSONObject(0);

        // Only the first element of the array is read; later rows are ignored. Each key overwrites
        // any value left by an earlier round, which matters when NumberClearTask triggers a
        // repeat.
        parentInstance.extras.putString("ErrCode", jsonObject.getString("errcode"));
        parentInstance.extras.putString("ErrMsg", jsonObject.getString("errmsg"));
        parentInstance.extras.putString("MobileIdx", jsonObject.getString("mobileidx"));
        parentInstance.extras.putString("ID", jsonObject.getString("id"));
        parentInstance.extras.putString("MobileNo", jsonObject.getString("mobileno"));

        parentInstance.extras.putString("TSUserID", jsonObject.getString("tsuserid"));
        parentInstance.extras.putString("TSUserPW", jsonObject.getString("tsuserpw"));
        parentInstance.extras.putString("TSUserUUID", jsonObject.getString("tsuseruuid"));

        parentInstance.extras.putString("TSVersion", jsonObject.getString("tsversion"));
        parentInstance.extras.putString("TSDownload", jsonObject.getString("tsdownload"));
        parentInstance.extras.putString("TSResetYN", jsonObject.getString("tsresetyn"));

        parentInstance.extras.putString("RegiName", jsonObject.getString("reginame"));
        parentInstance.extras.putString("RegID2", jsonObject.getString("regid2"));
        parentInstance.extras.putString("JijumNM", jsonObject.getString("jijumnm"));
        return 1;
    }

    /**
     * Runs when the ledger app is installed but TSResetYN is not "Y". It sends the stored account
     * fields to the server, and on success repeats the confirmation so the new reply can decide
     * again.
     */
    public class NumberClearTask extends AsyncTask {

        public NumberClearTask() {
            super();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            return;
        }

        @Override
        public Object doInBackground(Object[] objects) {
            String[] params = (String[]) objects;

            // Six bundle values become URL-encoded query pairs (UTF-8); the task's own parameters
            // are not read.
            ArrayList<BasicNameValuePair> postfix = new ArrayList();
            postfix.add(new BasicNameValuePair("TSUserID", WonbuMain.this.extras.getString("TSUserID")));
            postfix.add(new BasicNameValuePair("TSUserPW", WonbuMain.this.extras.getString("TSUserPW")));

            postfix.add(new BasicNameValuePair("MobileNo", WonbuMain.this.extras.getString("MobileNo")));

            postfix.add(new BasicNameValuePair("JijumNM", WonbuMain.this.extras.getString("JijumNM")));
            postfix.add(new BasicNameValuePair("RegiName", WonbuMain.this.extras.getString("RegiName")));
            postfix.add(new BasicNameValuePair("RegID2", WonbuMain.this.extras.getString("RegID2")));

            String host = ApiClient.host;
            URI uri = null;

            try {
                uri = URIUtils.createURI("http", "os5.service.example", -1, "solution/member/numberClear_20200330.asp"
                        , URLEncodedUtils.format(postfix, "UTF-8"), null);

            } catch (URISyntaxException e) {
                e.printStackTrace();
            }

            try {
                JSONObject data = ApiClient.fetchJsonObject(uri);

                // Overwrites ErrCode and ErrMsg from fetchConfirmation, so onPostExecute judges
                // this reply, not the earlier one.
                WonbuMain.this.extras.putString("ErrCode", data.getString("ErrCode").toString());
                WonbuMain.this.extras.putString("ErrMsg", data.getString("ErrMsg").toString());

                // 1 only means the reply parsed; whether the clear worked is carried by ErrCode.
                return 1;
            } catch (JSONException e) {
                e.printStackTrace();
                return -1;
            }
        }

        @Override
        public void onPostExecute(Object output) {
            Integer result = (Integer) output;
            // Success with ErrCode "0" starts another full confirmation round. If TSResetYN stays
            // other than "Y", this task runs again, so the loop ends only when the server changes
            // that flag or returns an error.
            if (result > 0 && "0".equals(WonbuMain.this.extras.getString("ErrCode"))) {
                WonbuMain.this.runConfirmInBackground();
            } else if (result > 0) {
                AlertDialogView dialog = new AlertDialogView(WonbuMain.this, WonbuMain.this.extras.getString("ErrMsg"), "인증키생성", WonbuMain.this.extras.getString("MenuColor"), 0);
                dialog.listener = WonbuMain.this.errorListener;
            }
            super.onPostExecute(result);
            return;
        }
    }

    /**
     * Shows the shared progress indicator while a new thread runs fetchConfirmation. Exactly one
     * message is posted per run: -1 with the exception text on failure, otherwise the returned 0
     * or 1.
     */
    public final void runConfirmInBackground() {
        confirmTask = new Runnable() {
            @Override
            public void run() {
                int response = 0;
                try {
                    response = WonbuMain.fetchConfirmation(WonbuMain.this);
                } catch (Exception e) {
                    Message msg = Message.obtain();
                    msg.arg1 = -1;
                    msg.obj = e.getMessage();
                    handler.sendMessage(msg);
                    return;
                }
                Message msg = Message.obtain();
                msg.arg1 = response;
                handler.sendMessage(msg);
            }
        };
        Thread thread = new Thread(null, confirmTask, "viewConfirmCapital_Background");
        thread.start();
        UiUtils.showProgress(this);
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so the exit animation replaces the default transition.
        overridePendingTransition(R.anim.default_end_enter, R.anim.default_end_exit);
        return;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        return;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!isActive) {
            finish();
        }
    }

    /**
     * Static, with a weak reference to the activity, so queued messages do not keep a closed
     * screen alive; if the activity has been collected, the message is dropped and the progress
     * indicator is left as it is.
     */
    public static class ConfirmHandler extends Handler {

        public final WeakReference<WonbuMain> activityRef;

        public ConfirmHandler(WonbuMain activity) {
            this.activityRef = new WeakReference(activity);
        }

        @Override
        public void handleMessage(Message msg) {

            WonbuMain activity = this.activityRef.get();
            String response = "";

            if (activity != null) {
                // Dismissed before branching, so every outcome, including a retry that shows the
                // indicator again, starts from a cleared state.
                UiUtils.dismissProgressDelayed();

                if (msg.arg1 < 0) {
                    Toast.makeText(activity, R.string.DIALOG_MESSAGE_901, Toast.LENGTH_LONG).show();
                    activity.onBackPressed();
                } else if (msg.arg1 == 0) {
                    Toast.makeText(activity, R.string.DIALOG_MESSAGE_902, Toast.LENGTH_LONG).show();
                    activity.onBackPressed();
                } else {
                    Boolean checkVersion = true;

                    // matches("0") with a plain pattern means ErrCode must be exactly "0"; "00" or
                    // " 0" goes to the error branch.
                    if (activity.extras.getString("ErrCode").matches("0")) {
                        try {
                            // Only used as an installed-or-not probe: NameNotFoundException marks
                            // the package as missing. The version name is merely logged.
                            PackageInfo pi = activity.getPackageManager().getPackageInfo("clmns.mobile.ledger2", PackageManager.GET_ACTIVITIES);
                            Log.e("WonbuMain", "checkVersion.DEBUG: App version: " + pi.versionName);
                        } catch (PackageManager.NameNotFoundException e) {
                            checkVersion = false;
                            e.printStackTrace();
                        }

                        if (!checkVersion) {
                            response = (activity.useAltMessage)
                                    ? activity.getResources().getString(R.string.DIALOG_MESSAGE_193)
                                    : activity.getResources().getString(R.string.DIALOG_MESSAGE_192);

                            // Created with tag 0, and its answer goes to dialogListener, which
                            // either downloads the installer or leaves.
                            TaggedConfirmDialog dialog = new TaggedConfirmDialog(activity, response, activity.extras.getString("MenuTitle"), activity.extras.getString("MenuColor"), 0);
                            dialog.callback = activity.dialogListener;
                        } else {
                            String destPath = String.valueOf(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS + "/mcarman/memo/"));
                            String localFileName = ViewUtils.concatTwoStrings(destPath, "/CarLedger.apk");

                            File file = new File(localFileName);

                            // The installer copy is no longer needed once the package is present,
                            // so a stale file from an earlier download is removed.
                            if (file.exists()) {
                                file.delete();
                            }

                            // Deep link that opens the TS mobile app with the account details
                            StringBuilder URI = ViewUtils.buildTwoStrings("tslmobile://?", "mobileidx=");
                            URI = ViewUtils.buildTwoStrings(ViewUtils.appendBundleValue(activity.extras, "MobileIdx", URI), "&mobileno=");
                            URI = ViewUtils.buildTwoStrings(ViewUtils.appendBundleValue(activity.extras, "MobileNo", URI), "&uuid=");
                            URI = ViewUtils.buildTwoStrings(ViewUtils.appendBundleValue(activity.extras, "TSUserUUID", URI), "&uid=");
                            URI = ViewUtils.buildTwoStrings(ViewUtils.appendBundleValue(activity.extras, "TSUserID", URI), "&chkid=");

                            String packageURI = ViewUtils.appendBundleValue(activity.extras, "TSUserPW", URI);
                            packageURI = ViewUtils.concatTwoStrings(packageURI, "&sysid=CFA");
                            packageURI = ViewUtils.concatTwoStrings(packageURI, "&sysname=" + "여신금융협회");
                            URI = ViewUtils.buildTwoStrings(packageURI, "&tsuseruuid=");
                            packageURI = ViewUtils.appendBundleValue(activity.extras, "TSUserUUID", URI);
                            packageURI = ViewUtils.concatTwoStrings(packageURI, "&compid=" + "mcarman");


                            // equals is called on the stored value, so TSResetYN must be present
                            // whenever ErrCode is "0". Only "Y" launches; any other value goes
                            // through NumberClearTask and back into confirmation.
                            if (activity.extras.getString("TSResetYN").equals("Y")) {
                                Intent intent = new Intent();
                                intent.setData(Uri.parse(packageURI));
                                // Setting the package makes Android resolve the deep link only
                                // within that app, and the screen closes after handing off.
                                intent.setPackage("clmns.mobile.ledger2");
                                activity.startActivity(intent);
                                activity.finish();
                            } else {
                                activity.new NumberClearTask().execute(new String[0]);
                            }
                        }
                    } else {
                        // A non-zero ErrCode shows the server's ErrMsg, and errorListener leaves
                        // the screen when the dialog is confirmed with 0 or closed.
                        response = activity.extras.getString("ErrMsg");

                        AlertDialogView dialog = new AlertDialogView(activity, response, "인증키생성", activity.extras.getString("MenuColor"), 0);
                        dialog.listener = activity.errorListener;
                    }
                }
            }
        }
    }
}
