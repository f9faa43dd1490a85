/*
 * Handles delete taps forwarded by DealerAdapter. A blank row slides out at once as long as
 * another row remains. A row with a hand value first raises a confirmation dialog that cannot be
 * dismissed by tapping outside it, and both of its buttons pass a Message to RowDeleteHandler for
 * this position.
 */
package app.albevo;

import android.app.Dialog;
import android.os.Message;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.ui.ConfirmMessageListener;
import app.ui.MessageCancelListener;
import app.ui.UiUtils;

import com.syvanor.mcarman.R;

public class FragmentRowListener implements DealerAdapter.RowSelectionListener {
    public final DbPriviRaGiftFragment fragment;

    public FragmentRowListener(DbPriviRaGiftFragment fragment) {
        this.fragment = fragment;
    }

    public void onItemDelete(int position) {
        if (fragment.dealerAdapter.getEntry(position).hand.matches("")) {
            // A blank row that is the only row is kept, and the tap does nothing.
            if (fragment.dealerAdapter.getCount() > 1) {
                DbPriviRaGiftFragment.slideOutRow(this.fragment, UiUtils.getListItemView(position, this.fragment.dealerListView), position);
            }
        } else {
            // Filled rows are only removed after the user confirms
            AppCompatActivity activity = this.fragment.activity;
            RowDeleteHandler handler = new RowDeleteHandler(this, position);
            // If the activity is finishing, no dialog is shown and the row stays.
            if (!activity.isFinishing()) {
                String title = activity.getString(R.string.app_name);
                Message message = Message.obtain();
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.MaterialDialogTheme);
                builder.setTitle(title);
                builder.setMessage("선택한 회원을 삭제합니다.");
                builder.setPositiveButton("확인", new ConfirmMessageListener(handler, message));
                builder.setNegativeButton("취소", new MessageCancelListener(message, handler));
                Dialog dialog = builder.create();
                dialog.setCancelable(false);
                dialog.show();
            }
        }
    }
}
