/*
 * Mirrors tab selection onto the owning fragment's ViewPager, changing the page only when it
 * differs so the two listeners do not loop.
 */
package app.area;

import android.widget.TabHost;

public class TabChangeListener implements TabHost.OnTabChangeListener {
	public final CalvovioSearchFragment owner;

	@Override
	public void onTabChanged(String tabId) {
		int i = owner.tabHost.getCurrentTab();
		if (owner.viewPager.getCurrentItem() != i) {
			owner.viewPager.setCurrentItem(i);
		}
	}

	public TabChangeListener(CalvovioSearchFragment calvovioSearchFragment) {
		owner = calvovioSearchFragment;
	}
}
