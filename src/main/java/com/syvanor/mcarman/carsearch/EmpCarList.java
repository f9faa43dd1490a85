/*
 * Shows a list screen in the same shell as the other search screens. onCreate colors the status
 * bar and toolbar, titles it with MenuTitle and sets up the navigation drawer. onPostCreate fills
 * the container with an EmpCarListFragment whose arguments are the launch extras. It adds no
 * toolbar actions, so the back key and the up icon are its only controls here.
 */
package com.syvanor.mcarman.carsearch;

import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.common.NavigationFragment;

import app.cardetail.EmpCarListFragment;
import app.json.ViewUtils;

public class EmpCarList extends AppCompatActivity {
    /**
     * Replaced in onCreate by the launching intent's extras. These must be present, since onCreate
     * reads MenuTitle and the colors from them.
     */
    public Bundle extras = new Bundle();
    private Bundle params = new Bundle();

    // 메뉴바 객체
    public Toolbar toolbar;

    //네비게이션 드로어 프레그먼트
    public NavigationFragment navigationFragment;
    // 드로어 레이아웃
    public DrawerLayout drawerLayout;

    // 백키 버튼으로 드로어가 열려있을 때 드로어를 닫는 기능
    @Override
    public void onBackPressed() {

        // An open drawer is closed first. Otherwise back finishes the activity with the closing
        // transition from finish.
        if (this.drawerLayout.isDrawerOpen(Gravity.START)) {
            this.drawerLayout.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate to pair with the closing animations chosen in finish.
        overridePendingTransition(R.anim.default_start_enter, R.anim.default_start_exit);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.co_common);
        extras = getIntent().getExtras();

        // Status bar coloring only runs on API 21 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // 상태표시줄
            ViewUtils.setStatusBarColorFromBundle(extras, "MenuSubColor", window);
        }

        this.toolbar           = findViewById(R.id.toolbar);
        // 상단 타이틀바 색상변경
        ViewUtils.setToolbarColorFromBundle(extras, "MenuColor", toolbar);
        setSupportActionBar(this.toolbar);

        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setDisplayShowHomeEnabled(true);
        this.getSupportActionBar().setTitle(extras.getString("MenuTitle")); //title


        //드로어 레이아웃을 연결
        this.drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        //드로어 레이아웃 화면 갱신
        this.navigationFragment = (NavigationFragment)getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        // initDrawer must follow setContentView, since the drawer fragment comes from the
        // co_common layout.
        this.navigationFragment.initDrawer();

        //X 버튼(뒤로) 버튼을 위해서는 아래 코드를 추가한다
        this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar's up icon takes the same path as the back key.
                onBackPressed();
            }
        });
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Only a fresh start adds the fragment; on restore the fragment manager brings back the
        // existing one.
        if (savedInstanceState != null) return;

        Fragment fragment = new EmpCarListFragment();
        fragment.setArguments(extras);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.container, fragment);
        ft.commit();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.default_end_enter, R.anim.default_end_exit);
    }

    /**
     * Returning true with no items added still lets the options menu be shown, though it is empty.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    //MenuItem을 선택하면 호출되는 callback
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
