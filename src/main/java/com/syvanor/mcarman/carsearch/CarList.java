/*
 * Shows a car list screen. onCreate builds the colored toolbar, the title and the navigation
 * drawer from the launch extras, and onPostCreate places a CarListFragment built from those extras
 * in the container. The extras bundle is the shared state. The search action merges the fragment's
 * args into it and opens DetailSearch with request code 1, and an OK result from DetailSearch
 * replaces the list fragment. The sort popup also merges the args, sets "Sort" and replaces the
 * fragment. Back presses close the drawer first, then the fragment's help overlay, and only then
 * leave.
 */
package com.syvanor.mcarman.carsearch;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.common.NavigationFragment;

import app.cardetail.CarListFragment;
import app.ui.UiUtils;
import app.json.ViewUtils;

public class CarList extends AppCompatActivity {
    /**
     * Replaced in onCreate by the launching intent's extras, so the intent must carry extras. The
     * title, menu visibility, search and sort all read and write this one bundle.
     */
    public Bundle extras = new Bundle();

    // 메뉴바 객체
    public Toolbar toolbar;

    /**
     * Created in onCreateOptionsMenu. onPrepareOptionsMenu and onOptionsItemSelected dereference
     * them, so they rely on that call having run first.
     */
    public MenuItem searchMenuItem;
    public MenuItem sortMenuItem;

    //네비게이션 드로어 프레그먼트
    public NavigationFragment navigationFragment;
    // 드로어 레이아웃
    public DrawerLayout drawerLayout;

    /**
     * Computed once in onCreate from MenuTitle, SubTitle and Country, then shown as the toolbar
     * title.
     */
    public CharSequence title;

    /**
     * Built anew on each sort action, and set back to null when a sort button dismisses it or the
     * activity is destroyed.
     */
    public PopupWindow sortPopup;

