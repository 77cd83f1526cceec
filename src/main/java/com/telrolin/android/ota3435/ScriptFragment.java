/*
 * Lists the files in the script folder, lets the user check one, and runs it on a background
 * thread that reads the file and handles it line by line. Each line is a "~" loop marker, a "#Node
 * " address, a "Delay " pause or a command to send. The thread never touches views or the
 * Bluetooth service itself; it posts numbered messages to mHandler, which acts on them on the
 * thread that built the fragment. While a run lasts, navigation and Query are disabled and Stop
 * takes the Script button's place, and message 1 at the end restores them. The hosting activity is
 * cast to DeviceControlActivity throughout, so the fragment must live in one.
 */
package com.telrolin.android.ota3435;

import android.bluetooth.BluetoothProfile;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/* Script Fragment.
 */

public class ScriptFragment extends Fragment implements View.OnClickListener {

    private final String TAG = "ScrpitFragment";
    private Button mButtonQuery; //Query botton
    private ImageButton mButtonScript; //Script button
    private ImageButton mButtonStop; // Stop button
    private Button mButtonToUUID; // Change to UUID Fragment button
    private Button mButtonToReport; //Change to Report Fragment botton
    private ListView mScriptListView; //Script list view
    /**
     * Keyed by file name and built by prepareData, which must run before the adapter that receives
     * it is created.
     */
    private HashMap<String, FileInfo> mScriptList = null; //Script path and filename hashmap
    private ScriptAdapter mScriptAdapter; // Scriptlist adapter
    /**
     * File names in the order the folder listing returned them; the adapter gets them in this
     * order.
     */
    private ArrayList<String> mFileList; //Filename arraylist
    /**
     * Set on the UI thread when Script is clicked and cleared by message 1.
     */
    private boolean flagRunningScript = false; //Script Run Flag
    /**
     * Set by Stop on the UI thread and read by the sending thread at each "~" line; while it is
     * true, the next "~" closes the loop instead of jumping back.
     */
    private boolean readytoExitLoop = false; //Script for-loop Flag
    /**
     * Part of the sending loop's condition, so the thread stops before its next character and
     * still posts message 1.
     */
    private boolean readytoExit = false; // Exit Flag, When turn to other fragment, this flag will set TRUE. When a script starts, turn back to FALSE
    /**
     * A Handler made without a Looper binds to the creating thread's one, so the sending thread
     * reaches views and the Bluetooth service only through these messages. Codes: 1 run finished,
     * 2 send a command, 3 add a node address, 4 show the loop icon on Stop, 5 show the stop icon
     * again.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // End of run: puts the buttons back as onCreateView left them, and calls
                // clearQueue on the Bluetooth service when one is available.
                case 1:
                    readytoExitLoop = true;
                    mButtonStop.setVisibility(View.GONE);
                    mButtonStop.setEnabled(true);
                    mButtonScript.setVisibility(View.VISIBLE);
                    mButtonQuery.setEnabled(true);
                    mButtonToUUID.setEnabled(true);
                    mButtonToReport.setEnabled(true);
                    flagRunningScript = false;
                    if ((getActivity() != null) && (((DeviceControlActivity) getActivity()).getmBluetoothLeService() != null)) {
                        ((DeviceControlActivity) getActivity()).getmBluetoothLeService().clearQueue();
                    }
                    break;
                case 2:
                    String cmd = msg.getData().getString("cmd");
                    // A command is sent only while connected. Otherwise it is
                    // dropped without retry.
                    if ((getActivity() != null) && (((DeviceControlActivity) getActivity()).getmBluetoothLeService() != null && ((DeviceControlActivity) getActivity()).getConnectStatus() == BluetoothProfile.STATE_CONNECTED)) {
                        ((DeviceControlActivity) getActivity()).getmBluetoothLeService().sendCommand(cmd, cmd.length());
                    }
                    break;
                case 3:
                    // Carries the text after "#Node ", so "#Node 12" passes "12".
                    String nodeAddress = msg.getData().getString("nodeAddress");
                    if (getActivity() != null) {
                        ((DeviceControlActivity) getActivity()).setNodeList(nodeAddress);
                    }
                    break;
                // Posted when a loop opens, so the Stop icon shows that repeating is under way.
                case 4:
                    mButtonStop.setImageResource(R.drawable.ic_replay_black_24dp);
                    break;
                // Posted when Stop closes a loop; it also enables the button that the Stop click
                // disabled.
                case 5:
                    mButtonStop.setImageResource(R.drawable.ic_stop_black_24dp);
                    mButtonStop.setEnabled(true);
                    break;
            }
            super.handleMessage(msg);
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d(TAG,"Script Fragment onCreateView");
        View view = inflater.inflate(R.layout.fragment_script,container,false);
        mButtonQuery = (Button)view.findViewById(R.id.button_toQuery);
        mButtonScript = (ImageButton)view.findViewById(R.id.button_script);
        mButtonToReport = (Button)view.findViewById(R.id.button_scripttoreport);
        mButtonStop = (ImageButton)view.findViewById(R.id.button_stop);
        mButtonToUUID = (Button)view.findViewById(R.id.button_scripttouuid);
        mScriptListView = (ListView)view.findViewById(R.id.list_script);
        mButtonQuery.setOnClickListener(this);
        mButtonScript.setOnClickListener(this);
        mButtonToUUID.setOnClickListener(this);
        mButtonToReport.setOnClickListener(this);
        mButtonStop.setOnClickListener(this);
        // Stop stays hidden until a run starts.
        mButtonStop.setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        //Initiate files list
        prepareData();
        // The adapter takes mScriptList and mFileList, which prepareData has just filled.
        mScriptAdapter = new ScriptAdapter(getContext(),mScriptList, R.layout.listitem_script, mFileList);
        mScriptListView.setAdapter(mScriptAdapter);
        mScriptListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //Reset the previous selection, then toggle the checkbox of the clicked item
                mScriptAdapter.init();
                mScriptAdapter.notifyDataSetChanged();
                // The row view's tag is used as its CheckBox.
                CheckBox lCheckBox = (CheckBox)view.getTag();
                lCheckBox.toggle();
                // Records the toggled state under the row's list position.
                mScriptAdapter.isSelected.put(position,lCheckBox.isChecked());
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.button_script:
                // Cleared here because an earlier page change may have left it true, which would
                // end this run at once.
                readytoExit = false;
                flagRunningScript = true;
                mButtonStop.setVisibility(View.VISIBLE);
                mButtonScript.setVisibility(View.GONE);
                mButtonQuery.setEnabled(false);
                mButtonToUUID.setEnabled(false);
                mButtonToReport.setEnabled(false);
                //Clear nodelist when a new report generated.
                ((DeviceControlActivity)getActivity()).clearNodeList();
                File lFile = new File(FileUnit.getReportFilePath(), "/NodeList.txt");
                if (lFile.exists()){
                    lFile.delete();
                }
                Thread sendThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String cmd = "";
                        String ret = "";
                        // If the checked script does not exist, ret stays empty, the loop below
                        // does nothing and message 1 ends the run at once.
                        String filePath = FileUnit.getScriptFilePath() + "/" + mScriptAdapter.getCheckedFileName();
                        File iFile = new File(filePath);
                        if (iFile.exists()){
                            SimpleDateFormat sdf = new SimpleDateFormat("MMdd_HHmmss");
                            // The report name is month and day, an underscore, hours, minutes and
                            // seconds, then "01.txt", so runs started in different seconds get
                            // different names.
                            String fileName = "/" + sdf.format(new Date()) + "01.txt";
                            ((DeviceControlActivity)getActivity()).setFileName(fileName);
                            FileInputStream fis = null;
                            try{
                                fis = new FileInputStream(iFile);
                                // Reads one byte at a time and turns each into one char, so only
                                // single-byte text comes through as written; a read error is
                                // logged and whatever was read by then is run.
                                while (fis.available()>0){
                                    char t = (char)fis.read();
                                    ret += String.valueOf(t);
                                }
                            }catch (Exception e){
                                Log.e(TAG,e.toString());
                            }finally {
                                if (fis != null){
                                    try{
                                        fis.close();
                                    }catch (IOException e){
                                        Log.e(TAG,e.getMessage());
                                    }
                                }
                            }
                        }

                        // locationFor holds the index of the newline ending the opening "~" line,
                        // flagFor is true inside a loop, and flagDelay marks that a Delay came
                        // after the last sent command.
                        int locationFor = 0;
                        boolean flagFor = false;
                        boolean flagDelay = false;
                        readytoExitLoop = false;
                        // A line is handled only when its '\n' is reached, so text after the last
                        // newline never runs and empty lines are skipped.
                        for(int i = 0; i < ret.length() && !readytoExit; i++){
                            if (ret.charAt(i) != '\n'){
                                cmd += ret.charAt(i);
                            }else {
                                if (cmd.length() > 0){
                                    // Only a line that is exactly "~" counts as a marker.
                                    if (cmd.equals("~") ){
                                        // Opening marker: remember where the loop body begins.
                                        if (!flagFor && !readytoExitLoop){
                                            flagFor = true;
                                            locationFor = i;
                                            Message msg = new Message();
                                            msg.what = 4;
                                            mHandler.sendMessage(msg);
                                        } else if (readytoExitLoop){
                                            readytoExitLoop = false;
                                            flagFor = false;
                                            Message msg = new Message();
                                            msg.what = 5;
                                            mHandler.sendMessage(msg);
                                            try{
                                                Thread.sleep(50);
                                            }catch (InterruptedException e){
                                                Log.e(TAG,e.toString());
                                            }
                                        } else {
                                            // Closing marker without Stop: after the cmd reset and
                                            // i++, reading resumes at the first character after
                                            // the opening "~" line, so the lines between the
                                            // markers repeat until Stop or a page change.
                                            i = locationFor;
                                        }
                                    }else if (cmd.startsWith("#Node ")){
                                        Message msg = new Message();
                                        msg.what = 3;
                                        Bundle lBundle = new Bundle();
                                        // substring(6) drops the six characters of "#Node ".
                                        lBundle.putString("nodeAddress",cmd.substring(6));
                                        msg.setData(lBundle);
                                        mHandler.sendMessage(msg);
                                    }else if (cmd.startsWith("Delay ")){
                                        // The text after "Delay " is a plain integer; anything
                                        // else waits the shortest time. The wait is clamped to
                                        // 100..5000 ms, so "Delay 20" waits 100 and "Delay 9000"
                                        // waits 5000.
                                        int delayTime = 100;
                                        try{
                                            delayTime = Integer.valueOf(cmd.substring(6));
                                        }catch (NumberFormatException e){
                                            Log.e(TAG,e.toString());
                                        }
                                        delayTime = delayTime < 100? 100: delayTime;
                                        delayTime = delayTime > 5000? 5000: delayTime;
                                        try{
                                            Thread.sleep(delayTime);
                                        }catch (InterruptedException e){
                                            e.printStackTrace();
                                        }
                                        // Tells the next sent command to skip its own pause.
                                        flagDelay = true;
                                    } else {
                                        Message msg = new Message();
                                        msg.what = 2;
                                        Bundle lBundle = new Bundle();
                                        lBundle.putString("cmd",cmd);
                                        msg.setData(lBundle);
                                        mHandler.sendMessage(msg);
                                        // Each command is followed by a 50 ms pause, except the
                                        // first command after a Delay: for "Delay 300", "A", "B"
                                        // the thread waits 300 ms, sends A, sends B straight
                                        // after, then waits 50 ms.
                                        if (!flagDelay){
                                            try{
                                                Thread.sleep(50);
                                            }catch (InterruptedException e){
                                                e.printStackTrace();
                                            }
                                        }
                                        flagDelay = false;
                                    }
                                    cmd = "";
                                }
                            }
                        }
                        // Posted once the loop ends, whether the script ran out, readytoExit was
                        // set or nothing was read.
                        Message msg = new Message();
                        msg.what = 1;
                        mHandler.sendMessage(msg);
                    }
                });
                sendThread.start();
                break;
            case R.id.button_toQuery:
                ((DeviceControlActivity) getActivity()).changeFragment(0);
                break;
            case R.id.button_scripttouuid:
                ((DeviceControlActivity) getActivity()).changeFragment(2);
                break;
            case R.id.button_scripttoreport:
                ((DeviceControlActivity) getActivity()).changeFragment(3);
                break;
            case R.id.button_stop:
                Log.d(TAG,"button stop click");
                // This is checked only at the next "~" line, so outside a loop Stop has no effect;
                // the end of the run enables the button again.
                readytoExitLoop = true;
                // Stays disabled until message 5 or message 1 enables it, so repeated taps do
                // nothing in between.
                mButtonStop.setEnabled(false);
                break;
        }
    }

    /* when change to other pages, Thread ends.
     * set this flag to exit the sending loop
     */
    public void setExitToTrue(){
        // Read by the sending thread in its loop condition; the next Script click clears it again.
        readytoExit = true;
    }

    /* Get all the script file name and path
     */
    private void prepareData(){
        mScriptList = new HashMap<>();
        File lFolderFile = new File(FileUnit.getScriptFilePath());
        mFileList = new ArrayList<>();
        // listFiles is called again for each index, so the folder is listed once for the size and
        // once per file, in whatever order listFiles returns.
        int size = lFolderFile.listFiles().length;
        for(int i = 0; i < size; i++){
            File lFile = lFolderFile.listFiles()[i];
            FileInfo lFileInfo = new FileInfo(lFile.toString(),lFile.getName());
            mFileList.add(lFileInfo.getFileName());
            // Names are unique inside one folder, so each file gets its own key.
            mScriptList.put(lFile.getName(),lFileInfo);
        }
    }


    /* When change from other pages, check the flag to see if there is a script that is running
     * @return boolean true - running flag is true
     */
    public boolean checkScriptFlag(){
        // True from a Script click until the handler processes message 1.
        return flagRunningScript;
    }
}
