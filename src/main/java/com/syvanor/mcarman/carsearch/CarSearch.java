/*
 * Hosts the first search screen. onCreate sets up the colored toolbar, the MenuTitle title and the
 * navigation drawer from the launch extras, and onPostCreate places a CarSearchFragment built from
 * them in the container. The single toolbar action sends the fragment's searchArgs to DetailSearch
 * with request code 1. An OK result from that launch starts CarList with the returned extras.
 */
package com.syvanor.mcarman.carsearch;

import android.content.Intent;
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

import app.cardetail.CarSearchFragment;
import app.ui.UiUtils;
import app.json.ViewUtils;

public class CarSearch extends AppCompatActivity {
    /**
     * Replaced in onCreate by the launching intent's extras, which must be present.
     * onOptionsItemSelected later points it at the fragment's searchArgs.
     */
    public Bundle extras = new Bundle();

    // 메뉴바 객체
    public Toolbar toolbar;

    public MenuItem searchMenuItem;

    //네비게이션 드로어 프레그먼트
    public NavigationFragment navigationFragment;
    // 드로어 레이아웃
    public DrawerLayout drawerLayout;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result with data from the request-code-1 DetailSearch launch moves on. The
        // new CarList is started with the returned bundle as its extras.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    Bundle args = data.getExtras();
                    // 상위메뉴 변수 복사
                    UiUtils.copyMenuArgs(args, extras);
                    extras.putString("SubTitle", "");
                    Intent intent = new Intent(this, CarList.class);
                    intent.putExtras(args);
                    startActivity(intent);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {

        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        }
        else
        {
            // When the fragment's fromCarList flag is set, back calls selectMaker with two empty
            // strings and stays on this screen instead of leaving. The casts assume the container
            // holds a CarSearchFragment.
            if (((CarSearchFragment)getSupportFragmentManager().findFragmentById(R.id.container)).fromCarList) {
                ((CarSearchFragment)getSupportFragmentManager().findFragmentById(R.id.container)).selectMaker("", "");
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.default_end_enter, R.anim.default_end_exit);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate to pair with the closing animations chosen in finish.
        overridePendingTransition(R.anim.default_start_enter, R.anim.default_start_exit);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.co_common);
        extras = getIntent().getExtras();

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
        this.navigationFragment.initDrawer();

        //X 버튼(뒤로) 버튼을 위해서는 아래 코드를 추가한다
        this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The fragment is only added on a fresh start; after a restore the fragment manager brings
        // back the existing one.
        if (savedInstanceState != null) return;
        Fragment fragment = new CarSearchFragment();
        fragment.setArguments(extras);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.container, fragment);
        ft.commit();
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        // Created here and read in onOptionsItemSelected, so menu creation must come before any
        // item selection.
        searchMenuItem = menu.add(Menu.NONE, 1, Menu.NONE, R.string.action_search_plus).setIcon( R.drawable.ic_search_plus);
        searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        return true;
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    //MenuItem을 선택하면 호출되는 callback
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // The fragment's current searchArgs become extras, and SubTitle 상세검색 feeds the
        // DetailSearch title rules. Request code 1 routes the answer to onActivityResult.
        if (item.getItemId() == searchMenuItem.getItemId()) {
            extras = ((CarSearchFragment)getSupportFragmentManager().findFragmentById(R.id.container)).searchArgs;
            extras.putAll(((CarSearchFragment)getSupportFragmentManager().findFragmentById(R.id.container)).searchArgs);
            extras.putString("SubTitle", "상세검색");
            Intent intent = new Intent(this, DetailSearch.class);
            intent.putExtras(extras);
            startActivityForResult(intent, 1);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
