package datepicker;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;

/**
 * The date picker view: three wheels for year, month and day that the user turns. The day wheel
 * follows the length of the chosen month, so the view always holds a real date.
 */
public class AppUtil extends LinearLayout {

	/**
	 * Called with the date the user chose.
	 */
	public interface DateSetListener {
		void onDateSet(AppUtil view, Calendar date);
	}

	public static final int MIN_YEAR = 1900;
	public static final int MAX_YEAR = 2100;

	public NumberPicker yearPicker;
	public NumberPicker monthPicker;
	public NumberPicker dayPicker;

	public AppUtil(Context context, Calendar initial) {
		super(context);
		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER);

		yearPicker = addPicker(context, MIN_YEAR, MAX_YEAR);
		monthPicker = addPicker(context, 1, 12);
		dayPicker = addPicker(context, 1, 31);

		NumberPicker.OnValueChangeListener monthLength = new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				updateDayRange();
			}
		};
		yearPicker.setOnValueChangedListener(monthLength);
		monthPicker.setOnValueChangedListener(monthLength);

		setDate(initial == null ? Calendar.getInstance() : initial);
	}

	private NumberPicker addPicker(Context context, int min, int max) {
		NumberPicker picker = new NumberPicker(context);
		picker.setMinValue(min);
		picker.setMaxValue(max);
		picker.setWrapSelectorWheel(true);
		picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
		addView(picker, lp);
		return picker;
	}

	/**
	 * Shows the given date (years outside the wheel are clamped to it).
	 */
	public void setDate(Calendar date) {
		int year = Math.max(MIN_YEAR, Math.min(MAX_YEAR, date.get(Calendar.YEAR)));
		yearPicker.setValue(year);
		monthPicker.setValue(date.get(Calendar.MONTH) + 1);
		updateDayRange();
		dayPicker.setValue(Math.min(date.get(Calendar.DAY_OF_MONTH), dayPicker.getMaxValue()));
	}

	/**
	 * The date the wheels show now, at midnight.
	 */
	public Calendar getDate() {
		Calendar date = Calendar.getInstance();
		date.clear();
		date.set(yearPicker.getValue(), monthPicker.getValue() - 1, dayPicker.getValue());
		return date;
	}

	private void updateDayRange() {
		Calendar month = Calendar.getInstance();
		month.clear();
		month.set(yearPicker.getValue(), monthPicker.getValue() - 1, 1);
		int last = month.getActualMaximum(Calendar.DAY_OF_MONTH);
		if (dayPicker.getValue() > last) {
			dayPicker.setValue(last);
		}
		dayPicker.setMaxValue(last);
	}
}
