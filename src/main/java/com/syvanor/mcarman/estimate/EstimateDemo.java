/*
 * Hosts a web page inside the drawer-less co_single layout. onCreate styles the bars from the
 * intent extras, and onPostCreate places a WebCommonFragment in the container with those extras.
 * replaceFragment pushes further fragments onto the back stack and hides the refresh action.
 * onBackPressed then pops the stack, or, once the stack is empty, reports EstimateSeq back to the
 * caller and finishes. The refresh item is created in onCreateOptionsMenu and is used by
 * replaceFragment, onBackPressed and onOptionsItemSelected, so those calls rely on the menu having
 * been built first.
 */
package com.syvanor.mcarman.estimate;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;

import com.syvanor.mcarman.R;

import app.mitavo.CarItem;
import app.ui.WebCommonFragment;
import app.json.ViewUtils;

import java.util.ArrayList;

public class EstimateDemo extends AppCompatActivity {

    public Toolbar toolbar;
    public Bundle extras = new Bundle();
    /**
     * Filled in onCreate with 20 CarItem entries, each with an empty title and no image.
     */
    public ArrayList<CarItem> items = null;
    /**
     * Assigned in onCreateOptionsMenu; replaceFragment and onBackPressed toggle its visibility, so
     * the menu must exist before either one runs.
     */
    public MenuItem refreshMenuItem;

    public void replaceFragment(Fragment fragment) {
        // Uses the slide_in_right and slide_out_left pair when entering and slide_in_left and
        // slide_out_right when popping, and keeps the change on the back stack so back can undo
        // it.
        ViewUtils.replaceFragmentWithBackStack(ViewUtils.createAnimatedTransaction(getSupportFragmentManager(), R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right), R.id.container, fragment, null);
        // Refresh is hidden because it only acts when the container holds a WebCommonFragment.
        refreshMenuItem.setVisible(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // set diffrent default animation with pop animation
        overridePendingTransition(R.anim.default_start_enter, R.anim.default_start_exit);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.co_single);

        // parameter
        extras = getIntent().getExtras();

        // open/create/get/initialize preference
        SharedPreferences settings = this.getSharedPreferences("MCarManPref", MODE_PRIVATE);
        SharedPreferences.Editor preferenceEditor = settings.edit();

        // status bar color
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            ViewUtils.setStatusBarColorFromBundle(extras, "MenuSubColor", window);
        }
        // toolbar / support action bar / navigation button
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        ViewUtils.setToolbarColorFromBundle(extras, "MenuColor", toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(extras.getString("MenuTitle"));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // A fresh list is built on every onCreate, so recreation does not carry over earlier
        // entries.
        items = new ArrayList<>();

        // initialize
        for(int i = 0; i < 20; i++) {
            CarItem car = new CarItem();
            car.title = "";
            car.image = null;
            items.add(car);
        }
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // On restore, the fragment manager already holds the fragment and any back stack, so
        // nothing new is added.
        if(savedInstanceState != null) {
            return;
        }

        Fragment fragment = new WebCommonFragment();
        // The web fragment gets the activity's extras as its arguments, the same Bundle that later
        // supplies EstimateSeq for the result.
        fragment.setArguments(extras);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.container, fragment);
        fragmentTransaction.commit();
    }

    @Override
    public void finish() {
        // The closing animation is set right after finish so it takes effect for this exit.
        super.finish();

        // override pop animation
        overridePendingTransition(R.anim.default_end_enter, R.anim.default_end_exit);
    }

    /**
     * While getBackStackEntryCount() is above 0, back calls popBackStack() instead of leaving. When
     * it then reads 1, refresh is shown again, undoing the hide done in replaceFragment.
     */
    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if(fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
            // popBackStack is asynchronous, so the count read here is still the value before the
            // pop. For example, after one replaceFragment the count reads 1, the pop returns to
            // the root fragment, and that is when refresh should be shown again.
            if(fragmentManager.getBackStackEntryCount() == 1) {
                refreshMenuItem.setVisible(true);
            }
        }
        else {
            // set result value
            if(extras.getString("EstimateSeq").matches("")) {
                setResult(RESULT_CANCELED, new Intent());
            }
            else {
                Bundle resultBundle = new Bundle();
                resultBundle.putString("EstimateSeq", extras.getString("EstimateSeq"));
                Intent resultIntent = new Intent();
                resultIntent.putExtras(resultBundle);
                setResult(RESULT_OK, resultIntent);
            }
            finish();
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Create action menu item
        refreshMenuItem = menu.add(Menu.NONE, Menu.NONE, Menu.NONE, R.string.action_refresh).setIcon(R.drawable.ic_refresh);
        refreshMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The id comparison picks out the refresh item; every other item, including home, goes to
        // the superclass.
        if(item.getItemId() == refreshMenuItem.getItemId()) {
            // Reloads only when the container holds the web fragment; the click is consumed either
            // way.
            if(getSupportFragmentManager().findFragmentById(R.id.container) instanceof WebCommonFragment) {
                ((WebCommonFragment)getSupportFragmentManager().findFragmentById(R.id.container)).reloadPage();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    // pass the request permission result to the fragment
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result to whichever fragment currently occupies the container, after the
        // superclass has handled it.
        getSupportFragmentManager().findFragmentById(R.id.container).onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

}
