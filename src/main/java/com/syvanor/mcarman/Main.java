/*
 * Main hosts the app's home screen, with a toolbar, a navigation drawer, a banner fragment, the
 * main tab fragment and an app bar whose logo shows only when fully collapsed. The Bundle
 * noticeInfo is shared state: onCreate puts Title and URL into it, the same Bundle is set as
 * arguments on both fragments, and loadNoticeInfo later adds BoardTitle and PushCnt from the
 * server. MainHandler reads those keys on the UI side to fill the notice marquee and the push
 * badge. After creation the FCM token is fetched and posted by PushTokenTask. Each resume starts a
 * MainTaskRunnable on a new thread. Back either closes the drawer or asks to exit.
 */
package com.syvanor.mcarman;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.AppBarLayout;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.syvanor.mcarman.common.MCarManApplication;
import com.syvanor.mcarman.common.MarqueeTextView;
import com.syvanor.mcarman.common.NavigationFragment;

import app.image.ImageDownloader;

import app.menu.MainTabFragment;
import app.menu.MainTaskRunnable;
import app.json.ViewUtils;
import app.net2.ApiClient;
import app.ui.TaggedConfirmDialog;
import app.ui.PrefsStore;
import app.ui.UiUtils;
import app.ui.WebCommonFragment;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Main extends AppCompatActivity {

    /**
     * Message code, read from msg.arg2, that MainHandler treats as "notice info is ready"; the
     * switch ignores any other code.
     */
    public static final int DEFAULT_VALUE = 0x00;
    public Toolbar toolbar;    //상단 툴바
    public ImageView logoImage;
    public DrawerLayout drawerLayout;
    public NavigationFragment navigationFragment;
    /**
     * Holds Title and URL from onCreate plus BoardTitle and PushCnt written by loadNoticeInfo;
     * MainHandler reads the last two keys.
     */
    public Bundle noticeInfo = new Bundle();
    public AppBarLayout appBarLayout;
    public NestedScrollView nestedScrollView;
    public MarqueeTextView noticeTextView;
    /**
     * Created in onCreate and read by loadNoticeInfo, so that method needs onCreate to have run
     * first.
     */
    public PrefsStore helper = null;
    public int screenWidth = 0;
    /**
     * Last unread count parsed from PushCnt; 0 hides the badge.
     */
    public int pushCount = 0;
    /**
     * Both badge views stay null until onCreateOptionsMenu finds them in the push action view;
     * MainHandler checks the layout for null before touching either.
     */
    public FrameLayout pushCounterLayout;
    public TextView pushCounterText;
    /**
     * Built during field initialisation, so it exists before onCreate; it holds the activity only
     * weakly.
     */
    public final MainHandler handler = new MainHandler(this);
    public Runnable noticeTask;
    /**
     * Shared ApiClient.instance; PushTokenTask sends the token through it with noticeCallback.
     */
    public ApiClient noticeRequester = ApiClient.instance;

    {
        //메인 루퍼 핸들러 생성 (사용하지 않음)
        new Handler(Looper.getMainLooper());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mn_main);

        //Preference 선언
        helper = new PrefsStore(this);

        //Toolbar 설정
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        //Navigation-Drawer 설정
        drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle mToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(mToggle);
        mToggle.syncState();

        logoImage = (ImageView) findViewById(R.id.mainLogo);

        //메인 상단 Logo, Banner 설정
        appBarLayout = (AppBarLayout) findViewById(R.id.appBarLayout);
        screenWidth = UiUtils.getScreenWidth(this);
        // The app bar is as wide as the screen and half as tall, e.g. a width of 1080 px gives a
        // 1080 x 540 bar.
        appBarLayout.setLayoutParams(new CoordinatorLayout.LayoutParams( screenWidth, screenWidth / 2 ));
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            // -1 marks "not read yet"; the range is read once, on the first offset callback, and
            // cached after that.
            public int totalScrollRange = -1;

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                int abs = Math.abs(verticalOffset);
                appBarLayout.getTotalScrollRange();

                if ( totalScrollRange == -1) {
                    totalScrollRange = appBarLayout.getTotalScrollRange();
                }

                // verticalOffset runs from 0 (expanded) to minus the total scroll range
                // (collapsed), so the sum is 0 only when fully collapsed; e.g. range 400 and
                // offset -400 shows the logo, while offset -399 hides it.
                if (totalScrollRange + verticalOffset == 0) {
                    logoImage.setVisibility(View.VISIBLE);
                } else {
                    logoImage.setVisibility(View.INVISIBLE);
                }
            }
        });

        //NestedScrollView 설정
        nestedScrollView = (NestedScrollView) findViewById(R.id.nestedScrollview);
        nestedScrollView.setFillViewport(true);
        nestedScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView scrollView, int x, int y, int oldX, int oldY) {
                Log.e("Main", "onScrollChange = " + Math.abs(y));
            }
        });

        WebCommonFragment commonFragment = new WebCommonFragment() ;
        // The banner fragment gets noticeInfo as its arguments, with the title "메인" and an empty
        // URL.
        noticeInfo.putString("Title", "메인");
        noticeInfo.putString("URL", "");
        commonFragment.setArguments(noticeInfo);
        FragmentManager fragmentManager = getSupportFragmentManager() ;
        FragmentTransaction transaction = fragmentManager.beginTransaction() ;
        transaction.replace(R.id.frameLayout_MainBanner, commonFragment) ;
        transaction.commit() ;

        // The layout must contain a NavigationFragment under navigation_drawer; initDrawer is
        // called on it before any menu can be opened.
        navigationFragment = (NavigationFragment)getSupportFragmentManager()
                .findFragmentById(R.id.navigation_drawer);
        navigationFragment.initDrawer();

        noticeTextView = (MarqueeTextView) findViewById(R.id.textview_MnMain_Notice);
        noticeTextView.setOnClickListener(noticeClickListener);
    }

    //종료 확인 다이얼로그 결과 처리
    public TaggedConfirmDialog.ConfirmCallback exitDialogListener = new TaggedConfirmDialog.ConfirmCallback() {
        @Override
        public void onResult(Boolean result, int scriptType) {
            // Only a confirmed result clears the cache folders and finishes; a cancel leaves the
            // activity running. The four folders are cleared only when read permission is granted,
            // but finish runs either way.
            if (result) {
                if (ContextCompat.checkSelfPermission(Main.this, "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
                    UiUtils.clearDirectory(Environment.getExternalStorageDirectory().getPath()+"/mcarman/camera/", Boolean.FALSE);
                    UiUtils.clearDirectory(Environment.getExternalStorageDirectory().getPath()+"/mcarman/image/", Boolean.FALSE);
                    UiUtils.clearDirectory(Environment.getExternalStorageDirectory().getPath()+"/mcarman/board/", Boolean.FALSE);
                    UiUtils.clearDirectory(Environment.getExternalStorageDirectory().getPath()+"/mcarman/memo/", Boolean.FALSE);
                }
                finish();
            }
        }

        @Override
        public void onClose() {
        }
    };

    @Override
    public  boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.push, menu);

        // If the item has no action view, the badge fields stay null and the push button gets no
        // click listener.
        FrameLayout pushFrameLayout = (FrameLayout) menu.findItem(R.id.ic_actionpush).getActionView();
        if(pushFrameLayout != null) {
            pushCounterLayout = (FrameLayout) pushFrameLayout.findViewById(R.id.framelayout_PushCounter);
            pushCounterText = (TextView) pushFrameLayout.findViewById(R.id.textview_PushCounter);
            pushFrameLayout.setOnClickListener(pushClickListener);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        //FCM 토큰 조회
        Task<String> tokenTask = FirebaseMessaging.getInstance().getToken();

        tokenTask.addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {

                // When the task failed, only the exception is logged. No token is sent and nothing
                // retries.
                if (!task.isSuccessful()) {
                  Log.w("Main", "Fetching FCM registration token failed", task.getException() );
                  return;
              }

                String token = task.getResult();
                Log.e("firebaseToken::", "token received");
                // The token goes to PushTokenTask, whose doInBackground builds and sends the
                // request off the UI thread.
                new PushTokenTask().execute(new String[]{token});
            }
        });

        // On recreation the FragmentManager restores the existing fragment in container, so
        // returning here avoids stacking a second MainTabFragment.
        if (savedInstanceState != null) return;
        Fragment mainFragment = new MainTabFragment() ;
        mainFragment.setArguments(noticeInfo);
        FragmentManager fragmentManager = getSupportFragmentManager() ;
        FragmentTransaction transaction = fragmentManager.beginTransaction() ;
        transaction.replace(R.id.container, mainFragment) ;
        transaction.commit() ;

    }

    /**
     * Sends the JSON built by ImageDownloader.buildPushTokenRequest from the token. The returned 0
     * is not read.
     */
    public class PushTokenTask extends AsyncTask {
        @Override
        public Object doInBackground(Object[] params) {
            // The caller passes a String[], so the cast of the raw Object[] holds; element 0 is
            // the token.
            String token = ((String[]) params)[0];
            JSONObject jo = ImageDownloader.buildPushTokenRequest(getApplicationContext(), token);

            // The request JSON is sent as the body, and the reply goes to noticeCallback.
            noticeRequester.sendJsonBody(getApplicationContext(), jo.toString(), noticeCallback);

            return 0;
        }
    }

    public final  Callback noticeCallback = new Callback() {
        @Override
        public void onResponse(Call call, Response response) throws IOException {
            response.body().string();
            String serverHost = ApiClient.host;
        }

        @Override
        public void onFailure(Call call, IOException exception) {
        }

    };

    @Override
    public void onResume(){    //실행될때
        // Each resume makes a new runnable and starts a new named thread, so returning to the
        // screen runs the background work again.
        noticeTask = new MainTaskRunnable(this);
        new Thread(null, noticeTask, "viewNoticeInfo_Background").start();

        super.onResume();
        // initialized is true once Main has resumed and is set back to false in onDestroy.
        MCarManApplication.initialized = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MCarManApplication.initialized = false;
    }

    //Main Activity 종료
    @Override
    public void onBackPressed() {

        // While the start-edge drawer check holds, back is consumed by closeDrawer(Gravity.START) and no exit
        // dialog appears.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {

            // The callback is assigned after the dialog is constructed; exitDialogListener
            // receives the result, and the trailing 0 is the scriptType.
            new TaggedConfirmDialog(this, "엠카맨을 종료합니다.\n사용해 주셔서 감사합니다.", "엠카맨", "#689F38", 0).callback = exitDialogListener;

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        //결과를 컨테이너 프래그먼트로 전달
        getSupportFragmentManager().findFragmentById( R.id.container ).onActivityResult(requestCode, resultCode, data);

    }

    public View.OnClickListener pushClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The badge is hidden as soon as it is tapped, before the menu with code "1040" is
            // opened.
            pushCounterLayout.setVisibility(View.GONE);
            navigationFragment.openMenu("1040");
        }
    };

    public View.OnClickListener noticeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The click is handled only when it comes from the notice marquee itself.
            if (v.getId() == noticeTextView.getId()) {
                navigationFragment.openMenu("1034");
            }
        }
    };

    //공지사항 정보 조회 (1: 조회됨, 0: 없음, -1: 오류)
    public static int loadNoticeInfo(Main mainActivity) throws JSONException {
        // result starts at 1 and changes only to 0 for an empty list or to -1 for a server error.
        int result = 1;

        StringBuilder infoAndSuffixBuilder = new StringBuilder();
        // The parameter string is "and|:|", then whatever appendInfoAndSuffix adds with the "|:|"
        // separator, then the UUID and a trailing "|:|".
        infoAndSuffixBuilder.append("and|:|");
        ViewUtils.appendInfoAndSuffix(mainActivity.helper, infoAndSuffixBuilder, "|:|");
        infoAndSuffixBuilder.append(mainActivity.helper.getUuid());
        infoAndSuffixBuilder.append("|:|");

        // The request names the isp_MtNoticeInfo_Q procedure and passes the string built above.
        JSONObject jo = ApiClient.fetchJsonObject(ApiClient.buildMobileUri(mainActivity, "isp_MtNoticeInfo_Q", infoAndSuffixBuilder.toString()));

        // errcode "0" is success; any other value takes the error branch and shows errmsg.
        if (ViewUtils.jsonValueMatches(jo, "errcode", "0")) {
            JSONArray ja = ApiClient.extractRssArray(jo);

            // A null or empty rss array means no notice, and noticeInfo is left as it was.
            if (ja == null || ja.length() == 0) {
                result = 0;
            } else {
                // Only the first row is used; its trimmed boardtitle and pushcnt become BoardTitle
                // and PushCnt.
                jo = ja.getJSONObject(0);

                ViewUtils.putTrimmedJsonString(jo, "boardtitle", mainActivity.noticeInfo, "BoardTitle");

                ViewUtils.putTrimmedJsonString(jo, "pushcnt", mainActivity.noticeInfo, "PushCnt");

            }
        } else {
            result = -1;
            ViewUtils.showTrimmedJsonToast(jo, "errmsg", mainActivity, Toast.LENGTH_LONG);
        }

        return result;
    }

    public static class MainHandler extends Handler {
        public final WeakReference<Main> activity;

        public MainHandler(Main mainActivity) {
            activity = new WeakReference<Main>(mainActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            // If the activity has been collected, the message is dropped.
            Main mainActivity = activity.get();
            if (mainActivity == null) {
                return ;	//its ok, cuz Activity already dead.
            }

            // The message code is carried in arg2, not in what.
            int messageCode = msg.arg2;

            switch (messageCode) {
                case DEFAULT_VALUE :
                    //상단 공지사항
                    mainActivity.noticeTextView.setText(mainActivity.noticeInfo.getString("BoardTitle"));
                    //푸시 메세지
                    mainActivity.pushCount = ViewUtils.parseBundleInt(mainActivity.noticeInfo, "PushCnt");
                    if ( mainActivity.pushCounterLayout != null ) {
                        // A count of 0 hides the badge; any other value, e.g. 3, is shown as the
                        // text "3" and the badge is made visible.
                        if ( mainActivity.pushCount == 0 ) {
                            mainActivity.pushCounterLayout.setVisibility(View.GONE);
                        } else {
                            mainActivity.pushCounterText.setText(String.valueOf(mainActivity.pushCount));
                            mainActivity.pushCounterLayout.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
            }
        }
    }
}
