/*
 * Shows a list screen in a single-container activity and lets some users send a fax from it.
 * onCreate takes the launching intent's extras as the shared extras Bundle, colors the status bar
 * and toolbar from it, and opens the user's PrefsStore. On first creation only, onPostCreate
 * places a PriviRaListFragment in the container with extras as its arguments. The fax item is
 * added hidden and is shown only while the back stack holds an entry and the app kind is
 * "00004000". Confirming the fax dialog writes FaxNo and MobileIdx into extras and starts
 * PriviRaListFaxTask. faxCallback turns the server reply into ErrCode and ErrMsg in extras and
 * reports them on the UI thread.
 */
package com.syvanor.mcarman.privira;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.syvanor.mcarman.R;

import app.privira.PriviRaListFaxTask;
import app.privira.PriviRaListFragment;
import app.net2.ApiClient;
import app.ui.PrefsStore;
import app.ui.UiUtils;
import app.json.ViewUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description : 조회내역
 */
public class PriviRaList extends AppCompatActivity {
    // 시작 시 전달 받는 extras (여기서는 시작한 메인에서 받은 extras)
    public Bundle extras = new Bundle();
    // 각종 설정 값
    public PrefsStore userSession = null;
    public ApiClient apiClient = ApiClient.instance;
    // UI 스레드에서 사용할 핸들러
    public Handler handler = new Handler(Looper.getMainLooper());
    // Fax 보내기 메뉴
    public MenuItem faxMenuItem;
    // Toolbar
    public Toolbar toolbar;

