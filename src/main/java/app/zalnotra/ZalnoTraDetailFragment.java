/*
 * Fragment that takes its arguments in onCreate, then in onCreateView inflates the detail layout,
 * records the host activity and opens the preference store before branching on the stored member
 * kind and on the KBGiftYN and MenuSeq arguments.
 */
package app.zalnotra;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.syvanor.mcarman.R;

import app.ui.PrefsStore;

public class ZalnoTraDetailFragment extends Fragment {
	
	public Bundle							args					= new Bundle();			// Activity Data
	/**
	 * Static, so it is shared by every instance and outlives any single fragment; onDetach clears
	 * it.
	 */
	public static AppCompatActivity	activity;						// 부모 액티비티
	
	public PrefsStore					session							= null;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* get arguments */
        args	= getArguments();
    }
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    inflater.inflate(R.layout.gs_giftshopdetailfragment, container, false);
	    
	    // 부모 액티비티 매핑
	    activity			= (AppCompatActivity) getActivity();
	    
	    session = new PrefsStore(activity.getApplicationContext());
	    
	    // Toolbar
        Toolbar toolbar			= (Toolbar) activity.findViewById(R.id.toolbar);
        
        // 어느 경우든 화면을 만들지 못하고 예외가 발생한다
        if (session.getMemberKind().matches("00001000") || session.getMemberKind().matches("00002000")) {
        	
        	if (args.getString("KBGiftYN").matches("Y") && args.getString("MenuSeq").matches("1044")) {
        		
        		throw new NullPointerException();
        	}
        	else {
        		
        		throw new NullPointerException();
        	}
        }
        else {
        	
        	throw new NullPointerException();
        }
	}
	
    
    
    /* ******************************************************************************** */
    /* Program Run																			*/
    /* ******************************************************************************** */
	@Override
	public void onResume() {
		
		super.onResume();
		
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		// Clearing the static reference keeps the class from holding the detached activity.
		activity = null;
	}
	

}
