/*
 * Collects an entry (shop, car number, a Y/N display choice, a remark and up to four camera
 * photos) and registers it with the server. The search buttons open AreaWalkdownList, whose result
 * fills Seq, ShopName and CarNo. The camera button opens CameraMain, and the returned image
 * becomes a thumbnail in the first empty photo slot. On send the form is checked, then each titled
 * slot is uploaded in order by PhotoSaveThread; uploadCallback moves photoIndex to the next titled
 * slot, and when none remain PhotoUploadTask sends the registration with the gathered ImagePaths.
 * The args bundle, photos list and photoIndex are shared by the click listener, tasks, thread and
 * callback.
 */
package app.credit.fragment;

import android.app.Activity;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.kbonly.AreaWalkdownList;
import com.syvanor.mcarman.photo.CameraMain;

import app.mitavo.CarItem;
import app.net2.ApiClient;
import app.ui.PrefsStore;
import app.ui.UiUtils;
import app.json.ViewUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts both the form and the upload chain; PhotoSaveThread reads its photos, args, deviceInfo,
 * api and uploadCallback fields directly, so they stay public.
 */
public class AreaWalkdownFragment extends Fragment {

    /**
     * Names slot 0 in the slot-to-view switches.
     */
    public static final int ZERO_INDEX = 0;

    public androidx.appcompat.app.AppCompatActivity activity;
    public EditText shopNameEdit;
    public ImageButton shopSearchButton;
    public EditText carNoEdit;
    public ImageButton carSearchButton;
    public ImageView photoView1,photoView2,photoView3,photoView4;
    public ImageButton photoButton1,photoButton2,photoButton3,photoButton4;
    public ImageButton albumButton;
    public ImageButton cameraButton;
    public RadioButton yesRadio;
    public RadioButton noRadio;
    public EditText descEdit;
    public Button sendButton;
    /**
     * Replaced in onCreate by the fragment's arguments, so the fragment must be created with
     * arguments. It then holds the menu values (MenuTitle, MenuColor, MenuColorText) alongside the
     * form state, error codes and the ImagePaths list.
     */
    public Bundle args = new Bundle();
    public PrefsStore deviceInfo = null;

    /**
     * Must stay at four: photos is sized from it, but clearPhoto and PhotoThumbnailTask map only
     * indices 0 to 3 onto the four image views.
     */
    public int maxPhotos = 4;
    /**
     * Slot being uploaded right now. The send branch sets it, and uploadCallback advances it on
     * the main thread; PhotoSaveThread gets a copy as its index.
     */
    public int photoIndex = 0;
    /**
     * One CarItem per slot. GetEmptyIndex treats a slot as empty when image is null, while the
     * upload chain uploads a slot only when title (the picture's URI string) is non-empty;
     * clearPhoto resets both together.
     */
    public ArrayList<CarItem> photos = null;

    public ApiClient api = ApiClient.instance;

