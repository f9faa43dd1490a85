/*
 * Closes the owning CareCarFragment's dialog by cancelling it, so a cancel listener on that
 * dialog, if set, also runs.
 */
package app.mitavo;

import android.view.View;

public class MemoDialogCloseListener implements View.OnClickListener {

	public final CareCarFragment owner;
	
	public MemoDialogCloseListener(CareCarFragment fragment) { owner = fragment; }
	
	public void onClick(View v) {
		owner.dialog.cancel();
	}	
}
