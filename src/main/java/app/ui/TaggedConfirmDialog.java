/*
 * Builds and shows a styled confirm dialog as soon as it is constructed, then reports the button
 * the user taps through callback. The cancel and confirm buttons send false or true with the tag
 * given at construction, the close button calls onClose, and each one then cancels the dialog.
 * Because the dialog is not cancelable, a button is the only way out. callback is read at tap
 * time, so setCallback must run before the user taps.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvanor.mcarman.R;

/**
 * The confirm dialog of the native screens: shown from the constructor, it hands OK/cancel with
 * the caller's tag to callback, and the close button to callback.onClose().
 */
public class TaggedConfirmDialog extends Dialog {

	public interface ConfirmCallback {
		void onResult(Boolean result, int tag);

		void onClose();
	}

	public ConfirmCallback callback;

	public TaggedConfirmDialog(Context context, String messageStr, String titleStr, String htmlColor, final int tag) {
		super(context);

		// The content lives in this separate themed Dialog, which is the one shown and cancelled.
		final Dialog dialog = new Dialog(context, R.style.myDialog);
		View dialogView = LayoutInflater.from(context).inflate(R.layout.co_dialogconfirm, null);
		dialog.setContentView(dialogView);

		// parseColor needs a form such as "#RRGGBB". Any other string throws
		// IllegalArgumentException before anything is shown.
		dialogView.setBackgroundColor(Color.parseColor(htmlColor));
		((LinearLayout) dialogView.findViewById(R.id.linearlayout_CoDialog_TitleLine)).setBackgroundColor(Color.parseColor(htmlColor));
		((TextView) dialogView.findViewById(R.id.textview_CoDialog_Title)).setTextColor(Color.parseColor(htmlColor));
		((TextView) dialogView.findViewById(R.id.textview_CoDialog_Title)).setText(titleStr);
		((TextView) dialogView.findViewById(R.id.textview_CoDialog_Message)).setText(messageStr);

		ImageButton closeBtn = (ImageButton) dialogView.findViewById(R.id.imagebutton_CoDialog_Close);
		closeBtn.setBackgroundColor(Color.parseColor(htmlColor));
		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callback.onClose();
				dialog.cancel();
			}
		});
		((Button) dialogView.findViewById(R.id.button_CoDialog_Cancel)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callback.onResult(false, tag);
				dialog.cancel();
			}
		});
		((Button) dialogView.findViewById(R.id.button_CoDialog_Confirm)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callback.onResult(true, tag);
				dialog.cancel();
			}
		});

		dialog.setCancelable(false);
		dialog.show();
	}

	public void setCallback(ConfirmCallback callback) {
		this.callback = callback;
	}
}
