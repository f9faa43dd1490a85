/*
 * Collects a customer's name and a 13-character ID number entered across two fields, checks them,
 * and starts the CreditSign activity for a result. When that activity returns RESULT_OK for
 * request code 1, the returned SignFilePath is added to the args bundle, and the bundle is handed
 * to a new CreditPhotoFragment through the hosting CreditMain. The args bundle comes from
 * getArguments in onCreate and carries the menu title and colors from step to step. The nested
 * handler holds the fragment only weakly and reads arg1 of each message: a negative or zero value
 * shows a toast. A positive value either locks the inputs and starts the sign step when ErrCode is
 * "0", or shows ErrMsg in an alert.
 */
package app.credit.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.json.ViewUtils;
import app.ui.UiUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.kbonly.CreditMain;
import com.syvanor.mcarman.kbonly.CreditSign;

import java.lang.ref.WeakReference;

public class CreditInfoFragment extends Fragment {
    public static final int SUCCESS_CODE = 0;

    public EditText nameEdit;
    public AppCompatActivity activity;
    public EditText juminFrontEdit;
    public EditText juminBackEdit;
    public Button nextButton;
    public ImageView tagImage;
    /**
     * Replaced in onCreate by the fragment's arguments; the click listener and onActivityResult
     * write into it and pass it to the next screen.
     */
    public Bundle args = new Bundle();

    public View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The listener acts only for the next button, even if it is set on other views.
            if (view.getId() != nextButton.getId()) return;

            CreditInfoFragment owner = CreditInfoFragment.this;
            // The name is stored in args under UserName, so the check below and the next screen
            // both read it from the bundle.
            ViewUtils.storeEditTextValue(owner.nameEdit, owner.args, "UserName");
            // Only the joined length is checked, so a 6-character front and a 7-character back
            // give the 13 characters needed, and so would any other split that adds up to 13.
            owner.args.putString("JuminNo", owner.juminFrontEdit.getText().toString() + owner.juminBackEdit.getText().toString());

            int toastMessageId;
            // The name is checked first, so when both inputs are wrong only the name message is
            // shown; matches("") is true only for the empty string.
            if (owner.args.getString("UserName") == null || owner.args.getString("UserName").matches("")) {
                toastMessageId = R.string.DIALOG_MESSAGE_138;
            } else if (owner.args.getString("JuminNo") == null || owner.args.getString("JuminNo").length() != 13) {
                toastMessageId = R.string.DIALOG_MESSAGE_148;
            } else {
                Intent intent = new Intent(owner.activity, CreditSign.class);
                intent.putExtras(owner.args);
                // Request code 1 is the only one onActivityResult handles.
                owner.startActivityForResult(intent, 1);
                return;
            }

            // Reached only from the two failed checks, because the success branch returns before
            // this line.
            Toast.makeText(owner.activity, toastMessageId, Toast.LENGTH_LONG).show();
        }
    };

    public CreditInfoFragment() {
        new CreditInfoHandler(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreateView reads MenuColor and MenuColorText from this bundle, so the fragment needs
        // arguments carrying those keys.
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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.ko_creditinfofragment, container, false);
        // Cached here because the listener and the handler use it as the context for toasts and
        // intents, which means they rely on the view having been created.
        activity = (AppCompatActivity) getActivity();
        tagImage = (ImageView) ViewUtils.findViewWithPrefs(activity, "MCarManPref", 0, fragmentView, R.id.imageview_CreditInfoFragment_Tag);
        // If MenuColor is missing or is not a color string that parseColor accepts, it throws and
        // the view is never built.
        tagImage.setBackgroundColor(Color.parseColor(args.getString("MenuColor")));
        nameEdit = fragmentView.findViewById(R.id.edittext_CreditInfoFragment_CustomerName);
        juminFrontEdit = fragmentView.findViewById(R.id.edittext_CreditInfoFragment_CustomerJumin1);
        juminBackEdit = fragmentView.findViewById(R.id.edittext_CreditInfoFragment_CustomerJumin2);
        nextButton = fragmentView.findViewById(R.id.button_CreditInfoFragment_Next);
        ViewUtils.setButtonBackgroundFromBundle(args, "MenuColorText", nextButton);
        nextButton.setOnClickListener(nextClickListener);
        return fragmentView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled sign step or any other request leaves the form as
        // it is.
        if (resultCode != Activity.RESULT_OK || requestCode != 1) return;

        Bundle resultData = data.getExtras();
        // Because the signature path goes into the same args, the photo step receives the name,
        // the ID number, the menu values and SignFilePath together.
        args.putString("SignFilePath", resultData.getString("SignFilePath"));
        Fragment fragment = new CreditPhotoFragment();
        fragment.setArguments(args);
        ((CreditMain) this.activity).showFragment(fragment);
    }

    public static class CreditInfoHandler extends Handler {
        public final WeakReference<CreditInfoFragment> fragmentRef;

        public CreditInfoHandler(CreditInfoFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            // Once the fragment has been collected, messages are dropped.
            CreditInfoFragment owner = this.fragmentRef.get();
            if (owner == null) {
                return;
            }

            if (msg.arg1 < 0) {
                Toast.makeText(owner.activity, R.string.DIALOG_MESSAGE_901, Toast.LENGTH_LONG).show();
            } else if (msg.arg1 == 0) {
                Toast.makeText(owner.activity, R.string.DIALOG_MESSAGE_902, Toast.LENGTH_LONG).show();
            } else if (owner.args.getString("ErrCode").matches("0")) {
                owner.nameEdit.setEnabled(false);
                owner.juminFrontEdit.setEnabled(false);
                owner.juminBackEdit.setEnabled(false);
                Intent intent = new Intent(owner.activity, CreditSign.class);
                intent.putExtras(owner.args);
                owner.startActivityForResult(intent, 1);
            } else {
                UiUtils.showAlertDialog(owner.args.getString("ErrMsg").toString(), owner.args.getString("MenuTitle"), owner.activity, owner.args.getString("MenuColor"));
            }

        }
    }
}
