/*
 * Lets the user edit a fax number that is stored only in local preferences, with no server call.
 * onCreateView fills the field from prefs.getFaxNo. A click hides the keyboard and rejects an
 * empty field with message 144. Otherwise it writes the text under faxno through prefs.editor and
 * clears the SettingMain back stack. The click depends on prefs and editText, which onCreateView
 * assigns.
 */
package app.setting.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.json.ViewUtils;
import app.ui.PrefsStore;
import app.ui.UiUtils;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.setting.SettingMain;

public class FaxNoRegiFragment extends Fragment {

	public Bundle arguments = new Bundle();

	public PrefsStore prefs = null;

	public AppCompatActivity baseActivity;
	public Toolbar toolbar;

	public EditText editText;
	public Button confirmButton;

	public View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {

			if (view.getId() == confirmButton.getId()) {
				// The keyboard is hidden before validation, so the error dialog and the return to
				// the previous screen both appear without it.
				InputMethodManager imm = (InputMethodManager)baseActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

				// Only an empty field is rejected. Any other text, including letters, is saved as
				// it is.
				if (ViewUtils.editTextMatches(editText, "")) {	// 빈값체크
					UiUtils.showAlertDialogRes(R.string.DIALOG_MESSAGE_144, arguments.getString("SubTitle"), baseActivity, arguments.getString("MenuColor"));
				} else {
					String faxNo = editText.getText().toString();
					prefs.editor.putString("faxno", faxNo);
					// commit writes the preferences synchronously before the back stack is
					// cleared, so the previous screen can read the new faxno value.
					prefs.editor.commit();

					((SettingMain)baseActivity).clearBackStack();
				}
			}
		}
	};

	////////////////////////////////////////////////////////////////////////////////////////////////
	//
	//	Fragment Lifecycle
	//
	////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		arguments = getArguments();
		arguments.putString("SubTitle", "팩스번호");	// 팩스번호
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	//
	//	Fragment Lifecycle :: onCreateView
	//
	////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.se_faxnoregifragment, container, false);

		baseActivity = (AppCompatActivity) getActivity();
		toolbar = (Toolbar) baseActivity.findViewById(R.id.toolbar);

		prefs = new PrefsStore(baseActivity.getApplicationContext());

		editText = (EditText) view.findViewById(R.id.edittext_FaxNoRegiFragment_No);

		confirmButton = (Button) view.findViewById(R.id.button_FaxNoRegiFragment_Confirm);
		ViewUtils.setButtonBackgroundFromBundle(arguments, "MenuColorText", confirmButton);
		confirmButton.setOnClickListener(clickListener);
		confirmButton.setOnTouchListener(UiUtils.pressFeedbackListener);

		// Reads the number from preferences rather than from arguments, so it shows the last value
		// committed by the click handler.
		editText.setText(prefs.getFaxNo());

		return view;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	//
	//	Fragment Lifecycle :: onDetach
	//
	////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onDetach() {
		InputMethodManager imm = (InputMethodManager)this.baseActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

		super.onDetach();
	}

	@Override
	public void onResume() {
		// SubTitle was set in onCreate, so each resume sets the shared activity toolbar back to
		// this screen's title.
		toolbar.setTitle(arguments.getString("SubTitle"));

		super.onResume();
	}

}
