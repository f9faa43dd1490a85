/*
 * Moves CarDetailFragment's page pager to the tab the user selects, only when the pager is not
 * already showing that page.
 */
package app.newcar;

import android.widget.TabHost;

public class TabSyncListener implements TabHost.OnTabChangeListener {
	public final CarDetailFragment fragment;

	public TabSyncListener(CarDetailFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onTabChanged(String tabId) {
		int nTabCurrent = fragment.tabHost.getCurrentTab();

		if (fragment.fragmentPager.getCurrentItem() != nTabCurrent) {
			fragment.fragmentPager.setCurrentItem(nTabCurrent);
		}
	}
}
