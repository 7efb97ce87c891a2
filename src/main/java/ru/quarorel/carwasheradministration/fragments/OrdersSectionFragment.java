/*
 * Shows the open orders (calls in CREATED or SUBMITTED status) in a pull-to-refresh list that
 * loads further pages of mLimit rows as the user scrolls to its end. Each load builds a
 * CallsListRequest and sends it through the shared Request object. onStartRequest marks the load
 * pending, and onCallsListResponse or onErrorCall clears that mark on the UI thread. mOffset and
 * mHasmore are shared by the resume, pull, scroll and response paths: the first three reset or
 * read them to pick the page to ask for, and the response code moves them on. onCreateView must
 * run before onResume, because onResume uses the Request and refresh view that onCreateView sets
 * up.
 */
package ru.quarorel.carwasheradministration.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

import ru.quarorel.carwasheradministration.MainActivity;
import ru.quarorel.carwasheradministration.R;
import ru.quarorel.carwasheradministration.adapters.OrderAdapter;
import ru.quarorel.carwasheradministration.models.MCall;
import ru.quarorel.carwasheradministration.serverside.Request;
import ru.quarorel.carwasheradministration.settings.Settings;
import ru.washermobile.Common;
import ru.washermobile.Service;

import static ru.quarorel.carwasheradministration.settings.Consts.*;

/**
 * Lists orders in CREATED or SUBMITTED status, one page of mLimit at a time. Requests sent with tag
 * ORDERS_SECTION_FRAGMENT come back to onCallsListResponse with the same tag, which is how their
 * responses are routed here.
 */
public class OrdersSectionFragment extends Fragment implements Request.OnCallsListener {

    private ListView mList;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Shared request channel taken from Request.getRequest() in onCreateView; this fragment
     * registers as its calls listener there and in onResume, and unregisters in onPause.
     */
    private Request mRequest;

    /**
     * Page size sent as the request limit; a response with exactly this many variants is read as a
     * sign that another page may follow.
     */
    private int mLimit = 30;
    /**
     * Offset of the next page to request, not of the page on screen; 0 means the next paging
     * response starts a new list, and anything above 0 means it is appended.
     */
    private int mOffset = 0;

    /**
     * Whether scrolling to the end may ask for another page; set true on resume and pull, and set
     * false once a response size differs from mLimit.
     */
    private boolean mHasmore = true;
    /**
     * Pending flag, true from onStartRequest for this fragment's list tags until the response or
     * error arrives; the scroll listener sends no page request while it is set.
     */
    private boolean mInWorc = false;

    /**
     * Built anew for each first page; its timer is stopped before a replacement adapter is made
     * and when the view is destroyed.
     */
    private OrderAdapter mAdapter;

    public OrdersSectionFragment() {}

