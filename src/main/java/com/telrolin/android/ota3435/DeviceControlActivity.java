/*
 * Binds BluetoothLeService, connects it to the address from its Intent, and routes the service's
 * local broadcasts to six fragments, showing one at a time. The receiver is registered before
 * binding, and connect runs only after initialize succeeds in onServiceConnected, so the first
 * GATT events find it listening. Write results pace the OTA transfer or feed the Test screen.
 * Notifications go to the OTA screen, or else to the Test and query screens and, while a script
 * runs, to its report file. The screens call back through the public methods to switch screens,
 * set triggers and keep node lists.
 */
package com.telrolin.android.ota3435;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

/**
 * The start: connects to the device whose address comes in the Intent, through BluetoothLeService,
 * and holds the six screens, one shown at a time. GATT events from the service are handed to the
 * screens here.
 */
public class DeviceControlActivity extends FragmentActivity {
    private final static String TAG = DeviceControlActivity.class.getSimpleName();

    /**
     * Intent extra holding the device address passed to connect.
     */
    public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
    /**
     * Key of a node's name in each mNodeItems row and in the adapter's from-list.
     */
    private static final String NODE_NAME = "NodeName";

    private String mDeviceAddress;
    private BluetoothLeService mBluetoothLeService;
    /**
     * Follows only the connected and disconnected broadcasts; it starts as disconnected.
     */
    private int mConnectStatus = BluetoothProfile.STATE_DISCONNECTED;
    /**
     * While set, each services-discovered broadcast also presses the UUID screen's OTA button.
     */
    private boolean mClickOTATrigger = false;
    /**
     * One-shot flag: the next identify notification goes to the OTA screen as version data, and
     * that clears the flag.
     */
    private boolean mGetVersionTrigger = false;

    private QueryFragment mQueryFragment;
    private ScriptFragment mScriptFragment;
    private ServiceFragment mServiceFragment;
    private ReportFragment mReportFragment;
    private TelrolinTestFragment mTestFragment;
    private TelrolinOTAFragment mOTAFragment;
    /** Indexed as changeFragment takes them: 0 query, 1 script, 2 UUID, 3 report, 4 test, 5 OTA. */
    private Fragment[] mFragments;
    /**
     * Index into mFragments of the visible screen; only onFragmentShown changes it.
     */
    private int mShownFragment = 0;

