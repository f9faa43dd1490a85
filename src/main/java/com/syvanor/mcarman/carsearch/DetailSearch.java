/*
 * Hosts the detail search form. onCreate colors the status bar and toolbar, builds the title from
 * MenuTitle, SubTitle and Country, and wires the navigation drawer. onPostCreate then places a
 * DetailSearchFragment built from the launch extras in the container. The single toolbar action
 * resets that fragment's search fields, checks and range bars in place, without building a new
 * fragment.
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

import app.cardetail.DetailSearchFragment;
import app.json.ViewUtils;

public class DetailSearch extends AppCompatActivity {

    /**
     * Replaced in onCreate by the launching intent's extras, so the caller must pass a bundle;
     * CarList and CarSearch both send one with SubTitle set.
     */
    public Bundle extras = new Bundle();

    // 메뉴바 객체
    public Toolbar toolbar;

    public MenuItem refreshMenuItem;

    //네비게이션 드로어 프레그먼트
    public NavigationFragment navigationFragment;
    // 드로어 레이아웃
    public DrawerLayout drawerLayout;

    /**
     * Set once in onCreate and shown as the toolbar title.
     */
    public CharSequence title;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {

        // Back closes an open drawer first and otherwise takes the default back action.
        if (this.drawerLayout.isDrawerOpen(Gravity.START)) {
            this.drawerLayout.closeDrawer(Gravity.START);
        }
        else
        {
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

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // 상태표시줄
            ViewUtils.setStatusBarColorFromBundle(extras, "MenuSubColor", window);
        }

        // Same title rules as CarList. CarList opens this with SubTitle "상세검색", so Country "단지"
        // gives "상세검색-" plus CalvovioName, and any other Country except "지역" gives "상세검색-" plus
        // MenuTitle.
        title = extras.getString("MenuTitle");

        String subtitle = extras.getString("SubTitle");

        if (subtitle == null) subtitle = "";
        if (!subtitle.matches("")) {
            String country = extras.getString("Country");
            if (country == null) country = "";
            // Country is null-checked before matches, so a missing key falls into the MenuTitle
            // branch. For example, SubTitle 상세검색, MenuTitle M and no Country give 상세검색-M.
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
        // Title display and the home button are enabled explicitly on top of the up arrow.
        this.getSupportActionBar().setDisplayShowTitleEnabled(true);
        this.getSupportActionBar().setHomeButtonEnabled(true);

        //드로어 레이아웃을 연결
        this.drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        //드로어 레이아웃 화면 갱신
        this.navigationFragment = (NavigationFragment)getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        // initDrawer runs after setContentView, since the drawer fragment comes from the co_common
        // layout.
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
        // Skipped after a restore, so the restored fragment and the values entered in it are not
        // replaced with a fresh one.
        if (savedInstanceState != null) return;
        Fragment fragment = new DetailSearchFragment();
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

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        // The single refresh item; onOptionsItemSelected compares against its id.
        refreshMenuItem = menu.add(Menu.NONE, 1, Menu.NONE, R.string.action_refresh).setIcon( R.drawable.ic_refresh);
        refreshMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    //MenuItem을 선택하면 호출되는 callback
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The reset works on the live fragment in the container, which the cast assumes is a
        // DetailSearchFragment. The two args keys and the text box are emptied and the clear
        // methods run.
        if (id == refreshMenuItem.getItemId()) {
            // 검색 조건을 모두 초기화한다
            DetailSearchFragment frame = (DetailSearchFragment)getSupportFragmentManager().findFragmentById(R.id.container);
            frame.args.putString("SearchFiled", "");
            frame.args.putString("CatName", "");
            frame.searchEditText.setText("");
            frame.clearUseKind();
            frame.clearMaker();
            frame.clearGas();
            frame.clearAutoGbn();
            frame.clearColor();
            frame.clearArea();
            frame.clearCalvovio();
            frame.clearCalvovio();

            // Each range gets the same two steps. Its update method is called for index 0 and
            // index 1 with 0, and then the bar's selected min and max are moved.
            frame.updatePriceRange(0, 0);
            frame.updatePriceRange(1, 0);
            frame.priceRangeBar.setSelectedMinValue(0);
            frame.priceRangeBar.setSelectedMaxValue(29);
            frame.updateYearRange(0, 0);
            frame.updateYearRange(1, 0);
            frame.yearRangeBar.setSelectedMinValue(0);
            frame.yearRangeBar.setSelectedMaxValue(21);
            frame.updateKmRange(0, 0);
            frame.updateKmRange(1, 0);
            frame.kmRangeBar.setSelectedMinValue(0);
            frame.kmRangeBar.setSelectedMaxValue(21);
            // The check boxes are cleared last. Returning true keeps super from handling the item.
            frame.safeCarCheckBox.setChecked(false);
            frame.photoCarCheckBox.setChecked(false);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
