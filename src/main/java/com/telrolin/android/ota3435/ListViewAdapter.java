/*
 * Binds a list of node maps to rows that each show a node name, a status icon and four buttons.
 * The buttons send light and group commands for that row's node through BluetoothLeService.
 * getView reuses row views through a holder kept in each view's tag, and rebinds listeners that
 * capture the row's name. Node status lives in a name-to-integer map: AddNewNode replaces it,
 * ResetNodeStatus empties it, and ChangeICONStatus updates one node and then asks the list to
 * redraw. getView reads that map to pick each row's icon.
 */
package com.telrolin.android.ota3435;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class ListViewAdapter extends BaseAdapter{

    private final String TAG = "ListViewAdapter";
    /**
     * Held by reference, not copied, so rows follow changes the caller makes to this list once
     * notifyDataSetChanged runs.
     */
    private ArrayList<HashMap<String,Object>> mNeighborlist;
    private Context mContext;
    /**
     * Only the first entry of keyString and of valueViewID is read: the map key of the node name
     * and the view id of the text field that shows it.
     */
    private String [] keyString;
    private int [] valueViewID;
    /**
     * Shared by all getView calls and only holds the holder of the row being bound at that moment;
     * click listeners never read it later.
     */
    private ItemView mItemView;
    private LayoutInflater mInflater;
    private BluetoothLeService mBluetoothLeService;
    /**
     * Maps a node name to its last reported status; getView treats 1 as lit.
     */
    private HashMap<String,Integer> mNodeStatus = new HashMap<String, Integer>();

    public  ListViewAdapter(Context c, ArrayList<HashMap<String,Object>> appList,String[] from,int[] to,BluetoothLeService bluetoothLeService){
        mNeighborlist = appList;
        mContext = c;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        keyString = new String[from.length];
        valueViewID = new int[to.length];
        // The key and id arrays are copied, so later edits to the caller's arrays do not change
        // the binding.
        System.arraycopy(from,0,keyString,0,from.length);
        System.arraycopy(to,0,valueViewID,0,to.length);
        mBluetoothLeService = bluetoothLeService;
    }

    @Override
    public int getCount() {
        return mNeighborlist.size();
    }

    @Override
    public Object getItem(int position) {
        return mNeighborlist.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id stays tied to a row only while the list order
        // is unchanged.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled row already carries its holder in the tag, so child views are looked up only
        // when a row is first inflated.
        if(convertView != null ){
            mItemView = (ItemView) convertView.getTag();
        }else{
            convertView = mInflater.inflate(R.layout.listviewcustom, null);
            mItemView = new ItemView();
            mItemView.lightOn = (ImageButton) convertView.findViewById(R.id.light_on);
            mItemView.lightOff = (ImageButton) convertView.findViewById(R.id.light_off);
            mItemView.groupIDList = (Button) convertView.findViewById(R.id.group_id_list);
            mItemView.groupModify = (Button) convertView.findViewById(R.id.add_group);
            mItemView.nodeName = (TextView) convertView.findViewById(valueViewID[0]);
            mItemView.mImageView = (ImageView) convertView.findViewById(R.id.NodeStatus);
            convertView.setTag(mItemView);
        }
        HashMap<String,Object> appInfo = mNeighborlist.get(position);
        if(appInfo != null){
            String name = (String)appInfo.get(keyString[0]);
            mItemView.nodeName.setText(name);
            // Listeners are replaced on every bind, because a recycled row would otherwise keep
            // the listeners of the node it showed before; each one captures this row's name.
            mItemView.lightOn.setOnClickListener(new LightOnClick(name,position));
            mItemView.lightOff.setOnClickListener(new LightOffClick(name,position));
            mItemView.groupIDList.setOnClickListener(new GroupIDList(name,position));
            mItemView.groupModify.setOnClickListener(new GroupModify(name,position));
            // Status 1 shows the lit icon and any other value, or none, the off icon. With no
            // statuses recorded, every row shows off.
            if (mNodeStatus.size() > 0)
            {
                if (Integer.valueOf(1).equals(mNodeStatus.get(name))) mItemView.mImageView.setImageResource(R
                        .drawable.ic_highlight_black_24dp);
                else mItemView.mImageView.setImageResource(R
                        .drawable.ic_highlight_off_black_24dp);
            }
            else
            {
                mItemView.mImageView.setImageResource(R
                        .drawable.ic_highlight_off_black_24dp);
            }
        }
        return convertView;
    }

    private class ItemView{
        ImageView mImageView;
        ImageButton lightOn;
        ImageButton lightOff;
        Button groupIDList;
        Button groupModify;
        TextView nodeName;
    }

/// 修改群组的按钮监听
    private class GroupModify implements View.OnClickListener {
        private PopupWindow mPopupWindow;
        private String mName;
        private int mPosition;
        private EditText mEditText;
        public GroupModify(String name,int position){
            mName=name;
            mPosition = position;
        }
        @Override
        public void onClick(View view) {
            // A fresh popup and EditText are built on each click, so the add and remove handlers
            // below read only the text of this popup.
            View popView = mInflater.inflate(R.layout.popup, null);
            mPopupWindow = new PopupWindow(popView, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            Button mButtonAdd = (Button) popView.findViewById(R.id.button_add);
            Button mButtonRemove =  (Button) popView.findViewById(R.id.button_remove);

            mEditText = (EditText) popView.findViewById(R.id.editText);
            // 输入完G ID之后点击添加

            mButtonAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The group id must be exactly four characters, read as two hex bytes: "1F0A"
                    // gives 0x1F and 0x0A. Any other length sends nothing and just closes the
                    // popup.
                    if (mEditText.length() == 4)
                    {
                        byte[] outPut = new byte[7];
                        outPut[0] = 5;
                        // The node bytes come from name characters 0–1 and 3–4, skipping the
                        // character between them: a name "0A-3F" gives 0x0A and 0x3F.
                        outPut[1] = (byte)Integer.parseInt(mName.substring(0,2),16);
                        outPut[2] = (byte)Integer.parseInt(mName.substring(3,5),16);
                        outPut[3] = 3;
                        // Byte 4 is 1 here and 0 in the remove handler; the other six bytes are
                        // built the same way in both handlers.
                        outPut[4] = 1;
                        outPut[5] = (byte)Integer.parseInt(mEditText.getText().subSequence(0,2).toString(),16);
                        outPut[6] = (byte)Integer.parseInt(mEditText.getText().subSequence(2,4).toString(),16);
                        mBluetoothLeService.RemoveAddGroup(outPut);
                    }
                    mPopupWindow.dismiss();
                }
            });
            // 删除群组宣告
            mButtonRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mEditText.length() == 4)
                    {
                        byte[] outPut = new byte[7];
                        outPut[0] = 5;
                        outPut[1] = (byte)Integer.parseInt(mName.substring(0,2),16);
                        outPut[2] = (byte)Integer.parseInt(mName.substring(3,5),16);
                        outPut[3] = 3;
                        outPut[4] = 0;
                        outPut[5] = (byte)Integer.parseInt(mEditText.getText().subSequence(0,2).toString(),16);
                        outPut[6] = (byte)Integer.parseInt(mEditText.getText().subSequence(2,4).toString(),16);
                        mBluetoothLeService.RemoveAddGroup(outPut);

                    }
                    mPopupWindow.dismiss();
                }
            });
            // The popup opens 150 px left of and 400 px above the tapped button's drop-down spot.
            // Focusable is set after showing, and update() applies it to the shown window so the
            // EditText can take keyboard input.
            mPopupWindow.showAsDropDown(view, -150, -400);
            mPopupWindow.setFocusable(true);
            mPopupWindow.update();
        }
    }
