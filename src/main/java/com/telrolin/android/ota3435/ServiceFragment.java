/*
 * Shows the GATT services and characteristics found on a connected device in an expandable list,
 * and decides whether the OTA screen can be opened. displayGattServices rebuilds the row maps, the
 * per-characteristic switch flags and the parallel characteristic lists, then hands them to a new
 * UUIDAdapter_2. setCharacteristicSwitch and the child click listener later index those same lists
 * by group and child position. While scanning, it records and counts the two OTA characteristics;
 * the OTA button and onClickOTAButton move on only when that count is 2 and notification on the
 * second one could be enabled. All device work goes through the hosting DeviceControlActivity and
 * its BLE service, so the fragment must be attached and its view created before these methods run.
 */
package com.telrolin.android.ota3435;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class ServiceFragment extends Fragment implements View.OnClickListener {
    private String TAG = ServiceFragment.class.getSimpleName();

    /**
     * Descriptor looked up on a characteristic and read right after its notifications are switched
     * on in setCharacteristicSwitch.
     */
    private UUID clientConfigDescriptorUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Two characteristic UUIDs that mark a device as OTA-capable. displayGattServices compares
     * them as strings against UUID.toString(), which yields lowercase, so these literals must stay
     * lowercase to match.
     */
    private UUID uuid_ota1 = UUID.fromString("f000ffc1-0451-4000-b000-000000000000");
    private UUID uuid_ota2 = UUID.fromString("f000ffc2-0451-4000-b000-000000000000");

    /**
     * Number of discovered characteristics whose UUID equals either OTA UUID. It is reset on every
     * displayGattServices call, and exactly 2 (for example one of each) lets canChangeToOTA pass.
     */
    private int canOTAcount = 0;

    private UUIDAdapter_2 gattServiceAdapter;

    /**
     * Map keys for row data; UUIDAdapter reads rows with the same NAME, UUID and TYPE strings.
     */
    private final String LIST_NAME = "NAME";
    private final String LIST_UUID = "UUID";
    private final String LIST_ABLITY = "TYPE";
    private final String LIST_Value = "VALUE";

    /**
     * Switch state per characteristic: the outer index is the service group and the inner index is
     * the characteristic position in that service, all false when built. These lists stay parallel
     * to mGattCharacteristics because displayGattServices appends one entry to each for every
     * characteristic.
     */
    private List<List<Boolean>> mWriteList = new ArrayList<List<Boolean>>();
    private List<List<Boolean>> mNotifyList = new ArrayList<List<Boolean>>();
    private List<List<Boolean>> mIndicateList = new ArrayList<List<Boolean>>();

    /**
     * Holds the characteristic last switched in setCharacteristicSwitch.
     */
    private BluetoothGattCharacteristic mNotifyCharacteristic = null;
    private BluetoothGattCharacteristic mIndicateCharacteristic = null;

    /**
     * The two OTA characteristics. displayGattServices sets them to null and then to whatever it
     * finds, overwriting anything passed to the setters.
     */
    private BluetoothGattCharacteristic mOTAUUID1 = null;
    private BluetoothGattCharacteristic mOTAUUID2 = null;

    /**
     * Discovered characteristics by [group][child], in the same shape as the flag lists, used to
     * map a list position back to its BluetoothGattCharacteristic.
     */
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics
            = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

    private Button mButtonUUID;
    private Button mButtonOTA;

    private ExpandableListView mGattServicesList;

    public ServiceFragment() {
        super();
        // Required empty public constructor
    }
    /**
     * The next displayGattServices call replaces this value, because it clears both OTA fields
     * first.
     */
    public void setOTAUUID1(BluetoothGattCharacteristic chara) {
        mOTAUUID1 = chara;
    }
    public void setOTAUUID2(BluetoothGattCharacteristic chara) {
        mOTAUUID2 = chara;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Log.e(TAG, "Service Fragment onCreateView");
        final View view = inflater.inflate(R.layout.fragment_srivce, container, false);

        // reference the new button objects
        mButtonUUID = (Button) view.findViewById(R.id.button_uuidToUUID);
        mButtonOTA = (Button)view.findViewById(R.id.button_uuidToOTA);

        // reference a list object for configuring the
        // OnChildClickListener
        mGattServicesList = (ExpandableListView) view.findViewById(R.id.gatt_services_list);

        // Sets the OnChildClickListener object.
        mGattServicesList.setOnChildClickListener(servicesListClickListner);

        // Click Event Listener Button UUID and OTA
        mButtonUUID.setOnClickListener(this);
        mButtonOTA.setOnClickListener(this);
        // Casting null picks the ExpandableListAdapter overload of setAdapter; the list stays
        // empty until displayGattServices sets a real adapter.
        mGattServicesList.setAdapter((SimpleExpandableListAdapter) null);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }
    /**
     * Applies a notify (type 2) or indicate (type 3) switch to the characteristic at
     * [group][child], the same type codes UUIDAdapter posts in CheckboxEvent. Any other type, or a
     * characteristic lacking the property, only triggers the redraw. gattServiceAdapter is
     * assigned only in displayGattServices, so that must have run first.
     */
    public void setCharacteristicSwitch(int group, int child, int type, boolean isChecked) {
        Log.e(TAG,String.valueOf(group)+" "+String.valueOf(child)+" "+String.valueOf(type));
        if (mGattCharacteristics != null) {
            final BluetoothGattCharacteristic characteristic =
                    mGattCharacteristics.get(group).get(child);
            final int charaProp = characteristic.getProperties();
            // The flag changes only on a real transition: switching on a row that is already on,
            // or off a row that is already off, does nothing.
            if (((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == BluetoothGattCharacteristic.PROPERTY_NOTIFY)
                    && type == 2) {
                mNotifyCharacteristic = characteristic;
                if (!mNotifyList.get(group).get(child) && isChecked) {
                    // The flag becomes true only if the service reports success, and only then is
                    // the descriptor read; on failure the row stays off.
                    if (((DeviceControlActivity) getActivity()).getmBluetoothLeService()
                            .setCharacteristicNotification(characteristic, true)) {
                        mNotifyList.get(group).set(child, true);
                        ((DeviceControlActivity) getActivity()).getmBluetoothLeService()
                                .readDescriptor(characteristic.getDescriptor(clientConfigDescriptorUuid));
                    }
                } else if (mNotifyList.get(group).get(child) && !isChecked) {
                    ((DeviceControlActivity) getActivity()).getmBluetoothLeService()
                            .setCharacteristicNotification(characteristic, false);
                    // Turning notifications off clears the flag whatever the service call returns.
                    mNotifyList.get(group).set(child, false);
                }
            }
            // Same scheme for indications, except the flag is cleared before the service is told
            // to stop.
            if (((charaProp & BluetoothGattCharacteristic.PROPERTY_INDICATE) == BluetoothGattCharacteristic.PROPERTY_INDICATE)
                    && type == 3) {
                mNotifyCharacteristic = characteristic;
                if (!mIndicateList.get(group).get(child) && isChecked) {
                    if (((DeviceControlActivity) getActivity()).getmBluetoothLeService()
                            .setCharacteristicIndication(characteristic, true)) {
                        mIndicateList.get(group).set(child, true);
                    }
                } else if (mIndicateList.get(group).get(child) && !isChecked) {
                    mIndicateList.get(group).set(child, false);
                    ((DeviceControlActivity) getActivity()).getmBluetoothLeService()
                            .setCharacteristicIndication(characteristic, isChecked);
                }
            }
        }
        // Redraws the rows so the check boxes are rebound from the flag lists.
        gattServiceAdapter.notifyDataSetChanged();
    }

    // Iterates through the supported GATT Services/Characteristics and
    // populates the data structure that is bound to the
    // ExpandableListView on the UI.
    public void displayGattServices(List<BluetoothGattService> gattServices) {
        int chSize = 0;
        // OTA state is reset before the null check, so a null list turns OTA off while leaving the
        // previous rows on screen.
        canOTAcount = 0;
        mOTAUUID1 = null;
        mOTAUUID2 = null;
        if (gattServices == null) {
            Log.e(TAG,"gattService is null");
            return;
        }

        // flush cache
        clearUUIDList();

        String unknownServiceString = getResources().getString(R.string.unknown_service);
        String unknownCharaString = getResources().getString(R.string.unknown_characteristic);

        mGattCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

        // Loops through available GATT Services.
        for (BluetoothGattService gattService : gattServices) {
            HashMap<String, String> currentServiceData = new HashMap<String, String>();
            int tmpChSize = 0;
            String uuid = gattService.getUuid().toString();
            currentServiceData.put(LIST_NAME,
                    SampleGattAttributes.lookup(uuid, unknownServiceString));
            currentServiceData.put(LIST_UUID, uuid);

            // Service maps compare by name and UUID, so a second service with the same UUID is
            // skipped entirely. No rows, flags or characteristic list are added for it, and its
            // characteristics are not checked for OTA.
            if (!gattServiceData.contains(currentServiceData)) {
                gattServiceData.add(currentServiceData);
                ArrayList<HashMap<String, String>> gattCharacteristicGroupData =
                        new ArrayList<HashMap<String, String>>();
                List<BluetoothGattCharacteristic> gattCharacteristics =
                        gattService.getCharacteristics();
                ArrayList<BluetoothGattCharacteristic> charas =
                        new ArrayList<BluetoothGattCharacteristic>();

                // One false flag per characteristic is appended below, so these lists line up with
                // charas index for index.
                List<Boolean> writeFlags = new ArrayList<Boolean>();
                List<Boolean> notifyFlags = new ArrayList<Boolean>();
                List<Boolean> indicateFlags = new ArrayList<Boolean>();

                // Loops through available Characteristics.
                for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                    writeFlags.add(false);
                    notifyFlags.add(false);
                    indicateFlags.add(false);
                    // Per-row capability record; it is kept in checkLists only if the row itself
                    // is kept.
                    UUIDCheckList lUUIDCheckList = new UUIDCheckList();
                    tmpChSize++;
                    charas.add(gattCharacteristic);
                    HashMap<String, String> currentCharaData =
                            new HashMap<String, String>();
                    uuid = gattCharacteristic.getUuid().toString();
                    // The first OTA characteristic gets its notifications turned on as soon as it
                    // is found, while the second is enabled only when the OTA button is pressed.
                    if (uuid.equals(uuid_ota1.toString())) {
                        canOTAcount++;
                        mOTAUUID1 = gattCharacteristic;
                        Log.e(TAG,"find one");
                        ((DeviceControlActivity) getActivity()).getmBluetoothLeService()
                                .setCharacteristicNotification(mOTAUUID1, true);
                    } else if (uuid.equals(uuid_ota2.toString())) {
                        canOTAcount++;
                        mOTAUUID2 = gattCharacteristic;
                        Log.e(TAG,"find two");
                    }
                    final int charaProp = gattCharacteristic.getProperties();
                    // The text starts with a space and each tag ends with one, so READ plus NOTIFY
                    // gives ' [Read] [Notify] '.
                    StringBuilder builder = new StringBuilder(" ");
                    currentCharaData.put(LIST_NAME, SampleGattAttributes.lookup(uuid,
                            unknownCharaString));
                    currentCharaData.put(LIST_UUID, uuid);
                    if ((charaProp & BluetoothGattCharacteristic.PROPERTY_READ) ==
                            BluetoothGattCharacteristic.PROPERTY_READ) {
                        builder.append("[Read] ");
                    }
                    // Both write kinds set the same write flag, so a characteristic with either
                    // one counts as writable.
                    if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) ==
                            BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) {
                        lUUIDCheckList.setWriteFlag(true);
                        builder.append("[Write No Response] ");
                    }
                    if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) ==
                            BluetoothGattCharacteristic.PROPERTY_WRITE) {
                        lUUIDCheckList.setWriteFlag(true);
                        builder.append("[Write] ");
                    }
                    if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) ==
                            BluetoothGattCharacteristic.PROPERTY_NOTIFY) {
                        lUUIDCheckList.setNotifyFlag(true);
                        builder.append("[Notify] ");

                    }
                    if ((charaProp & BluetoothGattCharacteristic.PROPERTY_INDICATE) ==
                            BluetoothGattCharacteristic.PROPERTY_INDICATE) {
                        lUUIDCheckList.setIndicateFlag(true);
                        builder.append("[Indicate] ");
                    }
                    currentCharaData.put(LIST_ABLITY, builder.toString());
                    // Rows are deduplicated within a service by name, UUID and ability text. The
                    // characteristic and its flags were already appended, though, so in that case
                    // charas and the flag lists hold more entries than the row list.
                    if (!gattCharacteristicGroupData.contains(currentCharaData)) {
                        gattCharacteristicGroupData.add(currentCharaData);
                        checkLists.add(lUUIDCheckList);

                    }
                }
                if (tmpChSize > chSize)
                    chSize = tmpChSize;

                //when add the different Service data,then add the boolean list
                mWriteList.add(writeFlags);
                mNotifyList.add(notifyFlags);
                mIndicateList.add(indicateFlags);

                // These lists grow only for a new service, so group index g means the same service
                // in gattServiceData, gattCharacteristicData, mGattCharacteristics and the flag
                // lists.
                mGattCharacteristics.add(charas);
                gattCharacteristicData.add(gattCharacteristicGroupData);
            }
        }
        // Only logged here; the check that gates the OTA screen is canChangeToOTA.
        if (canOTAcount == 2) {
            Log.e(TAG, "can update OTA");
        }

        // The adapter gets the fragment's own list instances, the same ones clearUUIDList empties
        // in place, which is why the adapter is detached there before they are cleared.
        gattServiceAdapter = new UUIDAdapter_2(getContext(),
                gattServiceData,
                gattCharacteristicData,
                mWriteList,
                mNotifyList,
                mIndicateList,
                checkLists);
        mGattServicesList.setAdapter(gattServiceAdapter);
    }

    /**
     * Uses mGattServicesList, so it must not run before onCreateView.
     */
    public void clearUUIDList() {
        // Detaches the current adapter so the list shows nothing until a new one is set, and drops
        // the last discovery's rows and switch flags.
        mGattServicesList.setAdapter((UUIDAdapter_2) null);
        gattServiceData.clear();
        gattCharacteristicData.clear();
        checkLists.clear();
        mWriteList.clear();
        mNotifyList.clear();
        mIndicateList.clear();
    }


    // If a writable GATT characteristic is selected, make it the service's
    // current characteristic (1 = write, 0 = write without response).
    private final ExpandableListView.OnChildClickListener servicesListClickListner =
            new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v,
                                            int groupPosition, int childPosition, long id) {
                    if (mGattCharacteristics != null) {
                        final BluetoothGattCharacteristic characteristic =
                                mGattCharacteristics.get(groupPosition).get(childPosition);
                        final int charaProp = characteristic.getProperties();
                        // WRITE is checked first, so a characteristic with both write kinds is set
                        // up with mode 1. One with neither is ignored, yet the click is still
                        // reported as handled by returning true.
                        if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) == BluetoothGattCharacteristic.PROPERTY_WRITE) {
                            ((DeviceControlActivity) getActivity()).getmBluetoothLeService()
                                    .setServiceandCharacteristic(characteristic.getService().getUuid(),characteristic.getUuid(),1);

                            ((DeviceControlActivity)getActivity()).setTelrolinTestCharaterInformation();
                        } else if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)
                                == BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) {
                            ((DeviceControlActivity) getActivity()).getmBluetoothLeService()
                                    .setServiceandCharacteristic(characteristic.getService().getUuid(),characteristic.getUuid(),0);
                            ((DeviceControlActivity)getActivity()).setTelrolinTestCharaterInformation();

                        }
                    }
                    return true;
                }
            };
    /**
     * Row data for the adapter: one NAME/UUID map per distinct service, and for each service a
     * list of NAME/UUID/TYPE maps.
     */
    ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<HashMap<String, String>>();
    ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData
            = new ArrayList<ArrayList<HashMap<String, String>>>();
    /**
     * One UUIDCheckList per kept characteristic row, in a single flat list across all services in
     * display order.
     */
    ArrayList<UUIDCheckList> checkLists = new ArrayList<UUIDCheckList>();


    @Override
    public void onClick(View view) {
        // Only the OTA button has an action; any other id, including the UUID button, ends at
        // default and does nothing.
        switch (view.getId()) {
            case R.id.button_uuidToOTA:
                // The other fragment's button is enabled before switching. The switch to fragment
                // 5 happens only if notification on the second OTA characteristic could be
                // enabled; otherwise a toast reports the failure.
                if (canChangeToOTA()) {
                    // 更改Fragment时，要先设置另一个Fragment的按钮有效
                    ((DeviceControlActivity)getActivity()).pushOTAFragmentRefreshBtn();
                    // 使能通知
                    if (((DeviceControlActivity) getActivity()).getmBluetoothLeService()
                            .setCharacteristicNotification(mOTAUUID2, true))
                        ((DeviceControlActivity) getActivity()).changeFragment(5);
                    else
                        Toast.makeText(getContext(), "Enable notify false", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getContext(), "Not Support OTA Function", Toast.LENGTH_SHORT).show();
                }
            default:
                break;
        }
    }

    /**
     * True only after a scan found exactly two OTA characteristic matches.
     */
    private boolean canChangeToOTA() {
        return canOTAcount == 2;
    }

    /**
     * Returns null until a scan finds the first OTA characteristic, and again after any scan
     * without one.
     */
    public BluetoothGattCharacteristic getmOTAUUID1() {
        return mOTAUUID1;
    }

    @Override
    public void onResume() {
        // startClickOTAButton here and stopClickOTAButton in onPause come in pairs, so each start
        // is matched by a stop when the fragment leaves the foreground.
        super.onResume();
        ((DeviceControlActivity) getActivity()).startClickOTAButton();
    }

    @Override
    public void onPause() {
        super.onPause();
        ((DeviceControlActivity) getActivity()).stopClickOTAButton();
    }

    /**
     * Same steps as the OTA button in onClick, plus a call to stopClickOTAButton once the switch
     * to fragment 5 is made. On failure, or without OTA support, it only shows a toast.
     */
    public void onClickOTAButton() {
        if (canChangeToOTA()) {
            ((DeviceControlActivity)getActivity()).pushOTAFragmentRefreshBtn();
            // 使能通知
            if (((DeviceControlActivity) getActivity()).getmBluetoothLeService()
                    .setCharacteristicNotification(mOTAUUID2, true)) {
                ((DeviceControlActivity) getActivity()).changeFragment(5);
                ((DeviceControlActivity) getActivity()).stopClickOTAButton();
            }
            else
                Toast.makeText(getContext(), "Enable notify false", Toast.LENGTH_SHORT).show();
        }else {
            Toast.makeText(getContext(),"Not Support OTA Function",Toast.LENGTH_SHORT).show();
        }
    }
}
