/*
 * Uploads a firmware image to a Bluetooth LE device from a fragment screen. It lists .bin files
 * from a folder or takes one bundled asset, checks the image's 16-byte header, and streams the
 * image in 16-byte blocks. The start button compares header versions with the device's reported
 * ones, loads the file into mFileBuffer and calls startProgramming, which sends the header and
 * starts the OadTask thread. OadTask writes blocks through programBlock, while the public methods
 * GETOTANotifyData (block requests) and setBlockIndex (write results) move mProgInfo and canGo
 * under mLock. Clearing mProgramming, by the stop button or when the device asks for block
 * nBlocks, ends the sender loop.
 */
package com.telrolin.android.ota3435;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Transfer state is shared between the UI thread, the OadTask thread and the Timer thread; block
 * index, byte offset and canGo are mostly changed while holding mLock.
 */
public class TelrolinOTAFragment extends Fragment implements View.OnClickListener {

  private final String TAG = TelrolinOTAFragment.class.getSimpleName();

  private ListView mOTAListView;
  private TextView mProgressInfo;
  private ProgressBar mProgressBar;
  private Button mButtonOTA, mButtonToUUID, mButtonStopOTA, mButtonStartOTA, mButtonSelect, mButtonRefresh,mButtonFileList;
  private TextView mTextViewDeviceVersion, mTextViewFileVersion,mTextViewFilePath,mTextViewDeviceRomVersion,mTextViewOTARomVersion;
  private Uri mFilePath;
  /**
   * 0 means the header was not recognised, 1 a partial image and 2 a full image; set by
   * checkBinCorrect, and the start button only loads and sends when it is non-zero.
   */
  private int OTAType = 0;
  private final int MaxRetry = 2000;


  /**
   * File name to FileInfo, and the list of names, both rebuilt by prepareData; an adapter built
   * over the old collections must be recreated afterwards.
   */
  private OTAFileAdapter mOTAFileAdapter;
  private HashMap<String, FileInfo> mOTAFlieList = null;
  private ArrayList<String> mFileList;

  /**
   * Set to 1 by startProgramming; OadTask only calls programBlock while this is above zero.
   */
  private int mReadyToUpdate = 0;
  private long mAlreadyReadCount = 0;
  private boolean isOTADone = false;
  /**
   * Gate for a single write: programBlock clears it when writeOTABlock succeeds, and setBlockIndex
   * sets it again, so only one block is written between two setBlockIndex calls.
   */
  private boolean canGo = false;
  /**
   * Stays false until the device first asks for block 0; OadTask sends nothing after the header
   * until then.
   */
  private boolean firstBlockRequested = false;
  private boolean ifBlockSend = false;


  private static final int OAD_BLOCK_SIZE = 16;
  private static final int HAL_FLASH_WORD_SIZE = 4;
  /**
   * 18 bytes per write: a 2-byte block index followed by 16 data bytes.
   */
  private static final int OAD_BUFFER_SIZE = 2 + OAD_BLOCK_SIZE;
  /**
   * 262144 bytes, the most of an image that loadFile reads and the bound that GETOTANotifyData
   * checks block requests against.
   */
  private static final int FILE_BUFFER_SIZE = 256 * 1024;
  /**
   * Milliseconds OadTask sleeps at the top of each pass.
   */
  private static final int SEND_INTERVAL = 10;

  private final byte[] mFileBuffer;
  private byte[] mOadBuffer;
  /**
   * First 16 bytes of the candidate file, filled by getFileVerion and examined by checkBinCorrect.
   */
  private byte[] mFileIndexBuffer;
  private ImgHdr mFileImgHdr;

  private Timer mTimer;
  private TimerTask mTimerTask;
  private static final long TIMER_INTERVAL = 1000;
  private long lastBlockReq;
  private final Lock mLock;

  /**
   * Header fields parsed by loadFile: ver from bytes 4..5, len from 6..7, uid from 8..11, rom_ver
   * from 14..15; -1 means no file has been loaded yet.
   */
  private class ImgHdr {
    long ver;
    long len;
    byte[] uid;
    long rom_ver;

    ImgHdr() {
      ver = -1;
      len = -1;
      rom_ver = -1;
      uid = new byte[4];
    }
  }