    @Override
    public void onResume() {
        super.onResume();
        mRequest.setOnCallsListener(this);
        // Starting again from offset 0 with paging on makes the answer replace the list rather
        // than extend it.
        mOffset = 0;
        mHasmore = true;
        Service.CallsListRequest.Builder call = Service.CallsListRequest.newBuilder().setClient(Settings.getClient())
                .addStatus(Common.CallStatus.CREATED).addStatus(Common.CallStatus.SUBMITTED)
                .setLimit(mLimit).setOffset(mOffset);
        // The ORDERS_SECTION_FRAGMENT tag is what sends the answer to the paging branch of
        // onCallsListResponse.
        mRequest.sendMessage(call, CALLS_LIST_REQUEST, ORDERS_SECTION_FRAGMENT);
        mSwipeRefreshLayout.setRefreshing(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes the registration made in onResume; onResume registers the listener again.
        mRequest.removeOnCallsListener(this);
    }

    /**
     * The list's clock stops with the view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The null check covers a view destroyed before any response created an adapter.
        if (mAdapter != null) mAdapter.stopTimer();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_section_orders, container, false);
        mSwipeRefreshLayout= (SwipeRefreshLayout) rootView.findViewById(R.id.refresh_orders);
        mList = (ListView)rootView.findViewById(R.id.list);

        mRequest = Request.getRequest();
        mRequest.setOnCallsListener(this);

        mSwipeRefreshLayout.setColorScheme(R.color.cyan, R.color.blue, R.color.slate_blue, R.color.dark_blue);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Without a client no request can be built, so the spinner is stopped and the pull
                // gesture switched off; the scroll listener turns it back on when the first row is
                // visible.
                if (Settings.getClient() != null) {
                    // Resetting the paging state makes the answer to this pull replace the list
                    // with the first page.
                    mHasmore = true;
                    mOffset = 0;
                    Service.CallsListRequest.Builder call = Service.CallsListRequest.newBuilder().setClient(Settings.getClient())
                            .addStatus(Common.CallStatus.CREATED).addStatus(Common.CallStatus.SUBMITTED)
                            .setLimit(mLimit).setOffset(mOffset);
                    mRequest.sendMessage(call, CALLS_LIST_REQUEST, ORDERS_SECTION_FRAGMENT);
                    mSwipeRefreshLayout.setRefreshing(true);
                } else {
                    mSwipeRefreshLayout.setRefreshing(false);
                    mSwipeRefreshLayout.setEnabled(false);
                }
            }
        });

        mList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {}
            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Pull-to-refresh works only while the first row is visible, so a downward swipe
                // in the middle of the list scrolls it instead of reloading.
                if (firstVisibleItem == 0) {
                    mSwipeRefreshLayout.setEnabled(true);
                } else {
                   mSwipeRefreshLayout.setEnabled(false);
                }
                // Load the next page once the end of the list is reached
                if(firstVisibleItem + visibleItemCount >= totalItemCount && mHasmore && totalItemCount > 1 && !mInWorc){
                    if (Settings.getClient() != null) {
                        Service.CallsListRequest.Builder call = Service.CallsListRequest.newBuilder().setClient(Settings.getClient())
                                .addStatus(Common.CallStatus.CREATED).addStatus(Common.CallStatus.SUBMITTED)
                                .setLimit(mLimit).setOffset(mOffset);
                        mRequest.sendMessage(call, CALLS_LIST_REQUEST, ORDERS_SECTION_FRAGMENT);
                        mSwipeRefreshLayout.setRefreshing(true);
                    } else {
                        mSwipeRefreshLayout.setEnabled(false);
                    }
                }
            }
        });

        return rootView;
    }

    /**
     * The ORDERS_SECTION_FRAGMENT branch pages through the list. The FROM_POUSH_ORDERS branch
     * always replaces the whole list.
     */
    @Override
    @SuppressLint("SimpleDateFormat")
    public void onCallsListResponse(final Service.CallsListResponse resp, int current_screen) {
        if (current_screen == ORDERS_SECTION_FRAGMENT){
            // A response that arrives while the fragment has no activity is dropped; otherwise the
            // list work is posted with runOnUiThread because it touches views.
            if(getActivity() != null){
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        List<Service.CallsListResponse.CallVariant> variants = resp.getVariantsList();

                        ArrayList<MCall> calls = new ArrayList<MCall>();
                        for (int i = 0; i < variants.size(); i++) {
                            MCall call = new MCall();
                            call.setCallStatus(variants.get(i).getStatus());
                            call.setServiceType(variants.get(i).getServicetype());
                            call.setServices(variants.get(i).getSidList());
                            call.setId(variants.get(i).getId());
                            call.setCarType(variants.get(i).getCartype());
                            call.setDiscR(variants.get(i).getRadius());

                            // Each timestamp is multiplied by 1000 to give the epoch milliseconds
                            // that DateTime(long) takes, e.g. 1500000000 becomes 1500000000000;
                            // the L suffix keeps the product in long arithmetic so it cannot
                            // overflow an int.
                            DateTime d = new DateTime(variants.get(i).getStart() * 1000L);
                            call.setStartTime(d);

                            DateTime d1 = new DateTime(variants.get(i).getFinish() * 1000L);
                            call.setEndTime(d1);

                            DateTime d2 = new DateTime(variants.get(i).getMaintainAt() * 1000L);
                            call.setMaintainAt(d2);

                            DateTime d3 = new DateTime(variants.get(i).getNow() * 1000L);
                            call.setTimeNow(d3);

                            DateTime d4 = new DateTime(variants.get(i).getCreatedAt() * 1000L);
                            call.setCreatedAt(d4);

                            call.setNumber(variants.get(i).getNumber());
                            call.setPrice(variants.get(i).getPrice());
                            call.setRate((int) variants.get(i).getRate());

                            calls.add(call);
                        }
                        // mOffset still holds the offset that was requested, so a value above 0
                        // marks a later page to append; at 0 the old adapter's timer is stopped
                        // and a new adapter replaces it.
                        if (mOffset > 0){
                            mAdapter.addAll(calls);
                        } else {
                            if (mAdapter != null) mAdapter.stopTimer();
                            mAdapter = new OrderAdapter(getActivity(), calls);
                            mList.setAdapter(mAdapter);
                        }


                        // Example with mLimit 30: a 30-row page moves mOffset from 0 to 30, so the
                        // next scroll asks for offset 30; a 12-row page resets it to 0 and the
                        // check below turns paging off.
                        if (variants.size() != 0 && variants.size() >= mLimit) {
                            mOffset += mLimit;
                        } else {
                            mOffset = 0;
                        }
                        // mHasmore is only cleared here and in the reload branch; it comes back to
                        // true through onResume or a pull.
                        if (variants.size() != mLimit) {
                            mHasmore = false;
                        }


                        // Clearing the flag lets the scroll listener ask for the next page.
                        mInWorc = false;
                        mAdapter.notifyDataSetChanged();

                        //Установка цифра в титл
                        MainActivity mainActivity = (MainActivity) getActivity();
                        // The count passed is the adapter's, so it covers every page loaded so
                        // far, not only this response.
                        mainActivity.updateTitle(ORDERS_SECTION_FRAGMENT, mAdapter.getCount());

                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                });
            }
        } else if (current_screen == FROM_POUSH_ORDERS){
            // Row building matches the paging branch; only what is done with the rows afterwards
            // differs.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    List<Service.CallsListResponse.CallVariant> variants = resp.getVariantsList();

                    ArrayList<MCall> calls = new ArrayList<MCall>();
                    for (int i = 0; i < variants.size(); i++) {
                        MCall call = new MCall();
                        call.setCallStatus(variants.get(i).getStatus());
                        call.setServiceType(variants.get(i).getServicetype());
                        call.setServices(variants.get(i).getSidList());
                        call.setId(variants.get(i).getId());
                        call.setCarType(variants.get(i).getCartype());
                        call.setDiscR(variants.get(i).getRadius());

                        DateTime d = new DateTime(variants.get(i).getStart() * 1000L);
                        call.setStartTime(d);

                        DateTime d1 = new DateTime(variants.get(i).getFinish() * 1000L);
                        call.setEndTime(d1);

                        DateTime d2 = new DateTime(variants.get(i).getMaintainAt() * 1000L);
                        call.setMaintainAt(d2);

                        DateTime d3 = new DateTime(variants.get(i).getNow() * 1000L);
                        call.setTimeNow(d3);

                        DateTime d4 = new DateTime(variants.get(i).getCreatedAt() * 1000L);
                        call.setCreatedAt(d4);

                        call.setNumber(variants.get(i).getNumber());
                        call.setPrice(variants.get(i).getPrice());
                        call.setRate((int) variants.get(i).getRate());

                        calls.add(call);
                    }

                    // The old adapter's timer is stopped before the adapter is dropped.
                    if (mAdapter != null) mAdapter.stopTimer();
                    mAdapter = new OrderAdapter(getActivity(), calls);
                    mList.setAdapter(mAdapter);


                    // The reload is a first page: a full one lets the next scroll ask for the
                    // page after it, a short one ends paging. While the fragment's own first page
                    // is on its way (offset 0 with paging on, set by onResume and the pull), both
                    // stay as they are: that page replaces the list again and sets them.
                    if (mOffset != 0 || !mHasmore) {
                        mOffset = variants.size() == mLimit ? mLimit : 0;
                        mHasmore = variants.size() == mLimit;
                    }

                    // Cleared here as well, since onStartRequest also sets it for
                    // FROM_POUSH_ORDERS.
                    mInWorc = false;

                    //Установка цифра в титл
                    MainActivity mainActivity = (MainActivity) getActivity();
                    mainActivity.updateTitle(ORDERS_SECTION_FRAGMENT, mAdapter.getCount());

                    mSwipeRefreshLayout.setRefreshing(false);
                }
            });
        }
    }

    @Override
    public void onCommitCallResponse(Service.CommitCallResponse response, int current_screen) {
        // There is no tag check, so a commit answer for any tag triggers updateOrders.
        MainActivity.updateOrders();
    }

    @Override
    public void onStartRequest(int current_screen) {

        // Start events for other tags leave the pending flag and spinner alone.
        if (current_screen == ORDERS_SECTION_FRAGMENT || current_screen == FROM_POUSH_ORDERS){
            mInWorc = true;
            mSwipeRefreshLayout.setRefreshing(true);
        }

    }

    /**
     * Completion answers are ignored by this fragment.
     */
    @Override
    public void onCompleteCallResponse(Service.CompleteCallResponse response, int current_screen) {

    }

    /**
     * Errors of both list tags clear the pending flag and spinner, so the list can be refreshed or
     * paged again.
     */
    @Override
    public void onErrorCall(String message, int current_screen) {

        if(getActivity() != null){
            if (current_screen == ORDERS_SECTION_FRAGMENT || current_screen == FROM_POUSH_ORDERS){
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        mInWorc = false;
                        mSwipeRefreshLayout.setRefreshing(false);
                        // The toast comes after the flag and spinner are reset, so the user can
                        // pull again at once.
                        Toast.makeText(getActivity(), R.string.str_error, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }

    }

    @Override
    public void onRejectCallResponse(Service.RejectCallResponse resp, int current_screen) {
        // As with commits, any reject answer, whatever its tag, triggers updateOrders.
        MainActivity.updateOrders();
    }
}
