/*
 * Draws each call as a list row with car type, wheel radius, number, services, price, time window
 * and a five-minute countdown. The user can reject a call or invite the car for a chosen day and
 * time. A self-reposting Handler task adds one second to the first item's timeNow and redraws the
 * list, and getView reads that first item as the current time for every row. getView counts down
 * from it, expires CREATED rows after five minutes and styles each row by status. Rejecting,
 * inviting and expiring each send a request through the shared Request and mark the row SUBMITTED
 * at once, without waiting for an answer.
 */
package ru.quarorel.carwasheradministration.adapters;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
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
import ru.washermobile.Common;
import ru.washermobile.Service;

import static ru.quarorel.carwasheradministration.settings.Consts.*;

/**
 * Keeps the caller's list itself, the same reference given to the superclass. Rows are changed in
 * place by status updates and by the clock tick.
 */
public class OrderAdapter extends ArrayAdapter<MCall>
{
	private final Context mContext;
	private LayoutInflater mInflater;
	private ArrayList<MCall> mMCall;
	/** The server's time when the first page came (before the clock's first tick), or the phone's. */
	private final DateTime mLoadedAt;
	/** Set by stopTimer; the clock's next run then stops reposting. */
	private boolean mStopped;
	
	@Override
	public int getCount() {
		// Counts the held list directly, so its current size is used on each redraw.
		return this.mMCall.size();
	}

	public OrderAdapter(Context context, ArrayList<MCall> mcall) {
		super(context, R.layout.item_rowlayout_orders, mcall);
		this.mContext = context;
		this.mMCall = mcall;
		mInflater = LayoutInflater.from(mContext);
		// Read before the first tick below runs. Joda DateTime is immutable, so later setTimeNow
		// calls replace the item's value and leave this one unchanged.
		mLoadedAt = mcall.size() > 0 ? mcall.get(0).getTimeNow() : new DateTime();
	    // A Handler created this way is bound to the constructing thread's looper, so every tick,
	    // and the redraw it starts, runs on that thread.
	    final Handler uiHandler = new Handler();
	    // Reposts itself every 1000 ms until stopTimer, and keeps polling while the list is empty.
	    Runnable timerRunnable = new Runnable() {

	        @Override
	        public void run() {
	        	// Checked at the start of each run. After stopTimer this run returns without
	        	// reposting, so the chain ends within about one second.
	        	if (mStopped) return;
	        	if(mMCall!=null && mMCall.size()>0){
	        		// Only item 0 ticks. Because the first run happens inside the constructor,
	        		// item 0 is already one second ahead when the adapter is returned.
	        		mMCall.get(0).setTimeNow(mMCall.get(0).getTimeNow().plusSeconds(1));
	    			OrderAdapter.this.notifyDataSetChanged();
	        	}
	            uiHandler.postDelayed(this, 1000);
	        }			
	    };
	    
	    // Kick off the first run:
	    timerRunnable.run();
	}

