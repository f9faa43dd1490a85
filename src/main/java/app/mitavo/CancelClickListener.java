/*
 * Cancels the owning CareCarFragment's current dialog when the attached view is clicked.
 */
package app.mitavo;

import android.view.View;

public class CancelClickListener implements View.OnClickListener {
    public final CareCarFragment owner;

    public CancelClickListener(CareCarFragment fragment) {
        owner = fragment;
    }

    @Override
    public void onClick(View view) {
        owner.dialog.cancel();
    }
}
