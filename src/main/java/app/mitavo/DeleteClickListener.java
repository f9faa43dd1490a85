package app.mitavo;

import android.view.View;

import app.json.ViewUtils;

public class DeleteClickListener implements View.OnClickListener {

	public final CareCarFragment owner;
	
	public DeleteClickListener(CareCarFragment fragment) { owner = fragment; }

	public void onClick(View v) {
		StringBuilder buf = new StringBuilder();
		ViewUtils.appendAltInfoAndSuffix(owner.userSession, buf, "|:|101002|:|");
		// selectedIndex is read at click time; the request parameters end with that car's DemoNo.
		String params = ViewUtils.appendTwoAndGet(buf, owner.carAdapter.getCarItem(owner.selectedIndex).carId, "|:|");
		owner.new CarActionTask(owner.selectedIndex, "memoDelete", "").
		execute(new String[]{"isp_MobileCarDelete_A", params});
		
		// The dialog closes right after the request starts, without waiting for its result.
		owner.dialog.cancel();
	}
	
}
