/*
 * Lets the Unity game get an image from the camera or the gallery, optionally crop it, compress it
 * and receive the resulting file path. onCreate reads the "type" and "isCut" extras and sends
 * Camera requests through OpenTakePhoto and Gallery requests through
 * CheckAndOpenStoragePermission, each checking permissions before starting the capture or the
 * picker. Results return in onActivityResult by request code. When isCut is "True", the image goes
 * to UCrop first and the crop result comes back to be compressed. The static fields mCameraUri,
 * photoPath and isCut carry state from launch to result, and CompressImage reports to the
 * NativePlugin object before finishing.
 */
package com.dalrolio.rummyfun101.main;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayer;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.IOException;

import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;
import top.zibin.luban.OnRenameListener;

public class AlbumActivity extends Activity {
    private final static String TAG = "AlbumActivity";
    /**
     * Request code for the combined camera plus storage permission request, matched in
     * onRequestPermissionsResult.
     */
    public static final int CAMERA_OK = 222;
    private static final int PHOTO_REQUEST_CODE = 111;
    private static final int CAMERA_REQUEST_CODE = 333;
    private static final int STORAGE_OK = 444;
    private static final String FunctionName = "ReceiveImage";
    private static final String GameObjectName = "NativePlugin";
    /**
     * Content URI given to the camera as EXTRA_OUTPUT, kept until the capture result so it can be
     * passed to UCrop.
     */
    private static Uri mCameraUri;
    /**
     * Fixed name in the external cache, so every capture reuses the same file.
     */
    private static String CROP_Image = "androidCrop.png";
    private static String photoPath = "";
    /**
     * Compared with equals("True"), so cropping is enabled only by that exact, case-sensitive
     * value.
     */
    private static String isCut = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String type = getIntent().getStringExtra("type");
        isCut = getIntent().getStringExtra("isCut");
        if (TextUtils.isEmpty(type)) {
            finish();
            return;
        }
        // The match is case-sensitive. Any other non-empty type starts nothing and leaves the
        // activity open.
        if (type.equals("Camera"))
            OpenTakePhoto();
        else if (type.equals("Gallery"))
            CheckAndOpenStoragePermission();

    }

    /**
     * Needs the camera and a storage permission: WRITE_EXTERNAL_STORAGE below API 33,
     * READ_MEDIA_IMAGES from 33. Both are requested in one call, in that order, because
     * onRequestPermissionsResult reads result 0 as camera and result 1 as storage.
     */
    public void OpenTakePhoto() {
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (Build.VERSION.SDK_INT >= 33) {
            permission = Manifest.permission.READ_MEDIA_IMAGES;
        }
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            //申请权限
            requestPermissions(new String[]{Manifest.permission.CAMERA, permission}, CAMERA_OK);
        } else {
            TakePhoto();
        }
    }

    /**
     * Uses the same API-level choice of storage permission as OpenTakePhoto, but requests only
     * that one, under STORAGE_OK.
     */
    public void CheckAndOpenStoragePermission() {
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (Build.VERSION.SDK_INT >= 33) {
            permission = Manifest.permission.READ_MEDIA_IMAGES;
        }
        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{permission}, STORAGE_OK);
        else
            OpenGallery();
    }

    /**
     * Opens this package's app-details settings screen, where the user can grant permissions that
     * were refused.
     */
    public static void OpenSettings(Context context) {
        Uri packageURI = Uri.fromParts("package", context.getPackageName(), null);
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(packageURI);
        context.startActivity(intent);
    }

    public void OpenGallery() {
        //相册
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        // The pick result arrives under PHOTO_REQUEST_CODE, with the chosen item's content URI in
        // the result intent's data.
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(intent, PHOTO_REQUEST_CODE);
    }

    /**
     * Deletes and recreates the target file so the camera writes into a fresh, empty file. An
     * IOException is only printed, and the capture is still launched.
     */
    private void TakePhoto() {
        //相机
        File file = new File(getExternalCacheDir(), CROP_Image);
        try {
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // A FileProvider content URI lets the external camera app write into this app's file.
        mCameraUri = FileProvider.getUriForFile(this, "com.fastgame.funspades.main.provider", file);
        // Plain path used when no cropping is requested, because Luban loads from a path rather
        // than the content URI.
        photoPath = file.getAbsolutePath();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraUri);
        startActivityForResult(intent, CAMERA_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CAMERA_OK) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED)
                TakePhoto();
            else {
                //提示用户去app信息页面开启权限
                OpenSettings(this);
                finish();
            }
        } else if (requestCode == STORAGE_OK) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                OpenGallery();
            else {
                //提示用户去app信息页面开启权限
                OpenSettings(this);
                finish();
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed picker, camera or crop finishes without sending anything to Unity.
        if (resultCode != RESULT_OK) {
            finish();
            return;
        }
        switch (requestCode) {
            case PHOTO_REQUEST_CODE:
                if (isCut.equals("True")) {
                    CropByUcrop(data.getData());
                } else {
                    //图片压缩
                    CompressImage(getRealPathFromURI(data.getData()), 100);
                }
                break;
            case UCrop.REQUEST_CROP:
                // Cropped output is compressed with a 10 KB ignore threshold, while uncropped
                // images use 100. With Luban, images below the threshold are left uncompressed.
                CompressImage(UCrop.getOutput(data).getPath(), 10);
                break;
            case CAMERA_REQUEST_CODE:
                if (isCut.equals("True")) {
                    CropByUcrop(mCameraUri);
                } else {
                    CompressImage(photoPath, 100);
                }
                break;
        }
    }

    /**
     * The output is a PNG named by the current millisecond time in the internal cache, so each
     * crop writes a new file. It is cropped to 4:3 and at most 300x300, and the result returns
     * under UCrop.REQUEST_CROP.
     */
    public void CropByUcrop(Uri uri) {
        UCrop.Options uCropOptions = new UCrop.Options();
        uCropOptions.setCompressionFormat(Bitmap.CompressFormat.PNG);
        String filename = System.currentTimeMillis() + ".png";
        //目标路径
        UCrop.of(uri, Uri.fromFile(new File(getCacheDir(), filename)))
                //固定宽高比
                .withAspectRatio(4, 3)
                //最大成像宽高
                .withMaxResultSize(300, 300)
                .withOptions(uCropOptions)
                .start(this);
    }

    /**
     * An empty or null path finishes at once. Otherwise the output goes into getPath's directory
     * under the fixed name from the rename listener. Success sends the compressed file's absolute
     * path to NativePlugin.ReceiveImage, and failure sends an empty string. Both then finish, so
     * an empty path tells Unity that compression failed.
     */
    private void CompressImage(String path, int ignoreKb) {

        if (TextUtils.isEmpty(path)) {
            finish();
            return;
        }

        Luban.with(this)
                .load(path)                     //传入要压缩的图片
                .ignoreBy(ignoreKb)
                .setTargetDir(getPath())
                .setFocusAlpha(false)
                .setRenameListener(new OnRenameListener() {
                    @Override
                    public String rename(String filePath) {
                        return "AndroidCrop";
                    }
                })
                .setCompressListener(new OnCompressListener() {

                    @Override
                    public void onStart() {
                        // 压缩开始前调用，可以在方法内启动 loading UI
                        Log.d(TAG, "begin use luban compress....");
                    }

                    @Override
                    public void onSuccess(int index, File file) {
                        // 压缩成功后调用，返回压缩后的图片文件
                        UnityPlayer.UnitySendMessage(GameObjectName, FunctionName, file.getAbsolutePath());
                        finish();
                    }

                    @Override
                    public void onError(int index, Throwable throwable) {
                        // 当压缩过程出现问题时调用
                        Log.d(TAG, "begin use luban compress error...." + throwable.toString());
                        UnityPlayer.UnitySendMessage(GameObjectName, FunctionName, "");
                        finish();
                    }
                }).launch();
    }

    private String getPath() {
        // Concatenating the File gives its path. The returned string ends with a slash, and the
        // mkdirs result is not checked.
        String path = getExternalCacheDir() + "/FunSpadesPhoto/";
        File file = new File(path);
        file.mkdirs();
        return path;
    }

    /**
     * Resolves a gallery content URI to a filesystem path through the DATA column of the first
     * row, or null when the provider gives no cursor, no such column or no row.
     */
    private String getRealPathFromURI(Uri contentURI) {
        String result = null;
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(contentURI, proj, null, null, null);
        if (cursor == null)
            return null;
        int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        if (column_index >= 0 && cursor.moveToFirst())
            result = cursor.getString(column_index);
        cursor.close();
        return result;
    }


    /**
     * inJustDecodeBounds reads only the image header without allocating a bitmap. The result is
     * {width, height}, which Android sets to -1 when the file cannot be decoded.
     */
    private int[] computeSize(File srcImg) {
        int[] size = new int[2];
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inSampleSize = 1;
        BitmapFactory.decodeFile(srcImg.getAbsolutePath(), options);

        size[0] = options.outWidth;
        size[1] = options.outHeight;
        return size;
    }
}
