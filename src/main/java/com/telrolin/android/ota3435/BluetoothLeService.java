/*
 * Connects to one BLE device address and runs GATT requests one at a time. It reports each
 * connection, discovery, write and notification event as a local broadcast. A client binds through
 * LocalBinder, calls initialize and then connect. Once services are discovered, writes, descriptor
 * reads and notification switches go into mQueue, and the write, descriptor-write and
 * descriptor-read callbacks start the next request. mBusy, guarded by the service's own monitor,
 * marks a request whose callback has not yet come; writeOTABlock checks the same flag but bypasses
 * the queue.
 */
package com.telrolin.android.ota3435;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * Owns the connection to one BLE device. GATT operations go one at a time through a queue; each
 * GATT event is broadcast to the activity.
 */
public class BluetoothLeService extends Service {
    private final static String TAG = BluetoothLeService.class.getSimpleName();

    /**
     * The three connection actions carry no extras; the two data actions carry EXTRA_UUID,
     * EXTRA_DATA and EXTRA_STATUS.
     */
    public final static String ACTION_GATT_CONNECTED = "com.telrolin.android.ota3435.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "com.telrolin.android.ota3435.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.telrolin.android.ota3435.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE = "com.telrolin.android.ota3435.ACTION_DATA_AVAILABLE";
    /**
     * Sent from each characteristic write callback, with the status the stack reported.
     */
    public final static String ACTION_DATA_WRITE = "com.telrolin.android.ota3435.ACTION_DATA_WRITE";
    public final static String EXTRA_UUID = "com.telrolin.android.ota3435.EXTRA_UUID";
    public final static String EXTRA_DATA = "com.telrolin.android.ota3435.EXTRA_DATA";
    /**
     * For ACTION_DATA_AVAILABLE this is always GATT_SUCCESS, since a notification callback has no
     * status.
     */
    public final static String EXTRA_STATUS = "com.telrolin.android.ota3435.EXTRA_STATUS";

    /**
     * The activity compares incoming UUIDs with these three to route OTA traffic.
     */
    public final static UUID UUID_OTA_SERVICE = UUID.fromString("f000ffc0-0451-4000-b000-000000000000");
    public final static UUID UUID_OTA_IDENTIFY = UUID.fromString("f000ffc1-0451-4000-b000-000000000000");
    public final static UUID UUID_OTA_BLOCK = UUID.fromString("f000ffc2-0451-4000-b000-000000000000");
    /**
     * The standard Client Characteristic Configuration descriptor, written to switch a
     * characteristic's notifications or indications on the device.
     */
    private final static UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Null until connect and again after close; each queued start checks it directly or through
     * findCharacteristic.
     */
    private BluetoothGatt mBluetoothGatt;

    /** The write target chosen on the UUID screen, and 1 for write or 0 for write without response. */
    private UUID mServiceUuid;
    private UUID mCharaUuid;
    /**
     * Any value other than 1 writes without response.
     */
    private int mWriteType = 1;

    /**
     * A queued request makes its GATT call only when started, so it meets the connection as it is
     * then, not as it was when queued.
     */
    private interface GattOperation {
        /** Returns whether the operation was started; its GATT callback then ends it. */
        boolean start();
    }

