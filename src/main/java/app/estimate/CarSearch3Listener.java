package app.estimate;

import android.app.Dialog;
import android.view.View;

/**
 * Dialog option that opens the car list with the literal "관심" (saved cars) as its category.
 */
public class CarSearch3Listener implements View.OnClickListener {

    public final EstimateWriteFragment owner;
    public final Dialog dialog;

    @Override
    public void onClick(View v) {

        EstimateWriteFragment.openCarList(owner, "관심");

        dialog.cancel();
    }

    public CarSearch3Listener(EstimateWriteFragment owner, Dialog dialog) {

        this.owner = owner;
        this.dialog = dialog;
    }
}
