/*
 * First step of the credit inquiry flow, which asks the user to tick two consent boxes. Next with
 * both boxes checked copies the menu values into a new bundle and shows CreditInfoFragment through
 * the CreditMain activity; otherwise an alert asks for consent under the menu title and color.
 * onResume unchecks both boxes, so consent has to be given again each time the screen returns.
 */
package app.credit.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.fragment.app.Fragment;

import app.json.ViewUtils;
import app.ui.UiUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.kbonly.CreditMain;

public class CreditMainFragment extends Fragment {
    public AppCompatActivity activity;
    public CheckBox agreeCheck;
    public CheckBox agreeCheck2;
    public Button nextButton;
    public Bundle args = new Bundle();

    public View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() != nextButton.getId()) return;

            CreditMainFragment owner = CreditMainFragment.this;
            if (owner.agreeCheck.isChecked() && owner.agreeCheck2.isChecked()) {
                Bundle nextArgs = new Bundle();
                // The next step gets a new bundle that holds only what copyMenuArgs puts in it,
                // not this fragment's whole args.
                UiUtils.copyMenuArgs(nextArgs, owner.args);
                Fragment fragment = new CreditInfoFragment();
                fragment.setArguments(nextArgs);
                ((CreditMain) owner.activity).showFragment(fragment);
                return;
            }

            UiUtils.showAlertDialog(
                    "개인(신용)정보 조회에 동의하여 주시기 바랍니다.",
                    owner.args.getString("MenuTitle"),
                    owner.activity,
                    owner.args.getString("MenuColor")
            );
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The bundle needs MenuTitle and MenuColor for the alert, and MenuColorText for the
        // button.
        args = getArguments();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        // onResume runs after onCreateView, so both boxes exist by the time they are unchecked
        // here.
        agreeCheck.setChecked(false);
        agreeCheck2.setChecked(false);
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.ko_creditmainfragment, container, false);
        activity = (AppCompatActivity) getActivity();
        agreeCheck = (CheckBox) ViewUtils.findViewWithPrefs(activity, "MCarManPref", 0, fragmentView, R.id.checkbox_CreditMainFragment_Agreement);
        agreeCheck2 = fragmentView.findViewById(R.id.checkbox_CreditMainFragment_Agreement2);
        nextButton = fragmentView.findViewById(R.id.button_CreditMainFragment_Next);
        ViewUtils.setButtonBackgroundFromBundle(args, "MenuColorText", nextButton);
        nextButton.setOnClickListener(nextClickListener);
        return fragmentView;
    }
}
