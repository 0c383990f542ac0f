/*
 * Binds TimeTabelItem entries to a timetable grid. An item whose teach value is the string "time"
 * is a time cell, showing sub as the start time and room as the end time. Every other item is a
 * lesson cell showing teacher, subject and room. A fresh row is inflated on every call and
 * convertView is ignored, so the two layouts never get mixed through recycling.
 */
package com.brineto.christiann.htlchatbot;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class GridViewAdapterTimetable extends ArrayAdapter<TimeTabelItem> {

    private int layoutResourceId;
    private Context context;
    private List<TimeTabelItem> items;
    private ArrayList data = new ArrayList();

    public GridViewAdapterTimetable(Context context, int layoutResourceId, List<TimeTabelItem> items) {
        super(context, layoutResourceId, items);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.items = items;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View row = convertView;
        ViewHolder holder;
        TimeTabelItem item = getItem(position);

        // The cast requires the adapter to be built with an Activity, not a plain Context.
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        if(item.getTeach().equals("time")) {
            layoutResourceId = R.layout.timetable_time_layout;
            row = inflater.inflate(layoutResourceId, parent, false);
            holder = new ViewHolder();
            holder.time1 = row.findViewById(R.id.startTime);
            holder.time2 = row.findViewById(R.id.endTime);
        }
        else {
            layoutResourceId = R.layout.timetable_grid_item_layout;
            row = inflater.inflate(layoutResourceId, parent, false);
            holder = new ViewHolder();
            holder.teach = row.findViewById(R.id.teach);
            holder.sub = row.findViewById(R.id.sub);
            holder.room = row.findViewById(R.id.room);
            holder.element = row.findViewById(R.id.element);
        }
        row.setTag(holder);
        if(item.getTeach().equals("time")) {
            holder.time1.setText(item.getSub());
            holder.time2.setText(item.getRoom());
        }
        else {
            holder.teach.setText(item.getTeach());
            holder.sub.setText(item.getSub());
            holder.room.setText(item.getRoom());
            // Only cells with a non-empty subject get the subject background; freshly inflated
            // rows need no reset for empty ones.
            if (!item.getSub().equals(""))
                holder.element.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.shape_subject));
        }
        return row;
    }

    static class ViewHolder {
        TextView time1;
        TextView time2;
        TextView teach;
        TextView sub;
        TextView room;
        LinearLayout element;
    }
}