    /** The node rows of the query screen, and the nodes a script named. */
    private ArrayList<HashMap<String, Object>> mNodeItems = new ArrayList<>();
    private ArrayList<String> mNodeList = new ArrayList<>();
    /** The report file of the running script, in the report folder. */
    private String mFileName;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // On failure the activity finishes without trying to connect.
            if (!mBluetoothLeService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
                finish();
                return;
            }
            // A null address makes connect log and return false, and no broadcast follows.
            mBluetoothLeService.connect(mDeviceAddress);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
                mConnectStatus = BluetoothProfile.STATE_CONNECTED;
            } else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
                mConnectStatus = BluetoothProfile.STATE_DISCONNECTED;
            } else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                // Each discovery rebuilds the UUID screen's list from the service's current
                // services.
                mServiceFragment.displayGattServices(mBluetoothLeService.getSupportedGattServices());
                if (mClickOTATrigger) {
                    mServiceFragment.onClickOTAButton();
                }
            } else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
                // The UUID arrives as a string and is parsed back for the UUID comparisons in
                // onNotification.
                onNotification(UUID.fromString(intent.getStringExtra(BluetoothLeService.EXTRA_UUID)),
                        intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA));
            } else if (BluetoothLeService.ACTION_DATA_WRITE.equals(action)) {
                onWriteDone(intent);
            }
        }
    };

    /** An OTA block's write paces the transfer; the write target's shows on the Test screen. */
    private void onWriteDone(Intent intent) {
        String uuid = intent.getStringExtra(BluetoothLeService.EXTRA_UUID);
        if (BluetoothLeService.UUID_OTA_BLOCK.toString().equals(uuid)) {
            int status = intent.getIntExtra(BluetoothLeService.EXTRA_STATUS, BluetoothGatt.GATT_FAILURE);
            // Success passes 1 to the OTA screen; any other status, including a missing one read
            // as GATT_FAILURE, passes 0.
            mOTAFragment.setBlockIndex(status == BluetoothGatt.GATT_SUCCESS ? 1 : 0);
        } else if (uuid.equals(mBluetoothLeService.getCharacteristicUUID())) {
            mTestFragment.setDataCount(toHex(intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA), ""));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_control);
        mDeviceAddress = getIntent().getStringExtra(EXTRAS_DEVICE_ADDRESS);

        // The screens list these folders as soon as they are created.
        new File(FileUnit.getOTAFilePath()).mkdirs();
        new File(FileUnit.getScriptFilePath()).mkdirs();
        new File(FileUnit.getReportFilePath()).mkdirs();

        mQueryFragment = new QueryFragment();
        mScriptFragment = new ScriptFragment();
        mServiceFragment = new ServiceFragment();
        mReportFragment = new ReportFragment();
        mTestFragment = new TelrolinTestFragment();
        mOTAFragment = new TelrolinOTAFragment();
        // The order fixes the indices that changeFragment and onFragmentShown use.
        mFragments = new Fragment[]{mQueryFragment, mScriptFragment, mServiceFragment,
                mReportFragment, mTestFragment, mOTAFragment};
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (Fragment fragment : mFragments) {
            transaction.add(R.id.fragment_container, fragment);
            // All six are added once and all but screen 0 are hidden, so a change of screen only
            // shows and hides, and each screen keeps its state.
            if (fragment != mFragments[mShownFragment]) {
                transaction.hide(fragment);
            }
        }
        transaction.commit();
        // Back undoes the last change of screen; the screen it shows again is taken as shown.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // The listener also fires when changeFragment adds its entry, so forward moves
                // update mShownFragment here as well.
                for (int i = 0; i < mFragments.length; i++) {
                    if (!mFragments[i].isHidden()) {
                        onFragmentShown(i);
                    }
                }
            }
        });

        // Registered before binding, because binding leads to connect and then to the connected
        // broadcast.
        LocalBroadcastManager.getInstance(this).registerReceiver(mGattUpdateReceiver, gattUpdateIntentFilter());
        EventBus.getDefault().register(this);
        // BIND_AUTO_CREATE creates the service if needed; onServiceConnected then connects.
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mGattUpdateReceiver);
        // Unbinding lets the service's onUnbind close the GATT connection.
        unbindService(mServiceConnection);
        mBluetoothLeService = null;
        super.onDestroy();
    }

    private static IntentFilter gattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
        intentFilter.addAction(BluetoothLeService.ACTION_DATA_WRITE);
        return intentFilter;
    }

    /** Hex of data, two upper-case digits a byte, with separator between them. */
    static String toHex(byte[] data, String separator) {
        // For example, {0x0A, (byte) 0xFF} with " " gives "0A FF". %X formats a Byte as unsigned,
        // so negative bytes still print two digits, and an empty array gives "".
        StringBuilder builder = new StringBuilder();
        for (byte b : data) {
            if (builder.length() > 0) {
                builder.append(separator);
            }
            builder.append(String.format("%02X", b));
        }
        return builder.toString();
    }

    private void onNotification(UUID uuid, byte[] data) {
        // Identify notifications go to the OTA screen only while the version trigger is set;
        // otherwise they fall through to the general path below.
        if (BluetoothLeService.UUID_OTA_IDENTIFY.equals(uuid) && mGetVersionTrigger) {
            mGetVersionTrigger = false;
            mOTAFragment.GETVersionData(data);
            return;
        }
        // Block notifications always go to the OTA screen alone.
        if (BluetoothLeService.UUID_OTA_BLOCK.equals(uuid)) {
            mOTAFragment.GETOTANotifyData(data);
            return;
        }
        String compact = toHex(data, "");
        String spaced = toHex(data, " ");
        mTestFragment.setNotifyCount(compact);
        mTestFragment.setEchoDataString(compact);
        // A light status reply, "HI LO 84 VV": its node gets a row once, then its icon.
        if (data.length == 4 && data[2] == (byte) 0x84) {
            // Bytes 12 34 84 01 give spaced "12 34 84 01" and node "12 34", the form nodeHi and
            // nodeLo parse.
            String node = spaced.substring(0, 5);
            if (!hasNodeItem(node)) {
                HashMap<String, Object> item = new HashMap<>();
                item.put(NODE_NAME, node);
                mNodeItems.add(item);
                mQueryFragment.AddNewNode(node);
                // A new adapter over the whole row list is handed to the query screen for each new
                // node.
                mQueryFragment.addItemToList(new ListViewAdapter(this, mNodeItems, new String[]{NODE_NAME},
                        new int[]{R.id.node_name}, mBluetoothLeService));
                mQueryFragment.CopyToAdapter();
            }
            // Runs for known and new nodes alike, with the full spaced reply.
            mQueryFragment.SetNodeStatue(spaced);
        }
        mQueryFragment.setReturnViewText(spaced);
        if (mScriptFragment.checkScriptFlag()) {
            // Appends every notification that reaches this point to the report file set by
            // setFileName while the script flag is set.
            appendLine(new File(FileUnit.getReportFilePath() + mFileName), spaced);
        }
    }

    private boolean hasNodeItem(String node) {
        for (HashMap<String, Object> item : mNodeItems) {
            if (node.equals(item.get(NODE_NAME))) {
                return true;
            }
        }
        return false;
    }

    private static void appendLine(File file, String line) {
        try {
            // Append mode: each call opens the file, adds one line and closes it, so earlier lines
            // stay.
            FileWriter writer = new FileWriter(file, true);
            writer.write(line + "\n");
            writer.close();
        } catch (IOException e) {
            // On error the line is lost and only logged.
            Log.e(TAG, e.toString());
        }
    }

    /**
     * MAIN thread mode runs this on the UI thread, whatever thread posted the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCheckboxEvent(CheckboxEvent event) {
        // Type 0 ends the Test loop; the notify and indicate types, 2 and 3, go to the UUID
        // screen's switches.
        if (event.type == CheckboxEvent.TYPE_LOOP_DONE) {
            mTestFragment.setLoopThreadStop();
        } else {
            mServiceFragment.setCharacteristicSwitch(event.group, event.child, event.type, event.isChecked);
        }
    }

    // ---- called by the screens ----

    public void changeFragment(int index) {
        // index must be 0 to 5; the back-stack entry lets Back undo this change.
        getSupportFragmentManager().beginTransaction()
                .hide(mFragments[mShownFragment])
                .show(mFragments[index])
                .addToBackStack(null)
                .commit();
        // Runs the commit now, so the back-stack listener sets mShownFragment before this returns;
        // otherwise a second call straight after would hide the old screen again instead of the
        // new one.
        getSupportFragmentManager().executePendingTransactions();
    }

    private void onFragmentShown(int index) {
        // The listener can report the screen already shown, and a repeat does nothing.
        if (index == mShownFragment) {
            return;
        }
        // Leaving screen 1 calls its setExitToTrue before the index moves.
        if (mShownFragment == 1) {
            mScriptFragment.setExitToTrue();
        }
        mShownFragment = index;
        // syncFileData runs on every entry to screen 3, not only the first.
        if (index == 3) {
            mReportFragment.syncFileData();
        }
    }

    public BluetoothLeService getmBluetoothLeService() {
        // Null before the service is bound, and after a service disconnect or onDestroy.
        return mBluetoothLeService;
    }

    public int getConnectStatus() {
        return mConnectStatus;
    }

    public void showTestScreen() {
        changeFragment(4);
    }

    public void letGetVersionTrigger() {
        mGetVersionTrigger = true;
    }

    public void disconnectAndFinish() {
        if (mBluetoothLeService != null) {
            // The GATT client is closed only when onDestroy unbinds the service.
            mBluetoothLeService.disconnect();
        }
        finish();
    }

    public void setTelrolinTestCharaterInformation() {
        mTestFragment.setCharaterInformation();
    }

    public void pushOTAFragmentRefreshBtn() {
        mOTAFragment.clickRefreshBtn();
    }

    public void startClickOTAButton() {
        mClickOTATrigger = true;
    }

    public void stopClickOTAButton() {
        mClickOTATrigger = false;
    }

    /** Adds a node that a script names once, and appends it to NodeList.txt. */
    public void setNodeList(String node) {
        // A node already held is skipped. clearNodeList empties only this list, so after it the
        // same node is appended to NodeList.txt again.
        if (!mNodeList.contains(node)) {
            mNodeList.add(node);
            appendLine(new File(FileUnit.getReportFilePath(), "NodeList.txt"), node);
        }
    }

    public void clearNodeList() {
        mNodeList.clear();
    }

    public void setFileName(String fileName) {
        mFileName = fileName;
    }

    public void clearItem() {
        // After this, a node's next status reply adds its row again.
        mNodeItems.clear();
        mQueryFragment.ResetNodeStatus();
    }
}
