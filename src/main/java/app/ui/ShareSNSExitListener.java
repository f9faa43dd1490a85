package app.ui;

import android.view.View;

import com.syvanor.mcarman.common.ShareSNS;

/**
 * Closes the copied-URL dialog of ShareSNS (its close and confirm buttons). The URL is already on
 * the clipboard, so the share is done: the dialog is cancelled and the activity finishes.
 */
public class ShareSNSExitListener
implements View.OnClickListener
{
	public final ShareSNS activity;

	@Override
	public void onClick(View paramView)
	{
		activity.dialog.cancel();
		//-- Quit
		activity.finish();
	}

	public ShareSNSExitListener(ShareSNS shareSNS)
	{
		activity = shareSNS;
	}
}
