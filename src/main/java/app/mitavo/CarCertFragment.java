/*
 * Shows the member's certificate card and hosts a car list below it. onCreateView binds the views,
 * places MyCarListFragment into listcontainer with the arguments bundle, starts loader on a
 * background thread and shows a progress indicator. loadMemberInfo requests isp_MemberDetail_Q and
 * copies the first returned record into arguments. CarCertHandler reads a result code from
 * msg.arg1 and, on success, fills the card from arguments and stores CertMobileNo in prefs. The
 * cert button opens CertFragment with the same arguments, so it sees whatever loadMemberInfo
 * stored there.
 */
package app.mitavo;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.syvanor.mcarman.R;
import com.syvanor.mcarman.systemmore.MyCarCert;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.json.ViewUtils;
import app.net2.ApiClient;
import app.ui.PrefsStore;
import app.ui.UiUtils;

public class CarCertFragment extends Fragment
{
    public static final int DEFAULT_CODE;

    static
    {
        DEFAULT_CODE = 0;
    }

    /**
     * onCreate replaces this with the bundle from getArguments, so the empty Bundle only covers
     * use before onCreate. The same reference is later handed to the child list and to
     * CertFragment.
     */
    public Bundle arguments = new Bundle();
    public RequestManager imageLoader;

    public ImageView photoView;
    public TextView memberKindView, empNameView, empHandView, calvovioNameView, shopNameView, emailView;
    public Button certButton;

    public Runnable loader;

    public AppCompatActivity activity;

    public PrefsStore prefs = null;

    public final CarCertHandler handler = new CarCertHandler(this);
    /**
     * Holds the fragment through a WeakReference, so a message still queued after the fragment is
     * gone does not keep it reachable. Such a message is ignored once the reference is cleared.
     */
    public static class CarCertHandler extends Handler
    {
        public final WeakReference<CarCertFragment> fragmentRef;

        public CarCertHandler(CarCertFragment fragment)
        {
            fragmentRef = new WeakReference<CarCertFragment>(fragment);
        }


        @Override
        public void handleMessage(Message msg)
        {
            // get the outer instance
            CarCertFragment fragment = fragmentRef.get();
            if (fragment != null)
            {
                // The progress indicator is dismissed for every outcome, before the result code is
                // checked.
                app.ui.UiUtils.dismissProgressDelayed();

                // Below zero means failure, zero means no data, and above zero means loadMemberInfo
                // filled arguments, which are copied into the views here.
                if (msg.arg1 < 0)
                {
                    Toast.makeText(fragment.activity, R.string.DIALOG_MESSAGE_901, Toast.LENGTH_LONG).show();
                }
                else if(msg.arg1 == 0)
                {
                    Toast.makeText(fragment.activity, R.string.DIALOG_MESSAGE_902, Toast.LENGTH_LONG).show();
                }
                else
                {
                    String strImgUrl = fragment.arguments.getString("ImgURL");
                    // A missing ImgURL counts as empty, and matches("") is true only for an empty
                    // string. The photo therefore keeps its current image unless a URL was stored.
                    if(!(strImgUrl == null ? "" : strImgUrl).matches(""))
                    {
                        // Glide shows ic_usercard while loading, and the request is bound to this
                        // fragment through imageLoader.
                        fragment.imageLoader.load(fragment.arguments.getString("ImgURL")).placeholder(R.drawable.ic_usercard).into(fragment.photoView);
                    }

                    fragment.memberKindView.setText(fragment.arguments.getString("AppKindName"));
                    fragment.empNameView.setText(fragment.arguments.getString("RegiName"));
                    fragment.empHandView.setText(fragment.arguments.getString("MobileNo"));
                    // CalvovioName is present whenever this branch runs, since loadMemberInfo stores it
                    // before returning 1. An empty value falls back to City and Area.
                    if(fragment.arguments.getString("CalvovioName").matches(""))
                    {
                        StringBuilder builder = new StringBuilder();
                        // City is appended with the " / " separator, Area is appended to the same
                        // builder, and the result becomes the text.
                        ViewUtils.appendBundleString(fragment.arguments, "City", builder, " / ");
                        fragment.calvovioNameView.setText(ViewUtils.appendBundleValue(fragment.arguments, "Area", builder));
                    }
                    else
                    {
                        fragment.calvovioNameView.setText(fragment.arguments.getString("CalvovioName"));
                    }

                    fragment.shopNameView.setText(fragment.arguments.getString("ShopName"));
                    fragment.emailView.setText(fragment.arguments.getString("EMail"));

                    // Persists CertMobileNo so it outlives this fragment. It is written again on
                    // every successful load.
                    fragment.prefs.setCertMobileNo(fragment.arguments.getString("CertMobileNo"));
                }
            }
        }
    };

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

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The fragment must be created with arguments set. This replaces the default bundle, and
        // onCreateView writes SearchGbn into it, which would fail on null.
        arguments = getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        View v;
        Fragment fragment;
        FragmentTransaction ft;

        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        v = inflater.inflate(R.layout.sm_mycarcertfragment, container, false);
        // The host must be an AppCompatActivity. The cert button later also casts it to MyCarCert.
        activity = (AppCompatActivity) this.getActivity();

