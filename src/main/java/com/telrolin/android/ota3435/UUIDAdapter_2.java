/*
 * Shows GATT services and their characteristics in a two-level expandable list. Each group row
 * shows a name and UUID from one parent map, and each child row shows name, UUID and type strings
 * from its child map, plus notify and indicate checkboxes. The constructor assigns the caller's
 * lists directly, so the caller and the adapter share them. Checkbox clicks do not modify those
 * lists here. They post a CheckboxEvent on the default EventBus, and every rebind resets each box
 * from the shared boolean lists.
 */
package com.telrolin.android.ota3435;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Adapter for an expandable list whose groups and children are string maps looked up by the NAME,
 * UUID and TYPE keys.
 */
public class UUIDAdapter_2 extends BaseExpandableListAdapter {
    private static final String TAG = UUIDAdapter_2.class.getSimpleName();

    private Context mContext;
    private static final String LIST_NAME = "NAME";
    private static final String LIST_UUID = "UUID";
    private static final String LIST_ABLITY="TYPE";
    /**
     * One map per group; its index must line up with the outer index of the child and boolean
     * lists.
     */
    private ArrayList<HashMap<String, String>> mListParentData = new ArrayList<>();
    private ArrayList<ArrayList<HashMap<String, String>>> mListChildData = new ArrayList<>();
    /**
     * Indexed as [groupPosition][childPosition], so every inner list must be at least as long as
     * the matching child list or binding throws.
     */
    private List<List<Boolean>> WriteArray,NotifyArray,IndicateArray;

    ArrayList<UUIDCheckList> mCheckLists = new ArrayList<>();


    public UUIDAdapter_2(Context context, ArrayList<HashMap<String, String>> gattServiceData,
                         ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData
                            , List<List<Boolean>> ArrayForWrite       //将boolean值组织成数组便于处理
                            , List<List<Boolean>> mNotify           //notify
                            , List<List<Boolean>> indicate //indicate
                            ,ArrayList<UUIDCheckList> arrayList


    ) {
        // References are stored, not copied, so later edits by the caller show up on the next
        // refresh.
        mContext = context;
        mListParentData = gattServiceData;
        mListChildData = gattCharacteristicData;
        WriteArray=ArrayForWrite;
        NotifyArray=mNotify;
        IndicateArray=indicate;
        mCheckLists=arrayList;
    }


    @Override
    public int getGroupCount() {
        // A null parent list reports zero groups instead of throwing.
        return mListParentData != null ? mListParentData.size() : 0;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Finds the child list through the index of the group's map; for a list of distinct maps
        // this is the same as groupPosition.
        return mListChildData.get(mListParentData.indexOf(mListParentData
                .get(groupPosition))).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mListParentData.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mListChildData.get(mListParentData.indexOf(mListParentData.get(groupPosition))).
                get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Only the child position is returned, so ids repeat across groups; hasStableIds returning
        // false keeps the list from relying on them.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent) {
        // Views are inflated and given a holder only the first time; recycled views reuse the
        // holder stored in their tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(android.R.layout.
                    simple_expandable_list_item_2, null);
            GroupViewHolder holder = new GroupViewHolder(convertView);
            convertView.setTag(holder);
        }

        GroupViewHolder holder = (GroupViewHolder) convertView.getTag();
        // The group map is fetched once per field; a missing key yields null, which sets empty
        // text.
        holder.list_name.setText(((HashMap<String, String>) getGroup(groupPosition))
                .get(LIST_NAME));
        holder.list_uuid.setText(((HashMap<String, String>) getGroup(groupPosition))
                .get(LIST_UUID));
        return convertView;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated without a parent, so the layout's root size attributes are not applied from
            // a container.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.listitem_uuid, null);
            ChildViewHolder holder = new ChildViewHolder(convertView);
            convertView.setTag(holder);

        }


        final ChildViewHolder holder = (ChildViewHolder) convertView.getTag();
        holder.list_name.setText(((HashMap<String, String>) getChild(groupPosition
                , childPosition)).get(LIST_NAME));
        holder.list_uuid.setText(((HashMap<String, String>) getChild(groupPosition
                , childPosition)).get(LIST_UUID));
        holder.list_ablity.setText(((HashMap<String,String>)getChild(groupPosition
                ,childPosition)).get(LIST_ABLITY));


        //initialize the status of checkboxes
holder.notifyCheckbox.setChecked(NotifyArray.get(groupPosition).get(childPosition));
// Without this reset, a recycled row would keep the checkbox state of whatever child it showed
// before.
holder.indicateCheckbox.setChecked(IndicateArray.get(groupPosition).get(childPosition));

//set the listener for checkboxes
        holder.notifyCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Decides from the stored flag, not the box's visual state: a stored false posts
                // kind 2 with true, and a stored true posts false. The flag itself only changes if
                // a subscriber updates NotifyArray.
                if (!NotifyArray.get(groupPosition).get(childPosition)) {
                    //send a event
                    EventBus.getDefault().post(new CheckboxEvent(groupPosition, childPosition, 2, true));
                } else {
                    EventBus.getDefault().post(new CheckboxEvent(groupPosition, childPosition, 2, false));
                }

            }
        });

        holder.indicateCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same pattern as notify, but with kind 3, and it reads and negates the
                // IndicateArray flag.
                if (!IndicateArray.get(groupPosition).get(childPosition)) {
                    //send a event
                    EventBus.getDefault().post(new CheckboxEvent(groupPosition, childPosition, 3, true));
                } else {
                    EventBus.getDefault().post(new CheckboxEvent(groupPosition, childPosition, 3, false));
                }
            }
        });

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    // 二级节点绑定器
    static class ChildViewHolder {
        TextView list_name;
        TextView list_uuid;
        TextView list_ablity;
        /**
         * Only notifyCheckbox and indicateCheckbox are looked up in the constructor.
         */
        CheckBox uuidCheckbox,notifyCheckbox,indicateCheckbox;

        public ChildViewHolder(View view) {
            list_name = (TextView) view.findViewById(R.id.service_name);
            list_uuid = (TextView) view.findViewById(R.id.uuid_list);
            list_ablity=(TextView)view.findViewById(R.id.ablity_name);
            // checkBox2 is bound as notify and checkBox3 as indicate, matching kinds 2 and 3
            // posted on click.
            notifyCheckbox=(CheckBox)view.findViewById(R.id.checkBox2);
            indicateCheckbox=(CheckBox)view.findViewById(R.id.checkBox3);
        }
    }

    // 一级节点绑定器
    static class GroupViewHolder {
        TextView list_name;
        TextView list_uuid;

        public GroupViewHolder(View view) {
            // text1 and text2 are the two lines of the platform's simple_expandable_list_item_2
            // layout.
            list_name = (TextView) view.findViewById(android.R.id.text1);
            list_uuid = (TextView) view.findViewById(android.R.id.text2);
        }
    }

}
