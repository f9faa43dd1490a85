/*
 * On click, builds a "|:|"-separated query from the owner's session info, the fixed field 101001
 * and the carId of the row at selectedIndex. It starts the owner's CarActionTask with the
 * "zzimDelete" action on isp_MobileCarDelete_A and then cancels the dialog.
 */
package app.mitavo;

import android.view.View;

import app.json.ViewUtils;

public class ZzimDeleteClickListener implements View.OnClickListener {
    public final CareCarFragment owner;

    public ZzimDeleteClickListener(CareCarFragment fragment) {
        owner = fragment;
    }

    @Override
    public void onClick(View view) {
        /*	찜해제 저장	*/
        StringBuilder builder = new StringBuilder();
        // Sends session info, the fixed "101001" field, and the selected car's DemoNo, each
        // separated by "|:|".
        ViewUtils.appendAltInfoAndSuffix(owner.userSession, builder, "|:|101001|:|");
        String params = ViewUtils.appendTwoAndGet(builder, owner.carAdapter.getCarItem(owner.selectedIndex).carId, "|:|");

        owner.new CarActionTask(owner.selectedIndex, "zzimDelete", "").execute(new String[]{"isp_MobileCarDelete_A", params});
        // The dialog closes right after the task starts, without waiting for its result.
        owner.dialog.cancel();
    }
}
