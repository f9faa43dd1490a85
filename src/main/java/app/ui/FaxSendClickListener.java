package app.ui;

import android.view.View;
import android.widget.EditText;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.common.WebOnlyCommon;

public class FaxSendClickListener
implements View.OnClickListener
{
	public final WebOnlyCommon common;

	@Override
	public void onClick(View paramView)
	{
		// The typed fax number is passed as the only argument to a new FaxSendTask. The dialog
		// is cancelled right after execute, without waiting for the result.
		EditText editText = (EditText)common.faxDialogView.findViewById(
			R.id.edittext_CoDialog_FaxNo);
		common.new FaxSendTask().execute(new String[] {
			editText.getText().toString()});
		common.faxDialog.cancel();
	}
	
	public FaxSendClickListener(WebOnlyCommon webOnlyCommon)
	{
		common = webOnlyCommon;
	}
}