    /**
     * FAX발신 클릭 이벤트
     *
     * @param item 메뉴 아이템
     * @return true: 처리완료, false: 뒤의 이벤트에 처리 이양
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // faxMenuItem is assigned in onCreateOptionsMenu, which runs before any item can be
        // selected; its id is 0, so only that item takes this branch.
        if (item.getItemId() == faxMenuItem.getItemId()) {
            AlertDialog.Builder coDialog = new AlertDialog.Builder(this, R.style.MaterialDialogTheme);
            coDialog.setTitle("엠카맨딜러");
            // The dialog body comes from co_dialogsendfax, which holds the fax number field that
            // the confirm handler reads back.
            coDialog.setView(R.layout.co_dialogsendfax);
            coDialog.setMessage("전송하려는 팩스번호를 입력하세요.");
            DialogInterface.OnClickListener coPositiveClickWork = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // FAX전송처리
                    Dialog currentDialog = Dialog.class.cast(dialog);
                    // The field is looked up through the shown dialog because setView inflates the
                    // layout inside the dialog and no reference to that view is kept.
                    EditText FaxNoEditText = (EditText) currentDialog.findViewById(R.id.edittext_CoDialog_FaxNo);
                    ViewUtils.storeEditTextValue(FaxNoEditText, extras, "FaxNo");
                    extras.putString("MobileIdx", userSession.getMobileIdx());
                    // The task is given this activity, whose extras now hold FaxNo from the field
                    // and MobileIdx from the session.
                    new PriviRaListFaxTask(PriviRaList.this).start();
                    dialog.cancel();
                }
            };
            coDialog.setPositiveButton("확인", coPositiveClickWork);
            DialogInterface.OnClickListener coNegativeClickWork = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            };
            coDialog.setNegativeButton("취소", coNegativeClickWork);
            Dialog coDialogView = coDialog.create();
            // With cancelable off, the back key and outside taps do not close the dialog; only the
            // two buttons, each calling cancel, dismiss it.
            coDialogView.setCancelable(false);
            coDialogView.show();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * 기타 메뉴 표시 여부를 결정한다.
     *
     * @param menu 메뉴 아이템
     * @return true: 표시함, 다른 값: 표시하지 않음
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Example: with an empty back stack the item stays hidden for every app kind; with one or
        // more entries it shows only when getAppKind() equals "00004000", which as a pattern has
        // no special characters and so must match exactly.
        faxMenuItem.setVisible(getSupportFragmentManager().getBackStackEntryCount() > 0 && userSession.getAppKind().matches("00004000"));
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * 전송 결과
     */
    public final Callback faxCallback = new Callback() {
        @Override
        public void onFailure(Call httpCall, IOException e) {
            // OkHttp reports failures on a worker thread, so the alert is posted to the
            // main-looper handler rather than shown directly.
            handler.post(new Runnable() {
                @Override
                public void run() { //UI스레드 작업분리 Handler()사용
                    UiUtils.showAlert(ApiClient.networkErrorMessage("SendFax"), PriviRaList.this);
                }
            });
        }

        @Override
        public void onResponse(Call httpCall, Response response) throws IOException {
            // The body is read once into a string, since an OkHttp response body can be consumed
            // only once.
            String bodyString = response.body().string();
            String TagParent = ApiClient.host;
            try {
                // Only the first element of the rss array is used; an absent or empty array and a
                // JSON parse error both fall back to ApiClient.putNetworkError on extras.
                JSONArray rssArray = ApiClient.extractRssArray(new JSONObject(bodyString));
                if (rssArray != null && rssArray.length() != 0) {
                    JSONObject firstRss = rssArray.getJSONObject(0);
                    String errCode = firstRss.getString("errcode");
                    extras.putString("ErrCode", errCode == null ? "" : errCode);
                    String errMsg = firstRss.getString("errmsg");
                    extras.putString("ErrMsg", errMsg != null ? errMsg : "");
                } else
                    // Rss가 없는 경우
                    ApiClient.putNetworkError(extras);
            } catch (JSONException e) {
                // Json 구문 분석 실패
                ApiClient.putNetworkError(extras);
            }
            handler.post(new Runnable() {
                @Override
                public void run() { //UI스레드 작업분리 Handler()사용
                    // matches("0") needs the whole code to be 0: errcode "0" with errmsg "Sent"
                    // shows a long toast reading Sent, while "00" or "E1" shows the generic
                    // failure alert.
                    if (extras.getString("ErrCode").matches("0")) {
                        Toast.makeText(PriviRaList.this, extras.getString("ErrMsg"), Toast.LENGTH_LONG).show();
                    } else {
                        UiUtils.showAlert("발신중 오류가 발생하였습니다.", PriviRaList.this);
                    }
                }
            });
        }
    };

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // On recreation the fragment manager has already restored the screens and back stack.
        if (savedInstanceState != null) {
            return;
        }
        // The fragment replaces whatever is in the container and is not added to the back stack,
        // so a back press with an empty stack leaves the activity.
        Fragment webFragment = new PriviRaListFragment();
        webFragment.setArguments(extras);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.container, webFragment);
        fragmentTransaction.commit();
    }

    /**
     * 종료 시 애니메이션 처리
     */
    @Override
    public void finish() {
        super.finish();
        // The exit transition is overridden right after finishing, so this activity closes with
        // the default_end animations.
        overridePendingTransition(R.anim.default_end_enter, R.anim.default_end_exit);
    }

    /**
     * 디바이스 BACK 버튼에 따른 로직 분리
     */
    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        int backStackCount = fragmentManager.getBackStackEntryCount();
        // Example: with two entries the top one is popped and the title is kept; with one, the
        // title is first reset from MenuTitle and then popped; with none, the default handling
        // closes the activity.
        if (backStackCount > 0) {
            if (backStackCount == 1) {
                // 마지막 백 스택을 꺼내면 처음 화면으로 돌아가므로 타이틀을 원래대로 복원한다.
                toolbar.setTitle(extras.getString("MenuTitle"));
            }
            fragmentManager.popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 시작 시 애니메이션 처리
        overridePendingTransition(R.anim.default_start_enter, R.anim.default_start_exit);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.co_single);

        // 시작 시 전달 받은 Extras 추출
        extras = getIntent().getExtras();
        // userSession must be set here, before the options menu is prepared or the fax dialog is
        // confirmed, because both read it.
        userSession = new PrefsStore(this);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // Android 5.0 이상이면 StatusBar의 색상을 재설정
            Window window = getWindow();
            ViewUtils.setStatusBarColorFromBundle(extras, "MenuSubColor", window);
        }

        // Toolbar 초기화
        toolbar = findViewById(R.id.toolbar);
        // ToolBar의 배경색과 텍스트 색상은 모든 Fragment가 동일하게 설정한다.
        ViewUtils.setToolbarColorFromBundle(extras, "MenuColor", toolbar);
        // ToolBar를 액션바로 사용
        setSupportActionBar(toolbar);
        // Home를 업으로 사용하고 현재 MenuTitle로 타이틀 지정
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // onBackPressed restores this same MenuTitle value when the last back-stack entry is
        // popped.
        getSupportActionBar().setTitle(extras.getString("MenuTitle"));
        // Back 버튼 눌렀을 때의 이벤트 처리
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toolbar's up arrow goes through onBackPressed, so it pops fragments before
                // it closes the activity.
                onBackPressed();
            }
        });
    }

    /**
     * FAX발신 메뉴를 추가한다. 처음에는 숨겨 둔다.
     *
     * @param menu 연결할 메뉴 오브젝트
     * @return true: 메뉴 항목을 표시함
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Group, id and order are all 0; the item starts hidden, and only onPrepareOptionsMenu can
        // make it visible.
        faxMenuItem = menu.add(0, 0, 0,"팩스전송").setIcon(R.drawable.ic_fax);
        faxMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        faxMenuItem.setVisible(false);
        return true;
    }
}