    /**
     * Looked up from the popup layout each time it opens; sortClickListener tells them apart by
     * view id.
     */
    public Button daySortButton;
    public Button yearAscButton;
    public Button yearDescButton;
    public Button amountAscButton;
    public Button amountDescButton;
    public Button kmAscButton;
    public Button kmDescButton;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the DetailSearch launch from onOptionsItemSelected. Only an OK result
        // with data rebuilds the list; any other result leaves the current fragment in place.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    Bundle args = data.getExtras();
                    // 상위메뉴 변수 복사
                    UiUtils.copyMenuArgs(args, extras);
                    // A fresh fragment gets the returned extras as its arguments and replaces the
                    // old one in the container, so the list reloads with the chosen filters.
                    Fragment fragment = new CarListFragment();
                    fragment.setArguments(args);
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.replace(R.id.container, fragment);
                    ft.commit();
                }
            }
        }
    }

    // 백키 버튼으로 드로어가 열려있을 때 드로어를 닫는 기능
    @Override
    public void onBackPressed() {

        // Order matters: an open drawer is closed first, then a visible help overlay is hidden,
        // and only with both gone does the activity go back. The cast assumes the container holds
        // a CarListFragment.
        if (this.drawerLayout.isDrawerOpen(Gravity.START)) {
            this.drawerLayout.closeDrawer(Gravity.START);
        }
        else if(((CarListFragment)getSupportFragmentManager().findFragmentById(R.id.container)).helpLayout.getVisibility() == View.VISIBLE)
        {
            // 열려있는 오버레이 뷰를 애니메이션과 함께 숨긴다
            CarListFragment frame = (CarListFragment)getSupportFragmentManager().findFragmentById(R.id.container);
            // The slide-out animation is started before the view is set to GONE.
            frame.helpLayout.startAnimation(frame.slideOutAnimation);
            frame.helpLayout.setVisibility(View.GONE);
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so the enter animation pairs with the exit animations set in
        // finish.
        overridePendingTransition(R.anim.default_start_enter, R.anim.default_start_exit);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.co_common);
        extras = getIntent().getExtras();

        // Status bar coloring is applied only on API 21 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // 상태표시줄
            ViewUtils.setStatusBarColorFromBundle(extras, "MenuSubColor", window);
        }

        title = extras.getString("MenuTitle");

        // Without a SubTitle the title stays MenuTitle. Country "지역" gives SubTitle-City Area,
        // "단지" gives SubTitle-CalvovioName, and any other Country gives SubTitle-MenuTitle. For
        // example SubTitle "상세검색", Country "지역", City A and Area B give "상세검색-A B". matches tests
        // the whole string, so these literals act as exact compares.
        String subtitle = extras.getString("SubTitle");
        if (subtitle == null) subtitle = "";
        if (!subtitle.matches("")) {
            String country = extras.getString("Country");
            if (country == null) country = "";
            // Country is mapped from null to empty before each matches call, so a missing key
            // never reaches matches.
            if (country.matches("지역"))
                title = extras.getString("SubTitle") + "-" + extras.getString("City") + " " + extras.getString("Area");
            else {
                country = extras.getString("Country");
                if (country == null) country = "";
                if (!country.matches("단지"))
                    title = extras.getString("SubTitle") + "-" + extras.getString("MenuTitle");
                else
                    title = extras.getString("SubTitle") + "-" + extras.getString("CalvovioName");
            }
        }

        this.toolbar           = findViewById(R.id.toolbar);
        // 상단 타이틀바 색상변경
        ViewUtils.setToolbarColorFromBundle(extras, "MenuColor", toolbar);
        setSupportActionBar(this.toolbar);

        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setDisplayShowHomeEnabled(true);
        this.getSupportActionBar().setTitle(title); //title


        //드로어 레이아웃을 연결
        this.drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        //드로어 레이아웃 화면 갱신
        this.navigationFragment = (NavigationFragment)getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        // The drawer fragment is found in the co_common layout after setContentView and
        // initialised here, before back presses or menu preparation query drawerLayout.
        this.navigationFragment.initDrawer();

        //X 버튼(뒤로) 버튼을 위해서는 아래 코드를 추가한다
        this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar's up icon goes through onBackPressed, so it closes the drawer or
                // overlay exactly as the back key does.
                onBackPressed();
            }
        });
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The list fragment is created here, after onCreate, from the launch extras, unless a
        // saved state is being restored.
        if (savedInstanceState != null) return;
        Fragment fragment = new CarListFragment();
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

    @Override
    public void onDestroy() {
        // Dismissing here keeps the popup from outliving the activity's window.
        if (sortPopup != null && sortPopup.isShowing()) {
            sortPopup.dismiss();
            sortPopup = null;
        }
        super.onDestroy();
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        // Ids 1 and 2 with orders 0 and 1 put search before sort; each shows in the bar only if
        // there is room.
        searchMenuItem = menu.add(Menu.NONE, 1, 0, R.string.action_search_plus).setIcon( R.drawable.ic_search_plus);
        searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        sortMenuItem = menu.add(Menu.NONE, 2, 1, R.string.action_sort).setIcon( R.drawable.ic_action_sort);
        sortMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        return true;
    }

    /**
     * Runs each time the menu is prepared. Both items hide while the drawer is open, and search
     * also hides when Country is 상사, 화물 or 동급매물. Calling equals on the literal tolerates a missing
     * Country.
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        // 메뉴의 가시범위 처리
        searchMenuItem.setVisible(!drawerLayout.isDrawerOpen(Gravity.START) && !"상사".equals(extras.getString("Country"))
                && !"화물".equals(extras.getString("Country")) && !"동급매물".equals(extras.getString("Country")));
        sortMenuItem.setVisible(!drawerLayout.isDrawerOpen(Gravity.START));

        return super.onPrepareOptionsMenu(menu);
    }

    //MenuItem을 선택하면 호출되는 callback
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Search merges the current fragment's args into extras so DetailSearch opens with the
        // filters in use. SubTitle 상세검색 becomes the prefix of the DetailSearch title.
        if (id == searchMenuItem.getItemId()) {
            extras.putAll(((CarListFragment)getSupportFragmentManager().findFragmentById(R.id.container)).args);
            extras.putAll(((CarListFragment) getSupportFragmentManager().findFragmentById(R.id.container)).args);
            extras.putString("SubTitle", "상세검색");
            Intent intent = new Intent(this, DetailSearch.class);
            intent.putExtras(extras);
            // Request code 1 is what onActivityResult checks before rebuilding the list.
            startActivityForResult(intent, 1);

            return true;
        } else if (id == sortMenuItem.getItemId()) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            // Inflating against a throwaway LinearLayout without attaching gives the layout's
            // params a parent to resolve against.
            View popupView = inflater.inflate(R.layout.cs_carlistsort, new LinearLayout(this), false);

            sortPopup = new PopupWindow(this);
            sortPopup.setContentView(popupView);

            sortPopup.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
            sortPopup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
            // Focusable and outside-touchable with a non-null background let a tap outside the
            // popup or the back key dismiss it.
            sortPopup.setFocusable(true);
            sortPopup.setOutsideTouchable(true);
            sortPopup.setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
            sortPopup.setAnimationStyle(R.style.PopupAnimation);

            daySortButton   = (Button)popupView.findViewById(R.id.button_CsCarListSort_Day);
            amountAscButton = (Button)popupView.findViewById(R.id.button_CsCarListSort_AmtAsc);
            amountDescButton = (Button)popupView.findViewById(R.id.button_CsCarListSort_AmtDesc);
            yearAscButton   = (Button)popupView.findViewById(R.id.button_CsCarListSort_YearAsc);
            yearDescButton  = (Button)popupView.findViewById(R.id.button_CsCarListSort_YearDesc);
            kmAscButton     = (Button)popupView.findViewById(R.id.button_CsCarListSort_KmAsc);
            kmDescButton    = (Button)popupView.findViewById(R.id.button_CsCarListSort_KmDesc);

            daySortButton.setOnClickListener(sortClickListener);
            amountAscButton.setOnClickListener(sortClickListener);
            amountDescButton.setOnClickListener(sortClickListener);
            yearAscButton.setOnClickListener(sortClickListener);
            yearDescButton.setOnClickListener(sortClickListener);
            kmAscButton.setOnClickListener(sortClickListener);
            kmDescButton.setOnClickListener(sortClickListener);

            // The popup sits at the top right, offset by 80% of the toolbar height plus the status
            // bar. Integer division truncates first: a 168 px toolbar gives 16*8 = 128, and with a
            // 63 px status bar the y offset is 191.
            int base = (toolbar.getHeight() / 10) * 8;
            sortPopup.showAtLocation(popupView, Gravity.RIGHT | Gravity.TOP, 0, base + UiUtils.getStatusBarHeight(this));
        }
        // The sort branch has no return of its own and falls through to super.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shared by all seven sort buttons. It merges the current fragment's args, then sets Sort so
     * the chosen code overrides any earlier one. It then replaces the fragment with one built from
     * extras and dismisses the popup.
     */
    public Button.OnClickListener sortClickListener = new Button.OnClickListener() {
        public void onClick(View v) {

            extras.putAll(((CarListFragment)getSupportFragmentManager().findFragmentById(R.id.container)).args);

            // Each button maps to its own Sort string. A view that matches none of them leaves
            // whatever Sort the merged args carried.
            if (v.getId() == daySortButton.getId()) {
                extras.putString("Sort", "31");
            } else if (v.getId() == amountAscButton.getId()) {
                extras.putString("Sort", "33");
            } else if (v.getId() == amountDescButton.getId()) {
                extras.putString("Sort", "32");
            } else if (v.getId() == yearAscButton.getId()) {
                extras.putString("Sort", "34");
            } else if (v.getId() == yearDescButton.getId()) {
                extras.putString("Sort", "35");
            } else if (v.getId() == kmAscButton.getId()) {
                extras.putString("Sort", "37");
            } else if (v.getId() == kmDescButton.getId()) {
                extras.putString("Sort", "36");
            }

            Fragment fragment = new CarListFragment();
            fragment.setArguments(extras);
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.replace(R.id.container, fragment);
            ft.commit();

            if (sortPopup != null && sortPopup.isShowing()) {
                sortPopup.dismiss();
                sortPopup = null;
            }
        }
    };
}
