/*
 * Entry screen of the car search activity where the user types a car number. Tapping the search
 * button hides the keyboard, stores the text in arguments as CarNo, and either shows an alert for
 * an empty number or opens EstimateCarSearchDetailFragment in the container with slide animations.
 * The detail fragment gets its own bundle of menu arguments, CarNo and RegiGbn, and the
 * transaction goes on the back stack, so the detail screen's back actions return here. When
 * RegiGbn matches the fixed ledger value, the prompt text is replaced.
 */
package app.estimate;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.estimate.EstimateCarSearch;

import app.json.ViewUtils;
import app.ui.UiUtils;

public class EstimateCarSearchFragment extends Fragment {
	public androidx.appcompat.app.AppCompatActivity activity;
	public Bundle arguments = new Bundle();
	
	public TextView messageText;
	public EditText carNoEdit;
	public ImageButton searchButton;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		arguments = getArguments();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.st_estimatecarsearchfragment, container, false);
		
		activity = (androidx.appcompat.app.AppCompatActivity)getActivity();

        messageText = (TextView)ViewUtils.findViewWithPrefs(activity, "MCarManPref", Context.MODE_PRIVATE, view, R.id.textview_EstimateCarSearchFragment_Message);
		carNoEdit = (EditText)view.findViewById(R.id.edittext_EstimateCarSearchFragment_SearchFiled);
		
		searchButton = (ImageButton)view.findViewById(R.id.imagebutton_EstimateCarSearchFragment_Search);
		// The search button's background comes from the MenuColor argument, unlike the detail
		// screen, which uses MenuColorText for its buttons.
		ViewUtils.setImageButtonBackgroundFromBundle(arguments, "MenuColor", searchButton);
		
		searchButton.setOnClickListener(clickListener);
        searchButton.setOnTouchListener(UiUtils.pressFeedbackListener);

        String regiGbn = arguments.getString("RegiGbn");
        if ((regiGbn == null ? "" : regiGbn).matches("장부관리")) {
            messageText.setText("장부에 입력할 차량의\n정확한 차량번호를 입력해주세요.");
        }
		
		return view;
	}
	
	public View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			if (v.getId() == searchButton.getId()) {
				
				((InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(carNoEdit.getWindowToken(), 0);

				// 차량번호 유효성 체크
				ViewUtils.storeEditTextValue(carNoEdit, arguments, "CarNo");
                String carNo = arguments.getString("CarNo");
                // Only an exactly empty string triggers the alert; any other text is passed on to
                // the lookup.
                if (carNo.matches("")) {
                    UiUtils.showAlertDialogRes(R.string.DIALOG_MESSAGE_173,
                            arguments.getString("MenuTitle"),
                            activity,
                            arguments.getString("MenuColor"));
                } else {
                    
                    // A fresh bundle keeps the detail fragment's writes (DemoNo, CarPrice and so
                    // on) out of this fragment's arguments.
                    Bundle detailArgs = new Bundle();
                    UiUtils.copyMenuArgs(detailArgs, arguments);
                    detailArgs.putString("CarNo", arguments.getString("CarNo"));
                    String regiGbn = arguments.getString("RegiGbn");
                    // A null RegiGbn is passed as "", which the detail fragment treats as not
                    // ledger mode.
                    detailArgs.putString("RegiGbn", regiGbn != null ? regiGbn : "");
                    
                    Fragment carSearchDetailFragment = new EstimateCarSearchDetailFragment();
                    carSearchDetailFragment.setArguments(detailArgs);

                    // The cast requires the host activity to be EstimateCarSearch, whose container
                    // view this transaction replaces.
                    androidx.fragment.app.FragmentManager fragmentManager = ((EstimateCarSearch)activity).getSupportFragmentManager();
                    androidx.fragment.app.FragmentTransaction fragmentTransaction = ViewUtils.createAnimatedTransaction(fragmentManager,
                            R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
                    fragmentTransaction.replace(R.id.container, carSearchDetailFragment);
					// Back-stack entry lets activity.onBackPressed() in the detail fragment pop
					// back to this screen instead of closing the activity.
					fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                }
			}
		}
	};

    @Override
	public void onDetach() {
		
		super.onDetach();
	}
	
	@Override
	public void onResume() {
		
		super.onResume();
	}
}
