/*
 * Lists the completed calls for one selected day in an expandable list, loading them from the
 * shared Request one page at a time. Arrow taps, the date dialog, pull-to-refresh, resume and
 * scrolling to the bottom all build the same CallsListRequest from mTime, mLimit and mOffset.
 * Answers come back through the OnCallsListener callbacks, which post their view work with
 * runOnUiThread. onStartRequest sets mInWorc and the response or error clears it, and while it is
 * set every trigger except resume is ignored. onCreateView must run before onResume, because it
 * obtains mRequest and the views that onResume uses; onPause detaches the listener and onResume
 * attaches it again.
 */
package ru.quarorel.carwasheradministration.fragments;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.DatePicker;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.joda.time.DateTime;

import ru.quarorel.carwasheradministration.R;
import ru.quarorel.carwasheradministration.adapters.HistoryAdapter;
import ru.quarorel.carwasheradministration.models.MCall;
import ru.quarorel.carwasheradministration.serverside.Request;
import ru.quarorel.carwasheradministration.settings.Settings;
import ru.washermobile.Common;
import ru.washermobile.Service;

import static ru.quarorel.carwasheradministration.settings.Consts.*;

/**
 * Shows completed calls for one chosen day, a page of mLimit at a time. Every list request is
 * tagged with screen code HISTORY_SECTION_FRAGMENT, and responses are handled only when they carry
 * that code.
 */
public class HistorySectionFragment extends Fragment  implements Request.OnCallsListener {
    /**
     * Shared instance from Request.getRequest(), obtained in onCreateView; this fragment registers
     * itself on it as the calls listener.
     */
    private Request mRequest;
    private HistoryAdapter mAdapter;
    private ExpandableListView mList;
    /**
     * True from onStartRequest for this screen until the page's answer (plus 100 ms) or an error
     * arrives; the arrows, the date dialog, the refresh and the scroll paging all check it.
     */
    private boolean mInWorc = false;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private TextView mDatePicker;
    private TextView mDayOfWeek;
    private ImageButton mArrowLeft;
    private ImageButton mArrowRight;
    private LinearLayout mDate;
    /**
     * Selected day as read from mCalendar; mMonth is 0-based like Calendar.MONTH, so 0 is January,
     * and it is used directly as the index into DateFormatSymbols.getMonths().
     */
    private int mYear = 0;
    private int mMonth = 0;
    private int mDay = 0;
    /**
     * Selected day; it starts at the moment the fragment is created and is moved in whole days, so
     * it keeps that time of day.
     */
    private Calendar mCalendar = Calendar.getInstance();
    /**
     * Selected day as Unix seconds, sent as the request date; it is the current moment at
     * creation, and afterwards the chosen date with the current time of day, since each DateTime
     * is built from now and only its date fields are replaced.
     */
    private int mTime;
    /**
     * Page size: each request asks for at most this many calls, and only a page of exactly this
     * size lets paging continue.
     */
    private int mLimit = 30;
    /**
     * Offset of the next page. The response handler advances it by mLimit after a full page and
     * returns it to 0 after a short one. Example: pages of 30, 30 and 12 are requested at offsets
     * 0, 30 and 60 and leave it at 0.
     */
    private int mOffset = 0;
    /**
     * Cleared once a page comes back with other than mLimit items. Pull-to-refresh and a change of
     * day set it back to true.
     */
    private boolean mHasmore = true;

    /**
     * Public no-argument constructor, which Android needs to re-create the fragment.
     */
    public HistorySectionFragment() {

    }

    /**
     * Reloads the first page of the selected day each time the fragment comes back to the front,
     * reusing mTime, so a resume keeps the day last chosen; mHasmore is not reset here.
     */
    @Override
    public void onResume() {
        super.onResume();
        mRequest.setOnCallsListener(this);
        mOffset = 0;
        Service.CallsListRequest.Builder call = Service.CallsListRequest.newBuilder()
                .setClient(Settings.getClient())
                .setDate(mTime)
                .addStatus(Common.CallStatus.COMPLETED)
                .setLimit(mLimit)
                .setOffset(mOffset);
        // HISTORY_SECTION_FRAGMENT is the screen code that onCallsListResponse and onErrorCall
        // match on.
        mRequest.sendMessage(call, CALLS_LIST_REQUEST, HISTORY_SECTION_FRAGMENT);
        mSwipeRefreshLayout.setRefreshing(true);
    }

