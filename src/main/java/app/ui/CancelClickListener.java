/*
 * Click handler that cancels the fax dialog held by the shared WebOnlyCommon, whichever view was
 * clicked.
 */
package app.ui;

import android.view.View;

import com.syvanor.mcarman.common.WebOnlyCommon;

public class CancelClickListener
implements View.OnClickListener
{
	public final WebOnlyCommon common;

	@Override
	public void onClick(View paramView)
	{
		common.faxDialog.cancel();
	}
	
	public CancelClickListener(WebOnlyCommon webOnlyCommon)
	{
		common = webOnlyCommon;
	}
}