    /**
     * Pending requests in call order; nextOperation takes them from the head.
     */
    private final LinkedList<GattOperation> mQueue = new LinkedList<>();
    /**
     * True from the moment a request starts until the callback that ends it calls nextOperation.
     */
    private boolean mBusy = false;

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Discovery starts right after the connected broadcast; only its result in
            // onServicesDiscovered makes characteristics available to queued writes.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i(TAG, "Connected to GATT server.");
                broadcastUpdate(new Intent(ACTION_GATT_CONNECTED));
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i(TAG, "Disconnected from GATT server.");
                // This is the same monitor that enqueue and nextOperation hold, so the reset
                // cannot interleave with a request being started. Without it, a request cut off by
                // the disconnect would leave mBusy true and stall every later request.
                synchronized (BluetoothLeService.this) {
                    mQueue.clear();
                    mBusy = false;
                }
                broadcastUpdate(new Intent(ACTION_GATT_DISCONNECTED));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // On failure nothing is broadcast, so listeners get no discovery event.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(new Intent(ACTION_GATT_SERVICES_DISCOVERED));
            } else {
                Log.w(TAG, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // The broadcast copies this characteristic's value before nextOperation may start a
            // write that sets a new value on it.
            broadcastUpdate(ACTION_DATA_WRITE, characteristic, status);
            nextOperation();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications are not queued requests, so this does not advance the queue.
            broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic, BluetoothGatt.GATT_SUCCESS);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Ends the descriptor write queued by writeClientConfig, whatever its status.
            nextOperation();
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Ends a queued readDescriptor; the value read is not broadcast.
            nextOperation();
        }
    };

    private void broadcastUpdate(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastUpdate(String action, BluetoothGattCharacteristic characteristic, int status) {
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_UUID, characteristic.getUuid().toString());
        intent.putExtra(EXTRA_DATA, characteristic.getValue());
        intent.putExtra(EXTRA_STATUS, status);
        broadcastUpdate(intent);
    }

    /**
     * Lets a client in the same process get this service object straight from the binder that
     * onBind returns.
     */
    public class LocalBinder extends Binder {
        BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Closing here drops the GATT client when the service is unbound, so a later connect
        // builds a new one.
        close();
        return super.onUnbind(intent);
    }

    /**
     * Must succeed before connect; it returns false when the system has no Bluetooth manager or no
     * adapter.
     */
    public boolean initialize() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            Log.e(TAG, "Unable to initialize BluetoothManager.");
            return false;
        }
        mBluetoothAdapter = bluetoothManager.getAdapter();
        return mBluetoothAdapter != null;
    }

    /**
     * True means only that the attempt began; the outcome arrives in onConnectionStateChange.
     * autoConnect is false, so this makes a direct connection attempt.
     */
    public boolean connect(final String address) {
        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        return true;
    }

    public void disconnect() {
        if (mBluetoothGatt != null) {
            // The client stays open; onConnectionStateChange then broadcasts the disconnection.
            mBluetoothGatt.disconnect();
        }
    }

    public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            // Nulling it makes later queued starts return false instead of using a closed client.
            mBluetoothGatt = null;
        }
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        // Null before connect and after close.
        return mBluetoothGatt == null ? null : mBluetoothGatt.getServices();
    }

    // ---- the operation queue ----

    private synchronized void enqueue(GattOperation operation) {
        mQueue.add(operation);
        // While a request is under way, the new one waits for that request's callback to call
        // nextOperation.
        if (!mBusy) {
            nextOperation();
        }
    }

    /** Starts queued operations until one is under way; a GATT callback calls it again. */
    private synchronized void nextOperation() {
        // Called from a callback, this first ends the request that was under way.
        mBusy = false;
        // A request whose start fails is dropped and the next one is tried, so a bad request does
        // not stall the queue. For example, with [write to a missing characteristic, valid write],
        // the first is discarded and the second starts.
        while (!mBusy && !mQueue.isEmpty()) {
            mBusy = true;
            if (!mQueue.poll().start()) {
                mBusy = false;
            }
        }
    }

    /**
     * Drops only waiting requests; one under way still ends through its callback, and mBusy is
     * left unchanged.
     */
    public synchronized void clearQueue() {
        mQueue.clear();
    }

    private BluetoothGattCharacteristic findCharacteristic(UUID service, UUID chara) {
        // Null when not connected, when no service UUID is given, or when the device lacks that
        // service; getCharacteristic may still return null below.
        BluetoothGattService gattService = mBluetoothGatt == null || service == null ? null : mBluetoothGatt.getService(service);
        if (gattService == null) {
            Log.w(TAG, "no characteristic " + chara);
            return null;
        }
        return gattService.getCharacteristic(chara);
    }

    private boolean startWrite(UUID service, UUID chara, byte[] value, int writeType) {
        BluetoothGattCharacteristic characteristic = findCharacteristic(service, chara);
        if (characteristic == null) {
            return false;
        }
        // Value and write type are set on the shared characteristic object, which the write
        // callback reads back for its broadcast.
        characteristic.setValue(value);
        characteristic.setWriteType(writeType);
        // False if the stack refuses the write; nextOperation then moves on to the next request.
        return mBluetoothGatt.writeCharacteristic(characteristic);
    }

    private void write(final UUID service, final UUID chara, final byte[] value, final int writeType) {
        // The arguments are captured now, but the characteristic is looked up only when the
        // request starts.
        enqueue(new GattOperation() {
            @Override
            public boolean start() {
                return startWrite(service, chara, value, writeType);
            }
        });
    }

    private boolean writeClientConfig(BluetoothGattCharacteristic characteristic, boolean enabled, final byte[] enableValue) {
        // setCharacteristicNotification switches only local delivery of changes; the descriptor
        // write below informs the device.
        if (mBluetoothGatt == null || characteristic == null
                || !mBluetoothGatt.setCharacteristicNotification(characteristic, enabled)) {
            return false;
        }
        final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG);
        // Without the descriptor nothing is queued, yet true is still returned because local
        // delivery was switched.
        if (descriptor != null) {
            // Switching off writes the disable value whichever enable value was given.
            final byte[] value = enabled ? enableValue : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
            enqueue(new GattOperation() {
                @Override
                public boolean start() {
                    descriptor.setValue(value);
                    return mBluetoothGatt != null && mBluetoothGatt.writeDescriptor(descriptor);
                }
            });
        }
        return true;
    }

    // ---- what the screens call ----

    public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        // Notification and indication differ only in the value written when enabling.
        return writeClientConfig(characteristic, enabled, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    public boolean setCharacteristicIndication(BluetoothGattCharacteristic characteristic, boolean enabled) {
        return writeClientConfig(characteristic, enabled, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
    }

    public void readDescriptor(final BluetoothGattDescriptor descriptor) {
        // A null descriptor queues nothing.
        if (descriptor == null) {
            return;
        }
        enqueue(new GattOperation() {
            @Override
            public boolean start() {
                return mBluetoothGatt != null && mBluetoothGatt.readDescriptor(descriptor);
            }
        });
    }

    /** type 1 writes with response, 0 without. */
    public void setServiceandCharacteristic(UUID service, UUID chara, int type) {
        // Only stored here. writeValue reads them on each call, so a write queued earlier keeps
        // its old target.
        mServiceUuid = service;
        mCharaUuid = chara;
        mWriteType = type;
    }

    public String getCharacteristicUUID() {
        // Empty while no target is chosen; the activity compares it with the UUID of each write
        // result.
        return mCharaUuid == null ? "" : mCharaUuid.toString();
    }

    public void writeValue(byte[] value) {
        // Before setServiceandCharacteristic runs, both UUIDs are null, so the queued request
        // fails to start and is dropped.
        write(mServiceUuid, mCharaUuid, value, mWriteType == 1
                ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
    }

    /** Writes the first length characters of cmd as hex bytes; spaces between them are allowed. */
    public void sendCommand(String cmd, int length) {
        // Whitespace is removed after the cut, so length counts spaces. For example,
        // sendCommand("01 0A FF", 8) keeps "01 0A FF", then becomes "010AFF" and writes 01 0A FF.
        String hex = cmd.substring(0, length).replaceAll("\\s", "");
        // An odd digit count drops the last digit: "123" gives the single byte 0x12.
        byte[] value = new byte[hex.length() / 2];
        try {
            for (int i = 0; i < value.length; i++) {
                value[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            }
        } catch (NumberFormatException e) {
            // Any non-hex pair stops the whole command, so nothing is written.
            Log.e(TAG, "not a hex command: " + cmd);
            return;
        }
        writeValue(value);
    }

    /** Asks every node (address FF FF) for its light status. */
    public void QueryCommand() {
        writeValue(new byte[]{0x02, (byte) 0xFF, (byte) 0xFF, 0x01});
    }

    /** name is the node's address as "HI LO"; onOff 0 lights it, 1 turns it off. */
    public void oneNodeLightOnOff(String name, int onOff) {
        // With name "12 34" and onOff 0, the frame is 03 12 34 04 01; any onOff other than 0 sends
        // 00 as the last byte.
        writeValue(new byte[]{0x03, nodeHi(name), nodeLo(name), 0x04, (byte) (onOff == 0 ? 1 : 0)});
    }

    public void queryGroupList(String name) {
        // For node "12 34" the frame is 02 12 34 02.
        writeValue(new byte[]{0x02, nodeHi(name), nodeLo(name), 0x02});
    }

    public void RemoveAddGroup(byte[] frame) {
        // The caller builds the whole frame; it goes unchanged to the chosen target.
        writeValue(frame);
    }

    private static byte nodeHi(String name) {
        // Characters 0–1 and 3–4 of "HI LO" are parsed; a shorter or non-hex name throws, and
        // nothing here catches it.
        return (byte) Integer.parseInt(name.substring(0, 2), 16);
    }

    private static byte nodeLo(String name) {
        return (byte) Integer.parseInt(name.substring(3, 5), 16);
    }

    public void writeOTAIdentfy(byte[] value) {
        // Queued like any write, but to the fixed OTA identify characteristic rather than the
        // chosen target.
        write(UUID_OTA_SERVICE, UUID_OTA_IDENTIFY, value, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
    }

    /** Writes an OTA block at once if no other operation is under way; returns whether it started. */
    public synchronized boolean writeOTABlock(byte[] block) {
        // While any request is under way, the block is refused at once and the caller must offer
        // it again.
        if (mBusy) {
            return false;
        }
        mBusy = true;
        // Goes straight to the GATT, not through mQueue; its write callback calls nextOperation,
        // which clears mBusy and starts anything queued meanwhile.
        boolean started = startWrite(UUID_OTA_SERVICE, UUID_OTA_BLOCK, block, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        if (!started) {
            // A failed start brings no callback, so nextOperation clears mBusy here and runs
            // whatever is queued.
            nextOperation();
        }
        return started;
    }
}
