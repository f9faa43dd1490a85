package app.ui;

import android.view.View;

import com.syvanor.mcarman.common.ShareSNS;

/**
 * Closes the fax-number dialog of ShareSNS (its close and cancel buttons): only cancels
 * activity.dialog.
 */
public class ShareSNSDismissListener
implements View.OnClickListener
{
	public final ShareSNS activity;

	@Override
	public void onClick(View paramView)
	{
		activity.dialog.cancel();
	}

	public ShareSNSDismissListener(ShareSNS shareSNS)
	{
		activity = shareSNS;
	}
}
