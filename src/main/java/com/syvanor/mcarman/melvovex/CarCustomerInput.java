/*
 * Hosts the customer input form in a single container and adds a toolbar item that opens
 * CarCustomerList to pick a customer. The form fragment is placed once in onPostCreate. The list
 * is launched from that fragment, so the selection returns to the fragment rather than to this
 * activity.
 */
package com.syvanor.mcarman.melvovex;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;

import com.syvanor.mcarman.R;

import app.melvovex.ui.CarCustomerInputFragment;
import app.ui.UiUtils;
import app.json.ViewUtils;

public class CarCustomerInput extends AppCompatActivity {
    public Bundle args = new Bundle();

    public MenuItem selectItem;
    public Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        overridePendingTransition(R.anim.default_start_enter, R.anim.default_start_exit);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.co_single);

        this.args = getIntent().getExtras();

        getSharedPreferences("MCarManPref", MODE_PRIVATE).edit();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            ViewUtils.setStatusBarColorFromBundle(args, "MenuSubColor", window);
        }

        this.toolbar = findViewById(R.id.toolbar);
        ViewUtils.setToolbarColorFromBundle(args, "MenuColor", toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // An intent without extras leaves args null, and this read then throws.
        getSupportActionBar().setTitle(args.getString("MenuTitle"));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    @Override public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // A recreated activity keeps the fragment the FragmentManager restored, so no second one
        // is added.
        if (savedInstanceState != null) return;

        CarCustomerInputFragment fragment = new CarCustomerInputFragment();
        fragment.setArguments(args);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction t = fm.beginTransaction();
        t.replace(R.id.container, fragment);
        t.commit();
    }

    @Override
    public void finish() {
        super.finish();
        // The exit animation is set after super.finish and pairs with the entry animation set in
        // onCreate.
        overridePendingTransition(R.anim.default_end_enter, R.anim.default_end_exit);
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        selectItem = menu.add(0, 0, 0, R.string.action_carcustomer).setIcon(R.drawable.ic_action_person);
        selectItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        return true;
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == selectItem.getItemId()) {
            Bundle newArgs = new Bundle();
            UiUtils.copyMenuArgs(newArgs, args);
            // The list screen keeps the menu colours but gets its own fixed title in place of
            // MenuTitle.
            newArgs.putString("MenuTitle", "고객선택");

            // Started through the fragment with request code 1, so the result goes to that
            // fragment's onActivityResult; the cast assumes the container still holds
            // CarCustomerInputFragment.
            Intent intent = new Intent(this, CarCustomerList.class);
            intent.putExtras(newArgs);
            ((CarCustomerInputFragment)getSupportFragmentManager().findFragmentById(R.id.container)).startActivityForResult(intent, 1);

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Calling super lets FragmentActivity forward the list's result to the fragment that
        // started it.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
