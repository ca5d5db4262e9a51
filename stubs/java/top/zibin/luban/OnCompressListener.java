// Part of the stand-in for the Luban image compressor (not available here); see Luban.
package top.zibin.luban;

import java.io.File;

public interface OnCompressListener
{
    void onStart();

    void onSuccess(int index, File file);

    void onError(int index, Throwable e);
}
