/*
 * Drives AlbumActivity through Robolectric in several cases: a gallery pick without crop, a camera
 * shot cropped through the uCrop screen, a refused permission, an empty type and a cancelled
 * capture. Each test opens the activity with the type and isCut extras and answers the activity it
 * started for a result with a made-up result. Where the result is handled, the test idles the main
 * looper and then reads what reached the game from the log tagged Unity. GalleryProvider plays the
 * gallery under the authority test.gallery, and each test sets its static picturePath before
 * registering it. FileProvider's static cache is cleared after each test because each test gets a
 * new external cache directory.
 */
package com.dalrolio.rummyfun101.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.yalantis.ucrop.UCropActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class AlbumActivityTest
{
    /** The gallery: a media provider that answers the DATA column with the picture's path, if any. */
    public static class GalleryProvider extends ContentProvider
    {
        /**
         * Static, so a test can set it before Robolectric creates the provider. Null makes query
         * return a cursor that has the DATA column but no rows, which is the
         * gallery-pick-without-path case.
         */
        static String picturePath;

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder)
        {
            // The same one-column cursor comes back whatever URI, projection or selection is
            // asked, so the activity gets the path only by reading the DATA column.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            if (picturePath != null)
                cursor.addRow(new Object[]{picturePath});
            return cursor;
        }

        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * The application Robolectric builds for this test; permissions are granted on it, and its
     * cache directory holds the gallery picture.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * FileProvider caches each authority's roots for the life of the process, but every test here
     * gets a new external cache directory.
     */
    @After
    public void forgetFileProviderRoots()
    {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /**
     * Only create() runs, so onCreate decides the next step (starting the pick or capture, asking
     * for permissions, or finishing), and the tests read that step from the shadow.
     */
    private static AlbumActivity open(String type, String isCut)
    {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlbumActivity.class)
                .putExtra("type", type).putExtra("isCut", isCut);
        return Robolectric.buildActivity(AlbumActivity.class, intent).create().get();
    }

    /** A picture of random pixels, so that it does not compress to almost nothing. */
    private static void writePicture(OutputStream out, int width, int height) throws Exception
    {
        int[] pixels = new int[width * height];
        // The fixed seed gives the same pixels on every run. The OR with 0xFF000000 makes each
        // pixel opaque, and nextInt(0x1000000) picks any of the 16777216 RGB values.
        Random random = new Random(7);
        for (int i = 0; i < pixels.length; i++)
            pixels[i] = 0xFF000000 | random.nextInt(0x1000000);
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        // PNG is lossless and ignores the quality value, so noise stays large: 600 by 400 is
        // 240000 pixels at up to 3 bytes each, well above the 100 KiB checked in the gallery test.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        // The stream is closed here, including the content resolver's stream in the camera test,
        // so the whole picture is written before the result is sent.
        out.close();
    }

    /** The paths that the game object NativePlugin received through ReceiveImage. */
    private static String receivedImage()
    {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
        // Exactly one message: a second send or no send fails the test.
        assertEquals(1, logs.size());
        String prefix = "NativePlugin ReceiveImage ";
        assertTrue(logs.get(0).msg.startsWith(prefix));
        return logs.get(0).msg.substring(prefix.length());
    }

    @Test
    public void galleryPictureWithoutCropIsCompressedAndSentToTheGame() throws Exception
    {
        // With the permission already granted, the activity starts the pick at once instead of
        // asking.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        File picture = new File(app.getCacheDir(), "gallery.png");
        writePicture(new FileOutputStream(picture), 600, 400);
        // The picture must be over 100 KiB so that the later check, that the sent file is smaller,
        // shows the picture was compressed.
        assertTrue(picture.length() > 100 * 1024);
        GalleryProvider.picturePath = picture.getAbsolutePath();
        // Registers the provider under test.gallery, the authority of the URI that is returned as
        // the picked picture below.
        Robolectric.setupContentProvider(GalleryProvider.class, "test.gallery");

        AlbumActivity activity = open("Gallery", "False");
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://test.gallery/images/1")));
        // Lets work queued on the main looper run before the log is read.
        shadowOf(Looper.getMainLooper()).idle();

        File compressed = new File(receivedImage());
        // The compressed picture goes to one fixed file, AndroidCrop under FunSpadesPhoto in the
        // external cache directory, not to a new name per pick.
        assertEquals(new File(activity.getExternalCacheDir(), "FunSpadesPhoto/AndroidCrop"), compressed);
        assertTrue(compressed.length() > 0 && compressed.length() < picture.length());
        // The width stays 600, so compression here does not scale the picture down.
        assertEquals(600, BitmapFactory.decodeFile(compressed.getPath()).getWidth());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void galleryPictureWithoutPathFinishesWithoutMessage()
    {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        GalleryProvider.picturePath = null;
        Robolectric.setupContentProvider(GalleryProvider.class, "test.gallery");

        AlbumActivity activity = open("Gallery", "False");
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://test.gallery/images/1")));

        assertTrue(activity.isFinishing());
        // No idle is needed here: the activity is already finishing when the result returns, and
        // nothing is logged.
        assertTrue(ShadowLog.getLogsForTag("Unity").isEmpty());
    }

    @Test
    public void cameraPictureWithCropIsCroppedToFourByThreeAndSentToTheGame() throws Exception
    {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
        AlbumActivity activity = open("Camera", "True");

        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The capture intent carries the output URI in EXTRA_OUTPUT. The test acts as the camera
        // by writing a 1000 by 600 picture to that URI and returning RESULT_OK with no data.
        Uri captureUri = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writePicture(app.getContentResolver().openOutputStream(captureUri), 1000, 600);
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);

        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        // Runs UCropActivity on the crop intent; its result intent is then handed back to
        // AlbumActivity as the crop's answer.
        UCropActivity cropActivity = Robolectric.buildActivity(UCropActivity.class, crop.intent).create().get();
        assertEquals(Activity.RESULT_OK, shadowOf(cropActivity).getResultCode());
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(cropActivity).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        Bitmap cropped = BitmapFactory.decodeFile(receivedImage());
        // 300 by 225 is 4:3, while the shot was 1000 by 600, or 5:3, so the picture was both cut
        // to the ratio and scaled down.
        assertEquals(300, cropped.getWidth());
        assertEquals(225, cropped.getHeight());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusedPermissionOpensAppSettingsAndFinishes()
    {
        // With no permission granted, the activity asks for READ_MEDIA_IMAGES before any pick.
        AlbumActivity activity = open("Gallery", "False");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, request.requestedPermissions[0]);

        // Called directly with the request's own code and permissions, as the system would do
        // after a refusal.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});

        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The package: URI with the app's own name opens this app's details page in the settings.
        assertEquals(Uri.parse("package:" + app.getPackageName()), settings.getData());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emptyTypeOrCancelledCameraFinishesWithoutMessage()
    {
        // An empty type ends the activity inside onCreate; nothing is started.
        assertTrue(open("", "False").isFinishing());

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
        AlbumActivity activity = open("Camera", "False");
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled capture returns no data intent, and the activity must finish without sending
        // a message.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_CANCELED, null);

        assertTrue(activity.isFinishing());
        assertTrue(ShadowLog.getLogsForTag("Unity").isEmpty());
    }
}
