/*
 * Hosts the my-car screens. It reads its Intent extras into arguments, colours the status bar and
 * toolbar from MenuSubColor and MenuColor, and wires the toolbar's back arrow and the navigation
 * drawer. In onPostCreate it places a MyCarPhotoFragment with the same arguments into
 * R.id.container. A back press closes an open drawer before the activity is left, finish plays the
 * closing transition, and permission results are forwarded to whatever fragment currently sits in
 * the container.
 */
package app.mitavo;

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

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.common.NavigationFragment;

import app.json.ViewUtils;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

public class MyCarActivity extends AppCompatActivity
{
    public Toolbar toolbar;
    public DrawerLayout drawerLayout;
    /**
     * Replaced in onCreate by the launching Intent's extras; the same bundle is later handed to
     * the hosted fragment.
     */
    public Bundle arguments = new Bundle();
    public NavigationFragment navigationFragment;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        //화면 전환 애니메이션
        overridePendingTransition(R.anim.default_start_enter, R.anim.default_start_exit);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.co_common);

        arguments = getIntent().getExtras();

        // The status-bar colour helper runs only on API 21 and above; older devices keep the
        // theme's status bar colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            Window window = getWindow();
            ViewUtils.setStatusBarColorFromBundle(arguments, "MenuSubColor", window);
        }

        // Fills itemList with 20 placeholder items that have empty titles and no image.
        itemList = new ArrayList<>();
        for(int j=0; j<20; j++) {
            CarItem item = new CarItem();
            item.title = "";
            item.image = null;
            itemList.add(item);
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        ViewUtils.setToolbarColorFromBundle(arguments, "MenuColor", toolbar);
        setSupportActionBar(toolbar);
        // The up arrow's clicks go to onBackPressed through the listener below, so they follow the
        // same drawer-first rule as the hardware back key.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(arguments.getString("MenuTitle"));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationFragment = (NavigationFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        // The drawer fragment is found by id in the layout set above, so this must run after
        // setContentView.
        navigationFragment.initDrawer();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // replace drops whatever is already in the container, so each onPostCreate, including
        // after recreation, shows a fresh MyCarPhotoFragment.
        Fragment fragment = new MyCarPhotoFragment();
        fragment.setArguments(arguments);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.container, fragment);
        fragmentTransaction.commit();
    }

    @Override
    public void finish() {
        // The closing transition is set after super.finish so it applies to leaving this activity.
        super.finish();

        //화면 전환 애니메이션
        overridePendingTransition(R.anim.default_end_enter, R.anim.default_end_exit);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
    }

    public ArrayList<CarItem> itemList = null;

    @Override
    public void onBackPressed()
    {
        // With the drawer open, back only closes it; the activity handles back normally only when
        // the drawer is already closed.
        if (drawerLayout.isDrawerOpen(Gravity.START))
        {
            drawerLayout.closeDrawer(Gravity.START);
        } else
            super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // No items are inflated; returning true still lets the (empty) menu be displayed.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Passes the result on to the fragment currently in R.id.container, which is the
        // MyCarPhotoFragment placed in onPostCreate.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
