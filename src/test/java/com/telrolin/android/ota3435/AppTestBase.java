package com.telrolin.android.ota3435;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.UUID;
import java.util.concurrent.Callable;

/** Launches the app against the stand-in device, as AppStart does, and drives its screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected BleDeviceStandIn device;
    protected ActivityController<DeviceControlActivity> controller;
    protected DeviceControlActivity activity;

    /** Files a test needs before the screens first list their folders. */
    protected void beforeLaunch() throws Exception {
    }

    @Before
    public void launch() throws Exception {
        device = BleDeviceStandIn.inRange(true);
        beforeLaunch();
        controller = AppStart.launch(BleDeviceStandIn.ADDRESS);
        activity = controller.get();
    }

    /** Ends the app's own threads before the activity, so none of them outlives the test. */
    @After
    public void close() throws Exception {
        if (!activity.isDestroyed()) {
            ((TelrolinTestFragment) fragment(4)).setLoopThreadStop();
            ((TelrolinOTAFragment) fragment(5)).clickStopBtn();
            ((ScriptFragment) fragment(1)).setExitToTrue();
            Thread.sleep(100);
            idle();
            controller.pause().stop().destroy();
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main thread and the app's own threads run until condition holds. */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; !condition.call(); Thread.sleep(5)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle();
        }
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected void type(int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** The screen shown, as changeFragment numbers them. */
    protected int shown() {
        return activity.getSupportFragmentManager().getFragments().indexOf(AppStart.shownFragment(activity));
    }

    protected <T extends Fragment> T fragment(int index) {
        return (T) activity.getSupportFragmentManager().getFragments().get(index);
    }

    /** Group and child of a characteristic on the UUID screen. */
    protected int[] uuidRow(UUID uuid) {
        ExpandableListAdapter list = uuidList().getExpandableListAdapter();
        for (int group = 0; group < list.getGroupCount(); group++) {
            for (int child = 0; child < list.getChildrenCount(group); child++) {
                if (list.getChild(group, child).toString().contains(uuid.toString())) {
                    return new int[]{group, child};
                }
            }
        }
        throw new AssertionError(uuid + " not listed");
    }

    protected ExpandableListView uuidList() {
        return (ExpandableListView) activity.findViewById(R.id.gatt_services_list);
    }

    /** Taps a characteristic's row on the UUID screen. */
    protected void tapCharacteristic(UUID uuid) {
        int[] row = uuidRow(uuid);
        uuidList().expandGroup(row[0]);
        int flat = uuidList().getFlatListPosition(ExpandableListView.getPackedPositionForChild(row[0], row[1]));
        uuidList().performItemClick(null, flat, 0);
        idle();
    }

    /** A characteristic's notify (checkBox2) or indicate (checkBox3) box, as the list now draws it. */
    protected CheckBox switchBox(UUID uuid, int boxId) {
        int[] row = uuidRow(uuid);
        View view = uuidList().getExpandableListAdapter().getChildView(row[0], row[1], false, null, uuidList());
        return (CheckBox) view.findViewById(boxId);
    }

    /** The mesh characteristic as the write target, with its notifications on. */
    protected void useMeshGateway() {
        tapCharacteristic(BleDeviceStandIn.MESH_DATA);
        switchBox(BleDeviceStandIn.MESH_DATA, R.id.checkBox2).performClick();
        idle();
    }
}
