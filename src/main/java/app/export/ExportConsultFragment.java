/*
 * Fills its layout with a web child fragment titled 수출상담. The fragment's arguments are passed on
 * to that child with a Title entry added.
 */
package app.export;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.syvanor.mcarman.R;

import app.ui.WebCommonFragment;

public class ExportConsultFragment extends Fragment {

    public AppCompatActivity activity;
    /**
     * onCreate replaces this default with getArguments(). The fragment must therefore be given
     * arguments before it is created, because onCreateView writes into this bundle.
     */
    public Bundle arguments = new Bundle();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.ct_exportconsultfragment, container, false);

        activity = (AppCompatActivity) getActivity();
        SharedPreferences pref = activity.getApplicationContext()
                .getSharedPreferences("MCarManPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        // 수출상담 화면을 webcontainer에 표시
        Fragment webFragment = new WebCommonFragment();
        // The title goes into the same bundle that is then handed to the web fragment, so the
        // child sees this fragment's arguments plus Title.
        arguments.putString("Title", "수출상담");
        webFragment.setArguments(arguments);
        FragmentManager fragmentManager = getChildFragmentManager();
        androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The child fragment manager ties the web fragment to this fragment's lifecycle. replace
        // drops anything already in webcontainer, so recreating the view does not stack copies.
        transaction.replace(R.id.webcontainer, webFragment);
        // commit schedules the transaction rather than running it at once, so the child is not yet
        // attached when onCreateView returns.
        transaction.commit();

        return rootView;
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