// 查询群组的按钮监听

    private class GroupIDList implements View.OnClickListener {
        private String mName;
        private int mPosition;
        public GroupIDList(String name,int position){
            mName=name;
            mPosition = position;

        }
        @Override
        public void onClick(View v) {
            mBluetoothLeService.queryGroupList(mName);

        }
    }

    // 开灯按钮监听
    private class LightOnClick implements View.OnClickListener {
        private String mName;
        private int mPosition;
        public LightOnClick(String name, int position) {
            mName=name;
            mPosition = position;

        }
        @Override
        public void onClick(View v) {
            // Passes 0 for this node, while LightOffClick passes 1 for the same node.
            mBluetoothLeService.oneNodeLightOnOff(mName,0);
            Log.d(TAG,mName + " light on");

        }
    }

    // 关灯按钮监听
    private class LightOffClick implements View.OnClickListener {
        private String mName;
        private int mPosition;
        public LightOffClick(String name,int position){
            mName=name;
            mPosition = position;

        }
        @Override
        public void onClick(View v) {
            mBluetoothLeService.oneNodeLightOnOff(mName,1);
            Log.d(TAG,mName + " light on");

        }
    }

    public void AddNewNode(HashMap<String, Integer> hashMap)
    {
        // The incoming map is cloned, a shallow copy, so later changes the caller makes to it do
        // not reach the rows. No redraw is requested here, so the new statuses show on the next
        // getView.
        mNodeStatus = (HashMap<String, Integer>) hashMap.clone();
    }

    public void ResetNodeStatus()
    {
        // Emptying the map makes every row show the off icon the next time rows are bound.
        mNodeStatus = new HashMap<String, Integer>();
    }

    public void ChangeICONStatus(String data, int result)
    {
        // Compares the first five characters of data with each row's name; the first match records
        // result for that name and ends the search. With data "0A-3F01" and result 1, the row
        // named "0A-3F" gets the lit icon. With no match nothing is stored, but the list still
        // redraws.
        for(int forCount = 0; forCount<mNeighborlist.size();forCount++) {
            HashMap<String,Object> appInfo = mNeighborlist.get(forCount);
            if (appInfo != null) {
                String name = (String) appInfo.get(keyString[0]);
                Log.e("ListViewAdapter",name + " " + data.substring(0,5));
                if (data.substring(0,5).equals(name))
                {
                    mNodeStatus.put(name, result);
                    break;
                }
            }
        }
        notifyDataSetChanged();
    }
}
