/*
 * Shows an export contact screen with a company name, a phone number, a call button and a consult
 * button, plus a web child fragment that receives this fragment's arguments. A single click
 * listener tells the two buttons apart by view id. It either opens the dialer with the displayed
 * number or starts the ExportConsult activity with the same arguments as extras.
 */
package app.export;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.consult.ExportConsult;

import app.ui.WebCommonFragment;

public class ExportMainFragment extends Fragment {

    public AppCompatActivity activity;
    public TextView companyView;
    public TextView telView;
    public Button callButton;
    public Button consultButton;
    /**
     * onCreate replaces this with the fragment's own arguments. Those arguments feed both the web
     * child and the consult intent.
     */
    public Bundle arguments = new Bundle();

    /**
     * The listener reads callButton, consultButton and telView, which are assigned in
     * onCreateView. It is attached only there, so it never runs before those fields exist.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == ExportMainFragment.this.callButton.getId()) {
                // 수출 담당자에게 전화를 검
                Intent intent =
                        new Intent(
                                Intent.ACTION_DIAL,
                                Uri.parse("tel:".concat(telView.getText().toString())));
                // ACTION_DIAL with "tel:" plus the shown text, for example tel:070-0000-0000,
                // opens the dialer prefilled. It does not place the call itself.
                ExportMainFragment.this.startActivity(intent);
            } else if (v.getId() == ExportMainFragment.this.consultButton.getId()) {
                ExportMainFragment.this.startConsult();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.ct_exportmainfragment, container, false);

        activity = (AppCompatActivity) getActivity();
        SharedPreferences pref = activity.getApplicationContext()
                .getSharedPreferences("MCarManPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        companyView = (TextView) rootView.findViewById(R.id.textview_ExportMainFragment_Company);
        telView = (TextView) rootView.findViewById(R.id.textview_ExportMainFragment_Tel);
        callButton = (Button) rootView.findViewById(R.id.button_ExportMainFragment_Tel);
        consultButton = (Button) rootView.findViewById(R.id.button_ExportMainFragment_Consult);

        companyView.setText("Bluefield 수출매입");
        // This text is exactly what the call button dials, so changing it changes the number
        // passed to the dialer.
        telView.setText("070-0000-0000");
        callButton.setOnClickListener(clickListener);
        consultButton.setOnClickListener(clickListener);

        // 웹 화면을 webcontainer에 표시
        Fragment webFragment = new WebCommonFragment();
        // Unlike the consult screen, no Title is added here, so the web fragment gets the
        // arguments exactly as this fragment received them.
        webFragment.setArguments(arguments);
        FragmentManager fragmentManager = getChildFragmentManager();
        androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.webcontainer, webFragment);
        // commit runs later on the main thread, after onCreateView has returned.
        transaction.commit();

        return rootView;
    }

    // 수출상담 화면을 연다.
    public final void startConsult() {
        // Everything in the fragment's arguments is copied into the intent's extras, so
        // ExportConsult sees the same keys as the web child.
        Intent intent = new Intent(getActivity(), ExportConsult.class);
        intent.putExtras(arguments);
        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        arguments = getArguments();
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
