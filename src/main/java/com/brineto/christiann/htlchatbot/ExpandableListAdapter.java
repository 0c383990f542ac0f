package com.brineto.christiann.htlchatbot;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

/**
 * Functions list: a group row shows a function's icon, text and first example, its child rows the
 * further examples. Group and child ids are their positions, so the packed ids the list hands to
 * its listeners carry the group and child position.
 */
public class ExpandableListAdapter extends BaseExpandableListAdapter {

    private Context mContext;
    private List<Functions> mListDataHeader;
    private HashMap<Functions, List<String>> mListDataChild;

    public ExpandableListAdapter(Context context, List<Functions> listDataHeader,
                                 HashMap<Functions, List<String>> listChildData) {
        this.mContext = context;
        this.mListDataHeader = listDataHeader;
        this.mListDataChild = listChildData;
    }

    @Override
    public int getGroupCount() {
        return mListDataHeader.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mListDataChild.get(mListDataHeader.get(groupPosition)).size();
    }

    @Override
    public Functions getGroup(int groupPosition) {
        return mListDataHeader.get(groupPosition);
    }

    @Override
    public String getChild(int groupPosition, int childPosition) {
        return mListDataChild.get(mListDataHeader.get(groupPosition)).get(childPosition);
    }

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
        Functions function = getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(R.layout.list_group, parent, false);
        }

        ImageView imgListHeader = (ImageView) convertView.findViewById(R.id.imgListHeader);
        TextView lblListHeader = (TextView) convertView.findViewById(R.id.lblListHeader);
        TextView lblListExample = (TextView) convertView.findViewById(R.id.lblListExample);

        imgListHeader.setImageDrawable(function.getImage());
        lblListHeader.setText(function.getFunction());
        lblListExample.setText(function.getExample());

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        String childText = getChild(groupPosition, childPosition);
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(R.layout.list_item, parent, false);
        }

        TextView lblListItem = (TextView) convertView.findViewById(R.id.lblListItem);
        lblListItem.setText(childText);

        return convertView;
    }

    /**
     * Examples must be selectable, or the list ignores presses on them and the long press that
     * copies an example never arrives.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
