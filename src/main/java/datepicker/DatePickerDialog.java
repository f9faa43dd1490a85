/*
 * Builds a date-picking dialog in code: a white vertical column holds a centred title, an AppUtil
 * picker seeded with the initial calendar, and a row of two buttons. The colour string tints the
 * title text and the confirm button's background. A null or empty colour falls back to dark grey;
 * Color.parseColor throws IllegalArgumentException on a string it cannot parse. Both public fields
 * are read when the buttons are tapped, so code holding the dialog can change the picker's state
 * or the listener after construction.
 */
package datepicker;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

/**
 * Dialog around the AppUtil picker: a title and OK/cancel buttons in the menu colour. OK hands
 * the chosen date to the listener; cancel closes without a call.
 */
public class DatePickerDialog extends Dialog {

	public AppUtil datePicker;
	/**
	 * Read when confirm is tapped, not captured at construction, so reassigning it later redirects
	 * the result; when it is null, confirm only dismisses.
	 */
	public AppUtil.DateSetListener listener;

	public DatePickerDialog(Context context, AppUtil.DateSetListener listener, Calendar initial, String color) {
		super(context);
		this.listener = listener;
		// Must come before setContentView; the dialog then has no system title bar, so the
		// TextView below is the only heading.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		int htmlColor = (color == null || color.length() == 0) ? Color.DKGRAY : Color.parseColor(color);
		// 12 dp converted to pixels for the current density, e.g. 24 px at xhdpi (density 2.0); it
		// is used on all four sides of the title.
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
				context.getResources().getDisplayMetrics());

		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);

		TextView title = new TextView(context);
		title.setText("날짜 선택");
		title.setTextColor(htmlColor);
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		title.setGravity(Gravity.CENTER);
		title.setPadding(padding, padding, padding, padding);
		root.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		datePicker = new AppUtil(context, initial);
		root.addView(datePicker, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		LinearLayout buttons = new LinearLayout(context);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		Button cancelButton = new Button(context);
		cancelButton.setText("취소");
		cancelButton.setTextColor(Color.WHITE);
		cancelButton.setBackgroundColor(Color.GRAY);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
		Button okButton = new Button(context);
		okButton.setText("확인");
		okButton.setTextColor(Color.WHITE);
		okButton.setBackgroundColor(htmlColor);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (DatePickerDialog.this.listener != null) {
					DatePickerDialog.this.listener.onDateSet(datePicker, datePicker.getDate());
				}
				dismiss();
			}
		});
		// Width 0 with weight 1 on each button splits the row evenly, with cancel on the left and
		// confirm on the right.
		buttons.addView(cancelButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		buttons.addView(okButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		root.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		setContentView(root);
	}
}