        prefs = new PrefsStore(activity.getApplicationContext());
        // Glide.with(this) ties image requests to this fragment's lifecycle, so they stop when the
        // fragment is destroyed.
        imageLoader = Glide.with(this);

        photoView = (ImageView) v.findViewById(R.id.imageview_MyCarCertFragment_Photo);

        memberKindView = (TextView) v.findViewById(R.id.textview_MyCarCertFragment_MemberKind);
        empNameView = (TextView) v.findViewById(R.id.textview_MyCarCertFragment_EmpName);
        empHandView = (TextView) v.findViewById(R.id.textview_MyCarCertFragment_EmpHand);
        calvovioNameView = (TextView) v.findViewById(R.id.textview_MyCarCertFragment_CalvovioName);
        shopNameView = (TextView) v.findViewById(R.id.textview_MyCarCertFragment_ShopName);
        emailView = (TextView) v.findViewById(R.id.textview_MyCarCertFragment_EMail);
        certButton = (Button) v.findViewById(R.id.button_MyCarCertFragment_Cert);

        certButton.setOnClickListener(certClickListener);

        ///////////////////////////////////////////////////////////////
        // After the view is available, then call the fragment.
        ///////////////////////////////////////////////////////////////

        arguments.putString("SearchGbn", "전체");
        fragment = new MyCarListFragment();
        fragment.setArguments(arguments);
        // The child fragment manager ties the list's lifecycle to this fragment rather than to the
        // activity.
        FragmentManager fm = getChildFragmentManager();
        ft = fm.beginTransaction();
        // The list is placed through this fragment's child fragment manager, into the listcontainer view
        // of this fragment's layout.
        ft.replace(R.id.listcontainer, fragment);
        ft.commit();

        ///////////////////////////////////////////////////////////////
        // Loading JSON & Progress Dialog Area
        ///////////////////////////////////////////////////////////////

        loader = new LoadRunnable(this);

        // 스레드와 핸들러로 invoke
        new Thread(null, loader, "viewBaseinfos_Background").start();

        // Progress를 보여준다.
        app.ui.UiUtils.showProgress(activity);

