/*
 * Drives a test screen that sends hex payloads to the connected device through BluetoothLeService,
 * in one of three modes chosen by the radio group. Mode 1 sends the message once on Send, mode 2
 * writes back whatever setEchoDataString receives, and mode 3 starts a background thread that
 * repeats the message until stopped. The data-length field regenerates the message from a fill
 * pattern, guarded by canChangeMessageData so the send paths can update that field without
 * overwriting a typed message. The host activity passes replies in through setNotifyCount and
 * setDataCount, which keep running totals in loop mode. loopThreadFlag is the stop signal shared
 * by the UI thread and the loop thread.
 */
package com.telrolin.android.ota3435;

import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import org.greenrobot.eventbus.EventBus;

/**
 * Fragment for sending test data to a Telrolin device in single, echo or loop mode.
 */
public class TelrolinTestFragment extends Fragment implements View.OnClickListener {

    private String TAG = "ServiceFragment";
    /**
     * Twenty hex digits, or ten bytes; two copies cover the 20-byte maximum length, which matches
     * the 40-digit cap on a sent message.
     */
    private final String fillPattern = "11223344556677889900";
    private TextView mTextViewNotifyCount;
    private TextView mTextViewDataCount;
    private TextView mTextViewDataCotain;
    private Button mButtonUUID;
    private Button mButtonTest;
    private Button mButtonStart;
    private Button mButtonStop;
    private Button mButtonSend;
    private TextView mTextViewUUIDInformation;
    private RadioGroup mRadioGroup;
    /**
     * 1 is single, 2 is echo and 3 is loop; only the radio listener changes it.
     */
    private int mode = 1;
    /**
     * Counts reply updates in loop mode; Start resets it, and both setNotifyCount and setDataCount
     * advance it.
     */
    private long index = 0;

    private EditText mEditTextMessage;
    private EditText mEditTextTimer;
    private EditText mEditTextDataLength;
    private EditText mEditTextSendTimes;

