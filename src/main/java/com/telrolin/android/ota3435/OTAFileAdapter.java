package com.telrolin.android.ota3435;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists the OTA images as checkboxes, like ScriptAdapter, but with a static isSelected of its
 * own, so a pick on the OTA screen never selects a row on the script screen.
 */
public class OTAFileAdapter extends ScriptAdapter {
    public static HashMap<Integer,Boolean> isSelected;

    public OTAFileAdapter(Context context, HashMap<String, FileInfo> fileList, int resource, ArrayList<String> fileNames) {
        super(context, fileList, resource, fileNames);
    }

    @Override
    public void init(){
        isSelected = new HashMap<Integer, Boolean>();

        for(int i = 0; i < getCount(); i++){
            isSelected.put(i,false);
        }
    }

    @Override
    protected HashMap<Integer,Boolean> selection(){
        return isSelected;
    }
}
