package app.mitavo;

import android.view.View;

/**
 * Closes the CareCarFragment's dialog and does nothing else.
 */
public class CancelClickListener implements View.OnClickListener {
    public final CareCarFragment dialog;

    public CancelClickListener(CareCarFragment fragment) {
        dialog = fragment;
    }

    @Override
    public void onClick(View view) {
        dialog.dialog.cancel();
    }
}
