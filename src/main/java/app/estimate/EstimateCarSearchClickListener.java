/*
 * Dialog button handler that starts the EstimateCarSearch activity and then cancels the dialog. It
 * builds a fresh Bundle, copies the menu arguments from the owner's estimateArgs into it and
 * attaches it as extras.
 */
package app.estimate;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.syvanor.mcarman.estimate.EstimateCarSearch;

import app.ui.UiUtils;

public class EstimateCarSearchClickListener implements View.OnClickListener {

    public final EstimateWriteFragment owner;
    public final Dialog dialog;

    @Override
    public void onClick(View v) {

        Bundle carSearchArguments = new Bundle();
        UiUtils.copyMenuArgs(carSearchArguments, owner.estimateArgs);

        Intent intent = new Intent(owner.getActivity(), EstimateCarSearch.class);
        intent.putExtras(carSearchArguments);

        // 차량 검색 화면으로 이동
        owner.startActivityForResult(intent, 1);

        // The search is started through the fragment, so its request code 1 result is delivered to
        // the owner fragment's onActivityResult rather than only to the activity.
        dialog.cancel();
    }

    public EstimateCarSearchClickListener(EstimateWriteFragment owner, Dialog dialog) {

        this.owner = owner;
        this.dialog = dialog;
    }
}
