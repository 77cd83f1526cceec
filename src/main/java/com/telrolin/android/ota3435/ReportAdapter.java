/*
 * Feeds a ListView with report files. mFileList gives the row order as names, and mReportList maps
 * each name to its FileInfo. Each row shows the file name and a checkbox. The checkbox state comes
 * from the static isSelected map, keyed by position, and the box is visible only in delete mode.
 * ReportFragment writes ticks into isSelected and switches the mode through setMode.
 */
package com.telrolin.android.ota3435;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class ReportAdapter extends BaseAdapter {

    private final String TAG = ReportAdapter.class.getSimpleName();
    private Context mContext;
    private HashMap<String, FileInfo> mReportList = null;
    private ArrayList<String> mFileList = null;
    private LayoutInflater mInflater;
    /**
     * Static, so it is shared by every instance. Each constructor or init call replaces it with an
     * all-false map, and ReportFragment writes into it directly on item clicks.
     */
    public static HashMap<Integer,Boolean> isSelected;

    private boolean isDeleteMode = false;

    public ReportAdapter(Context context, HashMap<String, FileInfo> reportList, ArrayList<String> fileList) {
        this.mContext = context;
        this.mReportList = reportList;
        this.mFileList = fileList;
        this.mInflater = LayoutInflater.from(context);
        init();
    }

    public void init(){
        isSelected = new HashMap<Integer, Boolean>();

        // Fills positions 0 to size-1. getView unboxes the entry for its position, so every row
        // needs one.
        for(int i = 0; i < mReportList.size(); i++){
            isSelected.put(i,false);
        }
    }

    @Override
    public int getCount() {
        // The count comes from the map, which matches mFileList because ReportFragment keys the
        // map by file name and names within one folder are distinct.
        return mReportList.size();
    }

    @Override
    public Object getItem(int position) {
        return mReportList.get(mFileList.get(position));
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CheckBox cb = null;
        TextView name = null;

        // Both child views are cached on the row under their own ids. ReportFragment's item click
        // reads the checkbox back through the R.id.report_item tag.
        if(convertView == null){
            convertView = mInflater.inflate(R.layout.listitem_report,null);
            cb = (CheckBox) convertView.findViewById(R.id.report_item);
            name = (TextView) convertView.findViewById(R.id.report_name);
            convertView.setTag(R.id.report_item,cb);
            convertView.setTag(R.id.report_name,name);

        }else {
            cb = (CheckBox)convertView.getTag(R.id.report_item);
            name = (TextView) convertView.getTag(R.id.report_name);
        }

        name.setText(mReportList.get(mFileList.get(position)).getFileName());
        cb.setChecked(isSelected.get(position));

        // INVISIBLE, unlike GONE, keeps the checkbox's space, so rows keep the same layout in both
        // modes.
        if(isDeleteMode){
            cb.setVisibility(View.VISIBLE);
        } else {
            cb.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    /**
     * Only stores the flag. Rows change on their next getView, so the caller must invalidate the
     * list views afterward, as ReportFragment does.
     */
    public void setMode(boolean deleteMode){
        this.isDeleteMode = deleteMode;
    }

}
