/*
 * Stand-in for uCrop's UCropActivity (see UCrop.java). It shows the picture with the crop frame:
 * the largest centred area of the requested aspect ratio. The toolbar's "Crop" action
 * (MENU_CROP) crops that area, scales it down to the maximum result size, writes it as JPEG to the
 * output Uri and returns RESULT_OK with the library's result extras; a failure returns
 * UCrop.RESULT_ERROR with the Throwable, and Back or Up cancels.
 */
package com.yalantis.ucrop;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UCropActivity extends AppCompatActivity {
    public static final int MENU_CROP = Menu.FIRST;
    public static final int DEFAULT_COMPRESS_QUALITY = 90;
    /** Longest side of the on-screen preview. */
    private static final int PREVIEW_SIZE = 1024;

    private Uri inputUri;
    private Uri outputUri;
    private float aspectRatioX;
    private float aspectRatioY;
    private int maxSizeX;
    private int maxSizeY;
    private int activeWidgetColor;

    private ImageView imageView;
    private CropFrameView cropFrameView;
    private boolean cropping;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras();

        inputUri = extras.getParcelable(UCrop.EXTRA_INPUT_URI);
        outputUri = extras.getParcelable(UCrop.EXTRA_OUTPUT_URI);
        aspectRatioX = extras.getFloat(UCrop.EXTRA_ASPECT_RATIO_X, 0);
        aspectRatioY = extras.getFloat(UCrop.EXTRA_ASPECT_RATIO_Y, 0);
        maxSizeX = extras.getInt(UCrop.EXTRA_MAX_SIZE_X, 0);
        maxSizeY = extras.getInt(UCrop.EXTRA_MAX_SIZE_Y, 0);
        int toolbarColor = extras.getInt(UCrop.Options.EXTRA_TOOL_BAR_COLOR, Color.DKGRAY);
        activeWidgetColor = extras.getInt(UCrop.Options.EXTRA_UCROP_COLOR_WIDGET_ACTIVE, Color.WHITE);
        String title = extras.getString(UCrop.Options.EXTRA_UCROP_TITLE_TEXT_TOOLBAR);

        if (Build.VERSION.SDK_INT >= 21 && extras.containsKey(UCrop.Options.EXTRA_STATUS_BAR_COLOR)) {
            getWindow().setStatusBarColor(extras.getInt(UCrop.Options.EXTRA_STATUS_BAR_COLOR));
        }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        Toolbar toolbar = new Toolbar(this);
        toolbar.setBackgroundColor(toolbarColor);
        toolbar.setTitleTextColor(Color.WHITE);
        root.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        FrameLayout cropArea = new FrameLayout(this);
        cropArea.setBackgroundColor(Color.BLACK);
        imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        cropArea.addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        cropFrameView = new CropFrameView(this, activeWidgetColor);
        cropArea.addView(cropFrameView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(cropArea, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Without a title extra the toolbar title stays empty here, while uCrop shows its own
        // default title text.
        getSupportActionBar().setTitle(title == null ? "" : title);

        if (inputUri == null || outputUri == null) {
            setResultError(new NullPointerException("Both input and output Uri must be specified"));
            finish();
            return;
        }
        loadPreview();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // A plain "Crop" text action is used here, where uCrop takes a check-mark icon from its
        // own menu resource.
        MenuItem crop = menu.add(Menu.NONE, MENU_CROP, Menu.NONE, "Crop");
        crop.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_CROP) {
            cropAndSaveImage();
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Decodes a reduced copy of the picture for the screen, off the main thread. */
    private void loadPreview() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int[] size = readSize(inputUri);
                    int sample = 1;
                    while (Math.max(size[0], size[1]) / (sample * 2) >= PREVIEW_SIZE) sample *= 2;
                    final Bitmap preview = decode(inputUri, sample, readRotation(inputUri));
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            imageView.setImageBitmap(preview);
                            cropFrameView.setImage(preview.getWidth(), preview.getHeight(), cropRect(preview.getWidth(), preview.getHeight()));
                        }
                    });
                } catch (final Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setResultError(e);
                            finish();
                        }
                    });
                }
            }
        }, "ucrop-preview").start();
    }

    /** Crops the framed area to the output Uri, off the main thread, then returns the result. */
    protected void cropAndSaveImage() {
        if (cropping) return;
        cropping = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int rotation = readRotation(inputUri);
                    int[] size = readSize(inputUri);
                    int width = rotation % 180 == 0 ? size[0] : size[1];
                    int height = rotation % 180 == 0 ? size[1] : size[0];
                    final Rect crop = cropRect(width, height);

                    int outWidth = crop.width();
                    int outHeight = crop.height();
                    if (maxSizeX > 0 && maxSizeY > 0 && (outWidth > maxSizeX || outHeight > maxSizeY)) {
                        float scale = Math.min((float) maxSizeX / outWidth, (float) maxSizeY / outHeight);
                        outWidth = Math.max(1, Math.round(outWidth * scale));
                        outHeight = Math.max(1, Math.round(outHeight * scale));
                    }
                    int sample = 1;
                    while (crop.width() / (sample * 2) >= outWidth && crop.height() / (sample * 2) >= outHeight) sample *= 2;

                    Bitmap source = decode(inputUri, sample, rotation);
                    float toSampled = (float) source.getWidth() / width;
                    Rect sampledCrop = new Rect(Math.round(crop.left * toSampled), Math.round(crop.top * toSampled),
                            Math.min(source.getWidth(), Math.round(crop.right * toSampled)),
                            Math.min(source.getHeight(), Math.round(crop.bottom * toSampled)));
                    Bitmap cropped = Bitmap.createBitmap(source, sampledCrop.left, sampledCrop.top, sampledCrop.width(), sampledCrop.height());
                    if (cropped.getWidth() != outWidth || cropped.getHeight() != outHeight) {
                        cropped = Bitmap.createScaledBitmap(cropped, outWidth, outHeight, true);
                    }
                    try (OutputStream out = openOutput(outputUri)) {
                        // The format is always JPEG at quality 90 here. uCrop reads the
                        // compression format and quality from its options extras and uses these
                        // values only as defaults.
                        if (!cropped.compress(Bitmap.CompressFormat.JPEG, DEFAULT_COMPRESS_QUALITY, out)) {
                            throw new IOException("Could not write the cropped image");
                        }
                    }

                    final Intent result = new Intent()
                            .putExtra(UCrop.EXTRA_OUTPUT_URI, outputUri)
                            .putExtra(UCrop.EXTRA_OUTPUT_CROP_ASPECT_RATIO, (float) crop.width() / crop.height())
                            .putExtra(UCrop.EXTRA_OUTPUT_IMAGE_WIDTH, outWidth)
                            .putExtra(UCrop.EXTRA_OUTPUT_IMAGE_HEIGHT, outHeight)
                            .putExtra(UCrop.EXTRA_OUTPUT_OFFSET_X, crop.left)
                            .putExtra(UCrop.EXTRA_OUTPUT_OFFSET_Y, crop.top);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setResult(RESULT_OK, result);
                            finish();
                        }
                    });
                } catch (final Exception | OutOfMemoryError e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setResultError(e);
                            finish();
                        }
                    });
                }
            }
        }, "ucrop-crop").start();
    }

    private void setResultError(Throwable throwable) {
        setResult(UCrop.RESULT_ERROR, new Intent().putExtra(UCrop.EXTRA_ERROR, throwable));
    }

    /** The largest centred area of the requested aspect ratio; the whole picture without one. */
    private Rect cropRect(int width, int height) {
        // Unlike uCrop, where the user moves, zooms and rotates the picture under the frame and
        // can pick another aspect ratio, the area here is fixed. This rectangle is exactly what
        // the preview frame shows and what gets cropped.
        if (aspectRatioX <= 0 || aspectRatioY <= 0) {
            return new Rect(0, 0, width, height);
        }
        float ratio = aspectRatioX / aspectRatioY;
        int cropWidth = width;
        int cropHeight = height;
        if ((float) width / height > ratio) {
            cropWidth = Math.max(1, Math.round(height * ratio));
        } else {
            cropHeight = Math.max(1, Math.round(width / ratio));
        }
        int left = (width - cropWidth) / 2;
        int top = (height - cropHeight) / 2;
        return new Rect(left, top, left + cropWidth, top + cropHeight);
    }

    private InputStream openInput(Uri uri) throws FileNotFoundException {
        // Only file Uris and what the ContentResolver opens can be read here, so http and https
        // input fails. uCrop downloads such input first.
        if ("file".equals(uri.getScheme())) return new FileInputStream(new File(uri.getPath()));
        InputStream in = getContentResolver().openInputStream(uri);
        if (in == null) throw new FileNotFoundException(uri.toString());
        return in;
    }

    private OutputStream openOutput(Uri uri) throws IOException {
        if ("file".equals(uri.getScheme())) {
            File file = new File(uri.getPath());
            File dir = file.getParentFile();
            if (dir != null && !dir.exists() && !dir.mkdirs()) throw new IOException("Cannot create " + dir);
            return new FileOutputStream(file);
        }
        OutputStream out = getContentResolver().openOutputStream(uri);
        if (out == null) throw new FileNotFoundException(uri.toString());
        return out;
    }

    /** Width and height as stored (before rotation). */
    private int[] readSize(Uri uri) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = openInput(uri)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("Not an image: " + uri);
        }
        return new int[]{bounds.outWidth, bounds.outHeight};
    }

    /** The clockwise rotation the EXIF orientation asks for. */
    private int readRotation(Uri uri) {
        try (InputStream in = openInput(uri)) {
            ExifInterface exif;
            // Below API 24 a content Uri gets no rotation here. uCrop reads the EXIF orientation
            // with its own header parser on every version.
            if (Build.VERSION.SDK_INT >= 24) exif = new ExifInterface(in);
            else if ("file".equals(uri.getScheme())) exif = new ExifInterface(uri.getPath());
            else return 0;
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90: return 90;
                case ExifInterface.ORIENTATION_ROTATE_180: return 180;
                case ExifInterface.ORIENTATION_ROTATE_270: return 270;
                default: return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    /** Decodes at 1/sample size and turns upright. */
    private Bitmap decode(Uri uri, int sample, int rotation) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap;
        try (InputStream in = openInput(uri)) {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        }
        if (bitmap == null) throw new IOException("Could not decode " + uri);
        if (rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        return bitmap;
    }

    /** Dims the picture outside the crop area and outlines the area. */
    static class CropFrameView extends View {
        private final Paint dimPaint = new Paint();
        private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private int imageWidth;
        private int imageHeight;
        private Rect crop;

        CropFrameView(Context context, int frameColor) {
            super(context);
            dimPaint.setColor(0x8C000000);
            framePaint.setColor(frameColor);
            framePaint.setStyle(Paint.Style.STROKE);
            framePaint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
        }

        void setImage(int width, int height, Rect crop) {
            imageWidth = width;
            imageHeight = height;
            this.crop = crop;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (crop == null || getWidth() == 0 || getHeight() == 0) return;
            float scale = Math.min((float) getWidth() / imageWidth, (float) getHeight() / imageHeight);
            float dx = (getWidth() - imageWidth * scale) / 2;
            float dy = (getHeight() - imageHeight * scale) / 2;
            RectF frame = new RectF(dx + crop.left * scale, dy + crop.top * scale, dx + crop.right * scale, dy + crop.bottom * scale);
            canvas.drawRect(0, 0, getWidth(), frame.top, dimPaint);
            canvas.drawRect(0, frame.bottom, getWidth(), getHeight(), dimPaint);
            canvas.drawRect(0, frame.top, frame.left, frame.bottom, dimPaint);
            canvas.drawRect(frame.right, frame.top, getWidth(), frame.bottom, dimPaint);
            canvas.drawRect(frame, framePaint);
        }
    }
}
