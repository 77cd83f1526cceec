package com.telrolin.android.ota3435;

/**
 * Which switches a characteristic row offers, from the characteristic's properties.
 */
public class UUIDCheckList {
    private boolean mWriteFlag = false;
    private boolean mNotifyFlag = false;
    private boolean mIndicateFlag = false;

    public void setWriteFlag(boolean flag) {
        mWriteFlag = flag;
    }

    public void setNotifyFlag(boolean flag) {
        mNotifyFlag = flag;
    }

    public void setIndicateFlag(boolean flag) {
        mIndicateFlag = flag;
    }
}
