package com.telrolin.android.ota3435;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothProfile;
import android.widget.ListView;
import android.widget.ProgressBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.Callable;

public class OTAScreenTest extends AppTestBase {

    /** An image of 64 words (16 blocks) with the given header fields. */
    static byte[] image(int version, String mark, int rom) {
        // 256 bytes are the 64 words the header declares at byte 6, at 4 bytes a word; the i*5+1
        // fill gives the body bytes varying values.
        byte[] image = new byte[256];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) (i * 5 + 1);
        }
        // The version is stored little-endian in bytes 4 and 5, so version 0x0105 is written as 05
        // 01 and the screen shows "0105". The four mark characters go in bytes 8 to 11 and the rom
        // version, also little-endian, in bytes 14 and 15.
        byte[] header = {0, 0, -1, -1, (byte) version, (byte) (version >> 8), 64, 0,
                (byte) mark.charAt(0), (byte) mark.charAt(1), (byte) mark.charAt(2), (byte) mark.charAt(3),
                -1, -1, (byte) rom, (byte) (rom >> 8)};
        System.arraycopy(header, 0, image, 0, 16);
        return image;
    }

    /**
     * Replaces any existing file at the path; MeshScreensTest also uses it.
     */
    static void writeFile(String path, byte[] content) throws Exception {
        FileOutputStream out = new FileOutputStream(path);
        out.write(content);
        out.close();
    }

    private ListView files() {
        return (ListView) activity.findViewById(R.id.list_ota_files);
    }

    private void pick(String name) {
        ListView files = files();
        for (int i = 0; i < files.getAdapter().getCount(); i++) {
            if (((FileInfo) files.getAdapter().getItem(i)).getFileName().equals(name)) {
                // The view comes from the adapter itself because this list is never laid out, so
                // it has no child rows to pass.
                files.performItemClick(files.getAdapter().getView(i, null, files), i, i);
                idle();
                return;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    private void refreshWith(String name, byte[] content) throws Exception {
        // refresh makes the list read the OTA folder again, so the new file appears.
        writeFile(FileUnit.getOTAFilePath() + "/" + name, content);
        click(R.id.button_refresh);
    }

    @Test
    public void discoveryOpensTheOtaScreenWithTheDeviceVersion() {
        assertEquals(5, shown());
        assertEquals("0023", text(R.id.text_DeviceVersion));
        assertEquals("0001", text(R.id.textview_DeviceRomVersion));
    }

    @Test
    public void aDeviceWithoutOtaKeepsTheScreen() {
        controller.pause().stop().destroy();
        device = BleDeviceStandIn.inRange(false);
        controller = AppStart.launch(BleDeviceStandIn.ADDRESS);
        activity = controller.get();
        assertEquals("Not Support OTA Function", ShadowToast.getTextOfLatestToast());
        assertEquals(0, shown());
        click(R.id.button_querytouuid);
        // Clears the earlier toast, so the next assert sees only the toast from this press.
        ShadowToast.reset();
        click(R.id.button_uuidToOTA);
        assertEquals("Not Support OTA Function", ShadowToast.getTextOfLatestToast());
        assertEquals(2, shown());
    }

    @Test
    public void aVersionReplyOfAnotherLengthHasNoRomVersion() {
        ((TelrolinOTAFragment) fragment(5)).GETVersionData(new byte[]{0x31, 0x02, 0x40, 0x00});
        // The reply is four bytes rather than the expected length: the version is still read
        // little-endian from 31 02 as "0231", but the rom version shows FFFF.
        assertEquals("0231", text(R.id.text_DeviceVersion));
        assertEquals("FFFF", text(R.id.textview_DeviceRomVersion));
    }

    @Test
    public void uuidScreensOtaButtonOpensTheOtaScreen() {
        // a second discovery, as after a reconnect, lists the services afresh
        activity.getmBluetoothLeService().connect(BleDeviceStandIn.ADDRESS);
        idle();
        click(R.id.button_OtaToUUid);
        // The UUID screen is reached from the newly listed services after the second discovery,
        // and its OTA button leads back to screen 5.
        assertEquals(2, shown());
        click(R.id.button_uuidToOTA);
        assertEquals(5, shown());
    }

    @Test
    public void listsBinFilesAndReadsTheirHeaders() throws Exception {
        writeFile(FileUnit.getOTAFilePath() + "/notes.txt", new byte[40]);
        writeFile(FileUnit.getOTAFilePath() + "/bad.bin", image(0x30, "XXXX", 1));
        refreshWith("full.bin", image(0x0105, "SSSS", 2));
        // notes.txt is not listed because it is not a .bin file; bad.bin is listed, so the count
        // is 2.
        assertEquals(2, files().getAdapter().getCount());

        pick("full.bin");
        assertEquals("0105", text(R.id.textview_OTAVersion));
        assertEquals("0002", text(R.id.textview_OTARomVersion));
        // With the SSSS mark the start button reads "Full OTA"; the built-in image in
        // selectOpensTheBuiltInImage reads "Partial OTA".
        assertEquals("Full OTA", text(R.id.button_start_ota));
        assertTrue(activity.findViewById(R.id.button_start_ota).isEnabled());

        // Tapping the checked file again unchecks it: the header fields clear and start is
        // disabled.
        pick("full.bin");
        assertEquals("", text(R.id.textview_OTAVersion));
        assertFalse(activity.findViewById(R.id.button_start_ota).isEnabled());

        pick("bad.bin");
        // A file with an unknown mark is refused when picked, and no file stays checked.
        assertEquals("not a correct bin", ShadowToast.getTextOfLatestToast());
        assertEquals(null, ((OTAFileAdapter) files().getAdapter()).getCheckedFileName());
    }

    @Test
    public void selectOpensTheBuiltInImage() {
        click(R.id.button_select);
        assertEquals("ble_app_ota_v24.bin", text(R.id.textview_file_path));
        assertEquals("0024", text(R.id.textview_OTAVersion));
        assertEquals("0001", text(R.id.textview_OTARomVersion));
        assertEquals("Partial OTA", text(R.id.button_start_ota));
    }

    @Test
    public void sendsTheImageAsTheDeviceAsksForIt() throws Exception {
        click(R.id.button_select);
        click(R.id.button_start_ota);
        final TelrolinOTAFragment ota = fragment(5);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Done when the fragment reports OTA done, or when programming has stopped after
                // all 256 bytes have arrived.
                return ota.isOTADone() || (!ota.ismProgramming() && device.receivedImage().length == 256);
            }
        });
        InputStream asset = activity.getAssets().open("ble_app_ota_v24.bin");
        byte[] expected = new byte[256];
        assertEquals(256, asset.read(expected));
        assertArrayEquals(expected, device.receivedImage());
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.pb_progress)).getProgress());

        click(R.id.button_refresh);
        assertEquals("0024", text(R.id.text_DeviceVersion));
    }

    @Test
    public void startRefusesImagesThatDoNotFitTheDevice() throws Exception {
        String[][] cases = {
                {"same.bin", "version the same"},
                {"otherrom.bin", "rom version not the same"},
                {"samerom.bin", "rom version the same"}};
        // The device is version 0x0023 with rom 1. Case 0 matches the version; case 1 has a BBBB
        // mark with rom 2; case 2 has the SSSS mark with the same rom 1. Each is refused with its
        // toast, and programming never starts.
        byte[][] images = {image(0x0023, "BBBB", 1), image(0x0030, "BBBB", 2), image(0x0030, "SSSS", 1)};
        for (int i = 0; i < cases.length; i++) {
            refreshWith(cases[i][0], images[i]);
            pick(cases[i][0]);
            click(R.id.button_start_ota);
            assertEquals(cases[i][1], ShadowToast.getTextOfLatestToast());
            assertFalse(((TelrolinOTAFragment) fragment(5)).ismProgramming());
        }
        refreshWith("gone.bin", image(0x0030, "SSSS", 2));
        pick("gone.bin");
        // The file is deleted after it is picked, so the image passes the header checks but fails
        // when start loads it.
        new File(FileUnit.getOTAFilePath(), "gone.bin").delete();
        click(R.id.button_start_ota);
        assertEquals("load file fail", ShadowToast.getTextOfLatestToast());
        assertFalse(((TelrolinOTAFragment) fragment(5)).ismProgramming());
    }

    @Test
    public void withoutADeviceVersionTheTenthStartDisconnects() {
        // the OTA identify characteristic's notifications off: the device's version never comes
        click(R.id.button_OtaToUUid);
        switchBox(BluetoothLeService.UUID_OTA_IDENTIFY, R.id.checkBox2).performClick();
        idle();
        switchBox(BluetoothLeService.UUID_OTA_IDENTIFY, R.id.checkBox2).performClick();
        idle();
        click(R.id.button_uuidToOTA);
        // An empty version field confirms that no version reply arrived.
        assertEquals("", text(R.id.text_DeviceVersion));

        click(R.id.button_select);
        // Presses 1 to 9 each show the same toast and leave the activity running; the tenth press
        // finishes the activity and disconnects.
        for (int press = 1; press <= 9; press++) {
            click(R.id.button_start_ota);
            assertEquals("check device version fail", ShadowToast.getTextOfLatestToast());
            assertFalse(activity.isFinishing());
        }
        click(R.id.button_start_ota);
        assertTrue(activity.isFinishing());
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, activity.getConnectStatus());
    }
}
