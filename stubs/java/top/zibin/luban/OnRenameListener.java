// Part of the stand-in for the Luban image compressor (not available here); see Luban.
package top.zibin.luban;

public interface OnRenameListener
{
    /**
     * Returns the file name for the compressed copy of the image at filePath.
     */
    String rename(String filePath);
}
