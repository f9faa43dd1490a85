/*
 * Shows a back-lens camera preview, takes a photo when the shutter button is tapped, and passes
 * the saved file to a crop screen. onCreateView sizes the preview from the screen width, builds
 * the controller and starts the preview; onPause stops it. Each capture runs a fade animation on
 * the shutter overlay and saves the photo to takephoto.jpg. It then makes a half-scale bitmap,
 * which PhotoResultCallback checks before posting to resultHandler. The handler re-enables the
 * button and, depending on whether the host activity is PhotoMain or CameraMain, opens
 * PhotoMainFragment's crop or a UCrop screen owned by CameraMainFragment.
 */
package app.photo;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.photo.CameraMain;
import com.syvanor.mcarman.photo.PhotoMain;
import com.yalantis.ucrop.UCrop;

import app.ui.UiUtils;

import io.fotoapparat.Fotoapparat;
import io.fotoapparat.parameter.ScaleType;
import io.fotoapparat.result.PhotoResult;
import io.fotoapparat.result.transformer.ResolutionTransformersKt;
import io.fotoapparat.selector.LensPositionSelectorsKt;
import io.fotoapparat.view.CameraView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public class CameraFragment extends Fragment {

    /**
     * Set in onCreateView and read later by the click listener and resultHandler, so neither may
     * run before the view is created.
     */
    public androidx.appcompat.app.AppCompatActivity activity;
    public View shutterView;
    public ImageButton takePictureButton;
    public CameraView cameraView;
    public LinearLayout cameraViewBack;
    /**
     * Built once per onCreateView; startPreview and stopPreview must not be called before it
     * exists.
     */
    public Fotoapparat cameraController;

    /**
     * onCreate replaces this with getArguments(), so the fragment must be created with arguments
     * that contain "MenuTitle".
     */
    public Bundle arguments = new Bundle();

    /**
     * Static, so every instance of the fragment shares these two interpolators.
     */
    public static final Interpolator accelerateInterpolator = new AccelerateInterpolator();
    public static final Interpolator decelerateInterpolator = new DecelerateInterpolator();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.co_camerafragment, container, false);

        activity = (androidx.appcompat.app.AppCompatActivity) this.getActivity();

        SharedPreferences pref = activity.getApplicationContext().getSharedPreferences("MCarManPref", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        // The height is the screen width times this ratio, giving a 3:4 portrait frame: a 1080 px
        // wide screen gives (int)(1080 * 1.3333) = 1439 px.
        double heightRatio = 1.3333;

        // The "내사진" title switches to a square frame (1080 x 1080 on the same screen). getString
        // returns null when "MenuTitle" is absent, so the key is required.
        if (arguments.getString("MenuTitle").equals("내사진")) {
            heightRatio = 1d / 1d;
        }

        cameraView = rootView.findViewById(R.id.cameraView);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (UiUtils.getScreenWidth(activity) * heightRatio));
        params.gravity = Gravity.CENTER_VERTICAL;
        cameraView.setLayoutParams(params);

        cameraViewBack = rootView.findViewById(R.id.cameraViewBack);
        // The backing layout uses the same height as the preview.
        FrameLayout.LayoutParams backParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (UiUtils.getScreenWidth(activity) * heightRatio));
        backParams.gravity = Gravity.CENTER_VERTICAL;
        cameraViewBack.setLayoutParams(backParams);

        shutterView = rootView.findViewById(R.id.vShutter);

        cameraView.setVisibility(View.VISIBLE);

        // the builder needs a renderer (the camera view) before the controller can be created
        cameraController = Fotoapparat.with(activity)
                .into(cameraView)
                .previewScaleType(ScaleType.CenterCrop)
                .lensPosition(LensPositionSelectorsKt.back())
                .cameraErrorCallback(new CameraFragmentCallback(this))
                .build();

        // The click listener compares view ids against this field, so it must be assigned before
        // any click arrives.
        takePictureButton = rootView.findViewById(R.id.imageButton_CameraFragment_TakePicture);
        takePictureButton.setOnClickListener(takePictureListener);

        // This is the first start; after a pause, the host fragment's onResume starts the preview
        // again.
        startPreview();

        return rootView;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.arguments = this.getArguments();

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * CameraMainFragment.onResume and PhotoMainFragment.onResume start the preview again.
     */
    @Override
    public void onPause() {
        super.onPause();
        stopPreview();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public View.OnClickListener takePictureListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v.getId() == takePictureButton.getId()) {
                if (v.getId() == takePictureButton.getId()) {

                    // The button stays disabled until resultHandler runs or PhotoResultCallback
                    // gets a null bitmap, so a second tap cannot start another capture while this
                    // one is pending.
                    takePictureButton.setEnabled(false);

                    // This app-specific directory must match the one resultHandler rebuilds,
                    // because the handler finds the photo only by this path.
                    File dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES + "/mcarman/camera");

                    shutterView.setVisibility(View.VISIBLE);
                    // Alpha is set to 0 before the view becomes visible, so the overlay does not
                    // show at full opacity during the 100 ms start delay.
                    shutterView.setAlpha(0f);

                    ObjectAnimator alphaInAnim = ObjectAnimator.ofFloat(shutterView, "alpha", 0f, 0.8f);
                    alphaInAnim.setDuration(100);
                    alphaInAnim.setStartDelay(100);
                    alphaInAnim.setInterpolator(accelerateInterpolator);

                    ObjectAnimator alphaOutAnim = ObjectAnimator.ofFloat(shutterView, "alpha", 0.8f, 0f);
                    alphaOutAnim.setDuration(200);
                    alphaOutAnim.setInterpolator(decelerateInterpolator);

                    AnimatorSet animatorSet = new AnimatorSet();
                    // The sequence waits 100 ms, fades in to 0.8 over 100 ms, then fades out over
                    // 200 ms, about 400 ms in all; ShutterAnimationListener hides the overlay at
                    // the end.
                    animatorSet.playSequentially(alphaInAnim, alphaOutAnim);
                    animatorSet.addListener(new ShutterAnimationListener(CameraFragment.this));
                    animatorSet.start();

                    // take the photo, save it to takephoto.jpg and hand a half-size result to the callback
                    PhotoResult photoResult = cameraController.takePicture();
                    // The bitmap is made only after the save completes, so the file exists by the
                    // time resultHandler reads it. scaled(0.5F) halves each side (4000 x 3000
                    // becomes 2000 x 1500), and the callback only checks it for null.
                    photoResult.saveToFile(new File(dir, "takephoto.jpg")).whenDone(saved ->
                            photoResult.toBitmap(ResolutionTransformersKt.scaled(0.5F)).whenDone(new PhotoResultCallback(CameraFragment.this)));

                }

            }

        }

    };

    /**
     * Built with the no-argument constructor, so it handles messages on the looper of the thread
     * that creates the fragment. Messages carry no data, because everything needed is rebuilt from
     * the fixed file path.
     */
    public final Handler resultHandler = new Handler() {

        public void handleMessage(android.os.Message msg) {

            File dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES + "/mcarman/camera");

            takePictureButton.setEnabled(true);

            // Only these two host types do anything; in any other activity the handler just
            // re-enables the button.
            if (activity instanceof PhotoMain) {
                PhotoMainFragment photoMainFragment = (PhotoMainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
                photoMainFragment.startCrop(dir + "/takephoto.jpg");
            } else if (activity instanceof CameraMain) {

                // Expects CameraMainFragment in R.id.container and, below, the CameraFragment it
                // placed in R.id.webcontainer.
                CameraMainFragment cameraMainFragment = (CameraMainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);

                String takePhotoFilePath = dir + "/takephoto.jpg";

                CameraFragment cameraFragment = (CameraFragment) cameraMainFragment.activity.getSupportFragmentManager().findFragmentById(R.id.webcontainer);
                // The preview is stopped before UCrop opens, and CameraMainFragment.onResume
                // restarts it on return.
                cameraFragment.stopPreview();

                cameraMainFragment.photoUri = takePhotoFilePath.contains("content") ? Uri.parse(takePhotoFilePath) : Uri.fromFile(new File(takePhotoFilePath));
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                File cropDir = cameraMainFragment.activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES + "/mcarman/camera");
                // The output name is a 14-digit yyyyMMddHHmmss stamp plus ".jpg", so each crop
                // writes a new file next to takephoto.jpg, which is overwritten by every capture.
                Uri destinationUri = Uri.fromFile(new File(cropDir, dateFormat.format(System.currentTimeMillis()) + ".jpg"));

                UCrop uCrop = UCrop.of(cameraMainFragment.photoUri, destinationUri);
                uCrop = uCrop.withAspectRatio(4, 3);
                // With a 4:3 ratio and a 1000 x 1000 cap, a landscape crop comes out at most 1000
                // x 750.
                uCrop = uCrop.withMaxResultSize(1000, 1000);
                UCrop.Options options = new UCrop.Options();
                options.setToolbarTitle("사진수정");
                options.setToolbarColor(androidx.core.content.ContextCompat.getColor(cameraMainFragment.activity, R.color.colorPrimary));
                options.setStatusBarColor(androidx.core.content.ContextCompat.getColor(cameraMainFragment.activity, R.color.colorPrimaryDark));
                options.setActiveWidgetColor(androidx.core.content.ContextCompat.getColor(cameraMainFragment.activity, R.color.colorPrimaryDark));

                // Starting UCrop with the fragment sends the result to
                // CameraMainFragment.onActivityResult, not to the activity.
                uCrop.withOptions(options).start(cameraMainFragment.getContext(), cameraMainFragment);


            }

        }

    };

    /**
     * Called from onCreateView and from CameraMainFragment.onResume.
     */
    public void startPreview() {
        // queue the start operation on the controller's executor
        cameraController.start();
        Log.e("*****", "*****Start");
    }

    /**
     * Called from onPause and from resultHandler before UCrop opens.
     */
    public void stopPreview() {
        // cancel every operation that is still running or waiting, then stop
        cameraController.stop();
        Log.e("*****", "*****Stop");
    }

}
