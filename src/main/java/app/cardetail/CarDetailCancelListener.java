/*
 * Click handler that cancels the dialog held by the given CarDetail when its view is clicked.
 */
package app.cardetail;

import android.view.View;

import com.syvanor.mcarman.carsearch.CarDetail;

public class CarDetailCancelListener implements View.OnClickListener {
    public final CarDetail detail;
    public CarDetailCancelListener(CarDetail detail) {
        this.detail = detail;
    }
    @Override
    public void onClick(View v) {
        detail.dialog.cancel();
    }
}
