/*
 * Saves the car selected in a CareCarFragment. It builds a delimited parameter string, starts the
 * fragment's CarActionTask with the isp_MobileCarSave_A name, and then closes the fragment's
 * dialog.
 */
package app.mitavo;

import android.view.View;

import app.json.ViewUtils;

public class CarSaveClickListener implements View.OnClickListener {

    public final CareCarFragment fragment;

    public CarSaveClickListener(CareCarFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v)
    {
        StringBuilder commonBuffer = new StringBuilder();
        ViewUtils.appendAltInfoAndSuffix(fragment.userSession, commonBuffer, "|:|101001|:|");
        // Parameters are alt info, "|:|101001|:|", the selected car's DemoNo, then "|:|".
        String paramStrings = ViewUtils.appendTwoAndGet(commonBuffer, fragment.carAdapter.getCarItem(fragment.selectedIndex).carId, "|:|");

        fragment.new CarActionTask(fragment.selectedIndex, "zzimSave", "").execute("isp_MobileCarSave_A", paramStrings);

        // The dialog is cancelled as soon as execute returns.
        fragment.dialog.cancel();
    }
}
