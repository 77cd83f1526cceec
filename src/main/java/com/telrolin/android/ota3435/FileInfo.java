package com.telrolin.android.ota3435;

/**
 * A file shown in one of the lists: its full path and its name.
 */
public class FileInfo {
    private String mPath;
    private String mFileName;

    public FileInfo(String path, String fileName) {
        mPath = path;
        mFileName = fileName;
    }

    public String getPath() {
        return mPath;
    }

    public String getFileName() {
        return mFileName;
    }
}
