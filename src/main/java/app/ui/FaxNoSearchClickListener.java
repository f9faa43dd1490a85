package app.ui;

import android.view.View;
import android.widget.EditText;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.common.ShareSNS;

public class FaxNoSearchClickListener
implements View.OnClickListener
{
	public final ShareSNS activity;

	@Override
	public void onClick(View paramView)
	{
		// The typed fax number goes to a new FaxTask as a String[], which its doInBackground
		// casts back. The dialog is cancelled right after execute; FaxTask finishes the activity
		// when the send is answered.
		EditText editText = (EditText)activity.dialogView.findViewById(
			R.id.edittext_CoDialog_FaxNo);
		activity.new FaxTask().execute(new String[] {
			editText.getText().toString()});
		activity.dialog.cancel();
	}

	public FaxNoSearchClickListener(ShareSNS shareSNS)
	{
		activity = shareSNS;
	}
}
