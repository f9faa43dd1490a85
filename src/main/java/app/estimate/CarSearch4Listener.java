package app.estimate;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.syvanor.mcarman.estimate.EstimateDemo;

import app.ui.UiUtils;

/**
 * Dialog option for direct registration: opens EstimateDemo titled "직접등록" and closes the dialog.
 * EstimateDemo returns the EstimateSeq of the saved car under request code 1.
 */
public class CarSearch4Listener implements View.OnClickListener {

    public final EstimateWriteFragment owner;
    public final Dialog dialog;

    @Override
    public void onClick(View v) {

        Bundle demoArguments = new Bundle();
        UiUtils.copyMenuArgs(demoArguments, owner.estimateArgs);
        demoArguments.putString("Title", "직접등록");

        String estimateSeq = owner.estimateArgs.getString("EstimateSeq");
        demoArguments.putString("EstimateSeq", estimateSeq == null ? "" : estimateSeq);

        Intent intent = new Intent(owner.getActivity(), EstimateDemo.class);
        intent.putExtras(demoArguments);

        owner.startActivityForResult(intent, 1);

        dialog.cancel();
    }

    public CarSearch4Listener(EstimateWriteFragment owner, Dialog dialog) {

        this.owner = owner;
        this.dialog = dialog;
    }
}
