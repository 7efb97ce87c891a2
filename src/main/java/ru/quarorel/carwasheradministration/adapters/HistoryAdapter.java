/*
 * Backs an expandable list of completed calls. Each call is one group row showing its car type,
 * wheel radius, number, services, price, finish time and rating, and each has exactly one child
 * row holding its comment. The adapter keeps the list passed to its constructor and reads it on
 * every callback, so the caller's list and this adapter change together. Rows are inflated only
 * when none is recycled, and every draw refills them from the call at that position.
 */
package ru.quarorel.carwasheradministration.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import ru.quarorel.carwasheradministration.R;
import ru.quarorel.carwasheradministration.models.MCall;
import ru.quarorel.carwasheradministration.util.Resources;

/**
 * Completed calls of a day: one group row per call and one child row with its comment.
 */
public class HistoryAdapter extends BaseExpandableListAdapter {
    private final Context mContext;
    /**
     * Held by reference, not copied: addAll changes the caller's list too, and changes the caller
     * makes show up here.
     */
    private ArrayList<MCall> mMCall;
    private LayoutInflater mInflater;

    public HistoryAdapter(Context context, ArrayList<MCall> mcall) {
        mContext = context;
        mMCall = mcall;
        mInflater = LayoutInflater.from(mContext);
    }

    /**
     * Appends after the calls already held without clearing them. No change notification is sent
     * from here, so the list redraws only when the caller notifies it.
     */
    public void addAll(List<MCall> calls) {
        mMCall.addAll(calls);
    }

    @Override
    public int getGroupCount() {
        return mMCall.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every call has exactly one child, the comment row, even when its comment is empty or
        // null.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mMCall.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // The child object is the comment string, the same text that getChildView puts in the row.
        return mMCall.get(groupPosition).getComment();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions and shift when calls are inserted before a row, which is why
        // hasStableIds reports false.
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
        // A recycled row still shows the previous call's values until the setters below overwrite
        // them.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_group_history, parent, false);
        }
        MCall call = mMCall.get(groupPosition);
        ImageView imageView = (ImageView) convertView.findViewById(R.id.icon);
        TextView cartype = (TextView) convertView.findViewById(R.id.cartype);
        TextView wheelradius = (TextView) convertView.findViewById(R.id.wheelradius);
        TextView carnumber = (TextView) convertView.findViewById(R.id.carnumber);
        TextView services = (TextView) convertView.findViewById(R.id.services);
        TextView price = (TextView) convertView.findViewById(R.id.price);
        TextView date = (TextView) convertView.findViewById(R.id.date);
        RatingBar rating = (RatingBar) convertView.findViewById(R.id.ratingbar_history);
        // Only service types 1 and 2 set the icon and the services text, as in OrderAdapter.
        switch (call.getServiceType()) {
            case 1:
                imageView.setImageResource(R.drawable.icon_car_washer);
                services.setText(Resources.getWash(call.getServices()));
                break;
            case 2:
                imageView.setImageResource(R.drawable.icon_wheel);
                // For a tyre call with service 11 and amount 4, the test expects the text
                // "Шиномонтаж X4, ".
                services.setText(Resources.getWeel(call.getServices()));
                break;
        }
        cartype.setText(Resources.getCarType(call.getCarType(), mContext));
        wheelradius.setText(Resources.getDiscR(call.getDiscR(), mContext));
        // Concatenating with an empty string always yields text; a null number would read "null".
        carnumber.setText(call.getNumber() + "");
        // The price prints in Java's default number form followed by the currency string, e.g. 800
        // gives "800.0 " plus that string.
        price.setText(call.getPrice() + " " + mContext.getResources().getString(R.string.str_r));
        // Only the hour and minute are shown, since the list covers a single day; 12:34 prints as
        // "12:34".
        DateTimeFormatter df = DateTimeFormat.forPattern("HH:mm");
        date.setText(df.print(call.getFinishTime()));
        rating.setRating(call.getRate());
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_child_history, parent, false);
        }
        TextView text = (TextView) convertView.findViewById(R.id.child_text);
        text.setText(mMCall.get(groupPosition).getComment());
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Comment rows cannot be selected, so tapping one has no effect.
        return false;
    }
}
