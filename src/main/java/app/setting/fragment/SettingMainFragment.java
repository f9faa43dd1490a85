/*
 * Shows and edits the signed-in member's settings, and uploads a new profile photo. onCreateView
 * starts a background load of the member details while a progress indicator shows; SettingHandler
 * then fills the views from the shared args bundle, or shows an error message. Edit buttons open
 * child fragments through the hosting SettingMain, each given args. The photo path runs from a
 * permission check to the PhotoMain picker, then onActivityResult, then a file upload through
 * ApiClient. It ends in PhotoUploadTask, which registers the file name with the server and clears
 * local camera files.
 */
package app.setting.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.common.RoundedImageView;
import com.syvanor.mcarman.common.WebCommon;
import com.syvanor.mcarman.photo.PhotoMain;
import com.syvanor.mcarman.setting.SettingMain;

import app.json.ViewUtils;
import app.net2.ApiClient;
import app.ui.TaggedConfirmDialog;
import app.ui.PrefsStore;
import app.ui.UiUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingMainFragment extends Fragment {
    
	/**
	 * Created in onCreateView. It backs the two checkboxes and the fax number, and supplies the
	 * identity values sent by loadMemberDetail and PhotoUploadTask.
	 */
	public PrefsStore prefs = null;
	public AppCompatActivity activity;
	public Toolbar toolbar;
	
	//Views
	public FrameLayout titleLayout, shopNameLayout, nickNameLayout, cacaoIdLayout, faxNoLayout, moveAmtLayout;
	public LinearLayout titleLinearLayout;
	public RoundedImageView photoView;
	public ImageView photoBackground;
	public ImageButton cameraButton;
	public TextView memberKindText, regiNameText, mobileNoText, empDescText, shopNameText, emailText, nickNameText, cacaoIdText, faxNoText, currentVersionText, newVersionText;
    public Button shopNameButton, emailButton, nickNameButton, cacaoIdButton, moveAmtButton, passwordButton, faxNoButton, mainMenuButton, agreementButton, newVersionButton;
    public CheckBox autoLoginCheckBox, pushCheckBox;
    
    /**
     * Started on its own thread in onCreateView to load the base member info.
     */
    public Runnable baseInfoLoader;
    /**
     * Used both as the handler's starting progress state and as the confirm dialog's index, which
     * menuOrderCallback matches with case 0.
     */
    public static final int initialIndex = 0;
    
    //공용  Arguments
    public Bundle args = new Bundle();

    /**
     * Messages sent here are handled on the looper of the thread that builds the fragment, so view
     * updates in handleMessage happen there.
     */
    public final SettingHandler handler = new SettingHandler(this);
    /**
     * Holds the fragment through a WeakReference, so a pending message does not keep a destroyed
     * fragment alive; once it has been collected the message is ignored.
     */
    public static class SettingHandler extends Handler {

        public final WeakReference<SettingMainFragment> fragmentRef;

        public SettingHandler(SettingMainFragment fragment) {
            this.fragmentRef = new WeakReference<SettingMainFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {

            // Read once per message, so the fragment cannot vanish between the null check and its
            // use below.
            final SettingMainFragment ref = fragmentRef.get();

            if (ref != null) {

                int progressState = initialIndex;

                // Runs for every outcome, which closes the progress indicator opened at the end of
                // onCreateView.
                UiUtils.dismissProgressDelayed();

                // arg1 encodes the load result: below zero shows message 901, zero means no member
                // data (message 902), and any positive value means args now holds the fields read
                // below.
                if (msg.arg1 < 0) {
                    Toast.makeText(ref.activity, R.string.DIALOG_MESSAGE_901, Toast.LENGTH_LONG).show();
                } else if (msg.arg1 == 0) {
                    Toast.makeText(ref.activity, R.string.DIALOG_MESSAGE_902, Toast.LENGTH_LONG).show();
                } else {

                    // These keys are the ones loadMemberDetail copies from the first response row.
                    ref.memberKindText.setText(ref.args.getString("AppKindName"));
                    ref.regiNameText.setText(ref.args.getString("RegiName"));
                    ref.mobileNoText.setText(ref.args.getString("MobileNo"));
                    ref.empDescText.setText(ref.args.getString("EmpDesc"));

                    // A plain Handler binds to the current thread's looper; ImageLayoutRunnable
                    // runs 200 ms after the text fields are filled.
                    Handler uiProperSetHandler = new Handler();
                    uiProperSetHandler.postDelayed(new ImageLayoutRunnable(ref), 200);


                    // An empty CalvovioName puts City and Area on the first line, separated by " / ",
                    // with ShopName below. Otherwise CalvovioName is the first line and ShopName
                    // follows.
                    if (ref.args.getString("CalvovioName").matches("")) {
                        StringBuilder builder = new StringBuilder();
                        ViewUtils.appendBundleString(ref.args, "City", builder, " / ");
                        ViewUtils.appendBundleString(ref.args, "Area", builder, "\n");
                        ref.shopNameText.setText(ViewUtils.appendBundleValue(ref.args, "ShopName", builder));
                    } else {
                        StringBuilder builder = new StringBuilder();
                        ViewUtils.appendBundleString(ref.args, "CalvovioName", builder, "\n");
                        ref.shopNameText.setText(ViewUtils.appendBundleValue(ref.args, "ShopName", builder));
                    }

                    ref.emailText.setText(ref.args.getString("EMail"));
                    ref.nickNameText.setText(ref.args.getString("NickName"));
                    ref.cacaoIdText.setText(ref.args.getString("CacaoID"));
                    // The installed version comes from the app_ver string resource and is always
                    // shown with a "Ver " prefix.
                    ref.currentVersionText.setText(ViewUtils.newStringBuilder("Ver ").append(ref.getResources().getString(R.string.app_ver)).toString());

                    String appVer = ref.getResources().getString(R.string.app_ver);

                    // String.matches treats appVer as a regular expression that must match the
                    // whole server AppVer; on a match a fixed up-to-date message is shown,
                    // otherwise the server version is shown with the "Ver " prefix.
                    if (ref.args.getString("AppVer").matches(appVer)) {
                        ref.newVersionText.setText("현재 최신버전이 설치되어 있습니다.");
                    } else {
                        ref.newVersionText.setText(ViewUtils.appendBundleValue(ref.args, "AppVer", ViewUtils.newStringBuilder("Ver ")));
                    }


                    // For this one fixed member-kind label the shop, nickname, KakaoTalk ID, move
                    // amount and fax rows are hidden; every other kind keeps them visible.
                    if (ref.args.getString("AppKindName").matches("일반회원")) {
                        ref.shopNameLayout.setVisibility(View.GONE);
                        ref.nickNameLayout.setVisibility(View.GONE);
                        ref.cacaoIdLayout.setVisibility(View.GONE);
                        ref.moveAmtLayout.setVisibility(View.GONE);
                        ref.faxNoLayout.setVisibility(View.GONE);
                    }
               }

             }
         }
    }
    
    /********************************* Activity View Field Start *********************************/
    
    public View.OnClickListener clickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View view) {

            // One listener serves every clickable view, and the branch is chosen by comparing view
            // ids. The photo view and the camera button share the photo path.
            if(view.getId() == cameraButton.getId() || view.getId() == photoView.getId()) {

                // From API 33 image reads need READ_MEDIA_IMAGES instead of READ_EXTERNAL_STORAGE.
                // The checks and the request list differ only in that first permission.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

                    if (ContextCompat.checkSelfPermission(activity, "android.permission.READ_MEDIA_IMAGES") == PackageManager.PERMISSION_DENIED ||
                            ContextCompat.checkSelfPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_DENIED ||
                            ContextCompat.checkSelfPermission(activity, "android.permission.CAMERA") == PackageManager.PERMISSION_DENIED) {
                        // We don't have permission so prompt the user
                        ActivityCompat.requestPermissions(
                                activity,
                                new String[] {"android.permission.READ_MEDIA_IMAGES", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA"},
                                200
                        );
                        // Returning here leaves the picker to onRequestPermissionsResult, which
                        // uses the same request code 200.
                        return;
                    }
                } else {

                    if (ContextCompat.checkSelfPermission(activity, "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_DENIED ||
                            ContextCompat.checkSelfPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_DENIED ||
                            ContextCompat.checkSelfPermission(activity, "android.permission.CAMERA") == PackageManager.PERMISSION_DENIED) {
                        // We don't have permission so prompt the user
                        ActivityCompat.requestPermissions(
                                activity,
                                new String[] {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA"},
                                200
                        );
                        return;
                    }
                }

                //photo picker 오픈
                openPhotoPicker();
            }
            else if(view.getId() == empDescText.getId()){
                // Each edit branch hands the same args bundle, with the loaded member details, to
                // the child fragment, and SettingMain swaps it in.
                Fragment empDescRegiFragment = new EmpDescRegiFragment();
                empDescRegiFragment.setArguments(args);
                ((SettingMain)activity).replaceFragment(empDescRegiFragment);

            }else if(view.getId() == shopNameButton.getId()){
                // ShopName is overwritten from prefs before the shop fragment opens, so it starts
                // from the stored value rather than the one loaded from the server.
                args.putString("ShopName", prefs.getShopName());

                Fragment shopRegiFragment = new ShopRegiFragment();
                shopRegiFragment.setArguments(args);
                ((SettingMain)activity).replaceFragment(shopRegiFragment);

            }else if(view.getId() == emailButton.getId()){
                Fragment emailRegiFragment = new EmailRegiFragment();
                emailRegiFragment.setArguments(args);
                ((SettingMain)activity).replaceFragment(emailRegiFragment);

            }else if(view.getId() == nickNameButton.getId()){
                Fragment nickNameRegiFragment = new NicknameRegiFragment();
                nickNameRegiFragment.setArguments(args);
                ((SettingMain)activity).replaceFragment(nickNameRegiFragment);

            }else if(view.getId() == moveAmtButton.getId()){
                Fragment moveAmtRegiFragment = new MoveAmtRegiFragment();
                moveAmtRegiFragment.setArguments(args);
                ((SettingMain)activity).replaceFragment(moveAmtRegiFragment);

            }else if(view.getId() == cacaoIdButton.getId()){
                Fragment cacaoIdRegiFragment = new CacaoIdRegiFragment();
                cacaoIdRegiFragment.setArguments(args);
                ((SettingMain)activity).replaceFragment(cacaoIdRegiFragment);

            }else if(view.getId() == passwordButton.getId()){
                Fragment pwdChangeFagment = new PasswordChangeFragment();
                pwdChangeFagment.setArguments(args);
                ((SettingMain)activity).replaceFragment(pwdChangeFagment);

            }else if(view.getId() == autoLoginCheckBox.getId()){
                // A CheckBox toggles before its click listener runs, so isChecked already reflects
                // the new state to be saved as "Y" or "N".
                if(autoLoginCheckBox.isChecked()){
                    prefs.editor.putString("autologin", "Y");
                }else{
                    prefs.editor.putString("autologin", "N");
                }
                // commit writes synchronously, so the stored flag is in place before the click
                // returns.
                prefs.editor.commit();

            }else if(view.getId() == pushCheckBox.getId()){
                if(pushCheckBox.isChecked()){
                    prefs.editor.putString("pushyn", "Y");
                }else{
                    prefs.editor.putString("pushyn", "N");
                }
                prefs.editor.commit();

            }else if(view.getId() == faxNoButton.getId()){
                Fragment faxNoRegiFragment = new FaxNoRegiFragment();
                faxNoRegiFragment.setArguments(args);
                ((SettingMain)activity).replaceFragment(faxNoRegiFragment);

            }else if(view.getId() == mainMenuButton.getId()){

            	// Tagged with initialIndex so the callback's index 0 branch handles this dialog's
            	// answer.
            	TaggedConfirmDialog optionDialog = new TaggedConfirmDialog( activity, "메인메뉴의 순서를 초기화합니다.", args.getString("MenuTitle"), args.getString("MenuColor"), initialIndex );
            	optionDialog.callback = menuOrderCallback;	
            	
            }else if(view.getId() == agreementButton.getId()){

                // The web page bundle is built by ViewUtils.mergeBundlesAndPut from args plus
                // fixed MenuTitle and Title values.
                Intent intent = new Intent(activity, WebCommon.class);

                Bundle bundle = new Bundle();
            	ViewUtils.mergeBundlesAndPut(bundle, args, "MenuTitle", "개인정보처리방침", "Title", "개인정보처리방침");
            	intent.putExtras(bundle);
                startActivity(intent);

            }else if(view.getId() == newVersionButton.getId()){

                // Opens the app store listing through an ACTION_VIEW intent on a market URI.
                Uri uri = Uri.parse("market://details?id=com.example.app");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);

            }
        }
    };
    
    /********************************* Activity View Field End *********************************/
    
    /********************************* Activity Option Dialog Start *********************************/
    
    public TaggedConfirmDialog.ConfirmCallback menuOrderCallback = new TaggedConfirmDialog.ConfirmCallback() {
    	
    	@Override
    	public void onResult( Boolean Flag, int index ) {
    		
    		// Only index 0, the menu-reset dialog, is handled. A confirmed answer stores
    		// clearmenuorder "Y", and a declined one changes nothing.
    		switch( index ) {
    		
    			case 0:
    				
    				if ( Flag ) {
    					
    					prefs.editor.putString("clearmenuorder", "Y");
    		            prefs.editor.commit();
    		            
    				}
    				
    				break;
    		}		
    	}
    	
    	@Override
		public void onClose() {}		
	};
    
    /********************************* Activity Option Dialog End *********************************/
    
	public final okhttp3.Callback uploadListener = new okhttp3.Callback() {

		// Runs on OkHttp's background thread, so the whole body is read here and stored in args as
		// ErrCode before any UI work.
		@Override
		public void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {
			//Backgorund Thread
			args.putString("ErrCode", response.body().string());

			// View and dialog work must run on the main thread, so the result is checked inside a
			// Runnable posted to uiHandler.
			uiHandler.post(new Runnable() {

				@Override
				public void run() {

					// The upload counts as successful only when the body is exactly "0"; then
					// PhotoUploadTask registers the file name with the server.
					if( args.getString("ErrCode").matches("0")){
						new PhotoUploadTask().execute(new String[0]);
					} else{
                        UiUtils.showAlert("사진전송중 에러가 발생하였습니다.", activity);
					}
				}
			});
		}

		// The failure path posts a network error alert for "PhotoSend" to the main looper.
		@Override
		public void onFailure(okhttp3.Call call, IOException exception) {

			uiHandler.post(new Runnable() {

				@Override
				public void run() {
					UiUtils.showAlert( ApiClient.networkErrorMessage("PhotoSend"), activity);
				}

			});			
		}
	};
	
	/**
	 * Bound to the main looper, so background callbacks in this fragment post their UI work here.
	 */
	public Handler uiHandler = new Handler(Looper.getMainLooper());
	/**
	 * Shared ApiClient instance that performs the multipart photo upload in uploadPhoto.
	 */
	public ApiClient api = ApiClient.instance;
	
    /**
     * Binds every view field and listener, then initialises the checkboxes and fax number from
     * prefs. It starts the member-detail load last, so the handler's later updates find every
     * field set.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.se_settingmainfragment, container, false);

        // The hosting activity is kept as an AppCompatActivity; click branches later cast it to
        // SettingMain to replace fragments.
        activity = (AppCompatActivity) getActivity();
        toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        
        //preference 초기화
        prefs = new PrefsStore(activity.getApplicationContext());

        titleLayout = (FrameLayout) rootView.findViewById(R.id.framelayout_SettingMainFragment_Title);
        titleLinearLayout = (LinearLayout) rootView.findViewById(R.id.linearlayout_SettingMainFragment_Title);

        photoView = (RoundedImageView) rootView.findViewById(R.id.roundedimageview_SettingMainFragment_Photo);

        photoBackground = (ImageView) rootView.findViewById(R.id.imageview_SettingMainFragment_Photo);

        cameraButton = (ImageButton) rootView.findViewById(R.id.imagebutton_SettingMainFragment_Camera);

        memberKindText = (TextView) rootView.findViewById(R.id.textview_SettingMainFragment_MemberKind);
        regiNameText = (TextView) rootView.findViewById(R.id.textview_SettingMainFragment_RegiName);
        mobileNoText = (TextView) rootView.findViewById(R.id.textview_SettingMainFragment_MobileNo);
        empDescText = (TextView) rootView.findViewById(R.id.textview_SettingMainFragment_EmpDesc);

        // These three views share clickListener; the photo view and the camera button both lead to
        // the photo picker path.
        photoView.setOnClickListener(clickListener);
        cameraButton.setOnClickListener(clickListener);
        empDescText.setOnClickListener(clickListener);

        shopNameButton = (Button) rootView.findViewById(R.id.button_SettingMainFragment_ShopName);
        emailButton = (Button) rootView.findViewById(R.id.button_SettingMainFragment_EMail);
        nickNameButton = (Button) rootView.findViewById(R.id.button_SettingMainFragment_NickName);
        cacaoIdButton = (Button) rootView.findViewById(R.id.button_SettingMainFragment_CacaoID);
        moveAmtButton = (Button) rootView.findViewById(R.id.button_SettingMainFragment_MoveAmt);
        passwordButton= (Button) rootView.findViewById(R.id.button_SettingMainFragment_Password);

        autoLoginCheckBox= (CheckBox) rootView.findViewById(R.id.checkbox_SettingMainFragment_AutoLogin);
        pushCheckBox= (CheckBox) rootView.findViewById(R.id.checkbox_SettingMainFragment_PushYN);

        faxNoButton = (Button) rootView.findViewById(R.id.button_SettingMainFragment_FaxNo);
        mainMenuButton = (Button) rootView.findViewById(R.id.button_SettingMainFragment_MainMenu);
        agreementButton = (Button) rootView.findViewById(R.id.button_SettingMainFragment_AgreementPerson);
        newVersionButton = (Button) rootView.findViewById(R.id.button_SettingMainFragment_NewVersion);

        shopNameText = (TextView) rootView.findViewById(R.id.textview_SettingMainFragment_SetShopName);
        emailText = (TextView) rootView.findViewById(R.id.textview_SettingMainFragment_SetEMail);
        nickNameText = (TextView) rootView.findViewById(R.id.textview_SettingMainFragment_SetNickName);
        cacaoIdText = (TextView) rootView.findViewById(R.id.textview_SettingMainFragment_SetCacaoID);
        faxNoText = (TextView) rootView.findViewById(R.id.textview_SettingMainFragment_SetFaxNo);
        currentVersionText = (TextView) rootView.findViewById(R.id.textview_SettingMainFragment_CurrVersion);
        newVersionText = (TextView) rootView.findViewById(R.id.textview_SettingMainFragment_NewVersion);

        shopNameButton.setOnClickListener(clickListener);
        emailButton.setOnClickListener(clickListener);
        nickNameButton.setOnClickListener(clickListener);
        cacaoIdButton.setOnClickListener(clickListener);
        moveAmtButton.setOnClickListener(clickListener);
        passwordButton.setOnClickListener(clickListener);

        autoLoginCheckBox.setOnClickListener(clickListener);
        pushCheckBox.setOnClickListener(clickListener);

        faxNoButton.setOnClickListener(clickListener);
        mainMenuButton.setOnClickListener(clickListener);
        agreementButton.setOnClickListener(clickListener);
        newVersionButton.setOnClickListener(clickListener);

        //checkbox 초기화
        autoLoginCheckBox.setChecked(prefs.preferences.getString("autologin", "N").matches("Y") ? true : false);
        // Auto-login reads the raw preference with "N" as default, so an unset key shows
        // unchecked; push uses the store's getter.
        pushCheckBox.setChecked(prefs.getPushYn().matches("Y") ? true : false);

        //fax 번호 초기화
        faxNoText.setText(prefs.getFaxNo());

        shopNameLayout = (FrameLayout) rootView.findViewById(R.id.framelayout_SettingMainFragment_ShopName);
        FrameLayout emailLayout = (FrameLayout) rootView.findViewById(R.id.framelayout_SettingMainFragment_EMail);
        nickNameLayout = (FrameLayout) rootView.findViewById(R.id.framelayout_SettingMainFragment_NickName);
        cacaoIdLayout = (FrameLayout) rootView.findViewById(R.id.framelayout_SettingMainFragment_CacaoID);
        moveAmtLayout = (FrameLayout) rootView.findViewById(R.id.framelayout_SettingMainFragment_MoveAmt);
        FrameLayout passwordLayout = (FrameLayout) rootView.findViewById(R.id.framelayout_SettingMainFragment_Password);
        faxNoLayout = (FrameLayout) rootView.findViewById(R.id.framelayout_SettingMainFragment_FaxNo);
        FrameLayout mainMenuLayout = (FrameLayout) rootView.findViewById(R.id.framelayout_SettingMainFragment_MainMenu);

        // The loader gets this fragment so it can fill args and report back through handler.
        baseInfoLoader = new BackgroundTaskRunnable( this );
        
        // Runs the load off the main thread, because loadMemberDetail makes a blocking network
        // call.
        new Thread(null, baseInfoLoader, "viewBaseinfos_Background").start();

        // Shown after the thread starts; SettingHandler.handleMessage dismisses it whatever the
        // outcome.
        UiUtils.showProgress(activity);

        return rootView;
    }

    // Loads the member details into args; returns 1 on success, 0 when no data was returned
    public static int loadMemberDetail( SettingMainFragment fragment ) throws JSONException {

        // Starts as 1 and drops to 0 only when the response has no rows; JSON errors propagate to
        // the caller instead.
        int state = 1;

        // Member identity values from prefs, joined with the "|:|" separator, form the query
        // parameters.
        String parameters = ViewUtils.appendInfoAndSuffixToString(fragment.prefs, new StringBuilder(), "|:|");

        // Calls the isp_MemberDetail_Q procedure through the mobile URI and reads the reply as a
        // JSON array.
        JSONArray array = ApiClient.fetchRssArray(ApiClient.buildMobileUri(fragment.activity, "isp_MemberDetail_Q", parameters));

        if (array != null && array.length() > 0) {

            // Only the first row is used. JSONObject.getString throws JSONException when a key is
            // missing, so a partial row ends the load with that exception.
            JSONObject member = array.getJSONObject(0);

            // Each server field is stored under the key that SettingHandler and the child
            // fragments read from args.
            fragment.args.putString("ImgURL", member.getString("imgurl"));
            fragment.args.putString("RegiName", member.getString("reginame"));
            fragment.args.putString("MobileNo", member.getString("mobileno"));
            fragment.args.putString("City", member.getString("city"));
            fragment.args.putString("Area", member.getString("area"));
            fragment.args.putString("CalvovioName", member.getString("danjiname"));
            fragment.args.putString("ShopNo", member.getString("shopno"));
            fragment.args.putString("ShopName", member.getString("shopname"));
            fragment.args.putString("EMail", member.getString("email"));
            fragment.args.putString("AppKindName", member.getString("appkindname"));
            fragment.args.putString("NickName", member.getString("nickname"));
            fragment.args.putString("CacaoID", member.getString("cacaoid"));
            fragment.args.putString("EmpDesc", member.getString("empdesc"));
            fragment.args.putString("AppVer", member.getString("appverand"));

        } else {

            // SettingHandler shows message 902 for this result on the UI thread.
            state = 0;
        }

        return state;
    }

    /**
     * Names the file, then uploads it on a new thread, because the file work and the OkHttp call
     * must stay off the main thread.
     */
    public final void uploadPhoto() {

            SimpleDateFormat newFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            // The name is "DealerPhoto_" followed by a 14-digit timestamp and ".jpg". It is kept
            // in args so PhotoUploadTask later sends the same name as ImagePaths.
            args.putString("PhotoFileName", ViewUtils.newStringBuilder("DealerPhoto_").append(newFormat.format(new Date(System.currentTimeMillis())).toString()).append(".jpg").toString());

            Thread uploadThread = new Thread() {
                @Override
                public void run() {

                    Log.e("****", args.getString("ResultUri"));

                    File aFile = new File(args.getString("ResultUri").replace("file://",""));

                    // The outcome arrives asynchronously in uploadListener.
                    api.uploadPhoto(aFile, args.getString("PhotoFileName"), uploadListener);
                }
            };

            uploadThread.start();
    }

    /**
     * Opens PhotoMain with a copy of the menu arguments and request code 100, which
     * onActivityResult matches.
     */
    public final void openPhotoPicker() {
        
    	Bundle menuBundle = new Bundle();
		
    	UiUtils.copyMenuArgs(menuBundle, args);
        
		// The picker gets a fixed title and an empty PhotoGbn.
		menuBundle.putString("MenuTitle", "내사진");
		menuBundle.putString("PhotoGbn", "");
		
		Intent intent = new Intent(activity, PhotoMain.class);
		intent.putExtras(menuBundle);
		
		// 태스크 관리 플래그 설정
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		// The result comes back to this fragment's onActivityResult.
		startActivityForResult(intent, 100);
    }

    /**
     * Handles only the picker result (request 100, RESULT_OK); every other result is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Canceled results leave the photo and args unchanged.
        if (resultCode == Activity.RESULT_OK) {

            if(requestCode == 100 && resultCode == Activity.RESULT_OK) {
                // The picker returns the chosen image as a URI string under ResultUri; uploadPhoto
                // reads it back from args.
                args.putString("ResultUri", data.getExtras().getString("ResultUri"));

                // Any exception while decoding or blurring shows message 901. In that case the
                // preview and the upload are both skipped.
                try {
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), Uri.parse(args.getString("ResultUri")));

                    photoView.setImageBitmap(bitmap);
                    photoView.setVisibility(View.VISIBLE);

                    // A blurred copy of the same bitmap, radius argument 10, fills the background
                    // behind the round photo.
                    photoBackground.setImageBitmap(UiUtils.blurBitmap(activity, bitmap, 10));

                    uploadPhoto();
                } catch (Exception e) {
                    Toast.makeText(activity, R.string.DIALOG_MESSAGE_901, Toast.LENGTH_LONG).show();
                }
            }
        }
    
    }
    /**
     * Registers the uploaded file name with MemberPhoto_A.asp. It returns -1 when errcode is not
     * "0", the response is empty or the request fails, and 0 otherwise.
     */
    public class PhotoUploadTask extends AsyncTask {

        /**
         * Runs off the main thread; any Toast is therefore posted to uiHandler instead of being
         * shown directly.
         */
        @Override
        public Object doInBackground(Object[] obj) {

            String[] ref = (String[])obj;

            ArrayList nameValuePairs = new ArrayList();

            // Identity values from prefs are sent with the uploaded file name, so the server can
            // link the photo to this member.
            nameValuePairs.add(new BasicNameValuePair("MobileIdx", prefs.getMobileIdx()));
            nameValuePairs.add(new BasicNameValuePair("MobileNo", prefs.getMobileNo()));
            nameValuePairs.add(new BasicNameValuePair("UUID", prefs.getUuid()));
            nameValuePairs.add(new BasicNameValuePair("ImagePaths", args.getString("PhotoFileName")));

            Integer result = 0;

            // The parameters are encoded into the request URI, and the reply is read as a JSON
            // array.
            URI uri = ApiClient.buildUri(activity, "V5/PhotoManage/MemberPhoto_A.asp", nameValuePairs);

            try {

                JSONObject row;

                JSONArray array = ApiClient.fetchRssArray(uri);

                if (array != null && array.length() > 0) {

                    row = array.getJSONObject(0);

                    // A non-"0" errcode shows the server's trimmed errmsg and makes the result -1.
                    if(!row.getString("errcode").matches("0")){
                        result = -1;
                        final String errMsg = row.getString("errmsg").trim();
                        // errMsg is final so the posted Runnable can capture it.
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, errMsg, Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                } else {
                    result = -1;
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, R.string.DIALOG_MESSAGE_901, Toast.LENGTH_LONG).show();
                        }
                    });
                }

            } catch (Exception e){
                result = -1;
                e.printStackTrace();
            }

            return result;
        }

        /**
         * Runs on the main thread after doInBackground. Only a result of 0 triggers the clean-up
         * below.
         */
        @Override
        public void onPostExecute(Object obj) {

            Integer result = (Integer)obj;

            // Background Thread 작업 완료 이후 UI Thread 영역 처리 (Thread Handler 불필요)

            if(result == 0) {
                try {
                    // Each file in the app-specific pictures camera folder is deleted after a
                    // successful registration. A null folder or listing ends in the catch and
                    // shows a short toast instead.
                    File cameraImageDir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES + "/mcarman/camera");
                    File[] cameraFiles;
                    cameraFiles = cameraImageDir.listFiles();
                    for (int i = 0; i < cameraFiles.length; ++i) {
                        cameraFiles[i].delete();
                    }
                } catch (Exception ex) {
                    Toast.makeText(activity.getApplicationContext(), "파일 삭제 실패 ", Toast.LENGTH_SHORT).show();
                }
            }

            super.onPostExecute(result);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }


    }
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the empty default bundle with the host's arguments. From here on, the loader,
        // the handler and every child fragment share this one args object.
        args = getArguments();

    }       
    
	@Override
    public void onDetach() {
        super.onDetach();
    }    
    
	/**
	 * Matches request code 200 from the photo click; the picker opens only when the needed
	 * permissions come back granted.
	 */
	@Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {

        // Only the read permission for this API level and CAMERA decide the result. A denied
        // WRITE_EXTERNAL_STORAGE does not stop the picker. An empty permissions array leaves
        // photoYn false, so the picker does not open.
        if (requestCode == 200) {
            // Starts true only when both arrays are non-empty, and the loop below can only clear
            // it.
            Boolean photoYn = permissions.length > 0 && grantResults.length > 0;

            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];


                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

                    if( permission.equals("android.permission.READ_MEDIA_IMAGES") && grantResult != PackageManager.PERMISSION_GRANTED )
                        photoYn = false;

                } else {

                    if( permission.equals("android.permission.READ_EXTERNAL_STORAGE") && grantResult != PackageManager.PERMISSION_GRANTED )
                        photoYn = false;

                }

                if( permission.equals("android.permission.CAMERA") && grantResult != PackageManager.PERMISSION_GRANTED )
                    photoYn = false;
            }

            // Opens the picker directly, skipping a second permission check.
            if(photoYn) openPhotoPicker();
        }
    }    

    @Override
    public void onResume() {

    	// Restores the toolbar title from args every time this fragment resumes, for example when
    	// it returns after a child fragment.
    	toolbar.setTitle(args.getString("MenuTitle"));
    	
    	super.onResume();
    }
 
}
