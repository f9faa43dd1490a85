package app.ui;

import android.content.Context;
import android.view.View;
import android.widget.TabHost;

/**
 * Tab content for a TabHost whose tabs only act as a strip of labels: each tab gets an empty
 * view, and the screen swaps its pages itself when the tab changes.
 */
public class ActivityTabContent
implements TabHost.TabContentFactory
{
	public final Context context;

	public ActivityTabContent(Context context)
	{
		this.context = context;
	}

	@Override
	public View createTabContent(String tag)
	{
		View view = new View(context);
		view.setMinimumWidth(0);
		view.setMinimumHeight(0);
		return view;
	}
}
