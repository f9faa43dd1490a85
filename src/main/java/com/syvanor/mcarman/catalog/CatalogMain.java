/*
 * Shows the catalog home screen with a side drawer and a new-entry action. onCreate colors and
 * titles the toolbar from the launching Intent's extras, then finds the NavigationFragment placed
 * in the layout and initialises its drawer. onPostCreate puts a CatalogFragment in the container
 * with the extras as its arguments. Back closes an open drawer before anything else, and the new
 * action asks the container's CatalogFragment to open its write screen.
 */
package com.syvanor.mcarman.catalog;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.common.NavigationFragment;

import app.json.ViewUtils;

import app.catalog.ui.CatalogFragment;

public class CatalogMain extends AppCompatActivity {

    public Bundle          extras = new Bundle();
    public Toolbar			toolbar;
    public DrawerLayout    drawerLayout;
    public NavigationFragment navigationFragment;
    public MenuItem		newItem;
    @Override
    public void onCreate(Bundle savedInstanceState) {
		overridePendingTransition(R.anim.default_start_enter, R.anim.default_start_exit);
        super.onCreate(savedInstanceState);

        // This layout must hold drawer_layout and the navigation_drawer fragment, since both are
        // cast and used below without null checks.
        setContentView(R.layout.co_common);

		// 초기 변수 설정
		Intent intent = getIntent();
		extras = intent.getExtras();

		getSharedPreferences("MCarManPref", MODE_PRIVATE).edit();

		/**
		 * toolbar color setting
		 */
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			final Window window = getWindow();

			// Only Bundle
			ViewUtils.setStatusBarColorFromBundle(extras, "MenuSubColor", window);
		}

		// toolbar
		toolbar = (Toolbar)findViewById(R.id.toolbar);

		// Only Bundle
		ViewUtils.setToolbarColorFromBundle(extras, "MenuColor", toolbar);

		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setTitle(extras.getString("MenuTitle"));
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				CatalogMain.this.onBackPressed();
			}
		});

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		// Found by id rather than added by a transaction, so it exists once setContentView
		// inflates the layout, and initDrawer can run here.
		navigationFragment = (NavigationFragment)
				getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
		navigationFragment.initDrawer();
	}

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (savedInstanceState != null) return;
        Fragment fragment = new CatalogFragment();
		fragment.setArguments(extras);
		FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.container, fragment);
        ft.commit();
    }

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.default_end_enter, R.anim.default_end_exit);
	}

    @Override
    public void onBackPressed() {
        // The start-side drawer takes the back press first; only when it is closed does the
        // default handling pop the back stack or finish.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        newItem = menu.add(Menu.NONE, Menu.NONE, Menu.NONE, R.string.action_new)
                .setIcon(R.drawable.ic_action_new);
        newItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items added with Menu.NONE all get id 0, so this test matches any such item; newItem is
        // the only one added here.
        if (item.getItemId() == newItem.getItemId()) {

            // The cast relies on onPostCreate having put a CatalogFragment in the container.
            CatalogFragment fragment =
                    (CatalogFragment)getSupportFragmentManager().findFragmentById(R.id.container);

            fragment.openCatalogWrite(-1);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
