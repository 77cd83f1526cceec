package com.telrolin.android.ota3435;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

public class TestScreenTest extends AppTestBase {

    /**
     * The text the Test screen shows for its write target, compared in
     * tappingAWritableCharacteristicMakesItTheTarget.
     */
    private static final String MESH = BleDeviceStandIn.MESH_DATA.toString();

    /** The mesh characteristic as write target with notifications on, then the Test screen. */
    private void openTestScreen() {
        // button_uuidToOTA goes to the OTA screen, and its button then opens the Test screen.
        click(R.id.button_OtaToUUid);
        useMeshGateway();
        click(R.id.button_uuidToOTA);
        click(R.id.button);
        assertEquals(4, shown());
    }

    @Test
    public void notifySwitchFollowsWhatTheDeviceAccepted() {
        click(R.id.button_OtaToUUid);
        switchBox(BleDeviceStandIn.MESH_DATA, R.id.checkBox2).performClick();
        idle();
        // The box stays checked only after the device accepted the change; a press then raises the
        // notify count to 4.
        assertTrue(switchBox(BleDeviceStandIn.MESH_DATA, R.id.checkBox2).isChecked());
        device.pressSwitch(0x0001);
        idle();
        assertEquals("4", text(R.id.textview_NotifyCount));

        switchBox(BleDeviceStandIn.MESH_DATA, R.id.checkBox2).performClick();
        idle();
        assertFalse(switchBox(BleDeviceStandIn.MESH_DATA, R.id.checkBox2).isChecked());
        // With the box unchecked and the count reset to 0, a further press leaves it at 0, which
        // shows notifications are off.
        type(R.id.textview_NotifyCount, "0");
        device.pressSwitch(0x0001);
        idle();
        assertEquals("0", text(R.id.textview_NotifyCount));
    }

    @Test
    public void indicateSwitchSubscribesToo() {
        click(R.id.button_OtaToUUid);
        // The indicate box alone is enough for the count to rise.
        switchBox(BleDeviceStandIn.MESH_DATA, R.id.checkBox3).performClick();
        idle();
        assertTrue(switchBox(BleDeviceStandIn.MESH_DATA, R.id.checkBox3).isChecked());
        device.pressSwitch(0x0002);
        idle();
        assertEquals("4", text(R.id.textview_NotifyCount));
    }

    @Test
    public void tappingAWritableCharacteristicMakesItTheTarget() {
        openTestScreen();
        assertEquals(MESH, text(R.id.textview_uuidInformation));
    }

    @Test
    public void singleSendsTheMessageAndShowsWhatWasWritten() {
        openTestScreen();
        // Seven hex digits are padded with a leading zero to "03000104", which is 4 bytes; the
        // length field and the sent-data fields follow.
        type(R.id.editText_MessageData, "3000104");
        click(R.id.button_Send);
        assertEquals("03000104", text(R.id.editText_MessageData));
        assertEquals("4", text(R.id.editText_dataLength));
        assertEquals("03000104", text(R.id.textview_DataContain));
        assertEquals("4", text(R.id.textview_DataCount));

        // 42 hex digits (21 bytes) are cut to 40 digits, so 20 bytes are written.
        type(R.id.editText_MessageData, "0300010401" + "0300010401" + "0300010401" + "0300010401" + "03");
        click(R.id.button_Send);
        assertEquals(40, text(R.id.textview_DataContain).length());
        assertEquals("20", text(R.id.textview_DataCount));
    }

    @Test
    public void byteCountBuildsTheFillPatternUpTo20Bytes() {
        openTestScreen();
        // A length of 13 fills the message with 26 digits of the repeating 1122334455667788990
        // pattern; 25 is clamped to 20 (40 digits), and characters that are not hex digits are
        // dropped, so "12g4z" becomes "124".
        type(R.id.editText_dataLength, "13");
        assertEquals("11223344556677889900112233", text(R.id.editText_MessageData));
        type(R.id.editText_dataLength, "25");
        assertEquals("20", text(R.id.editText_dataLength));
        assertEquals(40, text(R.id.editText_MessageData).length());
        type(R.id.editText_MessageData, "12g4z");
        assertEquals("124", text(R.id.editText_MessageData));
    }

    @Test
    public void echoWritesBackWhatTheDeviceSends() {
        openTestScreen();
        // Echo mode disables Send; each notification is written back, and the written data shows
        // what the device sent.
        activity.findViewById(R.id.radioBN_Echo).performClick();
        assertFalse(activity.findViewById(R.id.button_Send).isEnabled());
        device.pressSwitch(0x0103);
        idle();
        assertEquals("4", text(R.id.textview_NotifyCount));
        assertEquals("01038401", text(R.id.textview_DataContain));
    }

    @Test
    public void loopSendsTheGivenTimesCountsRepliesThenStops() throws Exception {
        openTestScreen();
        activity.findViewById(R.id.radioBN_Loop).performClick();
        type(R.id.editText_MessageData, "0300010401");
        type(R.id.editText_Timer, "5");
        type(R.id.editText_sendTimes, "3");
        click(R.id.button_startSend);
        // Once the loop starts, the timer of 5 reads "10", and the message field is locked with
        // TYPE_NULL.
        assertEquals("10", text(R.id.editText_Timer));
        assertEquals(InputType.TYPE_NULL, ((EditText) activity.findViewById(R.id.editText_MessageData)).getInputType());
        // the loop thread lit node 1, so it runs; its stop waits on the main thread
        for (int i = 0; i < 4000 && !device.isLit(0x0001); i++) {
            Thread.sleep(5);
        }
        click(R.id.button_testToUUID);
        assertEquals("Stop loop first", ShadowToast.getTextOfLatestToast());
        assertEquals(4, shown());

        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return activity.findViewById(R.id.button_startSend).getVisibility() == View.VISIBLE;
            }
        });
        // Three sends of the 5-byte message give 15, and three notifications of 4 give 12; once
        // the loop has ended, the timer field takes numbers again and leaving the screen is
        // allowed.
        assertEquals("15", text(R.id.textview_DataCount));
        assertEquals("12", text(R.id.textview_NotifyCount));
        assertEquals(InputType.TYPE_CLASS_NUMBER, ((EditText) activity.findViewById(R.id.editText_Timer)).getInputType());
        click(R.id.button_testToUUID);
        assertEquals(2, shown());
    }

    @Test
    public void stopEndsALoopWithoutCount() throws Exception {
        openTestScreen();
        activity.findViewById(R.id.radioBN_Loop).performClick();
        type(R.id.editText_MessageData, "0300010401");
        // Empty timer and count fields: the timer shows "10" and the loop runs until Stop.
        type(R.id.editText_Timer, "");
        type(R.id.editText_sendTimes, "");
        click(R.id.button_startSend);
        assertEquals("10", text(R.id.editText_Timer));
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return Integer.parseInt(text(R.id.textview_NotifyCount)) >= 8;
            }
        });
        click(R.id.button_stopSend);
        Thread.sleep(200);
        idle();
        // The count is read 200 ms after Stop and again 100 ms later; equal values show that
        // sending has stopped.
        String count = text(R.id.textview_DataCount);
        Thread.sleep(100);
        idle();
        assertEquals(count, text(R.id.textview_DataCount));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_startSend).getVisibility());
    }
}
