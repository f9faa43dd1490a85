/*
 * Shows one record as a web page in a single-container activity and lets some users fax it. The
 * shared extras Bundle, taken from the launching intent, carries both the request inputs and the
 * parsed results. When extras has no Seq, onPostCreate adds MobileIdx and UUID and starts
 * PriviRaRequestTask. seqCallback then takes errmsg as the new Seq on an errcode of "0" and places
 * a WebCommonFragment built from extras. With a Seq already present, the fragment is placed at
 * once. The fax item opens a custom dialog prefilled with the stored fax number. Confirming writes
 * FaxNo, MobileIdx and RefIdx, then starts PriviRaFaxTask, and faxCallback reports the outcome as
 * a toast or an alert.
 */
package com.syvanor.mcarman.privira;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.syvanor.mcarman.R;

import app.privira.PriviRaFaxTask;
import app.privira.PriviRaRequestTask;
import app.net2.ApiClient;
import app.ui.PrefsStore;
import app.ui.UiUtils;
import app.ui.WebCommonFragment;
import app.json.ViewUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description : 조회내역뷰
 */
public class PriviRaView extends AppCompatActivity {
    // 시작 시 전달 받는 extras (여기서는 시작한 메인에서 받은 extras)
    public Bundle extras = new Bundle();
    // 각종 설정 값
    public PrefsStore userSession = null;
    public ApiClient apiClient = ApiClient.instance;
    // UI 스레드에서 사용할 핸들러
    public Handler handler = new Handler(Looper.getMainLooper());
    // 팩스발신 다이얼로그 객체
    public Dialog faxDialog;
    // Fax 보내기 메뉴
    public MenuItem faxMenuItem;
    // 다이얼로그 레이아웃 화면 inflater 객체
    public LayoutInflater inflater;
    // 생성할 다이얼로그에 연결될 레이아웃
    public View dialogView;
    // Fax 다이얼로그 창 닫기 버튼 객체
    public ImageButton closeButton;
    // Fax 다이얼로그 창 취소 버튼 객체
    public Button cancelButton;
    // Fax 다이얼로그 창 확인 버튼 객체
    public Button confirmButton;
    // Toolbar
    public Toolbar toolbar;

    /**
     * back 버튼 환경
     */
    @Override
    public void onBackPressed() {
        // Only defers to the default handling; the toolbar's up arrow also lands here.
        super.onBackPressed();
    }

    /**
     * 종료 시 애니메이션 처리
     */
    @Override
    public void finish() {
        super.finish();
        // Overriding the transition right after finish gives the closing screen the default_end
        // animations.
        overridePendingTransition(R.anim.default_end_enter, R.anim.default_end_exit);
    }

