/*
 * Receives the answer to the delete confirmation for one row and acts only when arg1 is 1. The row
 * is then slid out, or cleared to a blank row when it is the only one left.
 */
package app.albevo;

import android.os.Handler;
import android.os.Message;

import app.ui.UiUtils;

public class RowDeleteHandler extends Handler {
    public final FragmentRowListener owner;
    public final int position;

    public RowDeleteHandler(FragmentRowListener owner, int position) {
        this.owner = owner;
        this.position = position;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.arg1 == 1) {
            DbPriviRaGiftFragment dbf = owner.fragment;
            if (dbf.dealerAdapter.getCount() > 1) {
                DbPriviRaGiftFragment.slideOutRow(dbf, UiUtils.getListItemView(position, dbf.dealerListView), position);
            } else {
                // The last row is cleared instead of removed
                dbf.dealerAdapter.getEntry(position).dealerIdx = "";
                dbf.dealerAdapter.getEntry(position).regiName = "";
                dbf.dealerAdapter.getEntry(position).hand = "";
                dbf.dealerAdapter.getEntry(position).count = 1;
                dbf.dealerAdapter.notifyDataSetChanged();
            }
        }
    }
}
