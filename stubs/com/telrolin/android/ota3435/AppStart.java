/*
 * The start, not a test: Robolectric stands in for the phone. It launches DeviceControlActivity
 * as a launcher would, with the stand-in device's address in its Intent, lets it connect and
 * discover, and prints what the app then shows. Run: mvn -q test -Dtest=AppStart
 */
package com.telrolin.android.ota3435;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /** What Android does for the app: binds BluetoothLeService, then starts the activity. */
    public static ActivityController<DeviceControlActivity> launch(String address) {
        Application app = RuntimeEnvironment.getApplication();
        // Unlike Android, which creates the service when bindService is called and passes the
        // binding Intent to onBind, this creates the service first and calls onBind with null;
        // Robolectric then hands that one binder to every bindService for this component.
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLeService.class), service.onBind(null));
        Intent intent = new Intent(app, DeviceControlActivity.class)
                .putExtra(DeviceControlActivity.EXTRAS_DEVICE_ADDRESS, address);
        ActivityController<DeviceControlActivity> controller =
                Robolectric.buildActivity(DeviceControlActivity.class, intent).setup();
        // Unlike a phone's, the main looper here runs only when idled, so the connection and
        // discovery work posted so far runs at this point, before launch returns.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** The screen now shown: the one fragment that is not hidden. */
    public static Fragment shownFragment(DeviceControlActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (!fragment.isHidden()) {
                return fragment;
            }
        }
        return null;
    }

    /** The UUID screen's list: services, each with its characteristics' name, UUID and properties. */
    public static String uuidList(DeviceControlActivity activity) {
        ExpandableListAdapter list = ((ExpandableListView) activity.findViewById(R.id.gatt_services_list))
                .getExpandableListAdapter();
        StringBuilder out = new StringBuilder();
        for (int group = 0; list != null && group < list.getGroupCount(); group++) {
            out.append(texts(list.getGroupView(group, true, null, null))).append('\n');
            for (int child = 0; child < list.getChildrenCount(group); child++) {
                out.append("    ").append(texts(list.getChildView(group, child, false, null, null))).append('\n');
            }
        }
        return out.toString();
    }

    private static String texts(View view) {
        if (view.getVisibility() == View.GONE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String text = texts(((ViewGroup) view).getChildAt(i));
            if (text.length() > 0) {
                out.append(out.length() > 0 ? " | " : "").append(text);
            }
        }
        return out.toString();
    }

    @Test
    public void start() {
        BleDeviceStandIn.inRange(true);
        DeviceControlActivity activity = launch(BleDeviceStandIn.ADDRESS).get();

        System.out.println("Device " + BleDeviceStandIn.ADDRESS + ", connection state "
                + activity.getConnectStatus() + " (2: connected)");
        System.out.println("UUID screen:\n" + uuidList(activity));
        Fragment shown = shownFragment(activity);
        System.out.println("Shown: " + shown.getClass().getSimpleName() + "\n    " + texts(shown.getView()));
        for (String folder : new String[]{FileUnit.getOTAFilePath(), FileUnit.getScriptFilePath(),
                FileUnit.getReportFilePath()}) {
            System.out.println("Folder " + folder + (new File(folder).isDirectory() ? " exists" : " missing"));
        }
    }
}
