/*
 * Hosts a WebCommonFragment in the webcontainer of the board layout and passes it this fragment's
 * arguments. Unlike PopupFragment, it shows no contact card and does not reload the page on
 * resume.
 */
package app.board.photo;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.syvanor.mcarman.R;

import app.ui.WebCommonFragment;

public class WebBoardFragment extends Fragment
{
    public androidx.appcompat.app.AppCompatActivity activity;
    public Bundle arguments = new Bundle();
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.wb_dealerboardfragment, container, false);

        activity = (androidx.appcompat.app.AppCompatActivity) getActivity();
        activity.getApplicationContext().getSharedPreferences("MCarManPref", Context.MODE_PRIVATE).edit();

        // The web fragment receives the Bundle that onCreate took from getArguments, because
        // onCreate runs before onCreateView.
        Fragment commonFragment = new WebCommonFragment();
        commonFragment.setArguments(arguments);
        {
        	androidx.fragment.app.FragmentManager fragmentManager = activity.getSupportFragmentManager();
        	androidx.fragment.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.webcontainer, commonFragment);
            fragmentTransaction.commit();
        }
        return view;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // getArguments returns null when no arguments were set, and that null is then what the web
        // fragment receives.
        arguments = getArguments();
    }
    
    @Override
    public void onDetach()
    {
        super.onDetach();
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
    }
}
