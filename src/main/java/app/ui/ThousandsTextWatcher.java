/*
 * Reformats an EditText's digits with US thousands separators as the user types, turning "1234"
 * into "1,234", and writes "0" back when the field is emptied. lastText stops the setText calls
 * made here from being reformatted again.
 */
package app.ui;

import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.widget.EditText;

import app.json.ViewUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class ThousandsTextWatcher implements TextWatcher {
	public EditText editText;
	// thousand comma formatting
	public String lastText = "";
	// for pressing many-zero problem.
	public Boolean zeroPending = false;

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

		if (!s.toString().equals(lastText)) {
			String string = s.toString().replace(",", "");
			String formatted;
			if (string.length() == 0) {
				formatted = "";
			} else {
				long longval;

				// After the commas are removed the text must hold only digits; any other
				// character, or a value beyond the long range, makes parseLong throw
				// NumberFormatException.
				longval = Long.parseLong(string);

				DecimalFormat formatter = new DecimalFormat("###,###",
						DecimalFormatSymbols.getInstance(Locale.US));
				formatted = formatter.format(longval);
			}

			lastText = formatted;
			// Example: the field holds "0" and a "1" is typed in front of it, giving "10";
			// zeroPending was set, so "1" is shown instead of "10".
			if (zeroPending && lastText.length() == 2
					&& lastText.substring(1).matches("0")) {
				editText.setText(lastText.substring(0, 1));
			} else {
				editText.setText(lastText);
			}

			zeroPending = false;
			// Puts the cursor at the end of the newly formatted text.
			Selection.setSelection(editText.getText(), lastText.length());

			// it is for changing "" input to "0"
			if (ViewUtils.editTextMatches(editText, "")) {
				editText.setText("0");
			}

		}

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		// for pressing many-zero problem.
		if (s.toString().equals("0")) {
			zeroPending = true;
		}

	}

	@Override
	public void afterTextChanged(Editable s) {
		// do nothing
	}

	public ThousandsTextWatcher(EditText aEdit) {
		editText = aEdit;
	}

}
