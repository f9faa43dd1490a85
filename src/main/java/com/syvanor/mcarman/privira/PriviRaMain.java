package com.syvanor.mcarman.privira;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.common.NavigationFragment;

import app.ui.UiUtils;
import app.ui.WebCommonFragment;
import app.json.ViewUtils;

/**
 * @description : 조회내역
 */
public class PriviRaMain extends AppCompatActivity {
    // 시작 시 전달 받는 extras
    public Bundle extras = new Bundle();
    // 조회내역 메뉴
    public MenuItem historyMenuItem;
    // Toolbar
    public Toolbar toolbar;
    // Navigation Drawer 관리 Fragment
    public NavigationFragment navigationFragment;
    // 메인 페이지 Drawer Layout
    public DrawerLayout drawerLayout;

    /**
     * 조회내역 클릭 이벤트
     *
     * @param item 메뉴 아이템
     * @return true: 처리완료, false: 뒤의 이벤트에 처리 이양
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == historyMenuItem.getItemId()) {
            // A fresh Bundle is used so the title overrides below do not change this activity's
            // own extras.
            Bundle currentExtras = new Bundle();
            // 현재 extras의 메뉴 정보 복사
            UiUtils.copyMenuArgs(currentExtras, extras);
            currentExtras.putString("MenuTitle", "조회내역");
            currentExtras.putString("Title", "조회내역");
            Intent intent = new Intent(this, PriviRaList.class);
            intent.putExtras(currentExtras);
            // With CLEAR_TOP, if a PriviRaList is already in the task, the activities above it
            // are cleared instead of a second copy being stacked.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PriviRaMain.this.startActivity(intent);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (savedInstanceState != null) return;
        Fragment webFragment = new WebCommonFragment();
        // onPostCreate runs after onCreate, so extras already holds the intent extras when it is
        // handed to the fragment.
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
        overridePendingTransition(R.anim.default_end_enter, R.anim.default_end_exit);
    }

    /**
     * back 버튼 환경
     */
    @Override
    public void onBackPressed() {
        // An open left drawer is closed first, so back never reaches the web page or the activity
        // while the drawer is open.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            // 왼쪽 드로어가 열려 있으면 닫아준다.
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            // The cast relies on the container holding the WebCommonFragment placed there in
            // onPostCreate.
            WebCommonFragment currentFragment = (WebCommonFragment) getSupportFragmentManager().findFragmentById(R.id.container);
            // The web page's own history is used up before the activity handles back itself.
            if (currentFragment.canGoBack()) {
                // 웹뷰에서 뒤로가기 가능한 경우 웹뷰가 Back되게 해준다.
                currentFragment.goBack();
            } else {
                // 웹뷰에서도 못 가는 경우시 앱이 자체로 처리한다.
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 시작 시 애니메이션 처리
        overridePendingTransition(R.anim.default_start_enter, R.anim.default_start_exit);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.co_common);

        // 시작 시 전달 받은 Extras 추출
        extras = getIntent().getExtras();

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
        getSupportActionBar().setTitle(extras.getString("MenuTitle"));
        // Back 버튼 눌렀을 때의 이벤트 처리
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Navigation(Sliding Menu)
        drawerLayout = findViewById(R.id.drawer_layout);
        // The drawer fragment comes from the co_common layout. initDrawer() is called only after
        // drawerLayout has been assigned.
        navigationFragment = (NavigationFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        navigationFragment.initDrawer();
    }

    /**
     * 조회내역 메뉴를 추가한다.
     *
     * @param menu 연결할 메뉴 오브젝트
     * @return true: 메뉴 항목을 표시함
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        historyMenuItem = menu.add(0, 0, 0, R.string.action_historyindex).setIcon(R.drawable.ic_carlist_list);
        historyMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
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
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Fragment 페이지 새로고침
     */
    @Override
    public void onResume() {
        super.onResume();
        // The page is reloaded every time the activity comes back to the foreground, for example
        // on return from PriviRaList.
        WebCommonFragment currentFragment = (WebCommonFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        currentFragment.reloadPage();
    }
}
