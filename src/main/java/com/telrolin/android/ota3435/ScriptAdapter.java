/*
 * Feeds a ListView with script files, each shown as a checkbox labelled with the file name.
 * mFileList orders the names, and mScriptList maps each name to its FileInfo. Checked state lives
 * in a static map keyed by position, reached through selection() so that a subclass can supply its
 * own map. getCheckedFileName scans that map to report the first checked file.
 */
package com.telrolin.android.ota3435;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import java.util.ArrayList;
import java.util.HashMap;

public class ScriptAdapter extends BaseAdapter {
    private final String TAG = ScriptAdapter.class.getSimpleName();

    private Context mContext;
    private HashMap<String, FileInfo> mScriptList = null;
    private ArrayList<String> mFileList = null;
    private LayoutInflater mInflater;
    /**
     * Static and shared by all instances. Each constructor or init call replaces it with an
     * all-false map covering every position.
     */
    public static HashMap<Integer,Boolean> isSelected;


    public ScriptAdapter(Context context, HashMap<String, FileInfo> scriptList, int resource, ArrayList<String> fileList) {
        this.mContext = context;
        this.mScriptList = scriptList;
        this.mFileList = fileList;
        this.mInflater = LayoutInflater.from(context);
        init();
    }

    public void init(){
        isSelected = new HashMap<Integer, Boolean>();

        for(int i = 0; i < mScriptList.size(); i++){
            isSelected.put(i,false);
        }
    }

    @Override
    public int getCount() {
        return mScriptList.size();
    }

    @Override
    public Object getItem(int position) {
        return mScriptList.get(mFileList.get(position));
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CheckBox cb = null;
        if(convertView == null){
            convertView = mInflater.inflate(R.layout.listitem_script,null);
            cb = (CheckBox) convertView.findViewById(R.id.script_item);
            // A single untagged-by-id tag is enough here, because the checkbox is the only view
            // the row needs.
            convertView.setTag(cb);

        }else {
            cb = (CheckBox)convertView.getTag();
        }
        Log.i(TAG, mFileList.get(position));
        cb.setText(mScriptList.get(mFileList.get(position)).getFileName());
        // Unboxes the selection entry for this position. init provides one for 0 to size-1.
        cb.setChecked(selection().get(position));
        return convertView;
    }

    /**
     * Scans positions in ascending order and returns the name of the first checked one. For
     * example, with positions 1 and 3 checked it returns mFileList.get(1). It returns null when
     * nothing is checked, and it does not enforce a single choice.
     */
    public String getCheckedFileName(){
        for(int i = 0; i < mScriptList.size(); i++){
            if(selection().get(i)){
                return mFileList.get(i);
            }
        }
        return null;
    }

    /**
     * The selection map that getView and getCheckedFileName read; a subclass with a static map of
     * its own returns that one.
     */
    protected HashMap<Integer,Boolean> selection(){
        return isSelected;
    }

}