    /**
     * OkHttp delivers callbacks on a background thread, so uploadCallback posts its view and chain
     * work through this main-looper handler.
     */
    public Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Single listener for every button, chosen by view ID. Branches that finish their own work
     * return early. An empty search field and a full set of photos fall through to the one shared
     * alert at the end, using the title, activity, colour and message picked in that branch.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String dialogTitle;
            androidx.appcompat.app.AppCompatActivity dialogActivity;
            String dialogColor;
            String dialogMessage;
            if (v.getId() == shopSearchButton.getId()) {
                // Each search sends only its own field and passes the other as an empty string.
                if (!ViewUtils.editTextMatches(shopNameEdit, "")) {
                    openAreaSearch(AreaWalkdownFragment.this, shopNameEdit.getText().toString(), "");
                    return;
                }
                dialogTitle = args.getString("MenuTitle");
                dialogActivity = activity;
                dialogColor = args.getString("MenuColor");
                dialogMessage = "검색할 상사명을 입력하세요.";
            } else if (v.getId() == carSearchButton.getId()) {
                if (!ViewUtils.editTextMatches(carNoEdit, ""))
                {
                    openAreaSearch(AreaWalkdownFragment.this, "", carNoEdit.getText().toString());
                    return;
                }
                dialogTitle = args.getString("MenuTitle");
                dialogActivity = activity;
                dialogColor = args.getString("MenuColor");
                dialogMessage = "검색할 차량번호를 입력하세요.";
            }else {
                if (v.getId() == albumButton.getId()) {
                    // 앨범 이미지 가져오기는 사용하지 않음
                    return;
                }
                // Anything other than the camera button lands here: the four remove buttons and
                // send.
                if (v.getId() != AreaWalkdownFragment.this.cameraButton.getId()) {
                    if (v.getId() == AreaWalkdownFragment.this.photoButton1.getId()) {
                        AreaWalkdownFragment.this.photoView1.setImageResource(R.drawable.co_noimage_small01);
                        AreaWalkdownFragment.this.photoButton1.setVisibility(View.INVISIBLE);
                        AreaWalkdownFragment.this.clearPhoto(ZERO_INDEX);
                        return;
                    }
                    if (v.getId() == AreaWalkdownFragment.this.photoButton2.getId()) {
                        AreaWalkdownFragment.this.photoView2.setImageResource(R.drawable.co_noimage_small02);
                        AreaWalkdownFragment.this.photoButton2.setVisibility(View.INVISIBLE);
                        AreaWalkdownFragment.this.clearPhoto(1);
                        return;
                    }
                    if (v.getId() == AreaWalkdownFragment.this.photoButton3.getId()) {
                        AreaWalkdownFragment.this.photoView3.setImageResource(R.drawable.co_noimage_small);
                        AreaWalkdownFragment.this.photoButton3.setVisibility(View.INVISIBLE);
                        AreaWalkdownFragment.this.clearPhoto(2);
                        return;
                    }
                    if (v.getId() != AreaWalkdownFragment.this.photoButton4.getId()) {
                        if (v.getId() == AreaWalkdownFragment.this.sendButton.getId()) {
                            // Any failed check clears this, and the upload starts only while it is
                            // still true.
                            Boolean dialogFlag = true;
                            // Shop name and remark are stored before the checks. The typed car
                            // number is stored only after them, so the checks can compare it with
                            // the CarNo the search returned.
                            ViewUtils.storeEditTextValue(AreaWalkdownFragment.this.shopNameEdit, AreaWalkdownFragment.this.args, "ShopName");
                            if (AreaWalkdownFragment.this.yesRadio.isChecked()) {
                                AreaWalkdownFragment.this.args.putString("DisplayYN", "Y");
                            } else if (AreaWalkdownFragment.this.noRadio.isChecked()) {
                                AreaWalkdownFragment.this.args.putString("DisplayYN", "N");
                            }
                            ViewUtils.storeEditTextValue(AreaWalkdownFragment.this.descEdit, AreaWalkdownFragment.this.args, "Bigo");
                            // Checks run in this order, and only the first failure is shown. An
                            // empty Seq means no search result has been picked since the last
                            // resetForm.
                            if (AreaWalkdownFragment.this.args.getString("Seq").matches("")) {
                                dialogFlag = false;
                                UiUtils.showAlertDialogRes(R.string.DIALOG_MESSAGE_214, AreaWalkdownFragment.this.args.getString("MenuTitle"), AreaWalkdownFragment.this.activity, AreaWalkdownFragment.this.args.getString("MenuColor"));
                            } else if (AreaWalkdownFragment.this.args.getString("CarNo").matches("")) {
                                dialogFlag = false;
                                UiUtils.showAlertDialogRes(R.string.DIALOG_MESSAGE_210, AreaWalkdownFragment.this.args.getString("MenuTitle"), AreaWalkdownFragment.this.activity, AreaWalkdownFragment.this.args.getString("MenuColor"));
                            } else if (!AreaWalkdownFragment.this.args.getString("CarNo").matches(AreaWalkdownFragment.this.carNoEdit.getText().toString().trim())) {
                                dialogFlag = false;
                                UiUtils.showAlertDialogRes(R.string.DIALOG_MESSAGE_211, AreaWalkdownFragment.this.args.getString("MenuTitle"), AreaWalkdownFragment.this.activity, AreaWalkdownFragment.this.args.getString("MenuColor"));
                            } else if (AreaWalkdownFragment.this.args.getString("DisplayYN").matches("")) {
                                dialogFlag = false;
                                UiUtils.showAlertDialogRes(R.string.DIALOG_MESSAGE_212, AreaWalkdownFragment.this.args.getString("MenuTitle"), AreaWalkdownFragment.this.activity, AreaWalkdownFragment.this.args.getString("MenuColor"));
                            } else if (AreaWalkdownFragment.this.args.getString("DisplayYN").equals("Y")) {
                                int photoCount = 0;
                                // Counts slots holding an image, the same test GetEmptyIndex uses.
                                for (int i = 0; i < AreaWalkdownFragment.this.photos.size(); i++) {
                                    if (AreaWalkdownFragment.this.photos.get(i).image != null) {
                                        photoCount++;
                                    }
                                }
                                if (photoCount < 1) {
                                    dialogFlag = false;
                                    UiUtils.showAlertDialogRes(R.string.DIALOG_MESSAGE_213, AreaWalkdownFragment.this.args.getString("MenuTitle"), AreaWalkdownFragment.this.activity, AreaWalkdownFragment.this.args.getString("MenuColor"));
                                }
                            }
                            // This runs whether or not the checks passed.
                            ViewUtils.storeEditTextValue(AreaWalkdownFragment.this.carNoEdit, AreaWalkdownFragment.this.args, "CarNo");
                            if (dialogFlag) {
                                // PhotoSaveThread rebuilds this list one file name at a time, so
                                // it must start empty for each send.
                                AreaWalkdownFragment.this.args.putString("ImagePaths", "");
                                AreaWalkdownFragment.this.photoIndex = AreaWalkdownFragment.ZERO_INDEX;
                                // The chain starts at the first slot with a title and skips empty
                                // slots. If every slot is empty, registration is sent with no
                                // photos.
                                while (AreaWalkdownFragment.this.photoIndex < AreaWalkdownFragment.this.maxPhotos && AreaWalkdownFragment.this.photos.get(AreaWalkdownFragment.this.photoIndex).title.equals("")) {
                                    AreaWalkdownFragment.this.photoIndex++;
                                }
                                // The index reached maxPhotos, so no slot has a title and the
                                // registration goes straight out.
                                if (AreaWalkdownFragment.this.photoIndex >= AreaWalkdownFragment.this.maxPhotos) {
                                    startPhotoUploadTask(AreaWalkdownFragment.this);
                                } else {
                                    // Uploads one slot; uploadCallback starts the thread for the
                                    // next one.
                                    new PhotoSaveThread(AreaWalkdownFragment.this, AreaWalkdownFragment.this.photoIndex).start();
                                }
                            }
                        }
                    } else {
                        AreaWalkdownFragment.this.photoView4.setImageResource(R.drawable.co_noimage_small);
                        AreaWalkdownFragment.this.photoButton4.setVisibility(View.INVISIBLE);
                        AreaWalkdownFragment.this.clearPhoto(3);
                    }
                    return;
                } else if (GetEmptyIndex(AreaWalkdownFragment.this) != -1){
                    AreaWalkdownFragment fragment = AreaWalkdownFragment.this;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // Request code 200 must match onRequestPermissionsResult, which opens the
                        // camera once access is granted. The write permission is never granted
                        // from API 33, so it is not checked here.
                        if (ContextCompat.checkSelfPermission(fragment.activity, "android.permission.READ_MEDIA_IMAGES") == PackageManager.PERMISSION_DENIED || ContextCompat.checkSelfPermission(fragment.activity, "android.permission.CAMERA") == PackageManager.PERMISSION_DENIED) {
                            ActivityCompat.requestPermissions(fragment.activity, new String[]{"android.permission.READ_MEDIA_IMAGES", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA"}, 200);
                            return;
                        }
                    } else if (ContextCompat.checkSelfPermission(fragment.activity, "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_DENIED || ContextCompat.checkSelfPermission(fragment.activity, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_DENIED || ContextCompat.checkSelfPermission(fragment.activity, "android.permission.CAMERA") == PackageManager.PERMISSION_DENIED) {
                        ActivityCompat.requestPermissions(fragment.activity, new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA"}, 200);
                        return;
                    }
                    // Every needed permission is already held, so the camera opens without a
                    // request.
                    fragment.openCamera();
                    return;
                } else {
                    dialogTitle = AreaWalkdownFragment.this.args.getString("MenuTitle");
                    dialogActivity = AreaWalkdownFragment.this.activity;
                    dialogColor = AreaWalkdownFragment.this.args.getString("MenuColor");
                    dialogMessage = "더 이상 첨부할 수 없습니다.";
                }
            }
            // Reached only from the branches that set all four dialog values and did not return.
            UiUtils.showAlertDialog(dialogMessage, dialogTitle, dialogActivity, dialogColor);
        }
    };

    /**
     * Handles the reply to each single-photo upload. The body text is the error code, and 0 means
     * success. The code is stored in args on the OkHttp thread, and the next step runs on the main
     * thread.
     */
    public final Callback uploadCallback = new Callback() {
        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // Reads the whole body as one string and does not trim it.
            String errCode = response.body().string();
            AreaWalkdownFragment.this.args.putString("ErrCode", errCode);
            AreaWalkdownFragment.this.handler.post(new Runnable() {
                @Override
                public void run() {
                    // The body must be exactly 0. Any other text, surrounding whitespace included,
                    // stops the chain with an alert, and no registration is sent.
                    if (AreaWalkdownFragment.this.args.getString("ErrCode").matches("0")) {
                        // 다음 사진을 올리고, 더 없으면 등록을 요청
                        AreaWalkdownFragment.this.photoIndex++;
                        while (AreaWalkdownFragment.this.photoIndex < AreaWalkdownFragment.this.maxPhotos && AreaWalkdownFragment.this.photos.get(AreaWalkdownFragment.this.photoIndex).title.equals("")) {
                            AreaWalkdownFragment.this.photoIndex++;
                        }
                        // Re-checks after the skip loop, because the loop can stop either past the
                        // last slot or on a titled slot.
                        if (AreaWalkdownFragment.this.photoIndex < AreaWalkdownFragment.this.maxPhotos &&
                                !AreaWalkdownFragment.this.photos.get(AreaWalkdownFragment.this.photoIndex).title.equals("")) {
                            new PhotoSaveThread(AreaWalkdownFragment.this, AreaWalkdownFragment.this.photoIndex).start();
                            return;
                        }
                        startPhotoUploadTask(AreaWalkdownFragment.this);
                        return;
                    }
                    // Stops the chain. ImagePaths keeps the names appended so far, and the next
                    // send clears it.
                    UiUtils.showAlert("사진전송중 에러가 발생하였습니다.", AreaWalkdownFragment.this.activity);
                }
            });
        }

        @Override
        public void onFailure(Call call, IOException iOException) {
            AreaWalkdownFragment.this.handler.post(new Runnable() {
                @Override
                public void run() {
                    UiUtils.showAlert(ApiClient.networkErrorMessage("PhotoSend"), AreaWalkdownFragment.this.activity);
                }
            });
        }
    };

