/*
 * Lets the user fill up to twenty photo slots, show them as thumbnails, delete them, open a
 * print-order screen, and save them all to a server. The slots live in an item list owned by the
 * host activity, which is one of five activity types; every list access checks the host's runtime
 * type with instanceof, and any other host gets empty paths and no free slot. Adding a photo runs
 * from a permission check to the PhotoMain screen, then onActivityResult, then LoadThumbnailTask,
 * which writes the lowest empty slot. Saving resets photoIndex and the accumulators in args,
 * uploads one slot per ImageSaveThread, lets uploadCallback step to the next slot, and ends with
 * MovePhotosTask. The args Bundle is the shared state between these steps, holding ErrCode,
 * ErrMsg, ImageFlags, ImagePaths, PhotoFilePath, PhotoGbn and the menu title and colour.
 */
package app.mitavo;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.catalog.CatalogDemo;
import com.syvanor.mcarman.estimate.EstimateDemo;
import com.syvanor.mcarman.photo.PhotoMain;
import com.syvanor.mcarman.systemmore.MyCarRegi;
import com.syvanor.mcarman.systemmore.MyCarWrite;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.json.ViewUtils;
import app.net2.ApiClient;
import app.ui.AlertDialogView;
import app.ui.PrefsStore;
import app.ui.UiUtils;

public class MyCarPhotoFragment extends Fragment {
    /**
     * Replaced in onCreate by the fragment's arguments, so the Bundle created here only exists
     * until then. Later code calls getString on it with no null check, so the fragment must be
     * created with arguments. The background tasks and the upload callback read and write it, and
     * the order fragment receives it as its arguments.
     */
    public Bundle args = new Bundle();
    /**
     * Assigned in onCreateView from getActivity(). Every slot lookup casts it to one of the five
     * host types, so nothing that touches the slots may run before the view is created.
     */
    public AppCompatActivity activity = null;
    /**
     * Built in onCreateView; MovePhotosTask uses it only for the MobileIdx request parameter.
     */
    public PrefsStore session = null;
    /**
     * Upper bound for photoIndex during a save. With the value 20, the chain never reads a slot
     * past index 19, which matches the twenty image views and delete buttons.
     */
    public int maxPhotoCount = 20;

    // 버튼
    public Button
            cameraButton = null, // 촬영하기 버튼
            albumButton = null, // 앨범에서 선택하기 버튼
            orderButton = null, // 사진인화 구매하기 버튼
            saveButton = null; // 저장하기 버튼

    // 이미지뷰
    public ImageView
            photoView01 = null, photoView02 = null, photoView03 = null, photoView04 = null, photoView05 = null,
            photoView06 = null, photoView07 = null, photoView08 = null, photoView09 = null, photoView10 = null,
            photoView11 = null, photoView12 = null, photoView13 = null, photoView14 = null, photoView15 = null,
            photoView16 = null, photoView17 = null, photoView18 = null, photoView19 = null, photoView20 = null;

    // 버튼
    public ImageButton
            deleteButton01 = null, deleteButton02 = null, deleteButton03 = null, deleteButton04 = null,
            deleteButton05 = null, deleteButton06 = null, deleteButton07 = null, deleteButton08 = null,
            deleteButton09 = null, deleteButton10 = null, deleteButton11 = null, deleteButton12 = null,
            deleteButton13 = null, deleteButton14 = null, deleteButton15 = null, deleteButton16 = null,
            deleteButton17 = null, deleteButton18 = null, deleteButton19 = null, deleteButton20 = null;

    // 전송 중인 사진 인덱스
    public int photoIndex = DEFAULT_INDEX;
    /**
     * Starting slot for every save; the save button resets photoIndex to this before the first
     * upload.
     */
    public static final int DEFAULT_INDEX = 0;

    public ApiClient apiClient = ApiClient.instance;

    //저장(등록) =================================================================================

    /******************************************************
     * 사진 이동 및 등록처리
     *******************************************************/
    public Handler handler = new Handler(Looper.getMainLooper());

