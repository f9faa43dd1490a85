/*
 * Shows the payment amount and lets the user choose card or the other payment option before moving
 * on. The host passes a bundle that becomes args in onCreate. onCreateView reads the menu colour
 * and amount from it, and the next button hands that same bundle to CardPaymentFragment or to
 * WebCommonFragment through PaymentMain.replaceFragment. The bundle therefore carries the choice,
 * a Title and MPoint into the next step.
 */
package app.payment;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.json.ViewUtils;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.payment.PaymentMain;

import app.ui.WebCommonFragment;

import java.text.NumberFormat;

public class PaymentSelectFragment extends Fragment {
	
	/**
	 * Replaced in onCreate by the fragment's arguments, so writes such as MPoint and Title go into
	 * the bundle the host supplied.
	 */
	public Bundle args = new Bundle();
	public androidx.appcompat.app.AppCompatActivity activity;
	
	public ImageView tagImage;
	public TextView amountText;
	public TextView payAmountText;
	public ImageView tagImage2;
	public RadioButton cardRadio;
	public RadioButton bankRadio;
	public Button nextButton;
	
	public PaymentSelectFragment() {
	    super();
	}
	
	
	public View.OnClickListener nextClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
		    if (v.getId() == nextButton.getId()) {
		        // Any state other than card checked takes the else branch, including neither radio
		        // being checked.
		        if (cardRadio.isChecked()) {
		            Fragment fragment = new CardPaymentFragment();
		            fragment.setArguments(args);
		            ((PaymentMain) activity).replaceFragment(fragment);
		        } else {
		            Fragment fragment = new WebCommonFragment();
		            // Title is added only on this path, for the web fragment to read; the card
		            // path forwards args without it.
		            args.putString("Title", "가상계좌결제");
		            fragment.setArguments(args);
		            ((PaymentMain) activity).replaceFragment(fragment);
		        }
		    }
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
	    View fragmentView = inflater.inflate(R.layout.pm_paymentselectfragment, container, false);

	    activity = (androidx.appcompat.app.AppCompatActivity) getActivity();
	    
	    tagImage = (ImageView) ViewUtils.findViewWithPrefs(activity, "MCarManPref", Context.MODE_PRIVATE, fragmentView, R.id.imageView_PaymentSelectFragment_Tag);
	    amountText = (TextView) fragmentView.findViewById(R.id.textView_PaymentSelectFragment_Amount);
	    TextView mPointText = (TextView) fragmentView.findViewById(R.id.textView_PaymentSelectFragment_MPoint);
	    payAmountText = (TextView) fragmentView.findViewById(R.id.textView_PaymentSelectFragment_PayAmount);
	    tagImage2 = (ImageView) fragmentView.findViewById(R.id.imageView_PaymentSelectFragment_Tag2);
	    cardRadio = (RadioButton) fragmentView.findViewById(R.id.radioButton_PaymentSelectFragment_Card);
	    bankRadio = (RadioButton) fragmentView.findViewById(R.id.radioButton_PaymentSelectFragment_Bank);
	    
	    // setButtonTintList exists only from API 21, so older devices keep the default radio
	    // colours.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	        // A ColorStateList uses the first entry whose states match, so unchecked radios get
	        // the gray and checked ones get MenuColor.
	        int[][] states = new int[][] {
	                new int[] { -android.R.attr.state_checked }, // unchecked
	                new int[] { android.R.attr.state_checked }, // checked
	        };

	        int[] colors = new int[] {
	                Color.parseColor("#CCCCCC"),
	                Color.parseColor(args.getString("MenuColor"))
	        };

	        ColorStateList colorStateList = new ColorStateList(states, colors);
	        cardRadio.setButtonTintList(colorStateList);//set the color tint list
	        bankRadio.setButtonTintList(colorStateList);
	        cardRadio.invalidate();
	        bankRadio.invalidate();
	    }
	    tagImage.setBackgroundColor(Color.parseColor(args.getString("MenuColor")));
	    tagImage2.setBackgroundColor(Color.parseColor(args.getString("MenuColor")));
	    
	    nextButton = (Button) fragmentView.findViewById(R.id.button_PaymentSelectFragment_Next);
	    ViewUtils.setButtonBackgroundFromBundle(args, "MenuColorText", nextButton);
	    
	    nextButton.setOnClickListener(nextClickListener);

	    // Formats with the default locale's grouping, e.g. 12000 shows as "12,000" where commas
	    // group digits; both texts show the full Amount, matching the zero MPoint set below.
	    NumberFormat currencyInstance = NumberFormat.getNumberInstance();
	    amountText.setText(currencyInstance.format(args.getInt("Amount")));
	    payAmountText.setText(currencyInstance.format(args.getInt("Amount")));

	    // Written after the texts are filled, so it records that no points reduce the amount
	    // passed to the next fragment.
	    args.putInt("MPoint", 0);
	    
	    return fragmentView;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // onCreate runs before onCreateView, so the views are built from the host's bundle; the
	    // fragment must be created with arguments or args becomes null.
	    args = getArguments();
	}
	
	@Override
	public void onDetach() {
	    super.onDetach();
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	}
}
