/*
 * Shows a single estimate in the drawer-less co_single layout. onCreate styles the bars from the
 * intent extras, and onPostCreate places an EstimateViewFragment with those extras in the
 * container. A share action in the options menu builds a new Bundle from the menu arguments and
 * estimate fields and starts the ShareSNS activity with it. The extras field is read in all three
 * steps, so it must hold EstimateSeq, EstimateTitle and SNSImage for sharing to carry real values.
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
import com.syvanor.mcarman.common.ShareSNS;

import app.estimate.EstimateViewFragment;
import app.ui.UiUtils;
import app.json.ViewUtils;

public class EstimateView extends AppCompatActivity {

    public Toolbar toolbar;
    /**
     * Replaced with the intent extras in onCreate; read again when the fragment is created and
     * when a share Bundle is built.
     */
    public Bundle extras = new Bundle();
    /**
     * Set in onCreateOptionsMenu and used to recognize the share click by its id.
     */
    public MenuItem shareMenuItem;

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
            // Guarded because status bar colors can only be set on Lollipop and later.
            ViewUtils.setStatusBarColorFromBundle(extras, "MenuSubColor", window);
        }
        // toolbar / support action bar / navigation button
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        ViewUtils.setToolbarColorFromBundle(extras, "MenuColor", toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(extras.getString("MenuTitle"));
        // Sends the arrow through onBackPressed, which falls straight through to the default back
        // handling.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onBackPressed();
            }
        });

    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // A restored activity already has its fragment back, so a second one is not added.
        if (savedInstanceState != null) return;

        Fragment fragment = new EstimateViewFragment();
        fragment.setArguments(extras);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.container, fragment);
        fragmentTransaction.commit();
    }

    @Override
    public void finish() {
        // The closing animation is set right after finish so it applies to this exit.
        super.finish();

        // override pop animation
        overridePendingTransition(R.anim.default_end_enter, R.anim.default_end_exit);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Create action menu item
        shareMenuItem = menu.add(Menu.NONE, Menu.NONE, Menu.NONE, R.string.action_share).setIcon(R.drawable.ic_share);
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == shareMenuItem.getItemId()) {
            // share arguments
            Bundle arguments = new Bundle();
            // Starts the share Bundle from the menu arguments in extras, then sets the
            // share-specific keys on top of them.
            UiUtils.copyMenuArgs(arguments, extras);
            arguments.putString("ShareGbn", "Estimate");
            arguments.putString("EstimateSeq", extras.getString("EstimateSeq"));
            // CatalogSeq, DemoNo, CarName and SendGbn are sent as empty strings because this share
            // concerns an estimate only, marked by ShareGbn Estimate.
            arguments.putString("CatalogSeq", "");
            arguments.putString("DemoNo", "");
            // The title is built by ViewUtils from the EstimateTitle extra and a fixed Korean
            // suffix.
            arguments.putString("Title", ViewUtils.appendBundleValueWithSuffix(extras, "EstimateTitle", new StringBuilder(), " 견적서"));
            arguments.putString("CarName", "");
            arguments.putString("SNSImage", extras.getString("SNSImage"));
            arguments.putString("SendGbn", "");

            Intent shareIntent = new Intent(this, ShareSNS.class);
            shareIntent.putExtras(arguments);
            // The share screen runs as its own activity; this screen stays on the stack beneath
            // it.
            startActivity(shareIntent);
            return true;
        }

        // Clicks on any other item, home included, go to the superclass.
        return super.onOptionsItemSelected(item);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

}