    /**
     * Cleared while a send path writes the data-length field, so the watcher on that field leaves
     * the typed message as it is.
     */
    private boolean canChangeMessageData = true;
    /**
     * Holds the normalised message last sent; the loop thread copies it once when it starts.
     */
    private StringBuilder messageData = new StringBuilder();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle
            savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_telrolin_testing, container, false);
        mRadioGroup = (RadioGroup)view.findViewById(R.id.radioGroup_TelrolinTesting);
        mButtonUUID = (Button)view.findViewById(R.id.button_testToUUID);
        mButtonTest = (Button)view.findViewById(R.id.button_testToTest);
        mButtonStart = (Button)view.findViewById(R.id.button_startSend);
        mButtonStop = (Button)view.findViewById(R.id.button_stopSend);
        mButtonSend = (Button)view.findViewById(R.id.button_Send);
        mButtonUUID.setOnClickListener(this);
        mButtonTest.setOnClickListener(this);
        mButtonStart.setOnClickListener(this);
        mButtonStop.setOnClickListener(this);
        mButtonSend.setOnClickListener(this);
        // Start and Stop stay hidden until loop mode is picked.
        mButtonStop.setVisibility(View.GONE);
        mButtonStart.setVisibility(View.GONE);
        mRadioGroup.setOnCheckedChangeListener(mOnCheckedChangeListener);
        mTextViewNotifyCount = (TextView)view.findViewById(R.id.textview_NotifyCount);
        mTextViewDataCotain = (TextView)view.findViewById(R.id.textview_DataContain);
        mTextViewDataCount = (TextView)view.findViewById(R.id.textview_DataCount);
        mTextViewUUIDInformation = (TextView)view.findViewById(R.id.textview_uuidInformation);
        mEditTextMessage = (EditText)view.findViewById(R.id.editText_MessageData);
        mEditTextTimer = (EditText)view.findViewById(R.id.editText_Timer);
        mEditTextDataLength = (EditText)view.findViewById(R.id.editText_dataLength);
        mEditTextSendTimes = (EditText) view.findViewById(R.id.editText_sendTimes);


        mEditTextDataLength.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (canChangeMessageData)
                {
                    int dataLength = s.length();

                    StringBuilder copyString = new StringBuilder();
                    // Empty input or "0" clears the message; any other value is taken as a length
                    // in bytes.
                    if ((!s.toString().equals("0")) &&  (dataLength > 0))
                    {
                        int x = Integer.valueOf(s.toString());
                        // Lengths above 20 are clamped. The setText call here re-enters this
                        // watcher with "20", which fills the message; this outer call then
                        // continues with x = 20 and sets the same text.
                        if (x > 20)
                        {
                            mEditTextDataLength.setText("20");
                            x = 20;
                        }
                        // Each whole ten bytes appends the full pattern, and the remainder appends
                        // the pattern's first 2 × (x % 10) digits. For 13, that is one pattern
                        // plus "112233": 26 digits, or 13 bytes. A remainder of 0 appends nothing.
                        for(int forCount = 0; forCount < x / 10; forCount++)
                        {
                            copyString.append(fillPattern);
                        }
                        switch (x % 10)
                        {

                            case 1:
                                copyString.append(fillPattern.substring(0,2));
                                break;
                            case 2:
                                copyString.append(fillPattern.substring(0,4));
                                break;
                            case 3:
                                copyString.append(fillPattern.substring(0,6));
                                break;
                            case 4:
                                copyString.append(fillPattern.substring(0,8));
                                break;
                            case 5:
                                copyString.append(fillPattern.substring(0,10));
                                break;
                            case 6:
                                copyString.append(fillPattern.substring(0,12));
                                break;
                            case 7:
                                copyString.append(fillPattern.substring(0,14));
                                break;
                            case 8:
                                copyString.append(fillPattern.substring(0,16));
                                break;
                            case 9:
                                copyString.append(fillPattern.substring(0,18));
                                break;
                        }
                        mEditTextMessage.setText(copyString.toString());
                    }
                    else
                    {
                        mEditTextMessage.setText("");
                    }
                }
            }
        });
        mEditTextMessage.addTextChangedListener(new HexTextWatch(mEditTextMessage));


        mEditTextMessage.setTransformationMethod(new UpperChar());
        // Length, timer and count take numeric input; Start sets these fields to TYPE_NULL during
        // a loop and Stop sets them back.
        mEditTextDataLength.setInputType(InputType.TYPE_CLASS_NUMBER);
        mEditTextTimer.setInputType(InputType.TYPE_CLASS_NUMBER);
        mEditTextSendTimes.setInputType(InputType.TYPE_CLASS_NUMBER);

        return view;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id)
        {
            case R.id.button_testToUUID:
                // Leaving for the UUID page is refused while a loop runs, because the loop thread
                // keeps calling into the activity.
                if (!loopThreadFlag) ((DeviceControlActivity) getActivity()).changeFragment(2);
                else Toast.makeText(getContext(), "Stop loop first", Toast.LENGTH_SHORT).show();
                break;
            case R.id.button_Send:
                // Send acts only in mode 1; echo mode disables the button and loop mode hides it.
                if (mode == 1) {
                    if (mEditTextMessage.getText().toString().length() > 0) {
                        messageData = new StringBuilder();

                        // An odd digit count gets a leading 0 so every byte has two digits: "ABC"
                        // becomes "0ABC" and is sent as 0x0A 0xBC. The padded text is written back
                        // to the field.
                        if (mEditTextMessage.getText().toString().length() % 2 == 1) {
                            messageData.append('0');
                            messageData.append(mEditTextMessage.getText().toString());
                            mEditTextMessage.setText(messageData.toString());
                        } else {
                            messageData.append(mEditTextMessage.getText().toString());
                        }

                        // Messages longer than 40 digits are cut to their first 40, the 20-byte
                        // limit.
                        if (messageData.length() > 40) {
                            String message = messageData.toString();
                            messageData = new StringBuilder();
                            messageData.append(message, 0, 40);
                            mEditTextMessage.setText(messageData.toString());
                        }

                        // With the guard off, the length field shows the byte count (40 digits
                        // shows 20) without the watcher rebuilding the message from the pattern.
                        canChangeMessageData = false;
                        mEditTextDataLength.setText(String.valueOf(messageData.length() / 2 + messageData.length() % 2));

                        ((DeviceControlActivity) getActivity()).getmBluetoothLeService().writeValue(hexStringToByteArray
                                (messageData.toString()));

                        canChangeMessageData = true;
                    }
                }
                break;

            case R.id.button_stopSend:
                {
                    // Stop unlocks the fields that Start locked and swaps the buttons back.
                    // Clearing the flag lets the loop thread exit after its current sleep and
                    // write.
                    mEditTextTimer.setInputType(InputType.TYPE_CLASS_NUMBER);
                    mEditTextDataLength.setInputType(InputType.TYPE_CLASS_NUMBER);
                    mEditTextSendTimes.setInputType(InputType.TYPE_CLASS_NUMBER);
                    mEditTextMessage.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
                    mButtonStop.setVisibility(View.GONE );
                    mButtonStart.setVisibility(View.VISIBLE);
                    loopThreadFlag = false;

                    ((DeviceControlActivity) getActivity()).getmBluetoothLeService().clearQueue();
                }
                break;

            case R.id.button_startSend:

                // Start acts only in loop mode and only when the message is not empty; otherwise
                // nothing changes.
                if (mode == 3)
                {
                    // The counters restart at 0 because setNotifyCount and setDataCount add to the
                    // shown values in loop mode.
                    mTextViewNotifyCount.setText("0");
                    mTextViewDataCount.setText("0");
                    mTextViewDataCotain.setText("");

                    // A count of 0, or none, makes the thread send until stopped. A positive count
                    // sends that many packets.
                    final long lSendTime = mEditTextSendTimes.length() == 0 ? 0 : Integer.valueOf(mEditTextSendTimes.getText().toString());
                    index = 0;

                    if (mEditTextMessage.getText().toString().length() > 0) {
                        messageData = new StringBuilder();

                        // Same padding and 40-digit cap as the single send, so the payload has an
                        // even length of at most 40 digits.
                        if (mEditTextMessage.getText().toString().length() % 2 == 1) {
                            messageData.append('0');
                            messageData.append(mEditTextMessage.getText().toString());
                            mEditTextMessage.setText(messageData.toString());
                        } else {
                            messageData.append(mEditTextMessage.getText().toString());
                        }

                        if (messageData.length() > 40) {
                            String message = messageData.toString();
                            messageData = new StringBuilder();
                            messageData.append(message, 0, 40);
                            mEditTextMessage.setText(messageData.toString());
                        }

                        canChangeMessageData = false;
                        mEditTextDataLength.setText(String.valueOf(messageData.length() / 2 + messageData.length() % 2));


                        // The fields are set to TYPE_NULL for as long as the loop runs; Stop
                        // restores their input types.
                        mEditTextMessage.setInputType(InputType.TYPE_NULL);
                        mEditTextTimer.setInputType(InputType.TYPE_NULL);
                        mEditTextDataLength.setInputType(InputType.TYPE_NULL);
                        mEditTextSendTimes.setInputType(InputType.TYPE_NULL);

                        // The send interval is at least 10 ms, since the value is passed to
                        // Thread.sleep; an empty field gets 10 too.
                        if (mEditTextTimer.length() == 0 || Integer.valueOf(mEditTextTimer.getText().toString()) < 10)
                        {
                            mEditTextTimer.setText("10");
                        }
                        canChangeMessageData = true;

                        final int sleepTimer = Integer.valueOf(mEditTextTimer.getText().toString());

                        mButtonStart.setVisibility(View.GONE);
                        mButtonStop.setVisibility(View.VISIBLE);

                        Thread loopThread = new Thread(new Runnable() {
                                                           @Override
                                                           public void run() {
                                                               // The payload is copied once, so changes to
                                                               // messageData after the start do not change what is
                                                               // sent.
                                                               String payload = messageData.toString();
                                                               long stopTime = lSendTime;
                                                               // a send count of 0 sends until stopped
                                                               if (stopTime == 0)
                                                               {
                                                                   while(loopThreadFlag)
                                                                   {
                                                                       Log.e(TAG, "log for timer");
                                                                       try {
                                                                           Thread.sleep(sleepTimer);
                                                                       } catch (InterruptedException e1) {
                                                                           e1.printStackTrace();
                                                                       }
                                                                       ((DeviceControlActivity) getActivity()).getmBluetoothLeService()
                                                                                                  .writeValue(hexStringToByteArray
                                                                                                                      (payload));
                                                                   }
                                                               }
                                                               else {
                                                                   // With a count, each pass sleeps and then writes
                                                                   // while stopTime is above 0. After the last write
                                                                   // the loop keeps running and posts a
                                                                   // CheckboxEvent(true) every interval until the flag
                                                                   // is cleared. A count of 3 at 10 ms writes near 10,
                                                                   // 20 and 30 ms, then posts from about 40 ms on.
                                                                   while (loopThreadFlag) {
                                                                       Log.e(TAG, "log for timer");
                                                                       try {
                                                                           Thread.sleep(sleepTimer);
                                                                       } catch (InterruptedException e1) {
                                                                           e1.printStackTrace();
                                                                       }
                                                                       if (stopTime != 0) {
                                                                           ((DeviceControlActivity) getActivity()).getmBluetoothLeService()
                                                                                                      .writeValue(hexStringToByteArray
                                                                                                                          (payload));
                                                                           stopTime--;
                                                                       }
                                                                       else
                                                                       {
                                                                           EventBus.getDefault().post(new
                                                                                   CheckboxEvent(true));
                                                                       }
                                                                   }
                                                               }
                                                           }

                                                       });
                        // Set before the thread starts, so a Stop that comes first is not undone.
                        loopThreadFlag = true;
                        loopThread.start();
                    }
                }
                break;
        }
    }

    /**
     * Turns each pair of hex digits into one byte, high digit first: "0ABC" gives {0x0A, 0xBC}.
     * The length must be even; the send paths ensure this by padding, while echo data is passed on
     * as received.
     */
    private byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * Leaving loop mode clicks Stop, which clears the flag and restores the fields' input, before
     * the Send button is shown again.
     */
    private RadioGroup.OnCheckedChangeListener mOnCheckedChangeListener = new RadioGroup
            .OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {

            switch (checkedId)
            {
                case R.id.radioBN_Single:
                    if (mode == 3) mButtonStop.callOnClick();
                    mButtonStop.callOnClick();
                    mButtonSend.setVisibility(View.VISIBLE);
                    mButtonStop.setVisibility(View.GONE);
                    mButtonStart.setVisibility(View.GONE);
                    mButtonSend.setEnabled(true);
                    mode = 1;
                    break;
                case R.id.radioBN_Echo:
                    if (mode == 3) mButtonStop.callOnClick();
                    mButtonSend.setVisibility(View.VISIBLE);
                    mButtonStop.setVisibility(View.GONE);
                    mButtonStart.setVisibility(View.GONE);
                    // Echo mode shows Send but disables it; data goes out only through
                    // setEchoDataString.
                    mButtonSend.setEnabled(false);
                    mode = 2;
                    break;
                case R.id.radioBN_Loop:
                    // Loop mode shows Start in place of Send; Stop appears only once a loop has
                    // started.
                    mButtonSend.setVisibility(View.GONE);
                    mButtonStart.setVisibility(View.VISIBLE);
                    mode = 3;
                    break;
            }

        }
    };


    public void setCharaterInformation()
    {
        // Shows the characteristic UUID that the service reports; isSetCharaterInformation tests
        // this label.
        mTextViewUUIDInformation.setText(((DeviceControlActivity) getActivity()).getmBluetoothLeService()
                                                                                .getCharacteristicUUID());
    }

    public boolean isSetCharaterInformation()
    {
        Log.e(TAG, String.valueOf(mTextViewUUIDInformation.getText().toString().length()));
        // True once any UUID text has been shown.
        return (mTextViewUUIDInformation.getText().toString().length() > 0);
    }

    public void setNotifyCount(String dataString)
    {
        // In loop mode the label is a running total: it is parsed and the byte count of dataString
        // (two digits per byte) is added, so "40" plus "0A0B" shows 42. Other modes show only the
        // size of the latest data.
        if (mode == 3)//loop
        {
            index++;
            long length = Integer.valueOf(mTextViewNotifyCount.getText().toString());
            length += (dataString.length() / 2);
            mTextViewNotifyCount.setText(String.valueOf(length));
        }
        else
        {
            long length = dataString.length() / 2;
            mTextViewNotifyCount.setText(String.valueOf(length));
        }

    }

    public void setDataCount(String dataString)
    {
        if (mode == 3)
        {
            index++;
            long length = Integer.valueOf(mTextViewDataCount.getText().toString());
            length += (dataString.length() / 2);

            // The index is right-aligned in six characters and followed by a space: index 7 gives
            // "     7 " ahead of the data.
            String s = String.format("%6d ", index);

            mTextViewDataCount.setText(String.valueOf(length));
            mTextViewDataCotain.setText(s + dataString);
        }
        else
        {
            long length = dataString.length() / 2;
            mTextViewDataCount.setText(String.valueOf(length));
            mTextViewDataCotain.setText(dataString);
        }
    }

    public void setLoopThreadStop()
    {
        // Stops only a loop that is running; pushStop clicks Stop in any state.
        if ((mode == 3) && loopThreadFlag) mButtonStop.callOnClick();
    }

    public void pushStop()
    {
        mButtonStop.callOnClick();
    }

    public void setEchoDataString(String dataString)
    {
        // Echo mode writes the received hex straight back to the device; in other modes the data
        // is ignored here.
        if (mode == 2)
        {
            ((DeviceControlActivity) getActivity()).getmBluetoothLeService().writeValue(hexStringToByteArray
                    (dataString));
        }
    }

    /**
     * Set when a loop starts and cleared by the stop button. It is the only signal that ends the
     * loop.
     */
    private volatile boolean loopThreadFlag = false;
}
