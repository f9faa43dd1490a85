/*
 * Builds and immediately shows a styled alert with a title, a message, a close button and a
 * confirm button, all tinted from one color string. The window that appears is a separate Dialog
 * created with R.style.myDialog, not this instance. Both buttons report to listener and then
 * cancel that inner dialog, and confirm hands back the resId given at construction.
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

public class AlertDialogView extends Dialog {

	public interface AlertListener {
		public abstract void onClose();

		public abstract void onConfirm(int resId);
	}

	/**
	 * Must be assigned right after construction, before the user taps a button, because both click
	 * handlers call it without a null check.
	 */
	public AlertListener listener = null;

	public AlertDialogView(final Context context, final String messageStr,
			final String titleStr, final String htmlColor, final int resId) {
		super(context);

		// custom dialog
		final Dialog dialog = new Dialog(context, R.style.myDialog);

		// 다이얼로그창에 나타낼 View를 inflate을 이용해서 View형태로 변환시킨다.
		View dialogView = LayoutInflater.from(context).inflate(
				R.layout.co_dialogalert, null);

		// dialog.setContentView() 메소드에 inflate된 View를 대입시킨다.
		dialog.setContentView(dialogView);

		// htmlColor must be a string Color.parseColor accepts, such as "#RRGGBB"; otherwise it
		// throws IllegalArgumentException here and no dialog is shown.
		dialogView.setBackgroundColor(Color.parseColor(htmlColor));

		((LinearLayout) dialogView
				.findViewById(R.id.linearlayout_CoDialog_TitleLine))
				.setBackgroundColor(Color.parseColor(htmlColor));

		((TextView) dialogView.findViewById(R.id.textview_CoDialog_Title))
				.setTextColor(Color.parseColor(htmlColor));

		((TextView) dialogView.findViewById(R.id.textview_CoDialog_Title))
				.setText(titleStr);

		((TextView) dialogView.findViewById(R.id.textview_CoDialog_Message))
				.setText(messageStr);

		ImageButton closeBtn = (ImageButton) dialogView
				.findViewById(R.id.imagebutton_CoDialog_Close);
		closeBtn.setBackgroundColor(Color.parseColor(htmlColor));
		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				listener.onClose();
				dialog.cancel();
			}
		});

		Button okBtn = (Button) dialogView
				.findViewById(R.id.button_CoDialog_Confirm);
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				listener.onConfirm(resId);
				dialog.cancel();
			}
		});

		dialog.show();
	}

}