    /**
     * Returns the first slot whose image is null, or -1 when all are filled. Example: with slots
     * 0, 2 and 3 filled after slot 1 was removed, it returns 1, so the next camera photo fills
     * that gap.
     */
    public static int GetEmptyIndex(AreaWalkdownFragment fragment) {
        for (int i = 0; i < fragment.photos.size(); i++) {
            if (fragment.photos.get(i).image == null) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Needs the main thread, because AsyncTask.execute must be called from it; both callers run
     * there.
     */
    public static void startPhotoUploadTask(AreaWalkdownFragment fragment) {
        fragment.new PhotoUploadTask().execute();
    }

    /**
     * Request code 1 is handled in onActivityResult, which copies the chosen Seq, ShopName and
     * CarNo back into the form.
     */
    public static void openAreaSearch(AreaWalkdownFragment fragment, String strShopName, String strCarNo) {
        Bundle bundle = new Bundle();
        UiUtils.copyMenuArgs(bundle, fragment.args);
        bundle.putString("CarNo", strCarNo);
        bundle.putString("ShopName", strShopName);
        Intent intent = new Intent(fragment.activity, AreaWalkdownList.class);
        intent.putExtras(bundle);
        fragment.startActivityForResult(intent, 1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the empty default bundle with the caller's arguments; onCreateView and every
        // handler read menu values from it.
        args = getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ko_areawalkdowninputfragment, container, false);
        this.activity = (androidx.appcompat.app.AppCompatActivity) getActivity();
        // Supplies the MobileIdx and UUID sent with the registration and the device prefix of
        // upload file names.
        this.deviceInfo = new PrefsStore(activity.getApplicationContext());

        shopNameEdit = (EditText) view.findViewById(R.id.edittext_KoAreaWalkdown_ShopName);
        shopSearchButton = (ImageButton) view.findViewById(R.id.imagebutton_KoAreaWalkdown_ShopSearch);
        carNoEdit = (EditText) view.findViewById(R.id.edittext_KoAreaWalkdown_CarNo);
        carSearchButton = (ImageButton) view.findViewById(R.id.imagebutton_KoAreaWalkdown_CarSearch);
        photoView1 = (ImageView) view.findViewById(R.id.imageview_KoAreaWalkdown_Photo01);
        photoButton1 = (ImageButton) view.findViewById(R.id.imagebutton_KoAreaWalkdown_Photo01);
        photoView2 = (ImageView) view.findViewById(R.id.imageview_KoAreaWalkdown_Photo02);
        photoButton2 = (ImageButton) view.findViewById(R.id.imagebutton_KoAreaWalkdown_Photo02);
        photoView3 = (ImageView) view.findViewById(R.id.imageview_KoAreaWalkdown_Photo03);
        photoButton3 = (ImageButton) view.findViewById(R.id.imagebutton_KoAreaWalkdown_Photo03);
        photoView4 = (ImageView) view.findViewById(R.id.imageview_KoAreaWalkdown_Photo04);
        photoButton4 = (ImageButton) view.findViewById(R.id.imagebutton_KoAreaWalkdown_Photo04);
        photoButton1.setOnClickListener(this.clickListener);
        photoButton2.setOnClickListener(this.clickListener);
        photoButton3.setOnClickListener(this.clickListener);
        photoButton4.setOnClickListener(this.clickListener);
        albumButton = (ImageButton) view.findViewById(R.id.imagebutton_KoAreaWalkdown_Album);
        cameraButton = (ImageButton) view.findViewById(R.id.imagebutton_KoAreaWalkdown_Camera);
        this.yesRadio = (RadioButton) view.findViewById(R.id.radiobutton_KoAreaWalkdown_Yes);
        this.noRadio = (RadioButton) view.findViewById(R.id.radiobutton_KoAreaWalkdown_No);
        this.descEdit = (EditText) view.findViewById(R.id.edittext_KoAreaWalkdown_Desc);
        this.sendButton = (Button) view.findViewById(R.id.button_KoAreaWalkdown_Send);

        // Send and search buttons take their colour from the MenuColorText argument.
        ViewUtils.setButtonBackgroundFromBundle(this.args, "MenuColorText", this.sendButton);

        this.shopSearchButton.setBackgroundResource(UiUtils.getColorButtonRes(this.args.getString("MenuColorText")));
        this.carSearchButton.setBackgroundResource(UiUtils.getColorButtonRes(this.args.getString("MenuColorText")));

        this.shopSearchButton.setOnClickListener(this.clickListener);
        this.carSearchButton.setOnClickListener(this.clickListener);
        this.albumButton.setOnClickListener(this.clickListener);
        this.cameraButton.setOnClickListener(this.clickListener);
        this.sendButton.setOnClickListener(this.clickListener);

        // The slots must exist before resetForm, because clearPhoto indexes into photos.
        this.photos = new ArrayList<>();
        for (int i = 0; i < this.maxPhotos; i++) {
            CarItem carItem = new CarItem();
            carItem.title = "";
            carItem.image = null;
            this.photos.add(carItem);
        }
        // Views and slots are both ready here, and resetForm needs them.
        resetForm();
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Code 1 comes from openAreaSearch and code 100 from openCamera; any other code is
        // ignored.
        switch (requestCode) {
            case 1:
                // Seq set here is what the send check requires.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    Bundle bundle = data.getExtras();
                    // The search result replaces the stored and shown shop name and car number, so
                    // the car-number check on send passes until the field is edited.
                    this.args.putString("Seq", bundle.getString("Seq"));
                    this.args.putString("ShopName", bundle.getString("ShopName"));
                    this.args.putString("CarNo", bundle.getString("CarNo"));
                    this.shopNameEdit.setText(this.args.getString("ShopName"));
                    this.carNoEdit.setText(this.args.getString("CarNo"));
                    return;
                }
                return;
            case 100:
                if (resultCode == Activity.RESULT_OK) {
                    // CameraMain returns the picture location as a URI string in the ResultUri
                    // extra.
                    final Uri uri = Uri.parse(data.getExtras().getString("ResultUri"));
                    // Thumbnail extraction starts 200 ms later, posted to the looper of the thread
                    // running onActivityResult.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            new PhotoThumbnailTask().execute(new String[]{uri.toString()});
                        }
                    }, 200);
                    return;
                } else {
                    return;
                }
            default:
                return;
        }
    }


    /**
     * Runs when the view is created and after a successful registration. It blanks Seq, so a new
     * search is needed before the next send.
     */
    public void resetForm() {
        this.args.putString("Seq", "");
        this.args.putString("ShopName", "");
        this.args.putString("CarNo", "");
        this.args.putString("DisplayYN", "Y");
        this.args.putString("Bigo", "");
        this.shopNameEdit.setText("");
        this.carNoEdit.setText("");
        this.yesRadio.setChecked(true);
        this.noRadio.setChecked(false);
        this.descEdit.setText("");
        for (int i = ZERO_INDEX; i < this.maxPhotos; i++) {
            clearPhoto(i);
        }
    }


    /**
     * i must lie in 0 to maxPhotos - 1, or photos.get throws. The matching view gets its
     * placeholder back, and its remove button is hidden.
     */
    public final void clearPhoto(int i) {
        this.photos.get(i).title = "";
        this.photos.get(i).image = null;
        switch (i) {

            case ZERO_INDEX:
                this.photoView1.setImageResource(R.drawable.co_noimage_small01);

                this.photoButton1.setVisibility(View.INVISIBLE);
                return;
            case 1:
                this.photoView2.setImageResource(R.drawable.co_noimage_small02);
                this.photoButton2.setVisibility(View.INVISIBLE);
                return;
            case 2:
                this.photoView3.setImageResource(R.drawable.co_noimage_small);
                this.photoButton3.setVisibility(View.INVISIBLE);
                return;
            case 3:
                this.photoView4.setImageResource(R.drawable.co_noimage_small);
                this.photoButton4.setVisibility(View.INVISIBLE);
                return;
            default:
                return;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 200 comes from the camera-button permission requests.
        if (requestCode == 200) {
            // An interrupted request delivers empty arrays, which leaves granted false, so the
            // camera does not open.
            Boolean granted = Boolean.valueOf(permissions.length > 0 && grantResults.length > 0);
            // Only image read access and camera are checked. A denied write permission alone does
            // not block the camera.
            for (int index = 0; index < permissions.length; index++) {
                String permission = permissions[index];
                int result = grantResults[index];
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (permission.equals("android.permission.READ_MEDIA_IMAGES") && result != PackageManager.PERMISSION_GRANTED) {
                        granted = Boolean.valueOf(false);
                    }
                } else if (permission.equals("android.permission.READ_EXTERNAL_STORAGE") && result != PackageManager.PERMISSION_GRANTED) {
                    granted = Boolean.valueOf(false);
                }
                if (permission.equals("android.permission.CAMERA") && result != PackageManager.PERMISSION_GRANTED) {
                    granted = Boolean.valueOf(false);
                }
            }
            if (granted.booleanValue()) {
                openCamera();
            }
        }
    }

    /**
     * The camera screen gets the menu values with its own title. Its result comes back as request
     * code 100.
     */
    public final void openCamera() {
        Bundle bundle = new Bundle();
        UiUtils.copyMenuArgs(bundle, this.args);
        bundle.putString("MenuTitle", "사진등록");
        Intent intent = new Intent(this.activity, CameraMain.class);
        intent.putExtras(bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, 100);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Turns a picture URI string into a 320x240 thumbnail and puts it in the first empty slot, or
     * alerts when the picture cannot be loaded.
     */
    public class PhotoThumbnailTask extends AsyncTask<String, Void, Bitmap> {
        public PhotoThumbnailTask() {
        }

        @Override
        public Bitmap doInBackground(String... file) {
            Bitmap ThumbImage = null;
            try {
                // Written on the background thread and read in onPostExecute, where it becomes the
                // slot's title.
                args.putString("PhotoFilePath", file[ZERO_INDEX]);
                // extractThumbnail scales and centre-crops the full bitmap to exactly 320x240.
                ThumbImage = ThumbnailUtils.extractThumbnail(MediaStore.Images.Media.getBitmap(activity.getContentResolver(), Uri.parse(file[ZERO_INDEX])), 320, 240);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                ThumbImage.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            } catch (Exception e) {
            }
            // Any failure while loading leaves this null, which onPostExecute reports as a missing
            // photo.
            return ThumbImage;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public void onPostExecute(Bitmap result) {
            if (result != null) {
                // The empty slot is chosen when the thumbnail is ready, not when the camera was
                // opened.
                int i = GetEmptyIndex(AreaWalkdownFragment.this);
                if (i >= 0) {
                    CarItem item = new CarItem();
                    item.title = args.getString("PhotoFilePath");
                    item.image = result;
                    photos.set(i, item);
                } else {
                    UiUtils.showAlertDialog("선택한 사진이 존재하지 않습니다.", args.getString("MenuTitle"), activity, args.getString("MenuColor"));
                }
                // With i at -1 none of these branches matches, so no view changes.
                if (i == 0) {
                    photoView1.setImageBitmap(result);
                    photoButton1.setVisibility(View.VISIBLE);
                } else if (i == 1) {
                    photoView2.setImageBitmap(result);
                    photoButton2.setVisibility(View.VISIBLE);
                } else if (i == 2) {
                    photoView3.setImageBitmap(result);
                    photoButton3.setVisibility(View.VISIBLE);
                } else if (i == 3) {
                    photoView4.setImageBitmap(result);
                    photoButton4.setVisibility(View.VISIBLE);
                }
            } else {
                UiUtils.showAlertDialog("선택한 사진이 존재하지 않습니다.", args.getString("MenuTitle"), activity, args.getString("MenuColor"));
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Sends the registration after all photo uploads. It returns 1 when the reply was parsed, 0
     * for an empty or missing array, and -1 for malformed JSON.
     */
    public class PhotoUploadTask extends AsyncTask<String, Void, Integer> {
        public PhotoUploadTask() {
        }

        @Override
        public Integer doInBackground(String... files) {
            List<NameValuePair> getparams = new ArrayList<>();
            NameValuePair getparam = new BasicNameValuePair("MobileIdx", AreaWalkdownFragment.this.deviceInfo.getMobileIdx());
            getparams.add(getparam);
            getparams.add(new BasicNameValuePair("UUID", AreaWalkdownFragment.this.deviceInfo.getUuid()));
            getparams.add(new BasicNameValuePair("Seq", AreaWalkdownFragment.this.args.getString("Seq")));
            getparams.add(new BasicNameValuePair("CarNo", AreaWalkdownFragment.this.args.getString("CarNo")));
            getparams.add(new BasicNameValuePair("DisplayYN", AreaWalkdownFragment.this.args.getString("DisplayYN")));
            getparams.add(new BasicNameValuePair("Bigo", AreaWalkdownFragment.this.args.getString("Bigo")));
            // Semicolon-terminated list of the uploaded file names, empty when no photos were
            // sent.
            getparams.add(new BasicNameValuePair("ImgUrl", AreaWalkdownFragment.this.args.getString("ImagePaths")));
            URI uri = ApiClient.buildUri(AreaWalkdownFragment.this.activity, "V5/RealPhoto/Realphoto_A.asp", getparams);
            try {
                JSONArray array = ApiClient.fetchRssArray(uri);
                if (array == null || array.length() == 0) {
                    return 0;
                }
                JSONObject obj = array.getJSONObject(0);
                // Only the first object of the reply array is read.
                AreaWalkdownFragment.this.args.putString("ErrCode", obj.getString("errcode").toString());
                AreaWalkdownFragment.this.args.putString("ErrMsg", obj.getString("errmsg").toString());
                return 1;
            } catch (JSONException e) {
                e.printStackTrace();
                return -1;
            }
        }

        @Override
        public void onPreExecute() {
            // The progress dialog is shown on the main thread before doInBackground starts;
            // onPostExecute dismisses it.
            UiUtils.showProgress(AreaWalkdownFragment.this.activity);
            super.onPreExecute();
        }

        @Override
        public void onPostExecute(Integer result) {
            UiUtils.dismissProgressDelayed();
            // Both 0 and -1 get the same generic error dialog.
            if (result.intValue() <= 0) {
                UiUtils.showAlertDialogRes(R.string.DIALOG_MESSAGE_904, AreaWalkdownFragment.this.args.getString("MenuTitle"), AreaWalkdownFragment.this.activity, AreaWalkdownFragment.this.args.getString("MenuColor"));
            }else if (!AreaWalkdownFragment.this.args.getString("ErrCode").matches("0")) {
                // A non-zero server code shows the server's own trimmed message.
                UiUtils.showAlertDialog(AreaWalkdownFragment.this.args.getString("ErrMsg").trim(), AreaWalkdownFragment.this.args.getString("MenuTitle"), AreaWalkdownFragment.this.activity, AreaWalkdownFragment.this.args.getString("MenuColor"));
            } else {
                UiUtils.showAlertDialogRes(R.string.DIALOG_MESSAGE_215, AreaWalkdownFragment.this.args.getString("MenuTitle"), AreaWalkdownFragment.this.activity, AreaWalkdownFragment.this.args.getString("MenuColor"));
                // The form and the photos are cleared only after the server accepted the
                // registration.
                AreaWalkdownFragment.this.resetForm();
            }
            super.onPostExecute(result);
        }
    }
}
