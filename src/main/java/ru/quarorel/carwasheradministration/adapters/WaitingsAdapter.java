/*
 * Binds each waiting call (MCall) to a list row that shows an icon, car details, services, price,
 * a time or lateness label, and two buttons. Each getView reads the call at its position from the
 * list it shares with ArrayAdapter, so edits to that list show after notifyDataSetChanged. The
 * complete and delete buttons each open a yes/no dialog. Yes sends a CompleteCallRequest or a
 * RejectCallRequest, carrying the stored client and the call id, through Request. The request is
 * tagged WAITING_SECTION_FRAGMENT so its reply reaches listeners of that screen. Delete is shown
 * only for calls at least 15 minutes overdue or dated before today.
 */
package ru.quarorel.carwasheradministration.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import ru.quarorel.carwasheradministration.R;
import ru.quarorel.carwasheradministration.models.MCall;
import ru.quarorel.carwasheradministration.serverside.Request;
import ru.quarorel.carwasheradministration.settings.Settings;
import ru.quarorel.carwasheradministration.util.Resources;
import ru.washermobile.Service;

import static ru.quarorel.carwasheradministration.settings.Consts.*;

public class WaitingsAdapter extends ArrayAdapter<MCall> {
    private final Context mContext;
    /**
     * Same list object handed to the ArrayAdapter constructor, which keeps it rather than copying
     * it, so the superclass and this adapter see the same calls.
     */
    private ArrayList<MCall> mMCall;
    private LayoutInflater mInflater;
    public WaitingsAdapter(Context context, ArrayList<MCall> mcall) {
        super(context, R.layout.item_rowlayout_waitings, mcall);
        mContext = context;
        mMCall = mcall;
        mInflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getCount() {
        // Counts the held list directly, so the row count follows that list once
        // notifyDataSetChanged is called.
        return mMCall.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is, so every view in it is reset below; a new row is
        // inflated only when there is none to reuse.
        View rowView = convertView;

        if (rowView == null) {
            rowView = mInflater.inflate(R.layout.item_rowlayout_waitings, parent, false);
        }
        ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);
        TextView cartype = (TextView) rowView.findViewById(R.id.cartype);
        TextView wheelradius = (TextView) rowView.findViewById(R.id.wheelradius);
        TextView carnumber = (TextView) rowView.findViewById(R.id.carnumber);
        TextView services = (TextView) rowView.findViewById(R.id.services);
        TextView price = (TextView) rowView.findViewById(R.id.price);
        TextView date = (TextView) rowView.findViewById(R.id.date);
        ImageButton in_work = (ImageButton) rowView.findViewById(R.id.order_in_work);
        // The listener is replaced on every bind, so a recycled row's button acts on the position
        // it shows now, not the one it showed before.
        in_work.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                // The confirm text is formatted with the car number of this row's call.
                builder.setMessage(String.format(getContext().getResources().getString(R.string.str_compleate_confirm), mMCall.get(position).getNumber()));
                builder.setCancelable(true);
                builder.setPositiveButton(getContext().getResources().getString(R.string.str_button_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The request carries the client stored in Settings and this call's id;
                        // its reply goes to listeners of WAITING_SECTION_FRAGMENT.
                        Service.CompleteCallRequest.Builder req = Service.CompleteCallRequest.newBuilder().setClient(Settings.getClient()).setId(mMCall.get(position).getId());
                        Request.getRequest().sendMessage(req, COMPLETE_CALL_REQUEST, WAITING_SECTION_FRAGMENT);
                        // This only redraws rows from the current list; the list itself is not
                        // changed here, so the call stays until the list is updated elsewhere.
                        notifyDataSetChanged();
                        dialog.cancel();
                    }
                });
                builder.setNegativeButton(getContext().getResources().getString(R.string.str_button_no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
            }
        });
        ImageButton remove = (ImageButton) rowView.findViewById(R.id.delete_order);
        remove.setTag(position);
        // Hidden on every bind so that a recycled row which showed delete for an overdue call does
        // not keep it for a newer one.
        remove.setVisibility(View.INVISIBLE);
        try {
        // The period runs from now to maintainAt, so it is negative once the time has passed. For
        // example, maintainAt 10:00 at 10:20 now gives -20 minutes, which passes the -15 test
        // below. Any exception leaves the button hidden. It counts days, not months, so it converts to a duration however far it reaches.
        Period p = new Period(new DateTime().getMillis(), mMCall.get(position).getMaintainAt().getMillis(), PeriodType.dayTime());
        // An earlier day, of this year or a past one, shows delete at once.
        if (new DateTime(mMCall.get(position).getMaintainAt().getMillis()).isBefore(new DateTime().withTimeAtStartOfDay())) {
            remove.setVisibility(View.VISIBLE);
        } else if (p.toStandardDuration().getStandardMinutes() <= -15) {
            remove.setVisibility(View.VISIBLE);
        }
        }  catch(Exception e) {

        }
        remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                // Same flow as completing a call, but the confirmation and the request are for
                // rejecting it.
                builder.setMessage(String.format(getContext().getResources().getString(R.string.str_delete_confirm), mMCall.get(position).getNumber()));
                builder.setCancelable(true);
                builder.setPositiveButton(getContext().getResources().getString(R.string.str_button_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Sends a RejectCallRequest with the stored client and this call's id,
                        // tagged for the same screen as the complete request.
                        Service.RejectCallRequest.Builder req = Service.RejectCallRequest.newBuilder().setClient(Settings.getClient()).setId(mMCall.get(position).getId());
                        Request.getRequest().sendMessage(req, REJECT_CALL_REQUEST, WAITING_SECTION_FRAGMENT);
                        notifyDataSetChanged();
                        dialog.cancel();
                    }
                });
                builder.setNegativeButton(getContext().getResources().getString(R.string.str_button_no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        // Type 1 shows the wash icon and wash service names, and type 2 shows the wheel icon and
        // wheel service names. Any other value leaves the icon and services text as the recycled
        // row had them.
        switch (mMCall.get(position).getServiceType()) {
            case 1: {
                imageView.setImageResource(R.drawable.icon_car_washer);
                services.setText(Resources.getWash(mMCall.get(position).getServices()));
                break;
            }
            case 2: {
                imageView.setImageResource(R.drawable.icon_wheel);
                services.setText(Resources.getWeel(mMCall.get(position).getServices()));
                break;
            }
        }
        // Only a default branch exists, so every call status fills the same fields.
        switch (mMCall.get(position).getCallStatus()) {
            default: {
                cartype.setText(Resources.getCarType(mMCall.get(position).getCarType(), mContext));
                wheelradius.setText(Resources.getDiscR(mMCall.get(position).getDiscR(), mContext));
                carnumber.setText(mMCall.get(position).getNumber() + "");
                // The price is followed by the currency text from resources, for example 500 with
                // that suffix appended.
                price.setText(mMCall.get(position).getPrice() + mContext.getResources().getString(R.string.str_r));
                DateTimeFormatter df = DateTimeFormat.forPattern("HH:mm");
                // Starts as the plain HH:mm time. The labels below prefix it for today, tomorrow
                // or the day after, and calls three or more days ahead keep only the time.
                String time_maintain = df.print(mMCall.get(position).getMaintainAt());
                try {
                    // days counts calendar days, midnight to midnight: 22:00 today to 10:00 the
                    // day after tomorrow is 2, and 20 hours late on the same day is 0. per counts
                    // days, not months, so its minutes are known however far it reaches.
                    Period per = new Period(new DateTime().getMillis(), mMCall.get(position).getMaintainAt().getMillis(), PeriodType.dayTime());
                    int days = new Period(new DateTime().withTimeAtStartOfDay().getMillis(), mMCall.get(position).getMaintainAt().withTimeAtStartOfDay().getMillis(), PeriodType.days()).getDays();
                    if (days == 2) {
                        time_maintain = mContext.getResources().getString(R.string.str_invited_to) + " " +  mContext.getResources().getString(R.string.after_tomorol) + " " + time_maintain;
                    }
                    if (days == 1) {
                        time_maintain = mContext.getResources().getString(R.string.str_invited_to) + " " + mContext.getResources().getString(R.string.tomorol) + " " + time_maintain;
                    }
                    if (days == 0) {
                        // With zero days between the two day starts, a different day of year
                        // between now and maintainAt still gets the tomorrow label; otherwise the
                        // label is today.
                        if (new DateTime().getDayOfYear() != mMCall.get(position).getMaintainAt().getDayOfYear()) {
                            time_maintain = mContext.getResources().getString(R.string.str_invited_to) + " " + mContext.getResources().getString(R.string.tomorol) + " " + time_maintain;
                        } else {
                            time_maintain = mContext.getResources().getString(R.string.str_invited_to) + " " + mContext.getResources().getString(R.string.tooday) + " " + time_maintain;
                        }
                    }
                    // Any negative minute count replaces the whole label with the lateness text
                    // and turns it red; for example, -20 minutes prints 20. On-time or early calls
                    // are shown in blue.
                    if (per.toStandardMinutes().getMinutes()<0) {
                        time_maintain = String.format(mContext.getResources().getString(R.string.str_late), per.toStandardMinutes().getMinutes()*-1);
                        date.setTextColor(mContext.getResources().getColor(R.color.red));
                    } else {
                        date.setTextColor(mContext.getResources().getColor(R.color.blue));
                    }
                } catch (UnsupportedOperationException e) {

                }
                // If the period math throws, the text stays as built so far and the colour stays
                // as the recycled row had it.
                date.setText(time_maintain);

                break;
            }
        }
        return rowView;
    }
}
