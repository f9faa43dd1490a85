/*
 * Shows a yes/no dialog tinted from one color string and routes each button to listener, passing
 * along the JsResult the caller supplied. The close button calls onClose, Cancel answers false and
 * OK answers true, and each then cancels the dialog. The window shown is a separate Dialog built
 * with R.style.myDialog, not this instance.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JsResult;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvanor.mcarman.R;

public class ConfirmDialog extends Dialog {

	public interface ConfirmListener {
		public abstract void onClose(JsResult cb);

		public abstract void onAnswer(Boolean answer, JsResult cb);
	}

	/**
	 * Has no default and must be assigned before any button is tapped, because every click handler
	 * calls it directly.
	 */
	public ConfirmListener listener;

	public ConfirmDialog(Context context, String messageStr, String titleStr,
			String htmlColor, final JsResult cb) {
		super(context);

		// custom dialog
		final Dialog dialog = new Dialog(context, R.style.myDialog);

		View dialogView = LayoutInflater.from(context).inflate(
				R.layout.co_dialogconfirm, null);
		dialog.setContentView(dialogView);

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
				listener.onClose(cb);
				dialog.cancel();
			}
		});

		Button cancelBtn = (Button) dialogView
				.findViewById(R.id.button_CoDialog_Cancel);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				listener.onAnswer(false, cb);
				dialog.cancel();
			}
		});

		Button okBtn = (Button) dialogView
				.findViewById(R.id.button_CoDialog_Confirm);
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				listener.onAnswer(true, cb);
				dialog.cancel();
			}
		});

		// Not cancelable, so Back or a touch outside cannot close it. The only ways out are the
		// three buttons, and each of them hands cb to listener before closing.
		dialog.setCancelable(false);
		dialog.show();
	}
}
