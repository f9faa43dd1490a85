/*
 * Dialog button handler that calls EstimateWriteFragment.openCarList with its owner and a fixed
 * label string, then cancels the dialog that holds the button.
 */
package app.estimate;

import android.app.Dialog;
import android.view.View;

public class AdDialogClickListener implements View.OnClickListener {

    public final EstimateWriteFragment owner;
    public final Dialog dialog;

    @Override
    public void onClick(View v) {

        EstimateWriteFragment.openCarList(owner, "광고");

        dialog.cancel();
    }

    public AdDialogClickListener(EstimateWriteFragment owner, Dialog dialog) {

        this.owner = owner;
        this.dialog = dialog;
    }
}
