package com.telrolin.android.ota3435;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothProfile;

import org.junit.Test;

import java.io.File;

public class StartTest extends AppTestBase {

    @Test
    public void connectsAndListsTheDevicesServices() {
        assertEquals(BluetoothProfile.STATE_CONNECTED, activity.getConnectStatus());
        String list = AppStart.uuidList(activity);
        // The list is built by AppStart.uuidList, which joins the visible texts of a row with " |
        // ", so the property text keeps its spaces, including the trailing one.
        assertTrue(list, list.contains("OTA Service | f000ffc0-0451-4000-b000-000000000000"));
        assertTrue(list, list.contains("OTA Image Block | f000ffc2-0451-4000-b000-000000000000 |  [Write No Response] [Write] [Notify] "));
        assertTrue(list, list.contains("Unknown characteristic | " + BleDeviceStandIn.MESH_DATA
                + " |  [Write No Response] [Write] [Notify] [Indicate] "));
        // This test does not override beforeLaunch, so the app itself created these folders during
        // launch.
        assertTrue(new File(FileUnit.getOTAFilePath()).isDirectory());
        assertTrue(new File(FileUnit.getScriptFilePath()).isDirectory());
        assertTrue(new File(FileUnit.getReportFilePath()).isDirectory());
    }
}