        return v;
    }

    /**
     * Runs the member detail request and copies the first record into arguments. It returns 1 when
     * at least one record came back and 0 for a null or empty array. Each getString call throws
     * JSONException when its key is missing, so a record lacking any of the fifteen fields stops
     * the copy partway, with the earlier keys already stored.
     */
    public static int loadMemberInfo(CarCertFragment fragment) throws JSONException
    {
        JSONArray jsonResult;
        JSONObject jsonObj;
        StringBuilder builder;
        String strService, strSend;
        int intRetCode;

        // 파라미터 값 셋팅
        builder = new StringBuilder();
        // The send string is built from prefs using the "|:|" separator.
        strSend = ViewUtils.appendInfoAndSuffixToString(fragment.prefs, builder, "|:|");

        // isp_MemberDetail_Q 호출
        strService = "isp_MemberDetail_Q";

        // jsonData를 가져온다.
        jsonResult = ApiClient.fetchRssArray(ApiClient.buildMobileUri(fragment.activity, strService, strSend));

        // 가져온 jsonData로 parsing 작업을 하기전에 jsonData가 null인지 아닌지 먼저 determine
        if(jsonResult == null || jsonResult.length() <= 0)
        {
            // 가져온 jsonData가 null일 경우
            intRetCode = 0;
            final AppCompatActivity toastActivity = fragment.activity;
            // The toast is posted through runOnUiThread, so it is shown on the main thread even
            // when this method runs on a worker thread.
            toastActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Toast.makeText(toastActivity, R.string.DIALOG_MESSAGE_902, Toast.LENGTH_LONG).show();
                }
            });
        }
        else
        {
            // 가져온 jsonData가 null이 아닐경우
            jsonObj = jsonResult.getJSONObject(0);

            // Only the first record is read, and any further records are ignored. Some keys are
            // renamed on the way, for example danjiname is stored as CalvovioName and appverand as
            // AppVer.
            fragment.arguments.putString("ImgURL", jsonObj.getString("imgurl"));
            fragment.arguments.putString("RegiName", jsonObj.getString("reginame"));
            fragment.arguments.putString("MobileNo", jsonObj.getString("mobileno"));
            fragment.arguments.putString("City", jsonObj.getString("city"));
            fragment.arguments.putString("Area", jsonObj.getString("area"));
            fragment.arguments.putString("CalvovioName", jsonObj.getString("danjiname"));
            fragment.arguments.putString("ShopNo", jsonObj.getString("shopno"));
            fragment.arguments.putString("ShopName", jsonObj.getString("shopname"));
            fragment.arguments.putString("EMail", jsonObj.getString("email"));
            fragment.arguments.putString("AppKindName", jsonObj.getString("appkindname"));
            fragment.arguments.putString("NickName", jsonObj.getString("nickname"));
            fragment.arguments.putString("CacaoID", jsonObj.getString("cacaoid"));
            fragment.arguments.putString("EmpDesc", jsonObj.getString("empdesc"));
            fragment.arguments.putString("CertMobileNo", jsonObj.getString("certmobileno"));
            fragment.arguments.putString("AppVer", jsonObj.getString("appverand"));

            // 1 signals success whatever the array length; for example, 3 records still return 1.
            intRetCode = 1;
        }
        return intRetCode;
    }


    /**
     * Opens CertFragment with this fragment's arguments, including the member details from
     * loadMemberInfo. It is added to the back stack so back returns here.
     */
    public View.OnClickListener certClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
        	Fragment fragment;
            FragmentTransaction ft;
            FragmentManager fm;

            // Only a click on certButton opens CertFragment.
            if (v.getId() == certButton.getId())
            {
                //Step 1: Fragment 생성
                fragment = new CertFragment();

                //Step 2: Bundle에 데이터를 담는다.
                fragment.setArguments(arguments);

                //Step 3: Fragment Manager를 얻어온다.
                fm = ((MyCarCert)activity).getSupportFragmentManager();

                //Step 4: Transaction을 시작
                ft = ViewUtils.createAnimatedTransaction(fm, R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);

                //Step 5: Fragment를 replace 한다. (제 1인자: Activity의 layout 위치, 제 2인자: Fragment)
                ft.replace(R.id.container, fragment);

                //Step 6: BackStack에 추가
                //-. 이렇게 BackStack에 추가를 해야 뒤로 가기 버튼을 클릭했을때, 기존의 Fragment가 출력이 된다.
                ft.addToBackStack(null);

                //Step 7: Transaction을 완료
                ft.commit();
            }
        }
    };
}