  /**
   * iBlocks is the index of the next block to send, iBytes its data offset in mFileBuffer (always
   * iBlocks times 16 where changed below), nBlocks the block total and iTimeElapsed the
   * milliseconds counted by ProgTimerTask.
   */
  private class ProgInfo {
    long iBytes;
    long iBlocks;
    long nBlocks;
    int iTimeElapsed;

    /**
     * Must run after loadFile, since nBlocks comes from the loaded header.
     */
    void reset() {
      iBytes = 0;
      iBlocks = 0;
      iTimeElapsed = 0;
      // nBlocks is len divided by 4; for example len 4096 gives 1024 blocks.
      nBlocks = (short) (mFileImgHdr.len / HAL_FLASH_WORD_SIZE);
    }
  }

  private ProgInfo mProgInfo;

  /**
   * Runs on the Timer's thread once a second and adds 1000 ms to the elapsed time used by
   * displayStats.
   */
  private class ProgTimerTask extends TimerTask {

    @Override
    public void run() {
      mProgInfo.iTimeElapsed += TIMER_INTERVAL;
    }

  }

  /**
   * True from startProgramming until the stop path; list taps, refresh and the navigation buttons
   * are ignored while it is set.
   */
  private boolean mProgramming;
  /**
   * Milliseconds OadTask waits after each inner step; starts at 2, is raised to at least 50 when
   * the device re-requests a block, and drops by 1 per block sent.
   */
  private int DelayTimer;
  private String mFileName;
  /**
   * Start presses left before the device is disconnected while its version is still unknown;
   * GETVersionData sets it back to 10.
   */
  private int MAXNotify;

  /**
   * A public no-argument constructor, which Android needs to recreate the fragment; all transfer
   * state starts idle here.
   */
  public TelrolinOTAFragment() {
    mOTAFlieList = null;
    mReadyToUpdate = 0;
    mAlreadyReadCount = 0;
    isOTADone = false;
    canGo = false;
    firstBlockRequested = false;
    ifBlockSend = false;
    mFileBuffer = new byte[FILE_BUFFER_SIZE];
    mOadBuffer = new byte[OAD_BUFFER_SIZE];
    mFileImgHdr = new ImgHdr();
    mTimer = null;
    mProgInfo = new ProgInfo();
    mTimerTask = null;
    lastBlockReq = 0;
    mLock = new ReentrantLock();
    mProgramming = false;
    DelayTimer = 2;
    mFileName = "";
    MAXNotify = 10;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_telrolin_ota, container, false);
    mOTAListView = (ListView) view.findViewById(R.id.list_ota_files);
    mProgressInfo = (TextView) view.findViewById(R.id.tw_info);
    mProgressBar = (ProgressBar) view.findViewById(R.id.pb_progress);
    mButtonOTA = (Button) view.findViewById(R.id.button_OtaToOTA);
    mButtonToUUID = (Button) view.findViewById(R.id.button_OtaToUUid);
    mButtonStartOTA = (Button) view.findViewById(R.id.button_start_ota);
    mButtonStopOTA = (Button) view.findViewById(R.id.button_stop_ota);
    mButtonSelect = (Button) view.findViewById(R.id.button_select);
    mButtonRefresh = (Button) view.findViewById(R.id.button_refresh);
    mButtonFileList = (Button) view.findViewById(R.id.button);
    mTextViewDeviceVersion = (TextView) view.findViewById(R.id.text_DeviceVersion);
    mTextViewFileVersion = (TextView) view.findViewById(R.id.textview_OTAVersion);
    mTextViewFilePath = (TextView) view.findViewById(R.id.textview_file_path);
    mTextViewDeviceRomVersion = (TextView) view.findViewById(R.id.textview_DeviceRomVersion);
    mTextViewOTARomVersion = (TextView) view.findViewById(R.id.textview_OTARomVersion);
    mButtonFileList.setOnClickListener(this);
    mButtonOTA.setOnClickListener(this);
    mButtonToUUID.setOnClickListener(this);
    mButtonStartOTA.setOnClickListener(this);
    mButtonStopOTA.setOnClickListener(this);
    mButtonRefresh.setOnClickListener(this);
    mButtonSelect.setOnClickListener(this);
    // The stop button is hidden and start is disabled until a file with a valid header is chosen.
    mButtonStopOTA.setVisibility(View.GONE);
    mButtonStartOTA.setEnabled(false);
    return view;
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Runs before the adapter is built because the adapter takes the collections that prepareData
    // creates.
    prepareData();
    mOTAFileAdapter = new OTAFileAdapter(getContext(), mOTAFlieList,
        R.layout.listitem_script, mFileList);
    mOTAListView.setAdapter(mOTAFileAdapter);

    mOTAListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The tapped row's CheckBox comes from the row view's tag; its new state is stored in
        // OTAFileAdapter.isSelected by position, and the path is then built from
        // getCheckedFileName.
        if (!mProgramming) {
          mOTAFileAdapter.init();
          mOTAFileAdapter.notifyDataSetChanged();
          CheckBox lCheckBox = (CheckBox) view.getTag();
          lCheckBox.toggle();
          OTAFileAdapter.isSelected.put(position, lCheckBox.isChecked());
          String filePath = FileUnit.getOTAFilePath() + "/" + mOTAFileAdapter.getCheckedFileName();
          if (lCheckBox.isChecked()) {
            // Start is enabled only when the header reads and checkBinCorrect accepts it;
            // otherwise the adapter is reset through init.
            if (getFileVerion(filePath)) {
              mTextViewFilePath.setText(mOTAFileAdapter.getCheckedFileName());
              if (!mButtonStartOTA.isEnabled()) {
                mButtonStartOTA.setEnabled(true);
              }
            } else {
              mOTAFileAdapter.init();
              mOTAFileAdapter.notifyDataSetChanged();
            }
          } else {
            // Unchecking a row clears the file labels and disables start.
            mTextViewFilePath.setText("");
            mTextViewFileVersion.setText("");
            mTextViewOTARomVersion.setText("");
            if(mButtonStartOTA.isEnabled()){
              mButtonStartOTA.setEnabled(false);
            }
          }
        }
      }
    });
  }


  /**
   * Fills the name list and map with the entries in the OTA folder whose names end in ".bin";
   * listFiles returns null when the folder is missing, leaving both collections empty.
   */
  private void prepareData() {
    mOTAFlieList = new HashMap<>();
    File lFolderFile = new File(FileUnit.getOTAFilePath());
    File lFile;
    mFileList = new ArrayList<>();
    if (lFolderFile.listFiles() != null) {
      int size = lFolderFile.listFiles().length;
      for (int forCount = 0; forCount < size; forCount++) {
        lFile = lFolderFile.listFiles()[forCount];
        FileInfo lFileInfo = new FileInfo(lFile.toString(), lFile.getName());
        if (lFileInfo.getFileName().endsWith(".bin")) {
          mFileList.add(lFileInfo.getFileName());
          mOTAFlieList.put(lFile.getName(), lFileInfo);
        }
      }
    }
  }

  /**
   * Handles every button on this screen; besides stop, only the select and start cases act while a
   * transfer runs.
   */
  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.button:
        if (!mProgramming) {
          ((DeviceControlActivity)getActivity()).showTestScreen();
        }
        break;
      case R.id.button_OtaToUUid:
        if(!mProgramming){
          ((DeviceControlActivity) getActivity()).changeFragment(2);
        }
        break;
      case R.id.button_refresh:
        if (!mProgramming) {
          prepareData();
          mTextViewFileVersion.setText("");
          mTextViewDeviceVersion.setText("");
          mTextViewDeviceRomVersion.setText("");
          mTextViewFilePath.setText("");
          mFilePath = null;
          ((DeviceControlActivity) getActivity()).letGetVersionTrigger();
          ((DeviceControlActivity) getActivity()).getmBluetoothLeService().writeOTAIdentfy(new byte[]{0});
          // prepareData made new collections, so the adapter is rebuilt over them.
          mOTAFileAdapter = new OTAFileAdapter(getContext(), mOTAFlieList,
              R.layout.listitem_script, mFileList);
          mOTAListView.setAdapter(mOTAFileAdapter);
        }
        break;
      case R.id.button_select:
        // Uses a bundled asset instead of a folder file; setOutSideFileData validates its header
        // and puts its name in the path label, which the start case's asset branch relies on.
        String filename = "ble_app_ota_v24.bin";
        Uri selectFilePath = Uri.parse("file:///android_asset//" + filename);
        setOutSideFileData(filename,selectFilePath);
        break;
      case R.id.button_start_ota:
        // Cleared before each start so a new run waits again for the device's request for block 0.
        firstBlockRequested = false;
        isOTADone = false;
        if (mTextViewDeviceVersion.getText().length() == 0) {
          Toast.makeText(getContext(), "check device version fail", Toast.LENGTH_SHORT).show();
          ((DeviceControlActivity) getActivity()).letGetVersionTrigger();
          ((DeviceControlActivity) getActivity()).getmBluetoothLeService().writeOTAIdentfy(new byte[]{0});
          // Each press while no device version is known asks for it again and counts down; after
          // ten such presses disconnectAndFinish is called, and every later press calls it again
          // until GETVersionData resets the count.
          if(MAXNotify > 0){
            MAXNotify--;
          }
          if(MAXNotify == 0){
            ((DeviceControlActivity)getActivity()).disconnectAndFinish();
          }

        } else {
          // Two sources: a file checked in the list, read from the OTA folder, or, if none is
          // checked, the asset named through setOutSideFileData.
          if (mOTAFileAdapter.getCheckedFileName() != null) {
            String filePath = FileUnit.getOTAFilePath() + "/" + mOTAFileAdapter.getCheckedFileName();
            Log.e(TAG,filePath);
            // A full image is refused if its rom version text equals the device's; a partial image
            // needs a different app version and the same rom version. Both are compared as 4-digit
            // hex text, so "0102" against "0102" counts as the same.
            if (OTAType == 2 && mTextViewOTARomVersion.getText().toString().equals(mTextViewDeviceRomVersion.getText().toString())) {
              Toast.makeText(getContext(), "rom version the same", Toast.LENGTH_SHORT).show();
            } else {
              if (OTAType == 1) {
                if (mTextViewDeviceVersion.getText().toString().equals(mTextViewFileVersion.getText().toString())) {
                  Toast.makeText(getContext(), "version the same", Toast.LENGTH_SHORT).show();
                  // break leaves the whole switch, so nothing is loaded.
                  break;
                } else {
                  if (!mTextViewOTARomVersion.getText().toString().equals(mTextViewDeviceRomVersion.getText().toString())) {
                    Toast.makeText(getContext(), "rom version not the same", Toast.LENGTH_SHORT).show();
                    break;
                  }
                }
              }
              // OTAType is tested first, so an unrecognised header never reaches loadFile.
              if (OTAType != 0 && loadFile(filePath)) {
                mProgressBar.setProgress(0);
                mButtonStartOTA.setEnabled(false);
                startProgramming();
              }
            }
          } else {
            if (mTextViewFilePath.getText().length() > 0) {
              if (OTAType == 2 && mTextViewOTARomVersion.getText().toString().equals(mTextViewDeviceRomVersion.getText().toString())) {
                Toast.makeText(getContext(), "rom version the same", Toast.LENGTH_SHORT).show();
              } else {
                if (OTAType == 1) {
                  if (mTextViewDeviceVersion.getText().toString().equals(mTextViewFileVersion.getText().toString())) {
                    Toast.makeText(getContext(), "version the same", Toast.LENGTH_SHORT).show();
                    break;
                  } else {
                    if (!mTextViewOTARomVersion.getText().toString().equals(mTextViewDeviceRomVersion.getText().toString())) {
                      Toast.makeText(getContext(), "rom version not the same", Toast.LENGTH_SHORT).show();
                      break;
                    }
                  }
                }
                // This overload reads the asset named by mFileName rather than a folder path.
                if (OTAType != 0 && loadFile()) {
                  mProgressBar.setProgress(0);
                  mButtonStartOTA.setEnabled(false);
                  startProgramming();
                }
              }
            } else {
              Toast.makeText(getContext(), "Choose a file first", Toast.LENGTH_SHORT).show();
            }
          }
        }
        break;
      case R.id.button_stop_ota:
        stopProgramming();
        break;
      default:
        break;
    }
  }

  /**
   * Sends the image header, resets progress, then starts the sender thread and the elapsed-time
   * timer; loadFile must have filled mFileBuffer first.
   */
  private void startProgramming() {
    mProgramming = true;
    DelayTimer = 2;
    byte[] buf = new byte[OAD_BLOCK_SIZE];
    // The first 16 bytes, the image header, go through writeOTAIdentfy before any block is
    // written.
    System.arraycopy(mFileBuffer, 0, buf, 0, OAD_BLOCK_SIZE);
    StringBuilder stringBuilder = new StringBuilder(buf.length);
    for (byte byteChar : buf)
      stringBuilder.append(String.format("%02x ", byteChar));
    Log.e(TAG,"first data for ffc1 "+stringBuilder.toString());
    ((DeviceControlActivity) getActivity()).getmBluetoothLeService().writeOTAIdentfy(buf);
    mProgInfo.reset();
    mReadyToUpdate = 1;
    // Lets the first block go out as soon as the device requests block 0.
    canGo = true;
    Thread thread = new Thread(new OadTask());
    thread.start();
    // A new Timer each run, because stopProgramming cancels the old one and a cancelled
    // java.util.Timer cannot schedule again.
    mTimer = new Timer();
    mTimerTask = new ProgTimerTask();
    mTimer.scheduleAtFixedRate(mTimerTask, 0, TIMER_INTERVAL);
  }

  /**
   * Called by OadTask while it holds mLock. It writes the block at iBlocks if canGo allows it, or
   * marks the upload done once every block has been passed.
   */
  private void programBlock() {
    if (mProgramming) {
      ifBlockSend = true;
      if (mProgInfo.iBlocks < mProgInfo.nBlocks) {
        mOadBuffer = new byte[OAD_BUFFER_SIZE];
        // Block index low byte then high byte, then 16 data bytes; for example block 258 is sent
        // as 0x02, 0x01 followed by file bytes 4128 to 4143.
        mOadBuffer[0] = Conversion.loUint16(mProgInfo.iBlocks);
        mOadBuffer[1] = Conversion.hiUint16(mProgInfo.iBlocks);
        System.arraycopy(mFileBuffer, (int) mProgInfo.iBytes, mOadBuffer, 2, OAD_BLOCK_SIZE);
        try {
          if (((DeviceControlActivity) getActivity()).getmBluetoothLeService() != null && canGo) {
            boolean success = ((DeviceControlActivity) getActivity()).getmBluetoothLeService().writeOTABlock(mOadBuffer);
            // A failed write leaves canGo set, so the next pass sends the same block again.
            if (success) {
              canGo = false;
            }
          }
        } catch (NullPointerException e) {
          mProgramming = false;
          Log.e(TAG, e.toString());
        }
      } else {
        // iBlocks has reached nBlocks, so the transfer is finished.
        isOTADone = true;
        mProgramming = false;
      }
      ifBlockSend = false;
      // The stats and the stop click are posted to the UI thread; the stop click leads to
      // stopProgramming, which cancels the timer.
      if (!mProgramming) {
        try {
          getActivity().runOnUiThread(
              new Runnable() {
                @Override
                public void run() {
                  displayStats();
                  mButtonStopOTA.callOnClick();
                }
              }
          );
        } catch (NullPointerException e) {
          Log.e(TAG, e.toString());
        }
      }
    }
  }

  /**
   * Cancels the elapsed-time timer and clears mProgramming, which ends OadTask's loops and makes
   * programBlock do nothing.
   */
  private void stopProgramming() {
    if (mTimer != null) {
      mTimer.cancel();
      mTimer.purge();
    }
    if (mTimerTask != null)
      mTimerTask.cancel();
    mTimerTask = null;
    mProgramming = false;

  }

  /**
   * Nothing is shown in the first second. For example, 5000 ms elapsed, 2000 bytes sent and len
   * 1024 give 400 bytes/sec and an estimate of 1024*4/2000*5 = 10.24, shown as "Time: 5 / 10 sec
   * Bytes: 2000 (400/sec)".
   */
  private void displayStats() {
    int sec = mProgInfo.iTimeElapsed / 1000;
    if (sec > 0) {
      int byteRate = (int) (mProgInfo.iBytes / sec);
      float timeEstimate = (((float) (mFileImgHdr.len * HAL_FLASH_WORD_SIZE) / mProgInfo.iBytes) * sec);
      String txt = String.format("Time: %d / %d sec", sec, (int) timeEstimate);
      txt += String.format("    Bytes: %d (%d/sec)", mProgInfo.iBytes, byteRate);
      mProgressInfo.setText(txt);
    }
  }

  /**
   * Takes a block request from the device and moves the send position to it. A request equal to
   * nBlocks stops the transfer.
   */
  public void GETOTANotifyData(byte[] value) {
    if (value == null || value.length < 2) {
      return;
    }
    // Built from the first two bytes; shorter values are ignored above.
    long blockReq = Conversion.buildUint16(value[1], value[0]);
    // Rejects requests whose 16 bytes would pass the end of mFileBuffer: 16383 ends exactly at
    // 262144 and is accepted, 16384 is rejected.
    if (blockReq < 0 || blockReq * OAD_BLOCK_SIZE + OAD_BLOCK_SIZE > mFileBuffer.length) {
      Log.e(TAG, "blockReq out of range: " + blockReq);
      return;
    }
    Log.e(TAG, "get back data blockReq: " + blockReq + ", nBlocks:" + mProgInfo.nBlocks);
    if (mProgInfo.nBlocks == blockReq && mProgramming) {
      Log.e(TAG, "nBlock "+mProgInfo.nBlocks+" iBlock "+ mProgInfo.iBlocks+"ready to stop OTA");
      mButtonStopOTA.callOnClick();
    } else {
      // The first request for block 0 only sets firstBlockRequested, which lets OadTask start
      // sending; until the device asks for block 0, nothing after the header is written. Later
      // requests for block 0 take the other branch.
      if (blockReq == 0 && !firstBlockRequested) {
        firstBlockRequested = true;
        mLock.lock();
        lastBlockReq = blockReq;
        mAlreadyReadCount = blockReq;
        mProgInfo.iBlocks = blockReq;
        mProgInfo.iBytes = blockReq * OAD_BLOCK_SIZE;
        mLock.unlock();
        return;
      } else {
        // The position moves to the requested block, forward or back, and the write delay rises to
        // 50 ms; OadTask then lowers it by 1 per block, so it is back to 2 ms after 48 blocks.
        mLock.lock();
        lastBlockReq = blockReq;
        mAlreadyReadCount = blockReq;
        mProgInfo.iBlocks = blockReq;
        mProgInfo.iBytes = blockReq * OAD_BLOCK_SIZE;
        if (DelayTimer < 50){
          DelayTimer = 50;
        }
        mLock.unlock();
      }
    }
  }

  /**
   * Shows the device's app version from bytes 1 and 0 as hex, e.g. {0x34, 0x12, ...} gives "1234".
   * The rom version comes from bytes 9 and 8 only for a 10-byte value; otherwise it is "FFFF".
   * Needs at least 2 bytes.
   */
  public void GETVersionData(byte[] value) {
    StringBuilder stringBuilder = new StringBuilder(value.length);
    stringBuilder.append(String.format("%02X", value[1]));
    stringBuilder.append(String.format("%02X", value[0]));
    Log.e(TAG,stringBuilder.toString());
    mTextViewDeviceVersion.setText(stringBuilder.toString());
    StringBuilder romBuilder = new StringBuilder(value.length);
    Log.e(TAG,String.valueOf(value.length));
    if(value.length==10){
      romBuilder.append(String.format("%02X", value[9]));
      romBuilder.append(String.format("%02X", value[8]));
    }else{
      romBuilder.append("FF");
      romBuilder.append("FF");
    }
    Log.e(TAG,romBuilder.toString());
    mTextViewDeviceRomVersion.setText(romBuilder.toString());
    MAXNotify = 10;
  }

  /**
   * Reads the first 16 bytes of a folder file and, if checkBinCorrect accepts them, shows the app
   * version from bytes 5 and 4 and the rom version from bytes 15 and 14. Files that report 16 or
   * fewer available bytes are rejected.
   */
  private boolean getFileVerion(String filepath) {
    mFileIndexBuffer = new byte[OAD_BLOCK_SIZE];
    try {
      File f = new File(filepath);
      InputStream in = new FileInputStream(f);
      if (in.available() <= OAD_BLOCK_SIZE) {
        in.close();
        return false;
      }
      in.read(mFileIndexBuffer, 0, mFileIndexBuffer.length);
      in.close();
    } catch (IOException e) {
      Log.e(TAG, e.toString());
      return false;
    }
    if(checkBinCorrect()){
      StringBuilder stringBuilder = new StringBuilder(5);
      stringBuilder.append(String.format("%02X", mFileIndexBuffer[5]));
      stringBuilder.append(String.format("%02X", mFileIndexBuffer[4]));
      Log.e(TAG,stringBuilder.toString());
      mTextViewFileVersion.setText(stringBuilder.toString());

      StringBuilder romBuilder = new StringBuilder(5);
      romBuilder.append(String.format("%02X", mFileIndexBuffer[15]));
      romBuilder.append(String.format("%02X", mFileIndexBuffer[14]));
      Log.e(TAG,romBuilder.toString());
      mTextViewOTARomVersion.setText(romBuilder.toString());
    }else{
      Toast.makeText(getContext(),"not a correct bin",Toast.LENGTH_SHORT).show();
      return false;
    }
    return true;
  }

  /**
   * Same header check and labels as the path overload, but reads the asset named by mFileName.
   */
  private boolean getFileVerion() {
    mFileIndexBuffer = new byte[OAD_BLOCK_SIZE];
    try {
      InputStream in = getActivity().getAssets().open(mFileName);
      if (in.available() <= OAD_BLOCK_SIZE) {
        in.close();
        return false;
      }
      in.read(mFileIndexBuffer, 0, mFileIndexBuffer.length);
      in.close();
    }catch (IOException e) {
      Log.e(TAG, e.toString());
      return false;
    }
    if(checkBinCorrect()){
      StringBuilder stringBuilder = new StringBuilder(5);
      stringBuilder.append(String.format("%02X", mFileIndexBuffer[5]));
      stringBuilder.append(String.format("%02X", mFileIndexBuffer[4]));
      Log.e(TAG,stringBuilder.toString());
      mTextViewFileVersion.setText(stringBuilder.toString());

      StringBuilder romBuilder = new StringBuilder(5);
      romBuilder.append(String.format("%02X", mFileIndexBuffer[15]));
      romBuilder.append(String.format("%02X", mFileIndexBuffer[14]));
      Log.e(TAG,romBuilder.toString());
      mTextViewOTARomVersion.setText(romBuilder.toString());
    }else{
      Toast.makeText(getContext(),"not a correct bin",Toast.LENGTH_SHORT).show();
      return false;
    }
    return true;
  }

  /**
   * Reads the asset named by mFileName into mFileBuffer with a single read of up to 256 KiB, then
   * parses the header into mFileImgHdr for ProgInfo.reset.
   */
  private boolean loadFile() {
    try {
      InputStream in = getActivity().getAssets().open(mFileName);
      in.read(mFileBuffer, 0, mFileBuffer.length);
      in.close();
    } catch (IOException e) {
      Toast.makeText(getContext(), "load file fail", Toast.LENGTH_SHORT).show();
      return false;
    }
    mFileImgHdr.ver = Conversion.buildUint16(mFileBuffer[5], mFileBuffer[4]);
    mFileImgHdr.len = Conversion.buildUint16(mFileBuffer[7], mFileBuffer[6]);
    mFileImgHdr.rom_ver = Conversion.buildUint16(mFileBuffer[15], mFileBuffer[14]);
    System.arraycopy(mFileBuffer, 8, mFileImgHdr.uid, 0, 4);

    displayStats();
    return true;
  }
  /**
   * Same as the asset overload, reading from a file path.
   */
  private boolean loadFile(String filepath) {
    try {
      File f = new File(filepath);
      InputStream in = new FileInputStream(f);
      in.read(mFileBuffer, 0, mFileBuffer.length);
      in.close();
    } catch (IOException e) {
      Toast.makeText(getContext(), "load file fail", Toast.LENGTH_SHORT).show();
      return false;
    }
    mFileImgHdr.ver = Conversion.buildUint16(mFileBuffer[5], mFileBuffer[4]);
    mFileImgHdr.len = Conversion.buildUint16(mFileBuffer[7], mFileBuffer[6]);
    mFileImgHdr.rom_ver = Conversion.buildUint16(mFileBuffer[15], mFileBuffer[14]);
    System.arraycopy(mFileBuffer, 8, mFileImgHdr.uid, 0, 4);

    displayStats();
    return true;
  }

  /**
   * Stops only a running transfer, through the same stop button click the UI uses.
   */
  public void clickStopBtn() {
    if (mProgramming)
      mButtonStopOTA.callOnClick();
  }

  /**
   * Runs the refresh case of onClick, which is skipped while a transfer runs.
   */
  public void clickRefreshBtn() {
    mButtonRefresh.callOnClick();
  }

  public boolean ismProgramming() {
    return mProgramming;
  }

  /**
   * Set only when programBlock passes the last block; cleared on each start press.
   */
  public boolean isOTADone() {
    return isOTADone;
  }

  /**
   * Selects a bundled asset: validates its header, then either shows its name and enables start,
   * or clears the labels and disables start.
   */
  public void setOutSideFileData(String filename,Uri selectFilePath){
    mFilePath = selectFilePath;
    mFileName = filename;
    mOTAFileAdapter.init();
    mOTAFileAdapter.notifyDataSetChanged();
    if(getFileVerion()){
      mTextViewFilePath.setText(filename);
      if (!mButtonStartOTA.isEnabled()) {
        mButtonStartOTA.setEnabled(true);
      }
    }else{
      mFilePath = null;
      Toast.makeText(getContext(),"not a correct bin",Toast.LENGTH_SHORT).show();
      mTextViewFileVersion.setText("");
      mTextViewOTARomVersion.setText("");
      mTextViewFilePath.setText("");
      if(mButtonStartOTA.isEnabled()){
        mButtonStartOTA.setEnabled(false);
      }
    }
  }

  /**
   * Also sets OTAType and the start button's label as a side effect; any other marker gives
   * OTAType 0 and false.
   */
  public boolean checkBinCorrect() {
    boolean isCorrect = true;
    byte[] buf = new byte[4];
    System.arraycopy(mFileIndexBuffer, 8  , buf, 0, 4);
    StringBuilder stringBuilder = new StringBuilder(5);
    stringBuilder.append(String.format("%02X ", buf[0]));
    stringBuilder.append(String.format("%02X ", buf[1]));
    stringBuilder.append(String.format("%02X ", buf[2]));
    stringBuilder.append(String.format("%02X", buf[3]));
    Log.e(TAG,stringBuilder.toString());
    // header bytes 8..11: "BBBB" marks a partial image, "SSSS" a full one
    if (buf[0] == 0x42 && buf[1] == 0x42 && buf[2] == 0x42 && buf[3] == 0x42) {
      OTAType = 1;
      mButtonStartOTA.setText("Partial OTA");
    } else if (buf[0] == 0x53 && buf[1] == 0x53 && buf[2] == 0x53 && buf[3] == 0x53) {
      OTAType = 2;
      mButtonStartOTA.setText("Full OTA");
    } else {
      OTAType = 0;
      mButtonStartOTA.setText("Start OTA");
      isCorrect = false;
    }
    return isCorrect;
  }


  /**
   * Takes the result of a block write. 1 moves to the next block and updates the progress bar; any
   * other value only sets canGo again, so OadTask resends the same block. Ignored when not
   * programming.
   */
  public void setBlockIndex(int x) {
    try {
      if (mProgramming) {
        if (x == 1) {
          mLock.lock();
          canGo = true;
          mAlreadyReadCount = mProgInfo.iBlocks + 1;
          mProgInfo.iBlocks += 1;
          mProgInfo.iBytes += OAD_BLOCK_SIZE;
          mLock.unlock();
          // Percent done; for example 512 of 1024 blocks gives 50.
          mProgressBar.setProgress((short) (mProgInfo.iBlocks * 100 / mProgInfo.nBlocks));
          Log.e(TAG, String.valueOf(mProgInfo.iBlocks));
        } else {
          mLock.lock();
          canGo = true;
          mLock.unlock();
        }
      }
    }catch (NullPointerException e){
      Log.e(TAG,e.toString());
    }

  }



  /**
   * Sender loop that runs on its own thread until mProgramming is cleared.
   */
  private class OadTask implements Runnable {
    /**
     * Milliseconds slept since the last stats refresh.
     */
    int x = 0;

    @Override
    public void run() {
      while (mProgramming) {
        try {
          x += SEND_INTERVAL;
          Thread.sleep(SEND_INTERVAL);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
        int i = 0;
        // Up to four blocks per pass, with DelayTimer ms between writes; sending waits for
        // firstBlockRequested, which the device's first block request sets.
        while ( i < 4 & mProgramming&&firstBlockRequested) {
          // i only counts blocks handed to programBlock, and a block is written only when canGo is
          // set.
          if (mReadyToUpdate > 0) {
            mLock.lock();
            // Holding the lock keeps GETOTANotifyData and setBlockIndex from moving the block
            // index while a block is built and written.
            programBlock();
            mLock.unlock();
            i++;
          if(DelayTimer > 2){
            DelayTimer--;
            }
          }
          try {
              x+=DelayTimer;
              Thread.sleep(DelayTimer);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }
        // Refreshes the stats about once a second and keeps the remainder; for example 1005 ms
        // leaves 5.
        if (x >= 1000) {
          x = x % 1000;
          try {
            getActivity().runOnUiThread(
                new Runnable() {
                  @Override
                  public void run() {
                    displayStats();
                  }
                }
            );
          } catch (NullPointerException e) {
            Log.e(TAG,"something wrong 2");
          }

        }
      }
    }
  }
}
