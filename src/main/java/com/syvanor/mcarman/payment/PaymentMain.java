/*
 * Hosts the payment screens in one fragment container under a toolbar styled from the launching
 * intent's extras. onCreate keeps those extras in arguments, colours the bars from "MenuSubColor"
 * and "MenuColor" and titles the toolbar from "MenuTitle". onPostCreate then places
 * PaymentMainFragment with the same extras on a fresh start. Later screens come in through
 * replaceFragment onto the back stack, and onBackPressed pops them one at a time.
 */
package com.syvanor.mcarman.payment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.syvanor.mcarman.R;

import app.payment.PaymentMainFragment;
import app.json.ViewUtils;

public class PaymentMain extends AppCompatActivity {

    /**
     * Replaced in onCreate by the intent extras; getExtras() is null when the intent carries none,
     * and the getString calls would then throw, so the launching intent must supply extras.
     */
    public Bundle arguments = new Bundle();

    public Toolbar toolbar;

    /**
     * Add Fragment To The Stack
     */
    public void replaceFragment(Fragment fragment) {
        // Each call adds one back-stack entry, which onBackPressed later pops; the forward slide
        // pair and the mirrored return pair are passed as animation ids.
        ViewUtils.replaceFragmentWithBackStack(ViewUtils.createAnimatedTransaction(getSupportFragmentManager(), R.anim.slide_in_right, R.anim.slide_out_left,
                R.anim.slide_in_left, R.anim.slide_out_right), R.id.container, fragment, null);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Set before super.onCreate so that the opening transition uses these animations.
        overridePendingTransition(R.anim.default_start_enter, R.anim.default_start_exit);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.co_single);
        arguments = getIntent().getExtras();
        SharedPreferences prefs = getSharedPreferences("MCarManPref", Context.MODE_PRIVATE);
        prefs.edit();


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            ViewUtils.setStatusBarColorFromBundle(arguments, "MenuSubColor", window);
        }


        toolbar = findViewById(R.id.toolbar);
        ViewUtils.setToolbarColorFromBundle(arguments, "MenuColor", toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(arguments.getString("MenuTitle"));

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The up arrow goes through onBackPressed, so it pops a pushed fragment before it
                // closes the activity.
                onBackPressed();
            }
        });


    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // After recreation the fragment manager restores the earlier fragments itself, so
            // adding one here would replace the restored screen.
            return;
        }

        Fragment fragment = new PaymentMainFragment();
        fragment.setArguments(arguments);
        FragmentManager mgr = getSupportFragmentManager();
        FragmentTransaction tran =
                mgr.beginTransaction();
        tran.replace(R.id.container, fragment);
        tran.commit();

    }

    public void finish() {
        super.finish();
        // Placed after super.finish() so that the closing transition uses the end animations.
        overridePendingTransition(R.anim.default_end_enter, R.anim.default_end_exit);

    }

    @Override
    public void onBackPressed() {

        FragmentManager fragmentManager = getSupportFragmentManager();
        // Only when getBackStackEntryCount() is exactly 1 is the title put back to MenuTitle before popBackStack() runs; at 0 the
        // default back handling runs instead.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            // For example, after two replaceFragment calls the first back press sees 2 and only
            // pops; the second sees 1, resets the title and returns to the root fragment.
            if(fragmentManager.getBackStackEntryCount() == 1) {
                toolbar.setTitle(arguments.getString("MenuTitle"));
            }
            fragmentManager.popBackStack();
        } else {
            super.onBackPressed();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Returns true without inflating anything, so the menu has no items.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();

        return super.onOptionsItemSelected(item);
    }
}
