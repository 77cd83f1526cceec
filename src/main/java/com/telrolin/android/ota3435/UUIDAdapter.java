/*
 * Feeds an ExpandableListView with GATT services as two-line group rows and their characteristics
 * as child rows, each holding a name, UUID, capability text and three check boxes. Group and child
 * text come from the NAME, UUID and TYPE maps, and each box's state comes from the write, notify
 * and indicate arrays indexed [group][child]. Toggling a box posts a CheckboxEvent to the default
 * EventBus with type 1, 2 or 3 for write, notify or indicate. The adapter never writes the arrays,
 * so each redraw resets the boxes to whatever the arrays hold.
 */
package com.telrolin.android.ota3435;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

public class UUIDAdapter extends BaseExpandableListAdapter {
    private static final String TAG = UUIDAdapter.class.getSimpleName();

    private static final String LIST_NAME = "NAME";
    private static final String LIST_UUID = "UUID";
    private static final String LIST_ABLITY = "TYPE";
    private ArrayList<HashMap<String, String>> mListParentData =
            new ArrayList<HashMap<String, String>>();
    private ArrayList<ArrayList<HashMap<String, String>>> mListChildData =
            new ArrayList<ArrayList<HashMap<String, String>>>();
    ArrayList<UUIDCheckList> mCheckLists = new ArrayList<UUIDCheckList>();
    private Context mContext;

    private boolean[][] WriteArray;
    private boolean[][] NotifyArray;
    private boolean[][] IndicateArray;


    /**
     * Keeps the given lists and arrays by reference, without copying, so changes made by the
     * caller show on the next redraw. The arrays must have at least as many rows and columns as
     * the group and child lists.
     */
    public UUIDAdapter(Context context,
                       ArrayList<HashMap<String, String>> list_ParentUUID,
                       ArrayList<ArrayList<HashMap<String, String>>> list_childUUID,
                       boolean[][] writeList,
                       boolean[][] notifyList,
                       boolean[][] indicateList,
                       ArrayList<UUIDCheckList> checkLists) {

        this.mContext = context;
        this.mListParentData = list_ParentUUID;
        this.mListChildData = list_childUUID;
        this.WriteArray = writeList;
        this.NotifyArray = notifyList;
        this.IndicateArray = indicateList;
        this.mCheckLists = checkLists;
    }

    @Override
    public int getGroupCount() {
        // A null group list shows as an empty list, but the child methods assume it is set.
        return mListParentData != null ? mListParentData.size() : 0;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // indexOf returns the first group equal to this one, so when all group maps differ this is
        // just groupPosition; with two equal group maps, both use the first one's children.
        return mListChildData.get(mListParentData.indexOf(mListParentData.get(groupPosition))).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mListParentData.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mListChildData.get(mListParentData.indexOf(mListParentData.get(groupPosition))).get(childPosition);
    }

    /**
     * Ids are plain positions and hasStableIds is false, so the list does not rely on ids
     * surviving data changes.
     */
    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A freshly inflated row gets a holder stored as its tag, so recycled rows skip the
            // view lookups.
            convertView = LayoutInflater.from(mContext).inflate(android.R.layout.simple_expandable_list_item_2, null);
            GroupViewHolder vh = new GroupViewHolder(convertView);
            convertView.setTag(vh);
        }
        GroupViewHolder vh = (GroupViewHolder) convertView.getTag();
        vh.list_name.setText((CharSequence) ((HashMap) getGroup(groupPosition)).get(LIST_NAME));
        vh.list_uuid.setText((CharSequence) ((HashMap) getGroup(groupPosition)).get(LIST_UUID));
        return convertView;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.listitem_uuid, null);
            ChildViewHolder vh = new ChildViewHolder(convertView);
            convertView.setTag(vh);
        }
        ChildViewHolder vh = (ChildViewHolder) convertView.getTag();
        vh.list_name.setText((CharSequence) ((HashMap) getChild(groupPosition, childPosition)).get(LIST_NAME));
        vh.list_uuid.setText((CharSequence) ((HashMap) getChild(groupPosition, childPosition)).get(LIST_UUID));
        vh.list_ablity.setText((CharSequence) ((HashMap) getChild(groupPosition, childPosition)).get(LIST_ABLITY));
        // The old row's listeners go first, so setting the boxes posts no event for that row.
        vh.uuidCheckbox.setOnCheckedChangeListener(null);
        vh.notifyCheckbox.setOnCheckedChangeListener(null);
        vh.indicateCheckbox.setOnCheckedChangeListener(null);
        // Boxes are set from the arrays on every bind, so a recycled row never keeps another row's
        // state.
        vh.uuidCheckbox.setChecked(WriteArray[groupPosition][childPosition]);
        vh.notifyCheckbox.setChecked(NotifyArray[groupPosition][childPosition]);
        vh.indicateCheckbox.setChecked(IndicateArray[groupPosition][childPosition]);

        // Each listener captures this bind's positions and a fixed type code: 1 here for write,
        // and 2 and 3 below for notify and indicate.
        vh.uuidCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                Log.e(TAG,String.valueOf(groupPosition)+" "+ String.valueOf(childPosition) + " 1 " + String.valueOf(isChecked));
                EventBus.getDefault().post(new CheckboxEvent(groupPosition,childPosition,1,isChecked));
            }
        });
        vh.notifyCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                Log.e(TAG,String.valueOf(groupPosition)+" "+String.valueOf(childPosition) + " 2 " + String.valueOf(isChecked));
                EventBus.getDefault().post(new CheckboxEvent(groupPosition,childPosition,2,isChecked));

            }
        });
        vh.indicateCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                Log.e(TAG,String.valueOf(groupPosition)+" "+String.valueOf(childPosition) + " 3 " + String.valueOf(isChecked));

                EventBus.getDefault().post(new CheckboxEvent(groupPosition,childPosition,3,isChecked));
            }
        });
        return convertView;
    }

    /**
     * Returning true keeps child rows enabled, so child clicks reach the list's
     * OnChildClickListener.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Views of one characteristic row, looked up once per inflation; checkBox1 to checkBox3 are
     * the write, notify and indicate boxes in that order.
     */
    static class ChildViewHolder {
        TextView list_name;  //Name
        TextView list_uuid;  //UUID
        TextView list_ablity;    //Ablity: Notify,Indicate Write
        CheckBox uuidCheckbox;  //the Write flag about this UUID
        CheckBox notifyCheckbox;  //the Notify flag about this UUID
        CheckBox indicateCheckbox;
        public ChildViewHolder(View v) {
            list_name = (TextView) v.findViewById(R.id.service_name);
            list_uuid = (TextView) v.findViewById(R.id.uuid_list);
            list_ablity = (TextView) v.findViewById(R.id.ablity_name);
            uuidCheckbox = (CheckBox) v.findViewById(R.id.checkBox1);
            notifyCheckbox = (CheckBox) v.findViewById(R.id.checkBox2);
            indicateCheckbox = (CheckBox) v.findViewById(R.id.checkBox3);
        }
    }
    /**
     * Holds the two text views of the platform two-line layout used for service rows: name in
     * text1, UUID in text2.
     */
    static class GroupViewHolder {
        TextView list_name;
        TextView list_uuid;

        public GroupViewHolder(View v) {
            list_name = (TextView) v.findViewById(android.R.id.text1);
            list_uuid = (TextView) v.findViewById(android.R.id.text2);
        }
    }
}
