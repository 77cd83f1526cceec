/*
 * Stand-in for the BLE device, a host of its own that is not rebuilt here. It plays, on top of
 * Robolectric's Bluetooth shadows, a mesh gateway with the OTA service: the gateway answers mesh
 * frames from a small node table of its own, and the OTA service answers its version, asks for
 * the blocks of an image by the length in its header and keeps the blocks it gets. Every answer
 * is computed from what it is sent; it notifies only on characteristics whose 0x2902 descriptor
 * the app enabled.
 */
package com.telrolin.android.ota3435;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

public class BleDeviceStandIn {
    public static final String ADDRESS = "C0:FF:EE:34:35:01";
    public static final UUID MESH_SERVICE = UUID.fromString("0000fee0-0000-1000-8000-00805f9b34fb");
    public static final UUID MESH_DATA = UUID.fromString("0000fee1-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int OTA_BLOCK_SIZE = 16;

    private final BluetoothGattCharacteristic mIdentify;
    private final BluetoothGattCharacteristic mBlock;
    private final BluetoothGattCharacteristic mMeshData;
    private final List<BluetoothGattService> mServices = new ArrayList<>();
    private final Set<BluetoothGattCharacteristic> mSubscribed = new HashSet<>();
    private final List<Object[]> mOutbox = new ArrayList<>();
    private BluetoothGatt mGatt;
    private BluetoothGattCallback mApp;

    /** The running image's version, ROM version and type mark, and the image being received. */
    private int mVersion = 0x0023;
    private int mRomVersion = 0x0001;
    private byte[] mImageHeader;
    private byte[] mImage;
    private int mNextBlock;

    /** The mesh: each node's address, with its light and its groups. */
    private final Map<Integer, Boolean> mLights = new TreeMap<>();
    private final Map<Integer, TreeSet<Integer>> mGroups = new TreeMap<>();

    /** A device with the OTA service, or without it, in range at ADDRESS: the app may connect. */
    public static BleDeviceStandIn inRange(boolean withOta) {
        BleDeviceStandIn device = new BleDeviceStandIn(withOta);
        BluetoothDevice remote = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        shadowOf(remote).setName("Mesh gateway");
        shadowOf(remote).setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt gatt) {
                device.accept(gatt);
            }
        });
        return device;
    }

    private BleDeviceStandIn(boolean withOta) {
        int writeNotify = BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        mIdentify = characteristic(BluetoothLeService.UUID_OTA_IDENTIFY, writeNotify);
        mBlock = characteristic(BluetoothLeService.UUID_OTA_BLOCK, writeNotify);
        mMeshData = characteristic(MESH_DATA, writeNotify | BluetoothGattCharacteristic.PROPERTY_INDICATE);
        if (withOta) {
            mServices.add(service(BluetoothLeService.UUID_OTA_SERVICE, mIdentify, mBlock));
        }
        mServices.add(service(MESH_SERVICE, mMeshData));
        mLights.put(0x0001, false);
        mLights.put(0x0002, true);
        mLights.put(0x0103, false);
        for (int node : mLights.keySet()) {
            mGroups.put(node, new TreeSet<Integer>());
        }
        mGroups.get(0x0002).add(0xC001);
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattDescriptor config = new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
        config.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        characteristic.addDescriptor(config);
        return characteristic;
    }

    private static BluetoothGattService service(UUID uuid, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic characteristic : characteristics) {
            service.addCharacteristic(characteristic);
        }
        return service;
    }

    /** The app's connectGatt reached this device: it takes the link a moment later. */
    private void accept(BluetoothGatt gatt) {
        mGatt = gatt;
        final ShadowBluetoothGatt link = shadowOf(gatt);
        mApp = link.getGattCallback();
        link.setGattCallback(new Link());
        for (BluetoothGattService service : mServices) {
            link.addDiscoverableService(service);
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                link.allowCharacteristicNotification(characteristic);
            }
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                link.notifyConnection(ADDRESS);
            }
        });
    }

    /** Sits between the radio and the app's callback: sees each write before the app's ack. */
    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            mApp.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mApp.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            synchronized (BleDeviceStandIn.this) {
                received(characteristic, characteristic.getValue());
                mApp.onCharacteristicWrite(gatt, characteristic, status);
                flush();
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            synchronized (BleDeviceStandIn.this) {
                if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
                    mSubscribed.remove(descriptor.getCharacteristic());
                } else {
                    mSubscribed.add(descriptor.getCharacteristic());
                }
            }
            mApp.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status, byte[] value) {
            mApp.onDescriptorRead(gatt, descriptor, status, value);
        }
    }

    private void notifyApp(BluetoothGattCharacteristic characteristic, byte[] value) {
        if (mSubscribed.contains(characteristic)) {
            mOutbox.add(new Object[]{characteristic, value});
        }
    }

    /** Sends what the device has to say, in order, after the app has had its write's ack. */
    private void flush() {
        while (!mOutbox.isEmpty()) {
            Object[] message = mOutbox.remove(0);
            BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) message[0];
            byte[] value = (byte[]) message[1];
            characteristic.setValue(value);
            mApp.onCharacteristicChanged(mGatt, characteristic, value);
        }
    }

    private void received(BluetoothGattCharacteristic characteristic, byte[] value) {
        if (characteristic == mIdentify) {
            identify(value);
        } else if (characteristic == mBlock) {
            block(value);
        } else if (characteristic == mMeshData) {
            meshFrame(value);
        }
    }

    // ---- OTA ----

    private static int uint16(byte[] value, int offset) {
        return (value[offset] & 0xFF) | ((value[offset + 1] & 0xFF) << 8);
    }

    private static byte[] le16(int v) {
        return new byte[]{(byte) v, (byte) (v >> 8)};
    }

    /** One byte asks for the version; a 16-byte image header starts a transfer. */
    private void identify(byte[] value) {
        if (value.length < OTA_BLOCK_SIZE) {
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            reply.write(mVersion);
            reply.write(mVersion >> 8);
            reply.write(mImage == null ? 0 : mImage.length / 4);
            reply.write(mImage == null ? 0 : (mImage.length / 4) >> 8);
            reply.write(mImageHeader == null ? new byte[]{'S', 'S', 'S', 'S'} : Arrays.copyOfRange(mImageHeader, 8, 12), 0, 4);
            reply.write(mRomVersion);
            reply.write(mRomVersion >> 8);
            notifyApp(mIdentify, reply.toByteArray());
            return;
        }
        mImageHeader = Arrays.copyOf(value, OTA_BLOCK_SIZE);
        mImage = new byte[uint16(value, 6) * 4];
        mNextBlock = 0;
        notifyApp(mBlock, le16(0));
    }

    /** Keeps the block it asked for; any other block makes it ask again for the one it wants. */
    private void block(byte[] value) {
        if (mImage == null || value.length != OTA_BLOCK_SIZE + 2) {
            return;
        }
        int blocks = mImage.length / OTA_BLOCK_SIZE;
        if (uint16(value, 0) == mNextBlock && mNextBlock < blocks) {
            System.arraycopy(value, 2, mImage, mNextBlock * OTA_BLOCK_SIZE, OTA_BLOCK_SIZE);
            mNextBlock++;
            if (mNextBlock < blocks) {
                return;
            }
            // the whole image is here: it runs the new one
            mVersion = uint16(mImageHeader, 4);
            mRomVersion = uint16(mImageHeader, 14);
        }
        notifyApp(mBlock, le16(mNextBlock));
    }

    public synchronized byte[] receivedImage() {
        return mImage == null ? null : Arrays.copyOf(mImage, mNextBlock * OTA_BLOCK_SIZE);
    }

    // ---- mesh ----

    /**
     * A frame is: its length less 2, the node address (FF FF: every node), an opcode and its
     * arguments. 01 asks the light status, 04 VV sets the light, 02 asks the groups, 03 OP GG GG
     * adds (OP 1) or removes (OP 0) a group. A node answers with its address and opcode | 0x80.
     */
    private void meshFrame(byte[] frame) {
        if (frame.length < 4 || (frame[0] & 0xFF) != frame.length - 2) {
            return;
        }
        int address = ((frame[1] & 0xFF) << 8) | (frame[2] & 0xFF);
        for (int node : mLights.keySet()) {
            if (address != 0xFFFF && address != node) {
                continue;
            }
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            reply.write(node >> 8);
            reply.write(node);
            if (frame[3] == 0x04 && frame.length == 5) {
                mLights.put(node, frame[4] == 1);
            }
            if ((frame[3] == 0x01 && frame.length == 4) || (frame[3] == 0x04 && frame.length == 5)) {
                reply.write(0x84);
                reply.write(mLights.get(node) ? 1 : 0);
            } else if (frame[3] == 0x02 && frame.length == 4) {
                reply.write(0x82);
                for (int group : mGroups.get(node)) {
                    reply.write(group >> 8);
                    reply.write(group);
                }
            } else if (frame[3] == 0x03 && frame.length == 7) {
                int group = ((frame[5] & 0xFF) << 8) | (frame[6] & 0xFF);
                if (frame[4] == 1) {
                    mGroups.get(node).add(group);
                } else {
                    mGroups.get(node).remove(group);
                }
                reply.write(0x83);
                reply.write(frame[4]);
            } else {
                continue;
            }
            notifyApp(mMeshData, reply.toByteArray());
        }
    }

    /** A node's own switch was pressed: its light turns over and it reports its status. */
    public synchronized void pressSwitch(int node) {
        mLights.put(node, !mLights.get(node));
        notifyApp(mMeshData, new byte[]{(byte) (node >> 8), (byte) node, (byte) 0x84, (byte) (mLights.get(node) ? 1 : 0)});
        flush();
    }

    public synchronized boolean isLit(int node) {
        return mLights.get(node);
    }

    public synchronized Set<Integer> groupsOf(int node) {
        return new TreeSet<>(mGroups.get(node));
    }
}
