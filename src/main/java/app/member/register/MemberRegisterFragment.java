/*
 * Runs the member sign-up form. onCreate takes the fragment arguments as formData, and
 * onCreateView binds the inputs, prefills name, phone and e-mail, and creates four empty photo
 * slots. The camera and album buttons go through the permission check to PhotoMain, whose returned
 * URI PhotoLoadTask turns into a thumbnail in the first free slot; the shop search fills ShopNo
 * and ShopName from ShopSearchList. Confirm validates the fields into formData and starts
 * MemberSaveThread. saveCallback then either starts a chain of photo uploads, each advanced by
 * photoSendCallback, or opens MemberConfirmFragment, with view work posted through mainHandler.
 */
package app.member.register;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.common.ShopSearchList;
import com.syvanor.mcarman.member.Login;
import com.syvanor.mcarman.photo.PhotoMain;

import app.json.ViewUtils;
import app.mitavo.CarItem;
import app.net2.ApiClient;
import app.ui.UiUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MemberRegisterFragment extends Fragment {
    /**
     * Index of the first photo slot. The first delete button uses it, and PhotoLoadTask uses it
     * both to start its free-slot search and to match the first image view.
     */
    public static final int zeroIndex=0;

    public EditText nameEdit;
    public EditText telEdit;
    public EditText emailEdit;
    public EditText juminNoEdit;
    public EditText passwordEdit;
    public EditText rePasswordEdit;
    public EditText shopNameEdit;
    public ImageButton shopSearchButton;
    public Button cameraButton;
    public Button albumButton;
    public ImageView photo01View;
    public ImageButton photo01DeleteButton;
    public ImageView photo02View;
    public ImageButton photo02DeleteButton;
    public ImageView photo03View;
    public ImageButton photo03DeleteButton;
    public ImageView photo04View;
    public ImageButton photo04DeleteButton;
    public Button cancelButton;
    public Button confirmButton;
    public LinearLayout shopNameLineLayout;
    public LinearLayout shopNameLayout;
	public LinearLayout photoLayout;

    public AppCompatActivity activity;
    public Toolbar toolbar;
    /**
     * Shared request state. onCreate replaces this empty bundle with the fragment arguments, and
     * the click handler, both network callbacks, PhotoLoadTask, MemberSaveThread and the confirm
     * screen all read or write keys in it.
     */
    public Bundle formData=new Bundle();

    /**
     * Number of photo slots. It sizes photoItems in onCreateView and bounds the upload chain in
     * photoSendCallback.
     */
    public int photoLimit=4;
    /**
     * Slot currently being uploaded. saveCallback resets it to 0, and photoSendCallback advances
     * it by one after each successful upload.
     */
    public int photoIndex=0;
    /**
     * Stays null until onCreateView fills it with one CarItem per slot. A slot counts as free when
     * its image is null, and the upload chain treats it as filled when its title is non-empty.
     */
    public ArrayList<CarItem> photoItems=null;
    public ApiClient api= ApiClient.instance;
    /**
     * Bound to the main looper because the OkHttp callbacks below run off the main thread and must
     * post view updates here.
     */
    public Handler mainHandler=new Handler(Looper.getMainLooper());

    /**
     * Dispatches every button in the form by comparing the clicked view's id with the id of each
     * bound view.
     */
    public View.OnClickListener buttonClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId()== cameraButton.getId()) {
                // PhotoGbn is stored before the permission check, so openPhotoPicker can forward
                // it whether the picker opens now or only after the permission result arrives.
                formData.putString("PhotoGbn", "사진촬영");
                checkPermissionsAndPick(MemberRegisterFragment.this);
            } else if (view.getId()== albumButton.getId()) {
                formData.putString("PhotoGbn","앨범내사진");
                checkPermissionsAndPick(MemberRegisterFragment.this);
            } else if (view.getId()== shopSearchButton.getId()) {
                // A separate bundle carries only the menu arguments and the search term, so the
                // search screen does not receive the form fields.
                Bundle m_extras=new Bundle();
                UiUtils.copyMenuArgs(m_extras,formData);
                m_extras.putString("MenuTitle", "매매상사조회");
                // When the shop field holds the add-request text, an empty search term is sent
                // instead of that text.
                if (ViewUtils.editTextMatches(shopNameEdit, "상사추가요청")) {
                    m_extras.putString("ShopName","");
                } else {
                    ViewUtils.storeEditTextValue(shopNameEdit, m_extras, "ShopName");
                }
                Intent intent=new Intent(activity, ShopSearchList.class);
                intent.putExtras(m_extras);
                // Request code 1 is matched in onActivityResult, which copies the chosen ShopNo
                // and ShopName back into formData and the shop field.
                startActivityForResult(intent,1);
            } else if (view.getId()== photo01DeleteButton.getId()) {
                // Each delete button restores the placeholder, hides itself and empties the
                // matching slot so a later pick can refill it.
                photo01View.setImageResource(R.drawable.co_noimage_small);
                photo01DeleteButton.setVisibility(View.INVISIBLE);
                clearPhoto(MemberRegisterFragment.this, zeroIndex);
            } else if (view.getId()== photo02DeleteButton.getId()) {
                photo02View.setImageResource(R.drawable.co_noimage_small);
                photo02DeleteButton.setVisibility(View.INVISIBLE);
                clearPhoto(MemberRegisterFragment.this, 1);
            } else if (view.getId()== photo03DeleteButton.getId()) {
                photo03View.setImageResource(R.drawable.co_noimage_small);
                photo03DeleteButton.setVisibility(View.INVISIBLE);
                clearPhoto(MemberRegisterFragment.this, 2);
            } else if (view.getId()== photo04DeleteButton.getId()) {
                photo04View.setImageResource(R.drawable.co_noimage_small);
                photo04DeleteButton.setVisibility(View.INVISIBLE);
                clearPhoto(MemberRegisterFragment.this, 3);
            } else if (view.getId()== cancelButton.getId()) {
                // Cancel closes the host activity, and the form input is not kept.
                activity.finish();
            } else if (view.getId()== confirmButton.getId()) {
                // The keys are reset first, then only non-empty fields are copied, so an empty
                // field leaves "".
                formData.putString("EMail","");
                formData.putString("JuminNo","");
                formData.putString("LoginPass","");
                // The checks below read the strings stored in formData, not the fields, so only
                // values copied here take part in validation.
                if (!ViewUtils.editTextMatches(emailEdit, "")) {
                    ViewUtils.storeEditTextValue(emailEdit, formData, "EMail");
                }
                if (!ViewUtils.editTextMatches(juminNoEdit, "")) {
                    ViewUtils.storeEditTextValue(juminNoEdit, formData, "JuminNo");
                }
                // The password is stored only when both fields are filled and equal. A mismatch
                // leaves LoginPass empty, so the empty-password message is reported.
                if (!ViewUtils.editTextMatches(passwordEdit, "")) {
                    if (!ViewUtils.editTextMatches(rePasswordEdit, "")) {
                        if (passwordEdit.getText().toString().equals(rePasswordEdit.getText().toString())) {
                            ViewUtils.storeEditTextValue(passwordEdit, formData, "LoginPass");
                        }
                    }
                }
                // Checks run in a fixed order, and the first one that fails picks the message:
                // empty e-mail, malformed e-mail, empty JuminNo, JuminNo not exactly 8 characters,
                // empty password, then a password shorter than 4. Only when all of them pass is
                // the save started, and the method returns before the alert.
                int resultCode;
                if (!formData.getString("EMail").matches("")) {
                    if (formData.getString("EMail")!=null && Pattern.matches("[\\w\\~\\-\\.]+@[\\w\\~\\-]+(\\.[\\w\\~\\-]+)+", formData.getString("EMail").trim())) {
                        if (!formData.getString("JuminNo").matches("")) {
                            if (formData.getString("JuminNo").length()==8) {
                                if (!formData.getString("LoginPass").matches("")) {
                                    if (formData.getString("LoginPass").length()>=4) {
                                        // Saving runs on its own thread, and its result arrives in
                                        // saveCallback.
                                        new MemberSaveThread(MemberRegisterFragment.this).start();
                                        return;
                                    } else {
                                        resultCode=R.string.DIALOG_MESSAGE_438;
                                    }
                                } else {
                                    resultCode=R.string.DIALOG_MESSAGE_432;
                                }
                            } else {
                                resultCode=R.string.DIALOG_MESSAGE_437;
                            }
                        } else {
                            resultCode=R.string.DIALOG_MESSAGE_431;
                        }
                    } else {
                        resultCode=R.string.DIALOG_MESSAGE_436;
                    }
                } else {
                    resultCode=R.string.DIALOG_MESSAGE_430;
                }
                UiUtils.showAlertDialogRes(resultCode, formData.getString("SubTitle"), activity, formData.getString("MenuColor"));
            }
        }
    };
    /**
     * Handles the member save reply. Parsing runs on the network callback thread and only writes
     * formData; all view work is posted to mainHandler.
     */
    public final Callback saveCallback=new Callback() {
        @Override
        public void onFailure(Call httpCall, IOException e) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A transport failure shows only a network alert and leaves formData
                    // unchanged.
                    UiUtils.showAlert(ApiClient.networkErrorMessage("MemberSave"), activity);
                }
            });
        }

        @Override
        public void onResponse(Call httpCall, Response httpResponse) throws IOException {
            final String resp=httpResponse.body().string();

            try {
                JSONObject root=new JSONObject(resp);
                // With org.json, getString throws when a key is missing, so a reply without
                // errcode or errmsg ends in the catch block and gets the network error values.
                formData.putString("ErrCode", root.getString("errcode")!=null ? root.getString("errcode") : "");
                formData.putString("ErrMsg", root.getString("errmsg")!=null ? root.getString("errmsg") : "");
                // The first item of the returned array supplies MobileIdx. An empty or missing
                // array, like a parse error, marks formData with the network error values instead.
                JSONArray itemArray=ApiClient.extractRssArray(root);
                if (itemArray!=null && itemArray.length()!=0) {
                    JSONObject item=itemArray.getJSONObject(0);
                    formData.putString("MobileIdx", item.getString("mobileidx"));
                } else {
                    ApiClient.putNetworkError(formData);
                }
            } catch (JSONException e) {
                ApiClient.putNetworkError(formData);
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm=(InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Closes the keyboard left open by the form before any dialog or screen
                    // change.
                    imm.hideSoftInputFromWindow(emailEdit.getWindowToken(), 0);
                    String errCode=formData.getString("ErrCode");
                    // Code "0" means the save succeeded. If any slot holds an image, photos are
                    // uploaded starting from slot 0; otherwise the confirm screen opens at once.
                    if ((errCode==null ? "" : errCode).equals("0")) {
                        int m_uploadCount=0;
                        for (int ii=0; ii<photoItems.size(); ii++) {
                            if (photoItems.get(ii).image!=null) m_uploadCount++;
                        }
                        if (m_uploadCount>0) {
                            photoIndex=0;
                            new PhotoUploadThread(MemberRegisterFragment.this,photoIndex).start();
                        } else {
                            openConfirmScreen(MemberRegisterFragment.this);
                        }
                    } else {
                        // Any other code is parsed as an integer. A positive code shows the
                        // server's own message, and a negative one falls back to a generic message
                        // resource.
                        if (Integer.valueOf(errCode!=null ? errCode : "").intValue()>0) {
                            UiUtils.showAlertDialog(formData.getString("ErrMsg"), formData.getString("SubTitle"), activity, formData.getString("MenuColor"));
                        } else {
                            UiUtils.showAlertDialogRes(R.string.DIALOG_MESSAGE_901, formData.getString("SubTitle"), activity, formData.getString("MenuColor"));
                        }
                    }
                }
            });
        }
    };
    /**
     * Handles each photo upload reply. The whole body is taken as the result code; on "0" the next
     * slot is uploaded if its title is non-empty, and otherwise the flow ends on the confirm
     * screen.
     */
    public final Callback photoSendCallback=new Callback() {
        @Override
        public void onFailure(Call httpCall, IOException e) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    UiUtils.showAlert(ApiClient.networkErrorMessage("PhotoSend"), activity);
                }
            });
        }

        @Override
        public void onResponse(Call httpCall, Response httpResponse) throws IOException {
            final String resp=httpResponse.body().string();

            // Unlike the save reply, this body is not parsed as JSON.
            formData.putString("ErrCode",resp);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (formData.getString("ErrCode").matches("0")) {
                        // Example with photos in slots 0 and 1: after slot 0 succeeds, photoIndex
                        // becomes 1, whose title is set, so slot 1 uploads. After that photoIndex
                        // becomes 2, whose title is "", so the confirm screen opens. After slot 3
                        // the index reaches photoLimit and the chain ends.
                        photoIndex++;
                        if (photoIndex<photoLimit) {
                            if (!photoItems.get(photoIndex).title.equals("")) {
                                new PhotoUploadThread(MemberRegisterFragment.this,photoIndex).start();
                                return;
                            }
                            openConfirmScreen(MemberRegisterFragment.this);
                        } else {
                            openConfirmScreen(MemberRegisterFragment.this);
                        }
                    } else {
                        UiUtils.showAlert("사진전송중 에러가 발생하였습니다.", activity);
                    }
                }
            });
        }
    };

    /**
     * Empties a slot by blanking its title and subtitle and dropping its image. This makes it the
     * target of the next free-slot search and also stops the upload chain at that slot.
     */
    public static void clearPhoto(MemberRegisterFragment memberRegisterFragment,int i) {
        memberRegisterFragment.photoItems.get(i).title ="";
        memberRegisterFragment.photoItems.get(i).subtitle ="";
        memberRegisterFragment.photoItems.get(i).image=null;
    }

    /**
     * On API 33 and up it checks the media-images, write-storage and camera permissions; below
     * that, read-storage takes the place of media-images. If any is denied, all three are
     * requested with code 200 and the method returns, leaving the picker to
     * onRequestPermissionsResult. Otherwise the picker opens directly.
     */
    public static void checkPermissionsAndPick(MemberRegisterFragment memberRegisterFragment) {
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(memberRegisterFragment.activity, Manifest.permission.READ_MEDIA_IMAGES)==PackageManager.PERMISSION_DENIED
                    || ContextCompat.checkSelfPermission(memberRegisterFragment.activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)==PackageManager.PERMISSION_DENIED
                    || ContextCompat.checkSelfPermission(memberRegisterFragment.activity, Manifest.permission.CAMERA)==PackageManager.PERMISSION_DENIED) {
                ActivityCompat.requestPermissions(memberRegisterFragment.activity, new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 200);
                return;
            }
        } else if (ContextCompat.checkSelfPermission(memberRegisterFragment.activity, Manifest.permission.READ_EXTERNAL_STORAGE)==PackageManager.PERMISSION_DENIED || ContextCompat.checkSelfPermission(memberRegisterFragment.activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)==PackageManager.PERMISSION_DENIED || ContextCompat.checkSelfPermission(memberRegisterFragment.activity, Manifest.permission.CAMERA)==PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(memberRegisterFragment.activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 200);
            return;
        }
        memberRegisterFragment.openPhotoPicker();
    }

    /**
     * The host activity must be Login for these casts. The back stack is cleared before the
     * replacement, and formData is handed over as the arguments of MemberConfirmFragment, so the
     * confirm screen sees every key set here, including MobileIdx from the save reply.
     */
    public static void openConfirmScreen(MemberRegisterFragment memberRegisterFragment) {
        ((Login)memberRegisterFragment.activity).clearBackStack();
        Fragment fragment=new MemberConfirmFragment();
        fragment.setArguments(memberRegisterFragment.formData);
        ((Login)memberRegisterFragment.activity).replaceFragment(fragment);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
        // Runs after onCreate, so formData is already the arguments bundle when the buttons are
        // colored from MenuColor and the fields are filled from RegiName and MobileNo.
        View rootView=inflater.inflate(R.layout.mn_memberinputfragment,container,false);
        activity=(AppCompatActivity)getActivity();
        toolbar=(Toolbar)activity.findViewById(R.id.toolbar);

        nameEdit=(EditText)ViewUtils.findViewWithPrefs(activity,"MCarManPref",Context.MODE_PRIVATE,rootView,R.id.edittext_MemberInputFragment_Name);
        telEdit=(EditText)rootView.findViewById(R.id.edittext_MemberInputFragment_Tel);
        emailEdit=(EditText)rootView.findViewById(R.id.edittext_MemberInputFragment_EMail);
        juminNoEdit=(EditText)rootView.findViewById(R.id.edittext_MemberInputFragment_JuminNo);
        passwordEdit=(EditText)rootView.findViewById(R.id.edittext_MemberInputFragment_Password);
        rePasswordEdit=(EditText)rootView.findViewById(R.id.edittext_MemberInputFragment_RePassword);
        shopNameEdit=(EditText)rootView.findViewById(R.id.edittext_MemberInputFragment_ShopName);
        shopSearchButton=(ImageButton)rootView.findViewById(R.id.imagebutton_MemberInputFragment_ShopSearch);
        ViewUtils.setImageButtonBackgroundFromBundle(formData,"MenuColor", shopSearchButton);
        shopSearchButton.setOnClickListener(buttonClickListener);
        cameraButton=(Button)rootView.findViewById(R.id.button_MemberInputFragment_Camera);
        albumButton=(Button)rootView.findViewById(R.id.button_MemberInputFragment_Album);
        cameraButton.setOnClickListener(buttonClickListener);
        albumButton.setOnClickListener(buttonClickListener);
        photo01View=(ImageView)rootView.findViewById(R.id.imageview_MemberInputFragment_Photo01);
        photo01DeleteButton=(ImageButton)rootView.findViewById(R.id.imagebutton_MemberInputFragment_Photo01);
        photo02View=(ImageView)rootView.findViewById(R.id.imageview_MemberInputFragment_Photo02);
        photo02DeleteButton=(ImageButton)rootView.findViewById(R.id.imagebutton_MemberInputFragment_Photo02);
        photo03View=(ImageView)rootView.findViewById(R.id.imageview_MemberInputFragment_Photo03);
        photo03DeleteButton=(ImageButton)rootView.findViewById(R.id.imagebutton_MemberInputFragment_Photo03);
        photo04View=(ImageView)rootView.findViewById(R.id.imageview_MemberInputFragment_Photo04);
        photo04DeleteButton=(ImageButton)rootView.findViewById(R.id.imagebutton_MemberInputFragment_Photo04);
        photo01DeleteButton.setOnClickListener(buttonClickListener);
        photo02DeleteButton.setOnClickListener(buttonClickListener);
        photo03DeleteButton.setOnClickListener(buttonClickListener);
        photo04DeleteButton.setOnClickListener(buttonClickListener);
        cancelButton=(Button)rootView.findViewById(R.id.button_MemberInputFragment_Cancel);
        confirmButton=(Button)rootView.findViewById(R.id.button_MemberInputFragment_Confirm);
        ViewUtils.setButtonBackgroundFromBundle(formData,"MenuColorText", confirmButton);
        cancelButton.setOnClickListener(buttonClickListener);
        confirmButton.setOnClickListener(buttonClickListener);
        nameEdit.setText(formData.getString("RegiName"));
        telEdit.setText(formData.getString("MobileNo"));
        // Name and phone come from formData and are shown read-only.
        nameEdit.setEnabled(false);
        telEdit.setEnabled(false);
        // prefill with the first device account whose name looks like an e-mail address
        Pattern emailPattern=Patterns.EMAIL_ADDRESS;
        Account[] accounts=AccountManager.get(activity).getAccounts();
        String primaryEmail="";
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                primaryEmail=account.name;
                break;
            }
        }
        emailEdit.setText(primaryEmail);
        // Creates photoLimit slots, each with blank titles and a null image.
        photoItems=new ArrayList<>();
        for (int ii=0; ii<photoLimit; ii++) {
            CarItem item=new CarItem();
            item.title="";
            item.subtitle="";
            photoItems.add(item);
        }
        shopNameLineLayout=(LinearLayout)rootView.findViewById(R.id.linearlayout_MemberInputFragment_ShopNameLine);
        shopNameLayout=(LinearLayout)rootView.findViewById(R.id.linearlayout_MemberInputFragment_ShopName);
        photoLayout=(LinearLayout)rootView.findViewById(R.id.linearlayout_MemberInputFragment_Photo);
        // For this AppKind value the shop and photo sections are hidden.
        if (formData.getString("AppKind").matches("일반회원")) {
            shopNameLineLayout.setVisibility(View.GONE);
            shopNameLayout.setVisibility(View.GONE);
            photoLayout.setVisibility(View.GONE);
        }
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode,int resultCode,Intent data) {
        // Any result other than RESULT_OK is ignored.
        if (resultCode== Activity.RESULT_OK) {
            if (requestCode==1) {
                Bundle extras=data.getExtras();
                formData.putString("ShopNo", extras.getString("ShopNo"));
                formData.putString("ShopName", extras.getString("ShopName"));
                shopNameEdit.setText(formData.getString("ShopName"));
            } else if (requestCode==100) {
                if (resultCode== Activity.RESULT_OK) {
                    // PhotoMain returns the chosen image as a URI string under ResultUri.
                    final Uri resultUri=Uri.parse(data.getExtras().getString("ResultUri"));
                    // Loading starts after a 200 ms delay, on a handler of the main thread that
                    // delivers this result. Decoding then runs in PhotoLoadTask's background step.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            new PhotoLoadTask().execute(new String[]{resultUri.toString()});
                        }
                    }, 200);
                }
            }
            return;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be set, because the returned bundle becomes formData. Blanking these keys
        // keeps values from an earlier pass out of a new save.
        formData=getArguments();
        formData.putString("MobileIdx","");
        formData.putString("EMail","");
        formData.putString("JuminNo","");
        formData.putString("LoginPass","");
        formData.putString("ShopNo","");
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults) {
        if (requestCode==200) {
            Boolean allPermissionsGranted;
            // Starts true only if both result arrays are non-empty, so a result with empty arrays
            // never opens the picker.
            allPermissionsGranted=permissions.length>0 && grantResults.length>0;
            for (int ii=0; ii<permissions.length; ii++) {
                String permission=permissions[ii];
                int grantResult=grantResults[ii];
                // Only the read permission for this API level and the camera decide the outcome;
                // the write-storage result is not checked.
                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU) {
                    if (permission.equals(Manifest.permission.READ_MEDIA_IMAGES)
                            && grantResult!=PackageManager.PERMISSION_GRANTED)
                        allPermissionsGranted=false;
                } else {
                    if (permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE)
                            && grantResult!=PackageManager.PERMISSION_GRANTED)
                        allPermissionsGranted=false;
                }
                if (permission.equals(Manifest.permission.CAMERA) && grantResult!=PackageManager.PERMISSION_GRANTED) {
                    allPermissionsGranted=false;
                }
            }
            if (allPermissionsGranted) openPhotoPicker();
            return;
        }
    }

    @Override
    public void onResume() {
        // The toolbar belongs to the activity, so its title is set from SubTitle each time this
        // fragment resumes.
        toolbar.setTitle(formData.getString("SubTitle"));
        super.onResume();
    }

    /**
     * Opens PhotoMain with the menu arguments, its own title and the PhotoGbn set by the camera or
     * album button. Request code 100 is handled in onActivityResult.
     */
    public final void openPhotoPicker() {
        Bundle extras=new Bundle();
        UiUtils.copyMenuArgs(extras,formData);
        extras.putString("MenuTitle", "매매사원증");
        extras.putString("PhotoGbn", formData.getString("PhotoGbn"));
        Intent intent=new Intent(activity, PhotoMain.class);
        intent.putExtras(extras);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent,100);
    }

    /**
     * Decodes the picked image off the main thread, then places it in the first free slot on the
     * main thread.
     */
    public class PhotoLoadTask extends AsyncTask {
        public PhotoLoadTask() {
        }

        @Override
        public Object doInBackground(Object[] objects) {
            String[] uriString=(String[])objects;
            Bitmap bitmap=null;
            try {
                // The path is stored first so onPostExecute can use it as the slot title. It is
                // recorded even if decoding fails afterwards.
                formData.putString("PhotoFilePath",uriString[0]);
                // Shrinks the image to a 320x240 thumbnail. Any failure leaves bitmap null, and
                // onPostExecute then shows an alert.
                bitmap=ThumbnailUtils.extractThumbnail(MediaStore.Images.Media.getBitmap(activity.getContentResolver(),Uri.parse(uriString[0])),320,240);
                ByteArrayOutputStream byteArrayOutputStream=new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
            } catch (Exception e) {
            }
            return bitmap;
        }

        @Override
        public void onPostExecute(Object object) {
            Bitmap bitmap=(Bitmap)object;
            if (bitmap!=null) {
                int index=zeroIndex;
                // first free photo slot, -1 when all are taken
                while (index<photoItems.size()) {
                    if (photoItems.get(index).image==null) break;
                    index++;
                }
                if (index>=photoItems.size()) index=-1;
                // The new CarItem keeps the file path as its title, which marks the slot as filled
                // for the upload chain, and the thumbnail as its image.
                if (index>=0) {
                    CarItem item=new CarItem();
                    item.title=formData.getString("PhotoFilePath");
                    item.image=bitmap;
                    photoItems.set(index,item);
                } else {
                    UiUtils.showAlertDialog("선택한 사진이 존재하지 않습니다.",formData.getString("MenuTitle"),activity,formData.getString("MenuColor"));
                }
                // The slot index picks which view and delete button show the image. For example,
                // if slots 0 and 2 hold images and slot 1 was cleared, the index is 1 and the
                // second view is updated; with -1 no view matches and only the alert appears.
                if (index==zeroIndex) {
                    photo01View.setImageBitmap(bitmap);
                    photo01DeleteButton.setVisibility(View.VISIBLE);
                } else if (index==1) {
                    photo02View.setImageBitmap(bitmap);
                    photo02DeleteButton.setVisibility(View.VISIBLE);
                } else if (index==2) {
                    photo03View.setImageBitmap(bitmap);
                    photo03DeleteButton.setVisibility(View.VISIBLE);
                } else if (index==3) {
                    photo04View.setImageBitmap(bitmap);
                    photo04DeleteButton.setVisibility(View.VISIBLE);
                }
            } else {
                UiUtils.showAlertDialog("선택한 사진이 존재하지 않습니다.",formData.getString("MenuTitle"),activity,formData.getString("MenuColor"));
            }
            super.onPostExecute(bitmap);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }
    }

}
