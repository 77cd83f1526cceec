/*
 * Builds the three folder paths under one app folder on external storage, for example the external
 * root followed by /OTA3435/Report, with no trailing separator.
 */
package com.telrolin.android.ota3435;

import android.os.Environment;

/**
 * The app's folders on external storage: OTA images, scripts and reports.
 */
public class FileUnit {
    /**
     * All three paths share this folder, so changing it moves every one.
     */
    private static final String APP_FOLDER = "/OTA3435";

    public static String getOTAFilePath() {
        return Environment.getExternalStorageDirectory() + APP_FOLDER + "/OTA";
    }

    public static String getScriptFilePath() {
        return Environment.getExternalStorageDirectory() + APP_FOLDER + "/Script";
    }

    public static String getReportFilePath() {
        return Environment.getExternalStorageDirectory() + APP_FOLDER + "/Report";
    }
}
