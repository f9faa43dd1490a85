/*
 * Lets the user pick a membership type or view its benefits. The two image buttons each write one
 * of two AppKind labels into the argument bundle and replace this screen with
 * MemberRegisterFragment through the Login host. The two text buttons start the MemberBenefit
 * activity through openBenefit, each with its own title, and leave the bundle and this screen as
 * they are.
 */
package app.member.register;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.member.Login;
import com.syvanor.mcarman.member.MemberBenefit;

import app.ui.UiUtils;

import androidx.appcompat.app.AppCompatActivity;

public class MemberSelectFragment extends Fragment {

    public AppCompatActivity activity;

    public Toolbar toolbar;
    /**
     * Replaced by getArguments() in onCreate, so the AppKind written here goes into the caller's
     * bundle.
     */
    public Bundle args = new Bundle();

    public ImageButton personImageButton, dealerImageButton;
    public Button personButton, dealerButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.mn_memberselectfragment, container, false);

        activity = (AppCompatActivity) getActivity();
        toolbar = activity.findViewById(R.id.toolbar);

        SharedPreferences prefs = activity.getApplicationContext().getSharedPreferences("MCarManPref", activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        personImageButton = view.findViewById(R.id.imagebutton_MemberSelectFragment_Person);
        dealerImageButton = view.findViewById(R.id.imagebutton_MemberSelectFragment_Dealer);
        personButton = view.findViewById(R.id.button_MemberSelectFragment_Person);
        dealerButton = view.findViewById(R.id.button_MemberSelectFragment_Dealer);

        personImageButton.setOnClickListener(clickListener);
        dealerImageButton.setOnClickListener(clickListener);
        personButton.setOnClickListener(clickListener);
        dealerButton.setOnClickListener(clickListener);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        args = getArguments();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        // SubTitle must already be in the arguments; this fragment never sets it.
        toolbar.setTitle(args.getString("SubTitle"));

        super.onResume();
    }

    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Stays null on the benefit and unmatched branches, which return before it is used.
            Fragment pf = null;

            // The image buttons choose the membership type; the text buttons only show benefits.
            if (view.getId() == personImageButton.getId()) {
                args.putString("AppKind", "일반회원");
                pf = new MemberRegisterFragment();
            } else if (view.getId() == dealerImageButton.getId()) {
                args.putString("AppKind", "딜러회원");
                pf = new MemberRegisterFragment();
            } else if (view.getId() == personButton.getId()) {
                // The benefit buttons return early, so AppKind is not changed and no fragment swap
                // happens.
                openBenefit(MemberSelectFragment.this, "개인회원 혜택");
                return;
            } else if (view.getId() == dealerButton.getId()) {
                openBenefit(MemberSelectFragment.this, "딜러회원 혜택");
                return;
            } else {
                return;
            }

            // The register fragment gets the same bundle object, so the keys set here and earlier
            // carry over.
            pf.setArguments(args);

            ((Login)activity).replaceFragment(pf);
        }
    };

    /**
     * Builds a fresh bundle from the menu entries of owner.args, so setting SubTitle and Title for
     * the benefit screen leaves args untouched.
     */
    public static void openBenefit(MemberSelectFragment owner, String title) {
        Bundle bundle = new Bundle();
        UiUtils.copyMenuArgs(bundle, owner.args);
        bundle.putString("SubTitle", "회원혜택보기");
        bundle.putString("Title", title);

        android.content.Intent intent = new android.content.Intent(owner.activity, MemberBenefit.class);
        intent.putExtras(bundle);
        // If a MemberBenefit activity is already in the task, the activities above it are cleared
        // and it is reused instead of stacking a new one.
        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
        owner.startActivity(intent);
    }
}
