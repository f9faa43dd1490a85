/*
 * Does the same as CancelClickListener: any click cancels the fax dialog held by the shared
 * WebOnlyCommon.
 */
package app.ui;

import android.view.View;

import com.syvanor.mcarman.common.WebOnlyCommon;

public class CloseClickListener
implements View.OnClickListener
{
	public final WebOnlyCommon common;

	@Override
	public void onClick(View paramView)
	{
		common.faxDialog.cancel();
	}
	
	public CloseClickListener(WebOnlyCommon webOnlyCommon)
	{
		common = webOnlyCommon;
	}
}
