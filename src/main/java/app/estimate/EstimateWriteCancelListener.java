package app.estimate;

import android.app.Dialog;
import android.view.View;

import com.syvanor.mcarman.estimate.EstimateWrite;

/**
 * Cancel action for a dialog in EstimateWriteFragment.
 */
public class EstimateWriteCancelListener implements android.view.View.OnClickListener {
    public final EstimateWriteFragment owner;
    public final Dialog dialog;


    @Override
    public void onClick(View v) {

        String estimateSeq = owner.estimateArgs.getString("EstimateSeq");
        // With no EstimateSeq yet, cancel also finishes the host, which must be EstimateWrite.
        // Otherwise only the dialog closes.
        if ((estimateSeq == null ? "" : estimateSeq).matches("")) {

            ((EstimateWrite)owner.hostActivity).finish();
        }
        dialog.cancel();

    }

    public EstimateWriteCancelListener(EstimateWriteFragment owner, Dialog dialog) {

        this.owner = owner;
        this.dialog = dialog;
    }
}
