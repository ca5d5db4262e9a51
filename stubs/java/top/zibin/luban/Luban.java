// Stand-in for the Luban image compressor (not available here). launch() compresses for real, on
// the calling thread: a source of at most ignoreBy kilobytes comes back as it is; a larger one is
// decoded with a power-of-two sample size that brings its longer side to 1280 px or less and
// written as JPEG at quality 60 (PNG when focus-alpha is on) into the target directory.
package top.zibin.luban;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Luban
{
    private static final int MaxSide = 1280;
    private static final int JpegQuality = 60;

    public static Builder with(Context context)
    {
        return new Builder();
    }

    public static class Builder
    {
        private String path;
        private int ignoreKb = 100;
        private String targetDir;
        private boolean focusAlpha;
        private OnRenameListener renameListener;
        private OnCompressListener compressListener;

        public Builder load(String path)
        {
            this.path = path;
            return this;
        }

        public Builder ignoreBy(int kb)
        {
            this.ignoreKb = kb;
            return this;
        }

        public Builder setTargetDir(String targetDir)
        {
            this.targetDir = targetDir;
            return this;
        }

        public Builder setFocusAlpha(boolean focusAlpha)
        {
            this.focusAlpha = focusAlpha;
            return this;
        }

        public Builder setRenameListener(OnRenameListener listener)
        {
            this.renameListener = listener;
            return this;
        }

        public Builder setCompressListener(OnCompressListener listener)
        {
            this.compressListener = listener;
            return this;
        }

        /**
         * The library's launch() compresses on a background thread and delivers onStart, onSuccess
         * and onError on the main thread. Here all three callbacks run before launch() returns.
         */
        public void launch()
        {
            compressListener.onStart();
            File result;
            try
            {
                result = compress();
            }
            catch (Throwable e)
            {
                compressListener.onError(0, e);
                return;
            }
            compressListener.onSuccess(0, result);
        }

        private File compress() throws IOException
        {
            File source = new File(path);
            if (!source.isFile())
                throw new IOException("No image at " + path);
            if (source.length() <= ignoreKb * 1024L)
                return source;

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            int longerSide = Math.max(options.outWidth, options.outHeight);
            int sampleSize = 1;
            while (longerSide / sampleSize > MaxSide)
                sampleSize *= 2;

            options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            Bitmap bitmap = BitmapFactory.decodeFile(path, options);
            if (bitmap == null)
                throw new IOException("Cannot decode " + path);

            String name = renameListener != null ? renameListener.rename(path) : source.getName();
            // With no target directory set, the library writes into the app's cache directory.
            // Here new File(null, name) resolves the name against the process's working directory.
            File target = new File(targetDir, name);
            try (FileOutputStream out = new FileOutputStream(target))
            {
                if (focusAlpha)
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                else
                    bitmap.compress(Bitmap.CompressFormat.JPEG, JpegQuality, out);
            }
            finally
            {
                bitmap.recycle();
            }
            return target;
        }
    }
}