    // 사진 한 장 전송 결과: 성공 시 다음 사진 전송, 마지막이면 이동 처리
    public final okhttp3.Callback uploadCallback = new okhttp3.Callback() {
        // The whole response body is read as one string and taken as the error code. Reading it
        // consumes the body, so it is read exactly once here.
        @Override
        public void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {
            String errCode = response.body().string();
            // Stored in args before posting so the main-thread runnable can read it; the same key
            // is overwritten again later by MovePhotosTask.
            args.putString("ErrCode", errCode);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // String.matches needs the whole body to equal the pattern, so only the exact
                    // text "0" counts as success. "00", "0\n" or an empty body all take the error
                    // branch.
                    if (args.getString("ErrCode").matches("0")) {
                        // Advances to the next slot only after the current one succeeded, so the
                        // uploads run strictly one after another and never overlap.
                        photoIndex++;
                        // The chain ends at the slot limit or at the first slot with an empty
                        // path. Example: slots 0 to 2 filled and slot 3 empty; after slot 2
                        // succeeds, photoIndex is 3, getPhotoPath returns "" and the move request
                        // runs.
                        if (photoIndex >= maxPhotoCount) {
                            new MovePhotosTask().execute();
                        } else if (getPhotoPath(MyCarPhotoFragment.this, photoIndex).equals("")) {
                            new MovePhotosTask().execute();
                        } else {
                            // Starts the upload of the next slot. Its result comes back into this
                            // same callback, which keeps the chain going.
                            new ImageSaveThread(MyCarPhotoFragment.this, photoIndex).start();
                        }
                    } else {
                        // A non-zero code stops the chain here. photoIndex stays on the failed
                        // slot and MovePhotosTask is not started.
                        UiUtils.showAlert("사진전송중 에러가 발생하였습니다.", activity);
                    }
                }
            });
        }

        @Override
        public void onFailure(okhttp3.Call call, IOException e) {
            // A transport failure also ends the chain without a move request; only the network
            // alert is shown, on the main thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    UiUtils.showAlert(ApiClient.networkErrorMessage("PhotoSend"), activity);
                }
            });
        }
    };

    /**
     * Raw AsyncTask. onPreExecute and onPostExecute run on the main thread and doInBackground on a
     * worker. The worker returns an Integer status: 1 when a row was parsed, 0 when nothing came
     * back, and -1 on a JSON error.
     */
    public class MovePhotosTask extends AsyncTask {

        @Override
        public void onPreExecute()
        {
            // The progress indicator shown here is dismissed in onPostExecute, whatever the
            // result.
            UiUtils.showProgress(activity);

            // Pads ImageFlags to exactly twenty characters. A null or empty value becomes twenty
            // 'N's. A 3-character value keeps its 3 characters and gains 17 'N's. A 25-character
            // value is cut to its first 20.
            String imageFlags = (args.getString("ImageFlags") != null) ? args.getString("ImageFlags") : "";
            imageFlags += "NNNNNNNNNNNNNNNNNNNN";
            args.putString("ImageFlags", imageFlags.substring(0, 20)); // 이미지 플래그는 20개로 고정
            super.onPreExecute();
        }

        @Override
        public Object doInBackground(Object... urls) {

            // Stays 0 unless the reply holds at least one object, so a null or empty reply
            // produces no message at all in onPostExecute.
            int Proflag = 0;
            ArrayList<NameValuePair> nameValuePairs =  new ArrayList<NameValuePair>();
            // Sends the device index, the DemoNo argument, the padded flag string and the
            // ImagePaths accumulated since the save button reset it.
            nameValuePairs.add(new BasicNameValuePair("MobileIdx",session.getMobileIdx()));
            nameValuePairs.add(new BasicNameValuePair("DemoNo",args.getString("DemoNo")));
            nameValuePairs.add(new BasicNameValuePair("ImageFlag",args.getString("ImageFlags")));
            nameValuePairs.add(new BasicNameValuePair("AttachName",args.getString("ImagePaths")));

            URI url = ApiClient.buildUri( activity, "v5/photomanage/move_carphoto.asp", nameValuePairs );

            try
            {
                // 항목 가져오기
                JSONArray rssArry = ApiClient.fetchRssArray( url );
                if (rssArry != null && rssArry.length() != 0)
                {
                    // Only the first object of the reply is read. A missing errcode or errmsg key
                    // makes getString throw JSONException, which sets the status to -1.
                    JSONObject jsonObject = rssArry.getJSONObject(0);
                    String errCode = jsonObject.getString("errcode").toString();
                    args.putString("ErrCode", errCode);
                    args.putString("ErrMsg", jsonObject.getString("errmsg").toString());
                    // Set to 1 even when the server code is non-zero; onPostExecute tells success
                    // from failure by ErrCode.
                    Proflag = 1;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Proflag = -1;
            }

            return Proflag;
        }

        @Override
        public void onPostExecute(Object object) {
            // The cast works because doInBackground always returns an autoboxed int.
            int nResult = (Integer)object;
            UiUtils.dismissProgressDelayed();

            // A status of 0 or -1 only dismisses the progress indicator, with no alert.
            if (nResult > 0) {
                // The same exact-"0" match as the upload callback. On success a dialog shows a
                // string resource, and its button goes to dialogCallback.
                if (args.getString("ErrCode").matches("0")) {
                    String message = activity.getResources().getString(R.string.DIALOG_MESSAGE_215);
                    AlertDialogView dialog = new AlertDialogView(activity, message, args.getString("MenuTitle"), args.getString("MenuColor"), 0);
                    // The listener is attached after construction, so the dialog's confirm action
                    // is routed to dialogCallback.
                    dialog.listener = dialogCallback;
                } else {
                    // On a non-zero code the server's errmsg, with surrounding spaces trimmed, is
                    // shown in a dialog using the menu title and colour.
                    UiUtils.showAlertDialog(args.getString("ErrMsg").trim(), args.getString("MenuTitle"), activity, args.getString("MenuColor") );
                }
            }

            super.onPostExecute(object);
        }
    }

    /*****************************************************
     * 저장할 이미지 정보
     ******************************************************/
    public class LoadThumbnailTask extends AsyncTask {

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Object doInBackground(Object... path) {
            // Starts as null, so any exception thrown before the thumbnail is made returns null to
            // onPostExecute.
            Bitmap bitmap = null;
            ByteArrayOutputStream bytes = null;

            try {
                // The cast works because onActivityResult passes a String[] straight to execute,
                // and that array itself becomes the varargs parameter. Only the first element is
                // used.
                String[] paths = (String[]) path;
                // Written from the worker thread so onPostExecute can store the URI string as the
                // slot's title; getPhotoPath later reads that title back during a save.
                args.putString("PhotoFilePath", paths[0]);

                Bitmap originTmp = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), Uri.parse(paths[0]));
                // extractThumbnail centre-crops and scales the full image to 320 by 240 pixels, so
                // every slot holds the same size.
                bitmap = ThumbnailUtils.extractThumbnail(originTmp, 320, 240);
                bytes = new ByteArrayOutputStream();

                bitmap.compress(Bitmap.CompressFormat.JPEG, 100 /*ignored for PNG*/, bytes);
            } catch (Exception e) {
                // 실패 시 그때까지의 결과를 그대로 반환
            }

            return bitmap;
        }

        @Override
        public void onPostExecute(Object object) {
            Bitmap mThumbnail = (Bitmap)object;

            // A failed decode yields null, and then no slot changes and an alert appears.
            if ( mThumbnail != null ) {
                // -1 means no free slot was found. It also stays -1 when the host is none of the
                // five activity types.
                int index = -1;
                // The first slot whose image is null is chosen, so a new photo fills the lowest
                // empty slot. Example: slots 0 and 2 filled and slot 1 cleared gives index 1.
                if ( activity instanceof  MyCarActivity) {
                    for (int i = 0; i < ((MyCarActivity) activity).itemList.size(); ++i) {
                        if (((MyCarActivity) activity).itemList.get(i).image == null) {
                            index = i;
                            break;
                        }
                    }
                } else if ( activity instanceof MyCarWrite) {
                    for (int i = 0; i < ((MyCarWrite) activity).items.size(); ++i) {
                        if (((MyCarWrite) activity).items.get(i).image == null) {
                            index = i;
                            break;
                        }
                    }
                } else if ( activity instanceof CatalogDemo) {
                    for (int i = 0; i < ((CatalogDemo) activity).items.size(); ++i) {
                        if (((CatalogDemo) activity).items.get(i).image == null) {
                            index = i;
                            break;
                        }
                    }
                } else if ( activity instanceof EstimateDemo) {
                    for (int i = 0; i < ((EstimateDemo) activity).items.size(); ++i) {
                        if (((EstimateDemo) activity).items.get(i).image == null) {
                            index = i;
                            break;
                        }
                    }
                } else if ( activity instanceof MyCarRegi) {
                    for (int i = 0; i < ((MyCarRegi) activity).items.size(); ++i) {
                        if (((MyCarRegi) activity).items.get(i).image == null) {
                            index = i;
                            break;
                        }
                    }
                }


                // The slot gets a new CarItem in place of the old one, with the URI string as its
                // title and the thumbnail as its image.
                if ( index >= 0 ) {
                    CarItem carItem = new CarItem();
                    carItem.title = args.getString("PhotoFilePath");
                    carItem.image = mThumbnail;

                    if ( activity instanceof  MyCarActivity) {
                        ((MyCarActivity) activity).itemList.set(index, carItem);
                    } else if ( activity instanceof MyCarWrite) {
                        ((MyCarWrite) activity).items.set(index, carItem);
                    } else if ( activity instanceof CatalogDemo) {
                        ((CatalogDemo) activity).items.set(index, carItem);
                    } else if ( activity instanceof EstimateDemo) {
                        ((EstimateDemo) activity).items.set(index, carItem);
                    } else if ( activity instanceof MyCarRegi) {
                        ((MyCarRegi) activity).items.set(index, carItem);
                    }

                } else {
                    UiUtils.showAlertDialog("선택한 사진이 존재하지 않습니다.", args.getString("MenuTitle"), activity, args.getString("MenuColor") );
                }

                // When index is -1, showPhoto matches no branch and no view changes.
                showPhoto(index, mThumbnail);
            } else {
                UiUtils.showAlertDialog("선택한 사진이 존재하지 않습니다.", args.getString("MenuTitle"), activity, args.getString("MenuColor") );
            }

            super.onPostExecute(object);
        }
    }

    /*****************************************************
     * handler로 이미지 정보 전달
     ******************************************************/
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 100, the code startPhotoCapture uses, is handled; cancelled or other
        // results are ignored.
        if( resultCode==Activity.RESULT_OK )
        {
            if(requestCode == 100 )
            {
                if ( resultCode==Activity.RESULT_OK )
                {
                    // Expects PhotoMain to return the chosen image as a string extra under
                    // ResultUri.
                    Bundle bundle = data.getExtras();
                    final Uri uri = Uri.parse(bundle.getString("ResultUri"));

                    // new Handler() binds to the calling thread's looper, which is the main thread
                    // here, so after 200 ms the task is started from the main thread.
                    Handler delayHandler = new Handler();
                    delayHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            new LoadThumbnailTask().execute(new String[]{uri.toString()});
                        }
                    }, 200);
                }
            }
        }
    }

    //권한=======================================================================================
    /*****************************************************
     * 권한 부여받기(결과처리)
     ******************************************************/
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 200 is the request code that checkPermissions passes.
        if ( requestCode == 200 )
        {
            // Any checked permission that was not granted clears isPass; permissions outside the
            // checked set, such as the write-storage one, are ignored.
            Boolean isPass = permissions.length > 0 && grantResults.length > 0;
            for ( int i = 0; i < permissions.length; i++ )
            {
                String permission = permissions[ i ];
                int grantResult = grantResults[ i ];
                // Below API 33 the storage-read permission is checked; from 33 on the image-read
                // permission takes its place.
                if ( android.os.Build.VERSION.SDK_INT < 33 ) {
                    if ( permission.equals( Manifest.permission.READ_EXTERNAL_STORAGE ) )
                    {
                        if ( grantResult != PackageManager.PERMISSION_GRANTED )
                        {
                            isPass = false;
                        }
                    }
                } else {
                    if ( permission.equals( Manifest.permission.READ_MEDIA_IMAGES ) )
                    {
                        if ( grantResult != PackageManager.PERMISSION_GRANTED )
                        {
                            isPass = false;
                        }
                    }
                }

                // The camera permission is checked at every API level.
                if ( permission.equals( Manifest.permission.CAMERA ) )
                {
                    if ( grantResult != PackageManager.PERMISSION_GRANTED )
                    {
                        isPass = false;
                    }
                }
            }

            // An empty result array leaves isPass false, so capture does not start.
            if ( isPass )
            {
                // Runs only when every checked permission in this result was granted.
                startPhotoCapture();
            }
        }
    }

    /*****************************************************
     * 화면 클릭 시 click
     ******************************************************/
    public View.OnClickListener clickListener = new View.OnClickListener() {
        // Dispatches on the clicked view's id; each branch matches one button or one of the twenty
        // delete buttons.
        @Override
        public void onClick(View v) {
            // The camera and album branches differ only in the PhotoGbn value, which
            // startPhotoCapture forwards to PhotoMain.
            if ( v.getId() == cameraButton.getId() ) // 촬영하기
            {
                args.putString("PhotoGbn", "사진촬영");
                checkPermissions(MyCarPhotoFragment.this); // 권한 부여 받기

            }
            else if ( v.getId() == albumButton.getId() ) // 앨범에서 선택하기
            {
                args.putString("PhotoGbn", "앨범내사진");
                checkPermissions(MyCarPhotoFragment.this); // 권한 부여 받기

            }
            else if ( v.getId() == deleteButton01.getId() ) // 삭제버튼 01
            {
                // Each delete branch restores the placeholder, hides its own button and clears
                // slot number minus one (button 01 is index 0). A cleared slot has a null image,
                // so LoadThumbnailTask can reuse it, and an empty title, so a save stops there.
                photoView01.setImageResource(R.drawable.co_noimage_small);
                deleteButton01.setVisibility(View.INVISIBLE);
                clearPhoto(MyCarPhotoFragment.this, 0);

            }
            else if ( v.getId() == deleteButton02.getId() ) // 삭제버튼 02
            {
                photoView02.setImageResource(R.drawable.co_noimage_small);
                deleteButton02.setVisibility(View.INVISIBLE);
                clearPhoto(MyCarPhotoFragment.this, 1);

            }
            else if ( v.getId() == deleteButton03.getId() ) // 삭제버튼 03
            {
                photoView03.setImageResource(R.drawable.co_noimage_small);
                deleteButton03.setVisibility(View.INVISIBLE);
                clearPhoto(MyCarPhotoFragment.this, 2);

            }
            else if ( v.getId() == deleteButton04.getId() ) // 삭제버튼 04
            {
                photoView04.setImageResource(R.drawable.co_noimage_small);
                deleteButton04.setVisibility(View.INVISIBLE);
                clearPhoto(MyCarPhotoFragment.this, 3);

            }
            else if ( v.getId() == deleteButton05.getId() ) // 삭제버튼 05
            {
                photoView05.setImageResource(R.drawable.co_noimage_small);
                deleteButton05.setVisibility(View.INVISIBLE);
                clearPhoto(MyCarPhotoFragment.this, 4);

            }
            else if ( v.getId() == deleteButton06.getId() ) // 삭제버튼 06
            {
                photoView06.setImageResource(R.drawable.co_noimage_small);
                deleteButton06.setVisibility(View.INVISIBLE);
                clearPhoto(MyCarPhotoFragment.this, 5);

            }
            else if ( v.getId() == deleteButton07.getId() ) // 삭제버튼 07
            {
                photoView07.setImageResource(R.drawable.co_noimage_small);
                deleteButton07.setVisibility(View.INVISIBLE);
                clearPhoto(MyCarPhotoFragment.this, 6);

            }
            else if ( v.getId() == deleteButton08.getId() ) // 삭제버튼 08
            {
                photoView08.setImageResource(R.drawable.co_noimage_small);
                deleteButton08.setVisibility(View.INVISIBLE);
                clearPhoto(MyCarPhotoFragment.this, 7);

            }
            else if ( v.getId() == deleteButton09.getId() ) // 삭제버튼 09
            {
                photoView09.setImageResource(R.drawable.co_noimage_small);
                deleteButton09.setVisibility(View.INVISIBLE);
                clearPhoto(MyCarPhotoFragment.this, 8);

            }
            else if ( v.getId() == deleteButton10.getId() ) // 삭제버튼 10
            {
                photoView10.setImageResource(R.drawable.co_noimage_small);
                deleteButton10.setVisibility(View.INVISIBLE);
                clearPhoto(MyCarPhotoFragment.this, 9);

            }
            else if ( v.getId() == deleteButton11.getId() ) // 삭제버튼 11
            {
                photoView11.setImageResource(R.drawable.co_noimage_small);
                deleteButton11.setVisibility(View.INVISIBLE);
                clearPhoto(MyCarPhotoFragment.this, 10);

            }
            else if ( v.getId() == deleteButton12.getId() ) // 삭제버튼 12
            {
                photoView12.setImageResource(R.drawable.co_noimage_small);
                deleteButton12.setVisibility(View.INVISIBLE);
                clearPhoto(MyCarPhotoFragment.this, 11);

            }
            else if ( v.getId() == deleteButton13.getId() ) // 삭제버튼 13
            {
                photoView13.setImageResource(R.drawable.co_noimage_small);
                deleteButton13.setVisibility(View.INVISIBLE);
                clearPhoto(MyCarPhotoFragment.this, 12);

            }
            else if ( v.getId() == deleteButton14.getId() ) // 삭제버튼 14
            {
                photoView14.setImageResource(R.drawable.co_noimage_small);
                deleteButton14.setVisibility(View.INVISIBLE);
                clearPhoto(MyCarPhotoFragment.this, 13);

            }
            else if ( v.getId() == deleteButton15.getId() ) // 삭제버튼 15
            {
                photoView15.setImageResource(R.drawable.co_noimage_small);
                deleteButton15.setVisibility(View.INVISIBLE);
                clearPhoto(MyCarPhotoFragment.this, 14);

            }
            else if ( v.getId() == deleteButton16.getId() ) // 삭제버튼 16
            {
                photoView16.setImageResource(R.drawable.co_noimage_small);
                deleteButton16.setVisibility(View.INVISIBLE);
                clearPhoto(MyCarPhotoFragment.this, 15);

            }
            else if ( v.getId() == deleteButton17.getId() ) // 삭제버튼 17
            {
                photoView17.setImageResource(R.drawable.co_noimage_small);
                deleteButton17.setVisibility(View.INVISIBLE);
                clearPhoto(MyCarPhotoFragment.this, 16);

            }
            else if ( v.getId() == deleteButton18.getId() ) // 삭제버튼 18
            {
                photoView18.setImageResource(R.drawable.co_noimage_small);
                deleteButton18.setVisibility(View.INVISIBLE);
                clearPhoto(MyCarPhotoFragment.this, 17);

            }
            else if ( v.getId() == deleteButton19.getId() ) // 삭제버튼 19
            {
                photoView19.setImageResource(R.drawable.co_noimage_small);
                deleteButton19.setVisibility(View.INVISIBLE);
                clearPhoto(MyCarPhotoFragment.this, 18);

            }
            else if ( v.getId() == deleteButton20.getId() ) // 삭제버튼 20
            {
                photoView20.setImageResource(R.drawable.co_noimage_small);
                deleteButton20.setVisibility(View.INVISIBLE);
                clearPhoto(MyCarPhotoFragment.this, 19);

            }
            else if ( v.getId() == orderButton.getId() ) // 사진인화 구매하기
            {
                // The order fragment receives this fragment's args as its arguments.
                Fragment fragment = new MyCarPhotoOrderFragment();
                fragment.setArguments( args );

                // Navigation depends on the host. For MyCarActivity, the container fragment is
                // replaced with slide animations and the step goes on the back stack, so Back
                // returns here. Catalog, estimate and registration hosts use their own show or
                // replace methods.
                if ( activity instanceof  MyCarActivity) {
                    androidx.fragment.app.FragmentTransaction transaction = ViewUtils.createAnimatedTransaction( ((MyCarActivity) activity).getSupportFragmentManager(), R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right );
                    transaction.replace( R.id.container, fragment );
                    transaction.addToBackStack( null );
                    transaction.commit();
                } else if ( activity instanceof MyCarWrite ) {
                    // For MyCarWrite, the fragment in the container is cast to MyCarWriteFragment,
                    // and the cast throws ClassCastException if the container holds any other
                    // fragment type.
                    Fragment pf = ((MyCarWrite)activity).getSupportFragmentManager().findFragmentById( R.id.container);
                    ( (MyCarWriteFragment)pf ).showPhotoTab();
                } else if ( activity instanceof CatalogDemo ) {
                    ((CatalogDemo) activity).showFragment( fragment );
                } else if ( activity instanceof EstimateDemo ) {
                    ((EstimateDemo) activity).replaceFragment( fragment );
                } else if ( activity instanceof MyCarRegi ) {
                    ((MyCarRegi) activity).replaceFragment( fragment );
                }

            }
            else if ( v.getId() == saveButton.getId() ) // 저장
            {
                // Clears the accumulators and rewinds the slot index so every save starts from
                // slot 0 with empty paths and flags.
                args.putString( "ImagePaths", "" );
                args.putString( "ImageFlags", "" );
                photoIndex = DEFAULT_INDEX;
                // If slot 0 is empty, or the host is not one of the five types, the move request
                // is sent at once with empty paths and twenty 'N' flags.
                if ( getPhotoPath( MyCarPhotoFragment.this, photoIndex ).equals("") )
                {
                    new MovePhotosTask().execute();
                }
                else
                {
                    // Uploads only slot 0 here; uploadCallback drives the remaining slots one by
                    // one.
                    ImageSaveThread imageSaveThread = new ImageSaveThread( MyCarPhotoFragment.this, photoIndex );
                    imageSaveThread.start();
                }
            }
        }
    };

    //Fragment==================================================================================
    public MyCarPhotoFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
        // Overwrites the default Bundle, so every later read of args sees the arguments the caller
        // supplied.
        args = getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        final View view = inflater.inflate( R.layout.sm_mycarphotofragment, container, false );
        // The host must extend AppCompatActivity, or this cast throws.
        activity = (AppCompatActivity)getActivity();
        
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Uses the application context, so the preferences store is not tied to the activity's
        // lifetime.
        session = new PrefsStore( activity.getApplicationContext() );

        // 버튼
        cameraButton = view.findViewById(R.id.button_MyCarPhotoFragment_Camera);
        albumButton = view.findViewById(R.id.button_MyCarPhotoFragment_Album);
        cameraButton.setOnClickListener(clickListener);
        albumButton.setOnClickListener(clickListener);

        // 이미지뷰
        photoView01 = view.findViewById(R.id.imageview_MyCarPhotoFragment_Photo01);
        photoView02 = view.findViewById(R.id.imageview_MyCarPhotoFragment_Photo02);
        photoView03 = view.findViewById(R.id.imageview_MyCarPhotoFragment_Photo03);
        photoView04 = view.findViewById(R.id.imageview_MyCarPhotoFragment_Photo04);
        photoView05 = view.findViewById(R.id.imageview_MyCarPhotoFragment_Photo05);
        photoView06 = view.findViewById(R.id.imageview_MyCarPhotoFragment_Photo06);
        photoView07 = view.findViewById(R.id.imageview_MyCarPhotoFragment_Photo07);
        photoView08 = view.findViewById(R.id.imageview_MyCarPhotoFragment_Photo08);
        photoView09 = view.findViewById(R.id.imageview_MyCarPhotoFragment_Photo09);
        photoView10 = view.findViewById(R.id.imageview_MyCarPhotoFragment_Photo10);
        photoView11 = view.findViewById(R.id.imageview_MyCarPhotoFragment_Photo11);
        photoView12 = view.findViewById(R.id.imageview_MyCarPhotoFragment_Photo12);
        photoView13 = view.findViewById(R.id.imageview_MyCarPhotoFragment_Photo13);
        photoView14 = view.findViewById(R.id.imageview_MyCarPhotoFragment_Photo14);
        photoView15 = view.findViewById(R.id.imageview_MyCarPhotoFragment_Photo15);
        photoView16 = view.findViewById(R.id.imageview_MyCarPhotoFragment_Photo16);
        photoView17 = view.findViewById(R.id.imageview_MyCarPhotoFragment_Photo17);
        photoView18 = view.findViewById(R.id.imageview_MyCarPhotoFragment_Photo18);
        photoView19 = view.findViewById(R.id.imageview_MyCarPhotoFragment_Photo19);
        photoView20 = view.findViewById(R.id.imageview_MyCarPhotoFragment_Photo20);

        // 삭제버튼
        deleteButton01 = view.findViewById(R.id.imagebutton_MyCarPhotoFragment_Photo01);
        deleteButton02 = view.findViewById(R.id.imagebutton_MyCarPhotoFragment_Photo02);
        deleteButton03 = view.findViewById(R.id.imagebutton_MyCarPhotoFragment_Photo03);
        deleteButton04 = view.findViewById(R.id.imagebutton_MyCarPhotoFragment_Photo04);
        deleteButton05 = view.findViewById(R.id.imagebutton_MyCarPhotoFragment_Photo05);
        deleteButton06 = view.findViewById(R.id.imagebutton_MyCarPhotoFragment_Photo06);
        deleteButton07 = view.findViewById(R.id.imagebutton_MyCarPhotoFragment_Photo07);
        deleteButton08 = view.findViewById(R.id.imagebutton_MyCarPhotoFragment_Photo08);
        deleteButton09 = view.findViewById(R.id.imagebutton_MyCarPhotoFragment_Photo09);
        deleteButton10 = view.findViewById(R.id.imagebutton_MyCarPhotoFragment_Photo10);
        deleteButton11 = view.findViewById(R.id.imagebutton_MyCarPhotoFragment_Photo11);
        deleteButton12 = view.findViewById(R.id.imagebutton_MyCarPhotoFragment_Photo12);
        deleteButton13 = view.findViewById(R.id.imagebutton_MyCarPhotoFragment_Photo13);
        deleteButton14 = view.findViewById(R.id.imagebutton_MyCarPhotoFragment_Photo14);
        deleteButton15 = view.findViewById(R.id.imagebutton_MyCarPhotoFragment_Photo15);
        deleteButton16 = view.findViewById(R.id.imagebutton_MyCarPhotoFragment_Photo16);
        deleteButton17 = view.findViewById(R.id.imagebutton_MyCarPhotoFragment_Photo17);
        deleteButton18 = view.findViewById(R.id.imagebutton_MyCarPhotoFragment_Photo18);
        deleteButton19 = view.findViewById(R.id.imagebutton_MyCarPhotoFragment_Photo19);
        deleteButton20 = view.findViewById(R.id.imagebutton_MyCarPhotoFragment_Photo20);

        deleteButton01.setOnClickListener(clickListener);
        deleteButton02.setOnClickListener(clickListener);
        deleteButton03.setOnClickListener(clickListener);
        deleteButton04.setOnClickListener(clickListener);
        deleteButton05.setOnClickListener(clickListener);
        deleteButton06.setOnClickListener(clickListener);
        deleteButton07.setOnClickListener(clickListener);
        deleteButton08.setOnClickListener(clickListener);
        deleteButton09.setOnClickListener(clickListener);
        deleteButton10.setOnClickListener(clickListener);
        deleteButton11.setOnClickListener(clickListener);
        deleteButton12.setOnClickListener(clickListener);
        deleteButton13.setOnClickListener(clickListener);
        deleteButton14.setOnClickListener(clickListener);
        deleteButton15.setOnClickListener(clickListener);
        deleteButton16.setOnClickListener(clickListener);
        deleteButton17.setOnClickListener(clickListener);
        deleteButton18.setOnClickListener(clickListener);
        deleteButton19.setOnClickListener(clickListener);
        deleteButton20.setOnClickListener(clickListener);

        // 버튼
        orderButton = view.findViewById(R.id.button_MyCarPhotoFragment_Order);
        saveButton = view.findViewById(R.id.button_MyCarPhotoFragment_Save);
        // Colours the save button from the MenuColorText argument.
        ViewUtils.setButtonBackgroundFromBundle( args, "MenuColorText", saveButton );
        orderButton.setOnClickListener(clickListener);
        saveButton.setOnClickListener(clickListener);

        return view;
    }
    /**
     * The views are inflated again with the placeholder images when the fragment comes back, so
     * slots whose item still holds a thumbnail are redrawn from the host's list.
     */
    @Override
    public void onResume() {
        // 이미지뷰에 이미지 세팅
        if (activity instanceof MyCarActivity)
        {
            for (int i = 0; i < ((MyCarActivity) activity).itemList.size() - 1; i++)
            {
                if (((MyCarActivity) activity).itemList.get(i).image != null)
                {
                    showPhoto(i, ((MyCarActivity) activity).itemList.get(i).image);
                }
            }
        }
        else if (activity instanceof MyCarWrite)
        {
            for (int i = 0; i < ((MyCarWrite) activity).items.size() - 1; i++)
            {
                if (((MyCarWrite) activity).items.get(i).image != null)
                {
                    showPhoto(i, ((MyCarWrite) activity).items.get(i).image);
                }
            }
        }
        else if (activity instanceof CatalogDemo)
        {
            for (int i = 0; i < ((CatalogDemo) activity).items.size() - 1; i++)
            {
                if (((CatalogDemo) activity).items.get(i).image != null)
                {
                    showPhoto(i, ((CatalogDemo) activity).items.get(i).image);
                }
            }
        }
        else if (activity instanceof EstimateDemo)
        {
            for (int i = 0; i < ((EstimateDemo) activity).items.size() - 1; i++)
            {
                if (((EstimateDemo) activity).items.get(i).image != null)
                {
                    showPhoto(i, ((EstimateDemo) activity).items.get(i).image);
                }
            }
        }
        else if (activity instanceof MyCarRegi)
        {
            for (int i = 0; i < ((MyCarRegi) activity).items.size() - 1; i++)
            {
                if (((MyCarRegi) activity).items.get(i).image != null)
                {
                    showPhoto(i, ((MyCarRegi) activity).items.get(i).image);
                }
            }
        }

        super.onResume();
    }

    // 등록 완료 알림창의 버튼 처리
    public AlertDialogView.AlertListener dialogCallback = new AlertDialogView.AlertListener() {
        // Only button 0 acts. For catalog, estimate and registration hosts it pops the back stack
        // and leaves this screen; any other host returns without doing anything.
        @Override
        public void onConfirm(int which) {
            if (which == 0) {
                FragmentActivity fragmentActivity;
                if (activity instanceof CatalogDemo) {
                    fragmentActivity = (CatalogDemo) activity;
                } else if (activity instanceof EstimateDemo) {
                    fragmentActivity = (EstimateDemo) activity;
                } else {
                    if (!(activity instanceof MyCarRegi)) {
                        return;
                    }
                    fragmentActivity = (MyCarRegi) activity;
                }
                // popBackStack is asynchronous, so the fragment is removed after this callback
                // returns.
                fragmentActivity.getSupportFragmentManager().popBackStack();
            }
        }

        @Override
        public void onClose() {
        }
    };

    @Override
    public void onDetach() {
        super.onDetach();
    }

    //기타기능===================================================================================
    /*****************************************************
     * 사진 촬영/선택 화면 호출
     *****************************************************/
    public final void startPhotoCapture() {
        // Builds a new Bundle for PhotoMain: it copies the menu arguments, overrides MenuTitle and
        // forwards the camera-or-album choice.
        Bundle argsPhoto = new Bundle();
        UiUtils.copyMenuArgs( argsPhoto, args );

        argsPhoto.putString("MenuTitle", "사진등록");
        argsPhoto.putString("PhotoGbn", args.getString("PhotoGbn"));

        Intent intent = new Intent(activity, PhotoMain.class);
        intent.putExtras(argsPhoto);
        // CLEAR_TOP finishes any activities above an existing PhotoMain instance in the task, so
        // PhotoMain comes to the front.
        intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
        // Calling the fragment's own startActivityForResult sends the result to this fragment's
        // onActivityResult with code 100.
        startActivityForResult(intent, 100 );

    }

    /**
     * If any permission capture needs is denied, all three are requested again and capture waits
     * for onRequestPermissionsResult. If all are granted, capture starts at once.
     */
    public static void checkPermissions(MyCarPhotoFragment f) {

        // Static, taking the fragment explicitly. It reads f.activity, so it must not run before
        // onCreateView. The request code 200 is the one onRequestPermissionsResult checks.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) { // 안드로이드 버전이 33이상일 때 - tiramisu
            if ( ContextCompat.checkSelfPermission( f.activity, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_DENIED ||
                    ContextCompat.checkSelfPermission( f.activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED ) {
                // From API 33 the image read permission replaces the storage read permission. The
                // write permission is still requested but never granted there, so it is not checked.
                ActivityCompat.requestPermissions( f.activity, new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 200 );
                return;
            }

        } else { // 안드로이드 버전이 33보다 작을 때
            // Below API 33, all three permissions must already be granted for capture to start
            // without a request.
            if ( ContextCompat.checkSelfPermission( f.activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED ||
                    ContextCompat.checkSelfPermission( f.activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED ||
                    ContextCompat.checkSelfPermission( f.activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED ) {
                ActivityCompat.requestPermissions( f.activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 200 );
                return;
            }
        }

        // Reached only when no needed permission is denied.
        f.startPhotoCapture();
    }

    /**
     * Maps slot 0 to 19 onto the numbered view and delete button and shows both. Any other index,
     * including -1, does nothing. It touches views, so it must run on the main thread.
     */
    public final void showPhoto(int index, Bitmap bitmap) {
        if (index == 0)
        {
            photoView01.setImageBitmap(bitmap);
            deleteButton01.setVisibility(View.VISIBLE);
        }
        else if (index == 1)
        {
            photoView02.setImageBitmap(bitmap);
            deleteButton02.setVisibility(View.VISIBLE);
        }
        else if (index == 2)
        {
            photoView03.setImageBitmap(bitmap);
            deleteButton03.setVisibility(View.VISIBLE);
        }
        else if (index == 3)
        {
            photoView04.setImageBitmap(bitmap);
            deleteButton04.setVisibility(View.VISIBLE);
        }
        else if (index == 4)
        {
            photoView05.setImageBitmap(bitmap);
            deleteButton05.setVisibility(View.VISIBLE);
        }
        else if (index == 5)
        {
            photoView06.setImageBitmap(bitmap);
            deleteButton06.setVisibility(View.VISIBLE);
        }
        else if (index == 6)
        {
            photoView07.setImageBitmap(bitmap);
            deleteButton07.setVisibility(View.VISIBLE);
        }
        else if (index == 7)
        {
            photoView08.setImageBitmap(bitmap);
            deleteButton08.setVisibility(View.VISIBLE);
        }
        else if (index == 8)
        {
            photoView09.setImageBitmap(bitmap);
            deleteButton09.setVisibility(View.VISIBLE);
        }
        else if (index == 9)
        {
            photoView10.setImageBitmap(bitmap);
            deleteButton10.setVisibility(View.VISIBLE);
        }
        else if (index == 10)
        {
            photoView11.setImageBitmap(bitmap);
            deleteButton11.setVisibility(View.VISIBLE);
        }
        else if (index == 11)
        {
            photoView12.setImageBitmap(bitmap);
            deleteButton12.setVisibility(View.VISIBLE);
        }
        else if (index == 12)
        {
            photoView13.setImageBitmap(bitmap);
            deleteButton13.setVisibility(View.VISIBLE);
        }
        else if (index == 13)
        {
            photoView14.setImageBitmap(bitmap);
            deleteButton14.setVisibility(View.VISIBLE);
        }
        else if (index == 14)
        {
            photoView15.setImageBitmap(bitmap);
            deleteButton15.setVisibility(View.VISIBLE);
        }
        else if (index == 15)
        {
            photoView16.setImageBitmap(bitmap);
            deleteButton16.setVisibility(View.VISIBLE);
        }
        else if (index == 16)
        {
            photoView17.setImageBitmap(bitmap);
            deleteButton17.setVisibility(View.VISIBLE);
        }
        else if (index == 17)
        {
            photoView18.setImageBitmap(bitmap);
            deleteButton18.setVisibility(View.VISIBLE);
        }
        else if (index == 18)
        {
            photoView19.setImageBitmap(bitmap);
            deleteButton19.setVisibility(View.VISIBLE);
        }
        else if (index == 19)
        {
            photoView20.setImageBitmap(bitmap);
            deleteButton20.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the title of the slot's item, which LoadThumbnailTask sets to the image URI string.
     * It returns "" for hosts outside the five types. An index beyond the list size makes List.get
     * throw, which is why the callback checks the slot limit first.
     */
    public static String getPhotoPath(MyCarPhotoFragment f, int nIndex)
    {
        String sPhotoPath = "";

        if ( f.activity instanceof  MyCarActivity) {
            sPhotoPath = ((MyCarActivity) f.activity).itemList.get(nIndex).title;
        } else if ( f.activity instanceof MyCarWrite) {
            sPhotoPath = ((MyCarWrite) f.activity).items.get(nIndex).title;
        } else if ( f.activity instanceof CatalogDemo) {
            sPhotoPath = ((CatalogDemo) f.activity).items.get(nIndex).title;
        } else if ( f.activity instanceof EstimateDemo) {
            sPhotoPath = ((EstimateDemo) f.activity).items.get(nIndex).title;
        } else if ( f.activity instanceof MyCarRegi) {
            sPhotoPath = ((MyCarRegi) f.activity).items.get(nIndex).title;
        }

        return sPhotoPath;
    }

    /**
     * Resets the item's fields in place instead of replacing it, so the list keeps its size and
     * the slot reads as empty to LoadThumbnailTask and getPhotoPath.
     */
    public static void clearPhoto(MyCarPhotoFragment f, int index) {
        if ( f.activity instanceof  MyCarActivity) {
            ((MyCarActivity) f.activity).itemList.get(index).title = "";
            ((MyCarActivity) f.activity).itemList.get(index).subtitle = "";
            ((MyCarActivity) f.activity).itemList.get(index).image = null;
        } else if ( f.activity instanceof MyCarWrite) {
            ((MyCarWrite) f.activity).items.get(index).title = "";
            ((MyCarWrite) f.activity).items.get(index).subtitle = "";
            ((MyCarWrite) f.activity).items.get(index).image = null;
        } else if ( f.activity instanceof CatalogDemo) {
            ((CatalogDemo) f.activity).items.get(index).title = "";
            ((CatalogDemo) f.activity).items.get(index).subtitle = "";
            ((CatalogDemo) f.activity).items.get(index).image = null;
        } else if ( f.activity instanceof EstimateDemo) {
            ((EstimateDemo) f.activity).items.get(index).title = "";
            ((EstimateDemo) f.activity).items.get(index).subtitle = "";
            ((EstimateDemo) f.activity).items.get(index).image = null;
        } else if ( f.activity instanceof MyCarRegi) {
            ((MyCarRegi) f.activity).items.get(index).title = "";
            ((MyCarRegi) f.activity).items.get(index).subtitle = "";
            ((MyCarRegi) f.activity).items.get(index).image = null;
        }
    }
}
