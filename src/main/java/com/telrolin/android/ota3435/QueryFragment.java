/*
 * Shows a query screen with four buttons, a result list and a return-value text field, hosted by
 * DeviceControlActivity. The query button checks the activity's connection state and Bluetooth
 * service, clears the list and the activity's items, asks the service to send a query command, and
 * disables itself for 500 ms. The other three buttons ask the activity to switch to fragments 1, 2
 * and 3. A map from node key to a 0/1 status is filled by AddNewNode, updated from response
 * strings by SetNodeStatue, and pushed to the list adapter by CopyToAdapter. The public view
 * methods need onCreateView to have run first, since it binds the views they use.
 */
package com.telrolin.android.ota3435;

import android.bluetooth.BluetoothProfile;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

public class QueryFragment extends Fragment implements View.OnClickListener{

    /**
     * getClass() is the runtime class, so a subclass logs under its own simple name.
     */
    private final String TAG = getClass().getSimpleName();

    private Button mButtonQuery;
    private Button mButtonScript;
    private Button mButtonUUID;
    private Button mButtonReport;
    private ListView mNeighborListView;
    private TextView mTextViewReturnValue;
    private ListViewAdapter mListViewAdapter;

    /**
     * Key is the node string given to AddNewNode; value is 0 or 1. ResetNodeStatus swaps in a new
     * map rather than clearing this one.
     */
    private HashMap<String,Integer> mNodeStatus = new HashMap<>();



    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.e(TAG, "QueryFragment Fragment onCreateView");
        View view = inflater.inflate(R.layout.fragment_query, container, false);
        mButtonQuery = (Button) view.findViewById(R.id.button_query);
        mButtonScript = (Button) view.findViewById(R.id.button_toScrpit);
        mButtonUUID = (Button) view.findViewById(R.id.button_querytouuid);
        mButtonReport = (Button) view.findViewById(R.id.button_querytoReport);
        mNeighborListView = (ListView) view.findViewById(R.id.list_query);


        mTextViewReturnValue = (TextView) view.findViewById(R.id.returnValue);
        // The return-value text starts empty each time the view is built.
        mTextViewReturnValue.setText("");

        mButtonQuery.setOnClickListener(this);
        mButtonScript.setOnClickListener(this);
        mButtonUUID.setOnClickListener(this);
        mButtonReport.setOnClickListener(this);

        return view;
    }

    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    //清空listview控件中的所有数据
    public void clearUI(){
        // Detaching the adapter empties the list on screen but keeps mListViewAdapter, so status
        // updates still reach the old adapter.
        mNeighborListView.setAdapter(null);
    }
    /**
     * Stores the adapter so that SetNodeStatue, CopyToAdapter and ResetNodeStatus can forward to
     * it, and clears the previous return text.
     */
    public void addItemToList(ListViewAdapter listViewAdapter){
        mListViewAdapter = listViewAdapter;
        mTextViewReturnValue.setText("");
        mNeighborListView.setAdapter(mListViewAdapter);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.button_query: {

                // The connection state is checked before the service; either failure shows a
                // toast, and break leaves the switch without sending anything.
                if(((DeviceControlActivity) getActivity()).getConnectStatus() != BluetoothProfile.STATE_CONNECTED) {
                    Toast.makeText(getContext(),"need connect first",Toast.LENGTH_SHORT).show();
                    break;
                }

                if(((DeviceControlActivity) getActivity()).getmBluetoothLeService() == null){
                    Toast.makeText(getContext(),"Bluetooth Service is null",Toast.LENGTH_SHORT).show();
                    break;
                }
                // The button is disabled before the command goes out, so repeated taps inside the
                // 500 ms window send nothing more. The list and the activity's items are cleared
                // before the command, so replies land in an empty list.
                mButtonQuery.setEnabled(false);
                clearUI();
                ((DeviceControlActivity) getActivity()).clearItem();
                ((DeviceControlActivity) getActivity()).getmBluetoothLeService().QueryCommand();
                // The button comes back 500 ms later, without holding the thread that delivered
                // the click.
                mButtonQuery.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mButtonQuery.setEnabled(true);
                    }
                }, 500);

                break;
            }
            case  R.id.button_toScrpit:{
                // Each navigation button re-enables query before switching, whether or not the
                // delayed callback has run yet.
                mButtonQuery.setEnabled(true);
                ((DeviceControlActivity) getActivity()).changeFragment(1);
                break;
            }
            case  R.id.button_querytouuid:{
                mButtonQuery.setEnabled(true);
                ((DeviceControlActivity) getActivity()).changeFragment(2);
                break;
            }
            case  R.id.button_querytoReport:{
                mButtonQuery.setEnabled(true);
                ((DeviceControlActivity) getActivity()).changeFragment(3);
                break;
            }
            default:
                break;
        }
    }
    /**
     * The first five characters are the node key and characters 6 to 10 are a status pair. For
     * example, "12 34 84 01" gives key "12 34" and status "84 01", which stores 1. Unknown keys
     * and any other status are ignored. The whole string, not only the key, goes to the adapter. s
     * needs at least 11 characters, or substring throws.
     */
    public void SetNodeStatue(String s){
        String index = s.substring(0,5);

        if(mNodeStatus.containsKey(index)){
            if(s.substring(6,11).equals("84 01")){
                mNodeStatus.put(index,1);
                mListViewAdapter.ChangeICONStatus(s,1);
            } else if(s.substring(6,11).equals("84 00")){
                mNodeStatus.put(index,0);
                mListViewAdapter.ChangeICONStatus(s,0);
            }
        }
    }
    /**
     * Only absent keys are added, with status 0, so a node that is already known keeps its current
     * status.
     */
    public void AddNewNode(String s){
            if(!mNodeStatus.containsKey(s))
                mNodeStatus.put(s,0);
    }

    /**
     * Passes the map object itself to the adapter. Nothing happens until addItemToList has
     * supplied an adapter.
     */
    public void CopyToAdapter(){
        Log.e(TAG,"copy to adapter");
        if(mListViewAdapter!=null){
            Log.e(TAG,"22222222");
            mListViewAdapter.AddNewNode(mNodeStatus);
        }
    }

    public void setReturnViewText(String s){
        mTextViewReturnValue.setText(s);
    }


    /**
     * Replaces the map with an empty one, then tells the adapter to reset, if one is set.
     */
    public void ResetNodeStatus(){
        mNodeStatus = new HashMap<>();
        Log.e(TAG,"reset node status");
        if(mListViewAdapter!=null){
            mListViewAdapter.ResetNodeStatus();
        }
    }

}