    /**
     * Detaches from the shared Request so its callbacks stop reaching this fragment while paused;
     * onResume attaches it again.
     */
    @Override
    public void onPause() {
        super.onPause();
        mRequest.removeOnCallsListener(this);
    }

    /**
     * Inflates the layout, shows the current day in the header, and wires the day controls,
     * refresh and paging; it sends no request itself, so the first page comes from onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_section_history, container, false);

        mSwipeRefreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.refresh_history);
        mArrowLeft = (ImageButton)rootView.findViewById(R.id.left_arrow);
        mArrowRight = (ImageButton)rootView.findViewById(R.id.right_arrow);
        mDatePicker = (TextView)rootView.findViewById(R.id.date_picker);
        mDayOfWeek = (TextView)rootView.findViewById(R.id.day_of_week);
        mDate = (LinearLayout)rootView.findViewById(R.id.date);

        mDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens on the selected day, and its answer arrives in
                // mDateSetListener.
                DatePickerDialog date_dialog =new DatePickerDialog(getActivity(),
                        mDateSetListener,
                        mYear,
                        mMonth,
                        mDay);
                // The latest pickable date is now, so the dialog cannot choose a future day, in
                // step with the right arrow that is hidden on today.
                date_dialog.getDatePicker().setMaxDate(new DateTime().getMillis());
                date_dialog.show();
            }
        });

        mYear = mCalendar.get(Calendar.YEAR);
        mMonth = mCalendar.get(Calendar.MONTH);
        mDay= mCalendar.get(Calendar.DAY_OF_MONTH);
        // The day of week comes from a fresh GregorianCalendar at the selected date; DAY_OF_WEEK
        // runs from SUNDAY = 1 to SATURDAY = 7 and is used directly as the index into
        // getWeekdays().
        int dayOfWeek = new GregorianCalendar(
                mYear,
                mMonth,
                mDay
        ).get(Calendar.DAY_OF_WEEK);
        // Header text is the day number, a space and the full month name in the default locale;
        // for example, day 5 with mMonth 2 shows 5 followed by the name of March.
        mDatePicker.setText(mDay + " " + new DateFormatSymbols().getMonths()[mMonth]);
        mDayOfWeek.setText(new DateFormatSymbols().getWeekdays()[dayOfWeek]);
        mTime = (int) (new DateTime().getMillis() / 1000);
        Calendar calendarNow = Calendar.getInstance();
        // The year and the day of year are compared. When they match today's, the right arrow is
        // hidden so the user cannot step past today.
        if (calendarNow.get(Calendar.YEAR) == mCalendar.get(Calendar.YEAR) && calendarNow.get(Calendar.DAY_OF_YEAR) == mCalendar.get(Calendar.DAY_OF_YEAR))
            mArrowRight.setVisibility(View.INVISIBLE);
        else
            mArrowRight.setVisibility(View.VISIBLE);

        mArrowLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While a page is on its way the day stays: its answer would land on the new day.
                if (mInWorc) return;
                // Calendar.add rolls over month and year, so stepping back from the 1st of March
                // lands on the last day of February; the three fields are then re-read from
                // mCalendar.
                mCalendar.add(Calendar.DAY_OF_MONTH, -1);
                mYear = mCalendar.get(Calendar.YEAR);
                mMonth = mCalendar.get(Calendar.MONTH);
                mDay= mCalendar.get(Calendar.DAY_OF_MONTH);
                int dayOfWeek = new GregorianCalendar(
                        mYear,
                        mMonth,
                        mDay
                ).get(Calendar.DAY_OF_WEEK);
                mDatePicker.setText(mDay + " " + new DateFormatSymbols().getMonths()[mMonth]);
                mDayOfWeek.setText(new DateFormatSymbols().getWeekdays()[dayOfWeek]);
                Calendar calendarNow = Calendar.getInstance();
                if (calendarNow.get(Calendar.YEAR) == mCalendar.get(Calendar.YEAR) && calendarNow.get(Calendar.DAY_OF_YEAR) == mCalendar.get(Calendar.DAY_OF_YEAR))
                    mArrowRight.setVisibility(View.INVISIBLE);
                else
                    mArrowRight.setVisibility(View.VISIBLE);

                // The day's list is requested only when a client is set. mTime, mOffset and
                // mHasmore change only inside this branch, so without a client the header moves
                // but the requested day does not.
                if (Settings.getClient() != null) {
                    mOffset = 0;
                    mHasmore = true;
                    // Calendar months are 0-based and Joda months are 1-based, hence mMonth + 1:
                    // mMonth 11 becomes December, 12.
                    mTime = (int) (new DateTime().withYear(mYear).
                            withMonthOfYear(mMonth + 1).
                            withDayOfMonth(mDay).getMillis() / 1000);
                    Service.CallsListRequest.Builder call = Service.CallsListRequest.newBuilder()
                            .setClient(Settings.getClient())
                            .setDate(mTime)
                            .addStatus(Common.CallStatus.COMPLETED)
                            .setLimit(mLimit)
                            .setOffset(mOffset);
                    mRequest.sendMessage(call, CALLS_LIST_REQUEST, HISTORY_SECTION_FRAGMENT);
                    mSwipeRefreshLayout.setRefreshing(true);
                }
            }
        });
        mArrowRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mInWorc) return;
                // The arrow is visible only when the selected day is before today, so adding one
                // day never goes past today.
                mCalendar.add(Calendar.DAY_OF_MONTH, 1);
                mYear = mCalendar.get(Calendar.YEAR);
                mMonth = mCalendar.get(Calendar.MONTH);
                mDay= mCalendar.get(Calendar.DAY_OF_MONTH);
                int dayOfWeek = new GregorianCalendar(
                        mYear,
                        mMonth,
                        mDay
                ).get(Calendar.DAY_OF_WEEK);
                mDatePicker.setText(mDay + " " + new DateFormatSymbols().getMonths()[mMonth]);
                mDayOfWeek.setText(new DateFormatSymbols().getWeekdays()[dayOfWeek]);
                Calendar calendarNow = Calendar.getInstance();
                if (calendarNow.get(Calendar.YEAR) == mCalendar.get(Calendar.YEAR) && calendarNow.get(Calendar.DAY_OF_YEAR) == mCalendar.get(Calendar.DAY_OF_YEAR))
                    mArrowRight.setVisibility(View.INVISIBLE);
                else
                    mArrowRight.setVisibility(View.VISIBLE);

                if (Settings.getClient() != null) {
                    mOffset = 0;
                    mHasmore = true;
                    mTime = (int) (new DateTime().withYear(mYear).
                            withMonthOfYear(mMonth + 1).
                            withDayOfMonth(mDay).getMillis() / 1000);
                    Service.CallsListRequest.Builder call = Service.CallsListRequest.newBuilder()
                            .setClient(Settings.getClient())
                            .setDate(mTime)
                            .addStatus(Common.CallStatus.COMPLETED)
                            .setLimit(mLimit)
                            .setOffset(mOffset);
                    mRequest.sendMessage(call, CALLS_LIST_REQUEST, HISTORY_SECTION_FRAGMENT);
                    mSwipeRefreshLayout.setRefreshing(true);
                }
            }
        });
        // The shared Request is fetched after the click handlers are wired but before any of them
        // can run, and onResume relies on it.
        mRequest = Request.getRequest();
        mRequest.setOnCallsListener(this);

        mList = (ExpandableListView) rootView.findViewById(R.id.list);

        mSwipeRefreshLayout.setColorScheme(R.color.cyan, R.color.blue, R.color.slate_blue, R.color.dark_blue);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull while a page is loading does nothing, leaving the spinner to the running
                // request.
                if (!mInWorc) {
                    if (Settings.getClient() != null) {
                        // A pull reloads the same day from the first page and reopens paging.
                        mHasmore = true;
                        mOffset = 0;
                        Service.CallsListRequest.Builder call = Service.CallsListRequest.newBuilder()
                                .setClient(Settings.getClient())
                                .setDate(mTime)
                                .addStatus(Common.CallStatus.COMPLETED)
                                .setLimit(mLimit)
                                .setOffset(mOffset);
                        mRequest.sendMessage(call, CALLS_LIST_REQUEST, HISTORY_SECTION_FRAGMENT);
                        mSwipeRefreshLayout.setRefreshing(true);
                    } else {
                        // Without a client the spinner stops and pulling is switched off until
                        // onScroll next sees the first row at the top.
                        mSwipeRefreshLayout.setRefreshing(false);
                        mSwipeRefreshLayout.setEnabled(false);
                    }
                }
            }
        });
        mList.setOnScrollListener(
                new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {}

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                        // Pulling to refresh is allowed only while the first row is the first one
                        // visible.
                        if (firstVisibleItem == 0){
                            mSwipeRefreshLayout.setEnabled(true);
                        }
                        else
                            mSwipeRefreshLayout.setEnabled(false);
                        final int lastInScreen = firstVisibleItem + visibleItemCount;
                        // The next page is requested once the last visible row reaches the end,
                        // paging is still open and the list has more than one row. Example: 30
                        // rows, first visible 25 and 5 visible gives 30 >= 30, so the request goes
                        // out at mOffset, which a full first page set to 30.
                        if((lastInScreen >= totalItemCount) && mHasmore && (totalItemCount > 1)) {
                            if (!mInWorc) {
                                if (Settings.getClient() != null) {
                                    Service.CallsListRequest.Builder call = Service.CallsListRequest.newBuilder()
                                            .setClient(Settings.getClient())
                                            .setDate(mTime)
                                            .addStatus(Common.CallStatus.COMPLETED)
                                            .setLimit(mLimit)
                                            .setOffset(mOffset);
                                    mRequest.sendMessage(call, CALLS_LIST_REQUEST, HISTORY_SECTION_FRAGMENT);
                                    mSwipeRefreshLayout.setRefreshing(true);
                                }
                            } else
                                mSwipeRefreshLayout.setEnabled(false);
                        }
                    }
                }
        );

        return rootView;
    }

    /**
     * Applies a day picked in the dialog: it updates the header, mYear/mMonth/mDay, mCalendar and
     * the right arrow, then requests the first page of that day.
     */
    DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear,int dayOfMonth) {
            if (mInWorc) return;
            int dayOfWeek = new GregorianCalendar(
                    year,
                    monthOfYear,
                    dayOfMonth
            ).get(Calendar.DAY_OF_WEEK);
            mDatePicker.setText(dayOfMonth + " " + new DateFormatSymbols().getMonths()[monthOfYear]);
            mDayOfWeek.setText(new DateFormatSymbols().getWeekdays()[dayOfWeek]);
            mYear = year;
            mMonth = monthOfYear;
            mDay = dayOfMonth;
            // set changes only the date fields, so mCalendar keeps its earlier time of day and the
            // arrows go on stepping from the picked day.
            mCalendar.set(year, monthOfYear, dayOfMonth);
            mArrowRight.setVisibility(Calendar.getInstance().get(Calendar.YEAR) == mCalendar.get(Calendar.YEAR)
                    && Calendar.getInstance().get(Calendar.DAY_OF_YEAR) == mCalendar.get(Calendar.DAY_OF_YEAR)
                    ? View.INVISIBLE : View.VISIBLE);
            mTime = (int) (new DateTime().withYear(year).
                    withMonthOfYear(monthOfYear + 1).
                    withDayOfMonth(dayOfMonth).getMillis() / 1000);
            mOffset = 0;
            mHasmore = true;
            Service.CallsListRequest.Builder call = Service.CallsListRequest.newBuilder()
                    .setClient(Settings.getClient())
                    .setDate(mTime)
                    .addStatus(Common.CallStatus.COMPLETED)
                    .setLimit(mLimit)
                    .setOffset(mOffset);
            mRequest.sendMessage(call, CALLS_LIST_REQUEST, HISTORY_SECTION_FRAGMENT);
            mSwipeRefreshLayout.setRefreshing(true);
        }
    };

    @Override
    public void onCallsListResponse(final Service.CallsListResponse resp, int current_screen) {
        if (getActivity() != null) {
            if(current_screen == HISTORY_SECTION_FRAGMENT){
                getActivity().runOnUiThread(new Runnable() {
                    @SuppressLint("SimpleDateFormat")
                    @Override
                    public void run() {
                        // Each CallVariant is copied into an MCall for HistoryAdapter.
                        List<Service.CallsListResponse.CallVariant> variants = resp.getVariantsList();
                        ArrayList<MCall> calls = new ArrayList<MCall>();
                        for(int i = 0;i < variants.size();i++){
                            MCall call = new MCall();
                            call.setCallStatus(variants.get(i).getStatus());
                            call.setServiceType(variants.get(i).getServicetype());
                            call.setServices(variants.get(i).getSidList());
                            call.setId(variants.get(i).getId());
                            call.setCarType(variants.get(i).getCartype());

                            call.setDiscR(variants.get(i).getRadius());
                            // Times arrive in seconds and are turned into milliseconds; 1000L
                            // keeps the product in long arithmetic.
                            DateTime d = new DateTime(variants.get(i).getStart() * 1000L);
                            call.setStartTime(d);//Время старта вызова
                            DateTime d1 = new DateTime(variants.get(i).getFinish() * 1000L);
                            call.setEndTime(d1);//Максимальное время до которого можно дождаться вызова
                            DateTime d2 = new DateTime(variants.get(i).getCompletedAt() * 1000L);
                            call.setFinishTime(d2);//Время окончания вызова
                            call.setNumber(variants.get(i).getNumber());//Номер вызова
                            call.setPrice(variants.get(i).getPrice());
                            // The cast to int drops any fraction of the rate.
                            call.setRate((int)variants.get(i).getRate());
                            call.setComment(variants.get(i).getComment());

                            calls.add(call);
                        }

                        // mOffset has not been advanced yet, so it still holds the offset this
                        // page was requested at. At 0 the page is a first page and replaces the
                        // adapter and so the whole list; any other value appends to it.
                        if (mOffset > 0)
                            mAdapter.addAll(calls);
                        else {
                            mAdapter = new HistoryAdapter(getActivity(), calls);
                            mList.setAdapter(mAdapter);
                        }

                        // A full page moves the offset on by mLimit, while an empty or short page
                        // sets it back to 0 and also closes paging below; so pages of 30 then 12
                        // leave mOffset at 0 and mHasmore false.
                        if ((variants.size() == 0) || (variants.size() < mLimit))
                            mOffset = 0;
                        else
                            mOffset = mOffset + mLimit;

                        if (variants.size() != mLimit)
                            mHasmore = false;

                        // mInWorc is cleared 100 ms later rather than at once, so for that moment
                        // the arrows, the dialog, the pull and the scroll paging still ignore
                        // input, and a scroll callback from the new rows only disables pulling.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mInWorc = false;
                            }
                        }, 100);

                        mAdapter.notifyDataSetChanged();
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                });

            }
            else if(current_screen == FROM_POUSH_ORDERS){
                // Answers for screen FROM_POUSH_ORDERS only stop the spinner; the list and the
                // paging state are left as they are.
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                });
            }
        }
    }

    /**
     * Reject, commit and complete responses belong to Request.OnCallsListener but need nothing on
     * this screen, so their handlers are empty.
     */
    @Override
    public void onRejectCallResponse(Service.RejectCallResponse resp, int current_screen) {}

    @Override
    public void onCommitCallResponse(Service.CommitCallResponse response, int current_screen) {}

    /**
     * A failed request for this screen clears mInWorc at once, without the 100 ms delay a success
     * has, stops the spinner and shows a short error toast. mOffset and mHasmore keep their
     * values, so the same page can be requested again.
     */
    @Override
    public void onErrorCall(String message, int current_screen) {
        if (getActivity() != null) {
            if(current_screen == HISTORY_SECTION_FRAGMENT){
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        mInWorc = false;
                        mSwipeRefreshLayout.setRefreshing(false);
                        Toast.makeText(getActivity(), R.string.str_error, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    @Override
    public void onCompleteCallResponse(Service.CompleteCallResponse resp, int current_screen) {}
    @Override
    public void onStartRequest(int current_screen) {
        // Fires for every request made through the shared Request, but only screen
        // HISTORY_SECTION_FRAGMENT marks this list as busy.
        if(current_screen == HISTORY_SECTION_FRAGMENT){
            // Only the flag and the spinner change here; the page data waits for
            // onCallsListResponse.
            mInWorc = true;
            mSwipeRefreshLayout.setRefreshing(true);
        }
    }

}