	/** Stops the clock, when the list gets a new adapter or the screen goes away. */
	public void stopTimer() {
		mStopped = true;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) 
	{
	    // A recycled row still carries the listeners, colors and visibility of its last item. The
	    // status branches below reset them for this position.
	    if (convertView == null) {
	    	convertView = mInflater.inflate(R.layout.item_rowlayout_orders, parent, false);
	    }
			ImageView imageView = (ImageView) convertView.findViewById(R.id.icon);
			TextView cartype = (TextView) convertView.findViewById(R.id.cartype);
			TextView wheelradius = (TextView) convertView.findViewById(R.id.wheelradius);
			TextView carnumber = (TextView) convertView.findViewById(R.id.carnumber);
			TextView services = (TextView) convertView.findViewById(R.id.services);
			TextView price = (TextView) convertView.findViewById(R.id.price);
			TextView date = (TextView) convertView.findViewById(R.id.date);
			final TextView timeout = (TextView) convertView.findViewById(R.id.timeout);
			ImageButton remove = (ImageButton) convertView.findViewById(R.id.delete_order);
			remove.setTag(position);  
			remove.setOnClickListener(new View.OnClickListener() {	        
		        @Override
		        public void onClick(View v) {
				    // The confirmation names the car number. Yes sends a reject request tagged
				    // ORDERS_SECTION_FRAGMENT and greys the row at once; No only closes the
				    // dialog.
				    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				    builder.setMessage(String.format(
				    		getContext().getResources().getString(R.string.str_delete_confirm), 
				    		mMCall.get(position).getNumber()));
				    builder.setCancelable(true);
				    builder.setPositiveButton(
				    	getContext().getResources().getString(R.string.str_button_yes),
				    	new DialogInterface.OnClickListener() {
				    	public void onClick(DialogInterface dialog, int id) {
						    final Service.RejectCallRequest.Builder req = Service.RejectCallRequest.newBuilder()
						    	.setClient(Settings.getClient())
						    	.setId(mMCall.get(position).getId());
						    Request.getRequest().sendMessage(req, REJECT_CALL_REQUEST, ORDERS_SECTION_FRAGMENT);
				    		mMCall.get(position).setCallStatus(Common.CallStatus.SUBMITTED);
				    		OrderAdapter.this.notifyDataSetChanged();
				            dialog.cancel();
				    	}
				    });
				    builder.setNegativeButton(
				    	getContext().getResources().getString(R.string.str_button_no),
				    	new DialogInterface.OnClickListener() {
				    	public void onClick(DialogInterface dialog, int id) {
				            dialog.cancel();
				    	}
				    });
				    AlertDialog alert = builder.create();
				    alert.show();
		        }
		    });
			final LinearLayout linear = (LinearLayout)convertView.findViewById(R.id.linear);
			// Type 1 gets the wash icon and wash service names, type 2 the wheel icon and wheel
			// service names. Other values set neither field here.
			switch(mMCall.get(position).getServiceType()){
			case 1:
				imageView.setImageResource(R.drawable.icon_car_washer);
				services.setText(Resources.getWash(mMCall.get(position).getServices()));
				break;
			case 2:
				imageView.setImageResource(R.drawable.icon_wheel);
				services.setText(Resources.getWeel(mMCall.get(position).getServices()));
				break;
			}
			cartype.setText(Resources.getCarType(mMCall.get(position).getCarType(), mContext));
			wheelradius.setText(Resources.getDiscR(mMCall.get(position).getDiscR(), mContext));
			carnumber.setText(mMCall.get(position).getNumber()+"");
			price.setText(mMCall.get(position).getPrice()+" "+mContext.getResources().getString(R.string.str_r));
			
			// Start and end print as hours:minutes between the str_from and str_to words, for
			// example 10:00 and 10:30.
			DateTimeFormatter df = DateTimeFormat.forPattern("HH:mm");
			String time = mContext.getResources().getString(R.string.str_from)+" "+
					df.print(mMCall.get(position).getStartTime())+" "+
					mContext.getResources().getString(R.string.str_to)+" "+
					df.print(mMCall.get(position).getEndTime());
			// Calendar days from today to the start's day, midnight to midnight: 22:00 today to
			// 10:00 the day after tomorrow is 2 days.
			Period p = new Period( new DateTime().withTimeAtStartOfDay().getMillis(),
					mMCall.get(position).getStartTime().withTimeAtStartOfDay().getMillis(), PeriodType.days());
			// Only 0, 1 and 2 days get a day word. A past day, or three or more days ahead, leaves
			// just the time range.
			if(p.getDays()==2){
				time = mContext.getResources().getString(R.string.after_tomorol)+" "+time;
			}
			if(p.getDays()==1){
				time = mContext.getResources().getString(R.string.tomorol)+" "+time;
			}
			// 0 days is the same calendar day, so the day of year is today's.
			if(p.getDays()==0){
				if(new DateTime().getDayOfYear()!=mMCall.get(position).getStartTime().getDayOfYear()){
					time = mContext.getResources().getString(R.string.tomorol)+" "+time;	
				}else{
					time = mContext.getResources().getString(R.string.tooday)+" "+time;
				}
			}
			date.setText(time);

			DateTimeFormatter df2 = DateTimeFormat.forPattern("mm:ss");
			// Every row uses item 0's ticking value as now, so all countdowns move together once
			// per second.
			DateTime current = mMCall.get(0).getTimeNow();
			DateTime created_at = mMCall.get(position).getCreatedAt();
			// Elapsed time since creation is subtracted from today's 00:05:00, and only minute and
			// second are printed. For example, 90 s elapsed gives 00:03:30, shown as "03:30".
			// Five whole minutes elapsed or more is expiry, whenever the row is next drawn.
			DateTime last = new DateTime( current.getMillis() - created_at.getMillis());
			DateTime five_minutes = new DateTime().withHourOfDay(0).withMinuteOfHour(5).withSecondOfMinute(0);
			final DateTime final_time = new DateTime(five_minutes.getMillis()-last.getMillis());
			// Printed with the HH:mm pattern first. Each branch below that leaves the label
			// visible replaces this text with the mm:ss form.
			timeout.setText(df.print(final_time));
			// Exactly 300000 ms elapsed already counts as expired. Below that, the label shows
			// what is left, for example 04:59 after one second.
			if(last.getMillis() >= 5 * 60 * 1000L){
				if(mMCall.get(position).getCallStatus() == Common.CallStatus.CREATED){
					// This runs inside getView, which the per-second tick triggers. Only a CREATED
					// row expires, so the redraws that follow send nothing. It refetches the first
					// 30 CREATED or SUBMITTED calls when the list was loaded before this row's five
					// minutes ran out (a later answer already has the server's state), then marks
					// this row SUBMITTED so it stops counting.
					final Service.CallsListRequest.Builder call = Service.CallsListRequest.newBuilder()
							.setClient(Settings.getClient())
								.addStatus(Common.CallStatus.CREATED)
								.addStatus(Common.CallStatus.SUBMITTED)
								.setLimit(30).setOffset(0);
					if (mLoadedAt.getMillis() - created_at.getMillis() < 5 * 60 * 1000L) {
	                Request.getRequest().sendMessage(call, 
	                		CALLS_LIST_REQUEST, 
	                		FROM_POUSH_ORDERS);
					}
	                mMCall.get(position).setCallStatus(Common.CallStatus.SUBMITTED);
	                timeout.setVisibility(View.INVISIBLE);
	                OrderAdapter.this.notifyDataSetChanged();
				}else{
					// A row past five minutes that is not CREATED keeps counting text here. The
					// SUBMITTED branch below then hides the label.
					timeout.setVisibility(View.VISIBLE);
					timeout.setText(df2.print(final_time));
				}
			}else{
				timeout.setVisibility(View.VISIBLE);
				timeout.setText(df2.print(final_time));
			}
			// Status decides clickability and color. A CREATED row opens the invitation dialog,
			// shows delete and is black. A SUBMITTED row drops the click listener, turns grey and
			// hides delete and countdown. Other statuses change none of these.
			switch(mMCall.get(position).getCallStatus()){
			case CREATED:
				linear.setOnClickListener(new View.OnClickListener() {	        
			        @Override
			        public void onClick(View v) {
					    // The pickers start at the current hour and minute, and today is
					    // preselected.
					    final Dialog dialog = new Dialog(mContext);
					    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					    dialog.setContentView(R.layout.item_dialog_datepicker);
					    final NumberPicker hours_picker = (NumberPicker)dialog.findViewById(R.id.hours);
					    hours_picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
					    hours_picker.setDisplayedValues(mContext.getResources().getStringArray(R.array.array_hours));
					    hours_picker.setMaxValue(23);
					    hours_picker.setMinValue(0);
					    hours_picker.setValue(new DateTime().getHourOfDay());
					    
					    final NumberPicker minutes_picker = (NumberPicker)dialog.findViewById(R.id.minuts);
					    minutes_picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
					    minutes_picker.setDisplayedValues(mContext.getResources().getStringArray(R.array.array_minutes));
					    minutes_picker.setMaxValue(59);
					    minutes_picker.setMinValue(0);
					    minutes_picker.setValue(new DateTime().getMinuteOfHour());
					    
					    final RadioButton radio_today = (RadioButton)dialog.findViewById(R.id.today);
					    radio_today.setText(mContext.getResources().getString(R.string.str_today));
					    radio_today.setChecked(true);
					    final RadioButton radio_tomorrow = (RadioButton)dialog.findViewById(R.id.tomorrow);
					    radio_tomorrow.setText(mContext.getResources().getString(R.string.str_tomorrow));
					    final RadioButton radio_after_tomorrow = (RadioButton)dialog.findViewById(R.id.aftertomorrow);
					    radio_after_tomorrow.setText(mContext.getResources().getString(R.string.str_after_tomorrow));
					    
			            
					    final TextView button_cancel = (TextView) dialog.findViewById(R.id.button_cancel);
			            button_cancel.setOnClickListener(new View.OnClickListener() {
			                public void onClick(View v) {
			                    dialog.dismiss();
			                }
			            });
			            final TextView button_invite = (TextView) dialog.findViewById(R.id.button_invite);
			            button_invite.setOnClickListener(new View.OnClickListener() {
			                public void onClick(View v) {
			            		// The tests run in order, so a later checked button wins, and none
			            		// checked leaves today.
			            		int day = 0;
			                    if(radio_today.isChecked())
			                    	day=0;
			                    if(radio_tomorrow.isChecked())
			                    	day=1;
			                    if(radio_after_tomorrow.isChecked())
			                    	day=2;
			                    // Only hour and minute are replaced. For example, day 1 with
			                    // pickers at 14 and 30 gives tomorrow 14:30 with the current
			                    // seconds and milliseconds kept.
			                    DateTime today = new DateTime().plusDays(day)
			                    		.withHourOfDay(hours_picker.getValue())
			                    		.withMinuteOfHour(minutes_picker.getValue());

			            		// Milliseconds become whole seconds since the epoch, narrowed to
			            		// int for the request's time field.
			            		int time_int = (int) (today.getMillis()/1000);
							    final Service.CommitCallRequest.Builder req = Service.CommitCallRequest.newBuilder()
							    	.setClient(Settings.getClient())
							    	.setId(mMCall.get(position).getId())
							    	.setTime(time_int);
							    Request.getRequest().sendMessage(req, COMMIT_CALL_REQUEST, ORDERS_SECTION_FRAGMENT);
					    		// The row gets SUBMITTED and the chosen time before any answer, so
					    		// on redraw it turns grey and shows the invitation right away.
					    		mMCall.get(position).setCallStatus(Common.CallStatus.SUBMITTED);
					    		mMCall.get(position).setMaintainAt(today);
					    		OrderAdapter.this.notifyDataSetChanged();
					            dialog.dismiss();
								}
							});			            
					    dialog.show();	
			        }
			    });
				remove.setVisibility(View.VISIBLE);
				services.setTextColor(mContext.getResources().getColor(R.color.black));
				carnumber.setTextColor(mContext.getResources().getColor(R.color.black));
				cartype.setTextColor(mContext.getResources().getColor(R.color.black));
				wheelradius.setTextColor(mContext.getResources().getColor(R.color.black));
				price.setTextColor(mContext.getResources().getColor(R.color.black));
				date.setTextColor(mContext.getResources().getColor(R.color.black));
				timeout.setTextColor(mContext.getResources().getColor(R.color.black));
				break;
			case SUBMITTED:
				linear.setOnClickListener(null);
				services.setTextColor(mContext.getResources().getColor(R.color.grey));
				carnumber.setTextColor(mContext.getResources().getColor(R.color.grey));
				cartype.setTextColor(mContext.getResources().getColor(R.color.grey));
				wheelradius.setTextColor(mContext.getResources().getColor(R.color.grey));
				price.setTextColor(mContext.getResources().getColor(R.color.grey));
				date.setTextColor(mContext.getResources().getColor(R.color.grey));
				timeout.setTextColor(mContext.getResources().getColor(R.color.grey));
				// The invitation's hours:minutes, which the branches below prefix with
				// str_invited_to and a day word.
				String time_maintain = df.print(mMCall.get(position).getMaintainAt());					
				// Calendar days from the day of this row's own timeNow, not from the ticking clock in
				// item 0, to the invitation's day.
				Period per = new Period( mMCall.get(position).getTimeNow().withTimeAtStartOfDay().getMillis(),
						mMCall.get(position).getMaintainAt().withTimeAtStartOfDay().getMillis(), PeriodType.days());
				// For example, a timeNow of 23:50 and an invitation at 09:00 the next day give one
				// day, so the text is invited-to, tomorrow, 09:00. Past days, or three or more
				// ahead, get invited-to with the bare time.
				if(per.getDays()==2){
					time_maintain = mContext.getResources().getString(R.string.str_invited_to)
						+" "+mContext.getResources().getString(R.string.after_tomorol)+" "+time_maintain;
				}else if(per.getDays()==1){
					time_maintain = mContext.getResources().getString(R.string.str_invited_to)
							+" "+mContext.getResources().getString(R.string.tomorol)+" "+time_maintain;
				}else if(per.getDays()==0){
					if(per.getDays()==0){
						if(mMCall.get(position).getTimeNow().getDayOfYear()!=mMCall.get(position).getMaintainAt().getDayOfYear()){
							time_maintain = mContext.getResources().getString(R.string.str_invited_to)
									+" "+mContext.getResources().getString(R.string.tomorol)+" "+time_maintain;	
						}else{
							time_maintain = mContext.getResources().getString(R.string.str_invited_to)
									+" "+mContext.getResources().getString(R.string.tooday)+" "+time_maintain;
						}
					}
				}else{
					time_maintain = mContext.getResources().getString(R.string.str_invited_to)+" "+time_maintain;
				}
				date.setText(time_maintain);
				// Both are hidden for every SUBMITTED row, even where the countdown code above had
				// made the label visible.
				remove.setVisibility(View.INVISIBLE);
				timeout.setVisibility(View.INVISIBLE);
				break;
			default:
				break;
			}
			return convertView;
	}
}