    /**
     * FAX발신 클릭 이벤트
     *
     * @param item 메뉴 아이템
     * @return true: 처리완료, false: 뒤의 이벤트에 처리 이양
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The item is the one added with id 0 in onCreateOptionsMenu; every tap builds a new
        // dialog and view and stores them in the fields, replacing earlier ones.
        if(item.getItemId() == faxMenuItem.getItemId()){ //FAX발신
            // 다이얼로그 객체생성
            faxDialog = new Dialog(this, R.style.myDialog); // <-- Custom창으로 Dialog띄우는 구현
            // 레이아웃 전개자
            inflater = LayoutInflater.from(this);
            // 전개자에 레이아웃을 연결함...
            dialogView = inflater.inflate(R.layout.co_dialogsendfax, null);
            // The inflated view is kept in dialogView so that the title line, field and buttons
            // below can be found and styled before show().
            faxDialog.setContentView(dialogView);
            // Dialog의 배경색을 MenuColor 값으로 설정
            ViewUtils.setViewBackgroundFromBundle(extras, "MenuColor", dialogView);
            // Dialog의 Title 라인의 배경색을 MenuColor 값으로 설정
            LinearLayout linearDialogTitle = (LinearLayout) dialogView.findViewById(R.id.linearlayout_CoDialog_TitleLine);
            // Color.parseColor needs MenuColor in a form such as "#RRGGBB"; a null or malformed
            // value throws here and the dialog does not open.
            linearDialogTitle.setBackgroundColor(Color.parseColor(extras.getString("MenuColor")));
            // 다이얼로그창 타이틀 설정
            TextView titleText = (TextView) dialogView.findViewById(R.id.textview_CoDialog_Title);
            ViewUtils.setTextColorFromBundle(extras, "MenuColor", titleText);
            // The dialog title reuses the same MenuTitle that the toolbar shows.
            titleText.setText(extras.getString("MenuTitle"));
            // 다이얼로그창에 팩스번호를 표시함
            EditText FaxNoEditText = (EditText) dialogView.findViewById(R.id.edittext_CoDialog_FaxNo);
            // The field starts with the fax number stored in the user session; whatever the user
            // leaves in it is what is stored as FaxNo.
            FaxNoEditText.setText(userSession.getFaxNo());
            // 다이얼로그창의 닫기버튼에 리스너 설정
            closeButton = (ImageButton) dialogView.findViewById(R.id.imagebutton_CoDialog_Close);
            ViewUtils.setImageButtonBackgroundFromBundle(extras, "MenuColor", closeButton);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Close and Cancel only cancel the dialog; nothing is written to extras.
                    faxDialog.cancel();
                }
            });
            // 다이얼로그창의 취소버튼에 리스너 설정
            cancelButton = (Button) dialogView.findViewById(R.id.button_CoDialog_Cancel);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    faxDialog.cancel();
                }
            });
            // 다이얼로그창의 확인버튼에 리스너 설정
            confirmButton = (Button) dialogView.findViewById(R.id.button_CoDialog_Confirm);
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // FAX전송처리
                    Dialog currentDialog = faxDialog;
                    // faxDialog's content is dialogView, so this finds the same field that was
                    // prefilled above.
                    EditText FaxNoEditText = (EditText) currentDialog.findViewById(R.id.edittext_CoDialog_FaxNo);
                    ViewUtils.storeEditTextValue(FaxNoEditText, extras, "FaxNo");
                    extras.putString("MobileIdx", userSession.getMobileIdx());
                    // RefIdx carries the Seq of the shown record, taken either from the launching
                    // extras or from a successful seqCallback.
                    extras.putString("RefIdx",extras.getString("Seq"));
                    // The task is given this activity, whose extras now hold FaxNo, MobileIdx and
                    // RefIdx.
                    new PriviRaFaxTask(PriviRaView.this).start();
                    faxDialog.cancel();
                }
            });
            //다이얼로그를 표시함.
            faxDialog.show();
            return true;
        }else {
            return super.onOptionsItemSelected(item);
        }
    }
    /**
     * FAX발신 메뉴를 추가한다. 처음에는 숨겨 둔다.
     *
     * @param menu 연결할 메뉴 오브젝트
     * @return true: 메뉴 항목을 표시함
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        // Id 0, the same id that onOptionsItemSelected compares against; the item stays hidden
        // until onPrepareOptionsMenu decides.
        faxMenuItem = menu.add(0,0,0,"팩스전송").setIcon(R.drawable.ic_fax);
        faxMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        faxMenuItem.setVisible(false);
        return true;
    }

    /**
     * 기타 메뉴 표시 여부를 결정한다.
     *
     * @param menu 메뉴 아이템
     * @return true: 표시함, 다른 값: 표시하지 않음
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // There is no back-stack condition here, unlike on the list screen: the item shows
        // whenever getAppKind() matches "00004000" exactly.
        faxMenuItem.setVisible(userSession.getAppKind().matches("00004000"));
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * 조회 순번 요청 결과
     */
    public final Callback seqCallback = new Callback() {
        @Override
        public void onFailure(Call httpCall, IOException e) {
            // OkHttp calls back on a worker thread, so the alert is posted to the main looper;
            // "AccidentSeq" is the label passed to networkErrorMessage.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    UiUtils.showAlert(ApiClient.networkErrorMessage("AccidentSeq"), PriviRaView.this);
                }
            });
        }
        @Override
        public void onResponse(Call httpCall, Response response) throws IOException {
            // The body can be read only once, so it is captured as a string before parsing.
            final String bodyString = response.body().string();
            final String TagParent = ApiClient.host;
            try {
                // Parsing works as in faxCallback: errcode and errmsg come from the first rss
                // element, and a missing array or a parse error falls back to putNetworkError.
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
            handler.post(new Runnable(){
                @Override
                public void run() { //UI스레드 작업분리 Handler()사용
                    // Success means ErrCode is exactly "0"; on success, the errmsg field carries
                    // the sequence rather than a message.
                    if (extras.getString("ErrCode").matches("0")) {
                        // 확인 후 웹 페이지 연결
                        String seq = extras.getString("ErrMsg");
                        // Example: errcode "0" with errmsg "5821" stores Seq "5821", and the new
                        // page fragment is built from extras holding that value.
                        extras.putString("Seq", seq == null ? "" : seq);
                        Fragment webFragment = new WebCommonFragment();
                        webFragment.setArguments(extras);
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.replace(R.id.container, webFragment);
                        // commitAllowingStateLoss lets the transaction go through even if the
                        // reply arrives after the activity has saved its state, where commit would
                        // throw IllegalStateException.
                        fragmentTransaction.commitAllowingStateLoss();
                    } else {
                        // On a failed lookup the server message is shown for confirmation; the
                        // activity finishes only when the handler receives arg1 equal to 1, and
                        // any other value leaves it open with no page in the container.
                        UiUtils.showConfirmDialog(extras.getString("ErrMsg"),PriviRaView.this,new Handler() {@Override public void handleMessage(Message msg) {if (msg.arg1 == 1) {finish();}}});
                    }
                }
            });
        }
    };
    /**
     * 전송 결과
     */
    public final Callback faxCallback = new Callback() {
        @Override
        public void onFailure(Call httpCall, IOException e) {
            // Same posting rule as seqCallback: the failure alert, labelled "SendFax", is shown
            // from the main looper.
            handler.post(new Runnable() {
                @Override
                public void run() { //UI스레드 작업분리 Handler()사용
                    UiUtils.showAlert(ApiClient.networkErrorMessage("SendFax"), PriviRaView.this);
                }
            });
        }
        @Override
        public void onResponse(Call httpCall, Response response) throws IOException {
            final String bodyString = response.body().string();
            final String TagParent = ApiClient.host;
            try {
                // Only the first rss element's errcode and errmsg are kept; an empty or missing
                // array and a JSON error both go to putNetworkError.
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
            handler.post(new Runnable(){
                @Override
                public void run() { //UI스레드 작업분리 Handler()사용
                    // Example: errcode "0" with errmsg "Sent" shows a long toast reading Sent; any
                    // other code, such as "E1", shows the fixed failure alert instead of the
                    // server text.
                    if (extras.getString("ErrCode").matches("0")) {
                        Toast.makeText(PriviRaView.this, extras.getString("ErrMsg"), Toast.LENGTH_LONG).show();
                    } else {
                        UiUtils.showAlert("발신중 오류가 발생하였습니다.", PriviRaView.this);
                    }
                }
            });
        }
    };

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        String tempString = extras.getString("Seq");
        // A null Seq is treated as empty, and matches("") is true only for the empty string.
        // Example: Seq "5821" shows the page directly, while a missing Seq sends the request and
        // leaves the container empty until a successful seqCallback places the page.
        if((tempString == null ? "" : tempString).matches("")){
            extras.putString("MobileIdx",userSession.getMobileIdx());
            extras.putString("UUID",userSession.getUuid());
            new PriviRaRequestTask(this).start();
        }else{
            Fragment webFragment = new WebCommonFragment();
            webFragment.setArguments(extras);
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.container, webFragment);
            // A plain commit works here because onPostCreate runs before the activity can save its
            // state.
            fragmentTransaction.commit();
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
        // userSession is needed by onPostCreate right after this step, for MobileIdx and UUID, and
        // later by the fax menu and dialog.
        userSession = new PrefsStore(this);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // Android 5.0 이상이면 StatusBar의 색상을 재설정
            Window window = getWindow();
            ViewUtils.setStatusBarColorFromBundle(extras, "MenuSubColor",window);
        }

        // Toolbar 초기화
        toolbar = findViewById(R.id.toolbar);
        // ToolBar의 배경색과 텍스트 색상은 모든 Fragment가 동일하게 설정한다.
        ViewUtils.setToolbarColorFromBundle(extras, "MenuColor",toolbar);
        // ToolBar를 액션바로 사용
        setSupportActionBar(toolbar);
        // Home를 업으로 사용하고 현재 MenuTitle로 타이틀 지정
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(extras.getString("MenuTitle"));
        // Back 버튼 눌렀을 때의 이벤트 처리
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The up arrow is routed through onBackPressed, so it behaves exactly like the
                // device back key.
                onBackPressed();
            }
        });

    }
}
