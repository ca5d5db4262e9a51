// Stand-in for uCrop's cropping screen (not available here). In place of the user's hand it crops
// the largest centred part of the source that has the requested aspect ratio, scales it down to
// fit the maximum size, writes it to the destination in the requested format and finishes with
// RESULT_OK and the destination; when it cannot, it finishes with RESULT_CANCELED.
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;

public class UCropActivity extends Activity
{
    private static final String TAG = "UCropActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri destination = intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        try
        {
            crop(intent, destination);
            setResult(RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, destination));
        }
        catch (Exception e)
        {
            Log.e(TAG, "crop failed", e);
            // uCrop itself reports a failure with UCrop.RESULT_ERROR and the error in the intent,
            // not RESULT_CANCELED.
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private void crop(Intent intent, Uri destination) throws Exception
    {
        Uri source = intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI);
        Bitmap bitmap;
        try (InputStream in = getContentResolver().openInputStream(source))
        {
            bitmap = BitmapFactory.decodeStream(in);
        }
        if (bitmap == null)
            throw new IllegalArgumentException("Cannot decode " + source);

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float ratioX = intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0);
        float ratioY = intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 0);
        if (ratioX > 0 && ratioY > 0)
        {
            if (width * ratioY > height * ratioX)
                width = Math.round(height * ratioX / ratioY);
            else
                height = Math.round(width * ratioY / ratioX);
        }
        Bitmap cropped = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - width) / 2,
                (bitmap.getHeight() - height) / 2, width, height);

        int maxWidth = intent.getIntExtra(UCrop.EXTRA_MAX_SIZE_X, 0);
        int maxHeight = intent.getIntExtra(UCrop.EXTRA_MAX_SIZE_Y, 0);
        if (maxWidth > 0 && maxHeight > 0 && (width > maxWidth || height > maxHeight))
        {
            float scale = Math.min((float) maxWidth / width, (float) maxHeight / height);
            cropped = Bitmap.createScaledBitmap(cropped, Math.round(width * scale), Math.round(height * scale), true);
        }

        String format = intent.getStringExtra(UCrop.EXTRA_COMPRESSION_FORMAT);
        try (OutputStream out = getContentResolver().openOutputStream(destination))
        {
            cropped.compress(Bitmap.CompressFormat.valueOf(format != null ? format : "JPEG"), 90, out);
        }
    }
}
