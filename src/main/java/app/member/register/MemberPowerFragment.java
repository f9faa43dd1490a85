/*
 * Collects a branch and an affiliate for a power-dealer application and submits them. The branch
 * and affiliate buttons start SingleList for a result with request codes 1 and 2, and the third
 * list button opens KBSearchList with code 3. onActivityResult writes each picked number and title
 * into the argument bundle and onto the buttons. Confirm checks that both numbers are set, then
 * PowerRequestThread sends JSON built from the bundle with responseCallback. That callback stores
 * errcode and errmsg and posts to the main looper; on "0" inside a Login host it swaps in
 * StatePageFragment. Cancel clears the Login back stack or finishes any other host.
 */
package app.member.register;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.common.KBSearchList;
import com.syvanor.mcarman.common.SingleList;
import com.syvanor.mcarman.member.Login;

import app.mitavo.StatePageFragment;
import app.json.ViewUtils;
import app.net2.ApiClient;
import app.ui.UiUtils;

import androidx.appcompat.app.AppCompatActivity;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class MemberPowerFragment extends Fragment {

    public AppCompatActivity activity;

    public Toolbar toolbar;
    /**
     * Replaced by getArguments() in onCreate before the views exist, so the pickers, the request
     * thread and the callback all share the caller's bundle.
     */
    public Bundle args = new Bundle();

    public Button jijumButton, jehyuButton, kbButton, confirmButton, cancelButton;

    public ApiClient api = ApiClient.instance;
    /**
     * All view updates from responseCallback go through this main-looper handler.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.mn_memberpowerfragment, container, false);

        activity = (AppCompatActivity) getActivity();
        toolbar = activity.findViewById(R.id.toolbar);

        // The branch button is looked up through ViewUtils with the app's private preferences
        // rather than a plain findViewById.
        jijumButton = (Button) ViewUtils.findViewWithPrefs(activity, "MCarManPref", android.content.Context.MODE_PRIVATE, view, R.id.button_MemberPowerFragment_Jijum);
        jehyuButton = view.findViewById(R.id.button_MemberPowerFragment_Jehyu);
        kbButton = view.findViewById(R.id.button_MemberPowerFragment_KB);
        confirmButton = view.findViewById(R.id.button_MemberPowerFragment_Confirm);
        cancelButton = view.findViewById(R.id.button_MemberPowerFragment_Cancel);

        // The confirm button is coloured from MenuColorText in the bundle.
        ViewUtils.setButtonBackgroundFromBundle(args, "MenuColorText", confirmButton);

        jijumButton.setOnClickListener(menuClickListener);
        jehyuButton.setOnClickListener(menuClickListener);
        kbButton.setOnClickListener(menuClickListener);
        confirmButton.setOnClickListener(menuClickListener);
        cancelButton.setOnClickListener(menuClickListener);

        // Press feedback is attached only to the confirm and cancel buttons.
        confirmButton.setOnTouchListener(UiUtils.pressFeedbackListener);
        cancelButton.setOnTouchListener(UiUtils.pressFeedbackListener);

        return view;
    }

    public View.OnClickListener menuClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // One listener serves all five buttons and dispatches on view id; an unmatched id does
            // nothing.
            if (v.getId() == jijumButton.getId()) {
                Intent intent;
                Bundle bundle = new Bundle();

                // The menu entries are copied first, then MenuTitle and the four list parameters
                // are set for the picker; Param1 selects the branch list.
                UiUtils.copyMenuArgs(bundle, args);
                bundle.putString("MenuTitle", "지점조회");
                bundle.putString("MenuColor", args.getString("MenuColor"));
                bundle.putString("WorkType", "single");
                bundle.putString("Param1", "jijum");
                bundle.putString("Param2", "");
                bundle.putString("Param3", "");
                bundle.putString("Param4", "");

                intent = new Intent(getActivity(), SingleList.class);
                intent.putExtras(bundle);

                // Request code 1 makes onActivityResult store the pick as the branch.
                startActivityForResult(intent, 1);

            } else if (v.getId() == jehyuButton.getId()) {

                int resId = 0;

                // An affiliate can be picked only after a branch, because the branch number is
                // passed as Param3 to the affiliate list.
                if (args.getString("JijumNo").matches("")) {
                    resId = R.string.DIALOG_MESSAGE_433;

                    UiUtils.showAlertDialogRes(resId, args.getString("SubTitle"), activity, args.getString("MenuColor"));
                } else {
                    Intent intent;
                    Bundle bundle = new Bundle();

                    UiUtils.copyMenuArgs(bundle, args);
                    bundle.putString("MenuTitle", "제휴점조회");
                    bundle.putString("MenuColor", args.getString("MenuColor"));

                    bundle.putString("WorkType", "single");
                    bundle.putString("Param1", "jehyu");
                    bundle.putString("Param2", "");
                    bundle.putString("Param3", args.getString("JijumNo"));
                    bundle.putString("Param4", "");

                    intent = new Intent(getActivity(), SingleList.class);
                    intent.putExtras(bundle);

                    // Request code 2 makes onActivityResult store the pick as the affiliate.
                    startActivityForResult(intent, 2);
                }

            } else if (v.getId() == kbButton.getId()) {
                Intent intent;
                Bundle bundle = new Bundle();

                UiUtils.copyMenuArgs(bundle, args);
                bundle.putString("MenuTitle", "KB캐피탈 제휴점 연락처");

                intent = new Intent(getActivity(), KBSearchList.class);
                intent.putExtras(bundle);

                // onActivityResult ignores the result for request code 3.
                startActivityForResult(intent, 3);

            } else if (v.getId() == confirmButton.getId()) {
                int resId = 0;

                // The branch is checked before the affiliate. With both empty, only message 434
                // appears; with only the affiliate missing, message 435 appears.
                if (args.getString("JijumNo").matches("")) {
                    resId = R.string.DIALOG_MESSAGE_434;
                    UiUtils.showAlertDialogRes(resId, args.getString("SubTitle"), activity, args.getString("MenuColor"));
                } else if (args.getString("JehyuNo").matches("")) {
                    resId = R.string.DIALOG_MESSAGE_435;
                    UiUtils.showAlertDialogRes(resId, args.getString("SubTitle"), activity, args.getString("MenuColor"));
                } else {

                    // The thread reads the bundle, including JijumNo and MobileIdx, and returns at
                    // once; the outcome arrives in responseCallback.
                    new PowerRequestThread(MemberPowerFragment.this).start();

                }
            } else if (v.getId() == cancelButton.getId()) {
                // In a Login host, cancel pops the fragment stack; any other host is closed.
                if (activity instanceof Login) {
                    ((Login)activity).clearBackStack();
                } else {
                    activity.finish();
                }
            }
        }
    };

    /**
     * Unlike a search response, this parses only the error code and message and no result array.
     */
    public final Callback responseCallback = new Callback() {
        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // The whole body is read once before parsing.
            String string = response.body().string();

            try {
                JSONObject json = new JSONObject(string);

                String errCode = json.getString("errcode");
                args.putString("ErrCode", errCode == null ? "" : errCode);
                String errMsg = json.getString("errmsg");
                args.putString("ErrMsg", errMsg == null ? "" : errMsg);
            } catch (JSONException e) {
                // Malformed JSON is handled like a network error.
                ApiClient.putNetworkError(args);
            }

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // ErrCode "0" is success, a positive code shows ErrMsg, and anything else
                    // shows message 901. For example, "7" shows the server text, and "-2" shows
                    // 901.
                    String errCode = args.getString("ErrCode");
                    if (errCode == null) {
                        errCode = "";
                    }

                    if (errCode.equals("0")) {
                        // A success outside a Login host changes nothing on screen.
                        if (activity instanceof Login) {
                            Fragment sp = new StatePageFragment();
                            sp.setArguments(args);

                            ((Login)activity).replaceFragment(sp);
                        }

                    } else if (Integer.valueOf(errCode) > 0) {
                        UiUtils.showAlertDialog(args.getString("ErrMsg"), args.getString("SubTitle"), activity, args.getString("MenuColor"));
                    } else {
                        UiUtils.showAlertDialogRes(R.string.DIALOG_MESSAGE_901, args.getString("SubTitle"), activity, args.getString("MenuColor"));
                    }
                }
            });
        }

        @Override
        public void onFailure(Call call, IOException e) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A transport failure shows a network message tagged MemberPowerRequest and
                    // leaves the bundle as it was.
                    UiUtils.showAlert(ApiClient.networkErrorMessage("MemberPowerRequest"), activity);
                }
            });
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A cancelled picker leaves the bundle and the buttons unchanged.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
        case 1:
            // 지점조회
            Bundle bundle1 = intent.getExtras();
            // The picker returns the number in Value and the display name in Title.
            args.putString("JijumNo", bundle1.getString("Value"));
            args.putString("JijumName", bundle1.getString("Title"));

            jijumButton.setText(args.getString("JijumName"));
            // Choosing a branch clears the affiliate, because that affiliate came from a list
            // built with the previous branch number; confirm then requires a new affiliate.
            args.putString("JehyuNo", "");
            args.putString("JehyuName", "");
            jehyuButton.setText(args.getString("JehyuName"));
            return;
        case 2:
            // 제휴점조회
            Bundle bundle2 = intent.getExtras();
            args.putString("JehyuNo", bundle2.getString("Value"));
            args.putString("JehyuName", bundle2.getString("Title"));

            // Only the affiliate changes; the branch stays as it was.
            jehyuButton.setText(args.getString("JehyuName"));
            return;
        // Request code 3 needs no follow-up.
        case 3:
            return;
        default:
            return;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires arguments. Both numbers start empty, so confirm refuses until both pickers have
        // returned a value.
        args = getArguments();

        args.putString("SubTitle", "파워딜러신청");
        args.putString("JijumNo", "");
        args.putString("JehyuNo", "");
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        // The toolbar title is reset on every resume, because other screens share the activity
        // toolbar.
        toolbar.setTitle(args.getString("SubTitle"));

        super.onResume();
    }
}
