/*
 * Shows one gift as a web page, with a toolbar action that opens the request form over it.
 * onCreate takes the intent extras and styles the window, and onPostCreate puts the page in
 * R.id.container on a fresh start. giftTitle chooses the action's label from the stored member
 * kind and two extras. Pressing the action replaces the page with the form on the back stack and
 * hides the action; Back pops the form and shows the action again. The form gets a copy of the
 * extras with "SubTitle" set to the same label.
 */
package com.syvanor.mcarman.zalnotra;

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

import com.syvanor.mcarman.R;

import app.ui.PrefsStore;
import app.ui.WebCommonFragment;
import app.zalnotra.ZalnoTraRequestFragment;

import app.json.ViewUtils;

/**
 * One gift of the gift shop. ZalnoTraDetailFragment cannot build a screen (its every branch
 * throws), so the content is the gift's page (WebCommonFragment: MenuSeq 1044, Title 상세보기 ->
 * V5/zalnotra/detail_gift.asp) and the toolbar action opens ZalnoTraRequestFragment with the
 * gift's extras: "KB선물신청" for a KB member whose gift requests are open (the test that fragment
 * makes), "선물하기" otherwise.
 */
public class ZalnoTraDetail extends AppCompatActivity {
	
	public Toolbar toolbar;
	
	public Bundle extras = new Bundle();

	public MenuItem giftItem;

	/**
	 * The KB label needs all three: a member kind of "00001000" or "00002000", "KBGiftYN" equal to
	 * "Y" and "MenuSeq" equal to "1044". For example, kind "00001000" with KBGiftYN "N" gives
	 * "선물하기". The check runs again on each menu build and each press.
	 */
	public String giftTitle() {
		String memberKind = new PrefsStore(this).getMemberKind();
		// matches tests the whole string, so these are exact comparisons with the two kinds.
		boolean kbMember = memberKind.matches("00001000") || memberKind.matches("00002000");
		// equals is called on the literals, so a missing extra fails the test instead of throwing.
		return kbMember && "Y".equals(extras.getString("KBGiftYN")) && "1044".equals(extras.getString("MenuSeq")) ? "KB선물신청" : "선물하기";
	}

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (savedInstanceState != null) return;

		// Display the fragment as the main content.
		Fragment fragment = new WebCommonFragment();
		fragment.setArguments(extras);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.container, fragment);
        transaction.commit();
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item has no icon, and SHOW_AS_ACTION_ALWAYS keeps it in the toolbar together with
		// its text.
		giftItem = menu.add(0, 0, 0, giftTitle());
		giftItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (giftItem != null && item.getItemId() == giftItem.getItemId()) {
			// Copying leaves extras as it was, so a later press builds the form from the original
			// values again.
			Bundle args = new Bundle(extras);
			args.putString("SubTitle", giftTitle());
			Fragment fragment = new ZalnoTraRequestFragment();
			fragment.setArguments(args);
			// Adding to the back stack makes Back return to the gift page instead of leaving the
			// screen.
			getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commit();
			giftItem.setVisible(false);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void finish() {
	    super.finish();
	    overridePendingTransition(R.anim.default_end_enter, R.anim.default_end_exit);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The item is hidden only when the form is opened, so it is shown again after each Back.
		if (giftItem != null) giftItem.setVisible(true);
	}	
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		overridePendingTransition(R.anim.default_start_enter, R.anim.default_start_exit);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.co_single);

		extras = getIntent().getExtras();
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			Window window = getWindow();
			ViewUtils.setStatusBarColorFromBundle(extras, "MenuSubColor", window);
		}

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		ViewUtils.setToolbarColorFromBundle(extras, "MenuColor", toolbar);

		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		
		getSupportActionBar().setTitle(extras.getString("MenuTitle"));

		toolbar.setNavigationOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		});
	}
}
