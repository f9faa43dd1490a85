/*
 * Exercises the photo flow: the board post form and the area walkdown form start PhotoMain or
 * CameraMain, which take or pick a picture, pass it to the uCrop screen and send the result back.
 * Robolectric does not deliver activity results by itself, so returnResult waits for the child to
 * finish, feeds its result code and intent to the parent, then idles the main looper. crop and
 * takePhoto chain these steps in order, delivering the crop's result before the picker's. Images
 * stands in as the media store with a fixed list of paths, which the gallery test registers under
 * MediaStore.AUTHORITY.
 */
package com.syvanor.mcarman.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.syvanor.mcarman.AppCase;
import com.syvanor.mcarman.R;
import com.syvanor.mcarman.board.BoardWrite;
import com.syvanor.mcarman.board.DealerBoard;
import com.syvanor.mcarman.kbonly.AreaWalkdown;
import com.yalantis.ucrop.UCropActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import app.board.photo.BoardWriteFragment;
import app.credit.fragment.AreaWalkdownFragment;
import app.photo.CameraFragment;
import app.photo.GalleryFragment;
import app.photo.PhotoMainFragment;

/** Job 103: take, pick and crop a photo, returned to the screen that asked for it. */
public class PhotoTest extends AppCase {

    /** The device's image store: the images this test put there, newest first. */
    public static class Images extends ContentProvider {
        /**
         * Static so a test can set it before Robolectric creates the provider; when it is empty,
         * queries return no rows.
         */
        static String[] paths = new String[0];

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // Each row holds a path and a 0, so the projection must name exactly two columns or
            // addRow throws IllegalArgumentException.
            for (String path : paths) cursor.addRow(new Object[]{path, 0});
            return cursor;
        }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        /**
         * Writes change nothing: insert gives null, and delete and update report zero rows.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** The result child set, handed to the activity that started it (as Android does when child ends). */
    public static void returnResult(Activity parent, Activity child) {
        // The child must have called finish before its result code and intent are read.
        waitFor(child.getClass().getSimpleName() + " to finish", child::isFinishing);
        // The child's start intent lets the parent match the result to the request that started
        // it.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        // Idling the main looper runs whatever the parent posted while handling the result.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Crops on the crop screen host opened and returns its result to host. */
    static void crop(Activity host) {
        // The crop screen starts after the pick or capture, so the test waits for a started
        // activity before next takes it.
        waitFor("the crop screen", () -> shadowOf(host).peekNextStartedActivity() != null);
        UCropActivity crop = next(host, UCropActivity.class);
        // Clicks the crop menu item, which makes the crop screen save its output and finish.
        shadowOf(crop).clickMenuItem(UCropActivity.MENU_CROP);
        returnResult(host, crop);
    }

    /** The dealer board of member 10001, who may use the camera. */
    public static DealerBoard openBoard() {
        loginAs("10001", "01012345678", "00001000", "00000000");
        // Granting the camera permission up front lets the camera button open the picker without a
        // prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        return openMenu(startMain(), "1021", DealerBoard.class);
    }

    /** The new-post form the board's write action opens, loaded. */
    public static BoardWrite openBoardWrite(DealerBoard board) {
        // Menu item id 1 is the board's write action.
        shadowOf(board).clickMenuItem(1);
        BoardWrite write = next(board, BoardWrite.class);
        // The form counts as loaded once the writer's name is filled in.
        waitFor("the writer's name", () -> form(write).nameView.getText().length() > 0);
        return write;
    }

    public static BoardWriteFragment form(BoardWrite write) {
        return (BoardWriteFragment) write.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Takes a photo with the post form's camera button and waits for it in slot. */
    public static void takePhoto(BoardWrite write, int slot) {
        form(write).cameraButton.performClick();
        PhotoMain photo = next(write, PhotoMain.class);
        // Page 0 of the pager adapter is the camera; page 1 is the gallery, which the gallery test
        // uses.
        CameraFragment camera = (CameraFragment) ((PhotoMainFragment) photo.getSupportFragmentManager().findFragmentById(R.id.container)).pagerAdapter.getItem(0);
        camera.takePictureButton.performClick();
        // The crop's result must reach the photo screen before the photo screen's own result goes
        // to the post form; in the other order the form would get nothing.
        crop(photo);
        returnResult(write, photo);
        // slot is a zero-based index into write.rows.
        waitFor("the photo in slot " + slot, () -> write.rows.get(slot).image != null);
    }

    static File image(String name, int color, int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        // Uses the JVM temp directory and a fixed name, so a later call with the same name
        // overwrites the file.
        File file = new File(System.getProperty("java.io.tmpdir"), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG at quality 90 returns colours that are close but not exact, which is why the
            // pixel check below uses ranges.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    static Bitmap decode(File file) throws IOException {
        try (java.io.FileInputStream in = new java.io.FileInputStream(file)) {
            // BitmapFactory gives null when the stream cannot be decoded.
            return BitmapFactory.decodeStream(in);
        }
    }

    @Test
    public void pickFromGalleryCropsAndReturnsTheUriToThePostForm() throws IOException {
        File red = image("gallery_red.jpg", Color.RED, 800, 800);
        File blue = image("gallery_blue.jpg", Color.BLUE, 640, 480);
        // Red comes first, so it is at position 0 of the gallery list.
        Images.paths = new String[]{red.getPath(), blue.getPath()};
        // Registers Images under the media store's authority, so queries made there reach this
        // provider.
        Robolectric.setupContentProvider(Images.class, MediaStore.AUTHORITY);

        BoardWrite write = openBoardWrite(openBoard());
        form(write).albumButton.performClick();
        PhotoMain photo = next(write, PhotoMain.class);
        PhotoMainFragment pager = (PhotoMainFragment) photo.getSupportFragmentManager().findFragmentById(R.id.container);
        // "앨범내사진" opens on the gallery page, listing the store's images
        waitFor("the gallery page", () -> pager.viewPager.getCurrentItem() == 1);
        GalleryFragment gallery = (GalleryFragment) pager.pagerAdapter.getItem(1);
        assertEquals(2, gallery.adapter.getItemCount());
        // Picks position 0, the red 800x800 image.
        gallery.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        crop(photo);
        returnResult(write, photo);

        waitFor("the photo in slot 1", () -> write.rows.get(0).image != null);
        assertEquals(View.VISIBLE, form(write).photo1Button.getVisibility());
        // the slot shows a thumbnail of the picked picture itself (800x600 once cropped)
        assertEquals(800, shadowOf(((BitmapDrawable) form(write).photo1View.getDrawable()).getBitmap()).getCreatedFromBitmap().getWidth());
        // the red 800x800 picture, cropped to 4:3 and kept under 1000px
        File cropped = new File(Uri.parse(write.rows.get(0).title).getPath());
        Bitmap result = decode(cropped);
        assertEquals(800, result.getWidth());
        assertEquals(600, result.getHeight());
        // Samples the centre of the 800x600 result.
        int pixel = result.getPixel(400, 300);
        assertTrue(Color.red(pixel) > 200 && Color.blue(pixel) < 50);
    }

    @Test
    public void cameraTakesAPictureThatComesBackAsASavedFile() throws IOException {
        loginAs("10004", "01044445555", "00004000", "00001000");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        AreaWalkdown walkdown = openMenu(startMain(), "1028", AreaWalkdown.class);
        AreaWalkdownFragment form = (AreaWalkdownFragment) walkdown.getSupportFragmentManager().findFragmentById(R.id.container);
        form.cameraButton.performClick();
        CameraMain camera = next(walkdown, CameraMain.class);
        ((CameraFragment) camera.getSupportFragmentManager().findFragmentById(R.id.webcontainer)).takePictureButton.performClick();
        crop(camera);
        returnResult(walkdown, camera);

        waitFor("the photo in slot 1", () -> form.photos.get(0).image != null);
        // the camera's 1280x960 frame is saved, then cropped 4:3 to at most 1000px and returned
        File taken = new File(walkdown.getExternalFilesDir("Pictures/mcarman/camera"), "takephoto.jpg");
        // The raw frame keeps its 1280 width. Cropped to 4:3 and capped at 1000px, 1280x960 scales
        // by 1000/1280 to 1000x750.
        assertEquals(1280, decode(taken).getWidth());
        Bitmap returned = decode(new File(Uri.parse(form.photos.get(0).title).getPath()));
        assertEquals(1000, returned.getWidth());
        assertEquals(750, returned.getHeight());
    }

    @Test
    public void leavingTheCameraStopsItsPreviewUntilTheScreenIsBack() {
        loginAs("10004", "01044445555", "00004000", "00001000");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        AreaWalkdown walkdown = openMenu(startMain(), "1028", AreaWalkdown.class);
        ((AreaWalkdownFragment) walkdown.getSupportFragmentManager().findFragmentById(R.id.container)).cameraButton.performClick();
        // Builds the camera activity from the intent the form started, through a controller, so
        // the test can pause and resume it.
        ActivityController<CameraMain> camera = Robolectric.buildActivity(CameraMain.class, shadowOf(walkdown).getNextStartedActivity()).setup();
        CameraFragment fragment = (CameraFragment) camera.get().getSupportFragmentManager().findFragmentById(R.id.webcontainer);
        // Re-read on every call: the camera view's first child is an ImageView whose bitmap is the
        // preview.
        java.util.function.Supplier<Bitmap> preview = () -> ((BitmapDrawable) ((ImageView) fragment.cameraView.getChildAt(0)).getDrawable()).getBitmap();
        assertNotNull(preview.get());
        camera.pause(); // the user leaves with home
        assertNull(preview.get());
        camera.resume();
        assertNotNull(preview.get());
    }

    @Test
    public void deniedCameraPermissionKeepsThePickerClosed() {
        BoardWrite write = openBoardWrite(openBoard());
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        form(write).cameraButton.performClick();
        // The form requests several permissions at once, and the camera is the third of them.
        String[] asked = shadowOf(write).getLastRequestedPermission().requestedPermissions;
        // Takes the prompt's started activity out of the queue, so the checks after the results
        // see only what the form starts.
        shadowOf(write).getNextStartedActivity(); // the system's permission prompt
        assertEquals(Manifest.permission.CAMERA, asked[2]);
        int denied = PackageManager.PERMISSION_DENIED, granted = PackageManager.PERMISSION_GRANTED;
        // With the camera entry denied under request code 200, the picker must not start.
        write.onRequestPermissionsResult(200, asked, new int[]{granted, granted, denied});
        assertNull(shadowOf(write).getNextStartedActivity());
        write.onRequestPermissionsResult(200, asked, new int[]{granted, granted, granted});
        // Once all three are granted, the same result starts PhotoMain.
        assertEquals(PhotoMain.class.getName(), shadowOf(write).getNextStartedActivity().getComponent().getClassName());
    }
}
