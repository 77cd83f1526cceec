/*
 * Lists the files in the report folder, opens a file as plain text on tap, and offers a delete
 * mode in which rows are ticked and then removed on confirm. onCreateView binds the views.
 * onActivityCreated scans the folder, builds a ReportAdapter and installs the item listener. The
 * delete button enters delete mode and disables navigation. The confirm button deletes the
 * collected paths, rescans, rebuilds the adapter and leaves delete mode. The navigation buttons
 * ask DeviceControlActivity to show fragments 0, 1 and 2.
 */
package com.telrolin.android.ota3435;

import android.content.Intent;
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
import android.widget.ImageButton;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class ReportFragment extends Fragment implements View.OnClickListener {
    private final String TAG = "ReportFragment";

    private HashMap<String, FileInfo> mReportList = null;
    private ArrayList<String> mFileList;
    /**
     * Full paths of the files ticked in delete mode. It is emptied after a confirm that deletes
     * files.
     */
    private ArrayList<String> mNeedDeleteFile = new ArrayList<>();
    private ReportAdapter mReportAdapter;

    private ListView mReportListView;
    private ImageButton mButtonConfirm;
    private ImageButton mButtonDelete;
    private Button mButtonToQuery;
    private Button mButtonToScript;
    private Button mButtonToUUID;

    private boolean isDeleteMode = false;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        Log.d(TAG,"Report Fragment onCreateView");
        View view = inflater.inflate(R.layout.fragment_reoprt, container, false);

        mButtonToQuery = (Button) view.findViewById(R.id.button_reportToQuery);
        mButtonToScript = (Button) view.findViewById(R.id.button_reportToScrpit);
        mButtonToUUID = (Button) view.findViewById(R.id.button_reportTouuid);
        mButtonDelete = (ImageButton) view.findViewById(R.id.button_Delete);
        mButtonConfirm = (ImageButton) view.findViewById(R.id.button_Confirm);
        mReportListView = (ListView) view.findViewById(R.id.list_report);


        mButtonToQuery.setOnClickListener(this);
        mButtonToScript.setOnClickListener(this);
        mButtonToUUID.setOnClickListener(this);
        mButtonConfirm.setOnClickListener(this);
        mButtonDelete.setOnClickListener(this);
        mButtonConfirm.setOnClickListener(this);

        // The confirm button stays hidden until delete mode swaps it in for the delete button.
        mButtonConfirm.setVisibility(View.GONE);

        return view;
    }

    /**
     * Rescans the folder and installs a new adapter. Building the adapter resets the static
     * ReportAdapter.isSelected to all false, so earlier ticks are dropped. It needs
     * mReportListView, so onCreateView must have run first.
     */
    public void syncFileData(){
        prepareData();
        mReportAdapter = new ReportAdapter(getContext(),mReportList,mFileList);
        mReportListView.setAdapter(mReportAdapter);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        syncFileData();

        mReportListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // In delete mode, a tap toggles the row's checkbox through its cached tag. The new
                // state is mirrored into isSelected so that a recycled row redraws correctly, and
                // the file's path is added to or dropped from the pending list.
                if(isDeleteMode){
                    mReportAdapter.notifyDataSetChanged();
                    CheckBox cb = (CheckBox) view.getTag(R.id.report_item);
                    cb.toggle();
                    ReportAdapter.isSelected.put(position, cb.isChecked());
                    if(cb.isChecked()){
                        mNeedDeleteFile.add( ((FileInfo)mReportAdapter.getItem(position)).getPath());
                    } else {
                        // ArrayList.remove(Object) drops one equal path, so a tick followed by an
                        // untick leaves the list as it was.
                        mNeedDeleteFile.remove( ((FileInfo)mReportAdapter.getItem(position)).getPath());
                    }

                } else {

                    // Outside delete mode, selections are reset and the tapped file is handed to
                    // any activity that views text/plain content at its file Uri.
                    mReportAdapter.init();
                    mReportAdapter.notifyDataSetChanged();
                    String filePath = ((FileInfo)mReportAdapter.getItem(position)).getPath();
                    //显示文件
                    Intent intent = new Intent();
                    intent.setAction(android.content.Intent.ACTION_VIEW);
                    File file = new File(filePath);
                    Uri uri = Uri.fromFile(file);
                    intent.setDataAndType(uri, "text/plain");
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Builds a new map and list on each call. The map key and the list entry are the file name,
     * and the FileInfo path is file.toString(). Because the map is keyed by the same name,
     * position i in mFileList always finds its entry in the map.
     */
    private void prepareData(){
        mReportList = new HashMap<String, FileInfo>();
        File folderFile = new File(FileUnit.getReportFilePath());
        mFileList = new ArrayList<>();
        int fileNum = folderFile.listFiles().length;
        for(int i = 0; i < fileNum; i++){
            File file = folderFile.listFiles()[i];
            Log.e(TAG,file.getName());
            FileInfo info = new FileInfo(file.toString(),file.getName());
            mFileList.add(info.getFileName());
            mReportList.put(file.getName(),info);
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.button_Confirm: {

                // Files are deleted, the folder rescanned and the adapter rebuilt only when
                // something was ticked. With nothing ticked, confirm just leaves delete mode.
                if(mNeedDeleteFile.size() > 0){
                    for(String s : mNeedDeleteFile){
                        File f = new File(s);
                        f.delete();
                    }
                    mNeedDeleteFile.clear();
                    prepareData();
                    mReportAdapter = new ReportAdapter(getContext(),mReportList,mFileList);
                    mReportAdapter.notifyDataSetInvalidated();
                    mReportListView.setAdapter(mReportAdapter);
                }

                // Leaving delete mode restores the delete button and navigation, and
                // invalidateViews redraws the rows with their checkboxes hidden.
                isDeleteMode = false;
                mReportAdapter.setMode(isDeleteMode);
                mButtonConfirm.setVisibility(View.GONE);
                mButtonDelete.setVisibility(View.VISIBLE);
                mButtonToScript.setEnabled(true);
                mButtonToQuery.setEnabled(true);
                mButtonToUUID.setEnabled(true);

                mReportListView.invalidateViews();

                break;
            }
            case  R.id.button_Delete:{
                // Entering delete mode disables every navigation button, so the screen cannot be
                // switched while files are ticked. invalidateViews then shows the checkboxes.
                isDeleteMode = true;
                mReportAdapter.setMode(isDeleteMode);
                mButtonDelete.setVisibility(View.GONE);
                mButtonConfirm.setVisibility(View.VISIBLE);
                mButtonToScript.setEnabled(false);
                mButtonToQuery.setEnabled(false);
                mButtonToUUID.setEnabled(false);
                mReportListView.invalidateViews();
                break;
            }
            // The indices match QueryFragment, which uses 1, 2 and 3 for script, UUID and report,
            // with 0 here for the query screen.
            case R.id.button_reportToQuery:{
                ((DeviceControlActivity)getActivity()).changeFragment(0);
                break;
            }
            case  R.id.button_reportToScrpit:{
                ((DeviceControlActivity)getActivity()).changeFragment(1);
                break;
            }
            case R.id.button_reportTouuid:{
                ((DeviceControlActivity)getActivity()).changeFragment(2);
                break;
            }
            default:break;
        }
    }
}
