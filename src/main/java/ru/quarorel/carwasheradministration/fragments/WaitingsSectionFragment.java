/*
 * Shows confirmed calls (CONFIRMED status) in a pull-to-refresh list that loads further pages of
 * mLimit rows as the user scrolls to its end. Requests go through the shared Request object under
 * the WAITING_SECTION_FRAGMENT tag; onStartRequest sets mInWorc, and the list response, reject,
 * completion and error callbacks clear it on the UI thread. mOffset and mHasmore are reset on
 * resume and pull and moved on by responses, and they decide whether the next answer replaces or
 * extends the list. Reject and completion answers for this tag call MainActivity.updateOrders()
 * after clearing the pending state.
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
import ru.quarorel.carwasheradministration.adapters.WaitingsAdapter;
import ru.quarorel.carwasheradministration.models.MCall;
import ru.quarorel.carwasheradministration.serverside.Request;
import ru.quarorel.carwasheradministration.settings.Settings;
import ru.washermobile.Common;
import ru.washermobile.Service;

import static ru.quarorel.carwasheradministration.settings.Consts.*;

/**
 * Lists CONFIRMED calls, paged by mLimit. Requests use tag WAITING_SECTION_FRAGMENT, and
 * FROM_POUSH_WAITINGS responses replace the whole list.
 */
public class WaitingsSectionFragment extends Fragment implements Request.OnCallsListener {
    private ListView mList;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Shared request channel from Request.getRequest(), set in onCreateView; listener registration
     * happens there and in onResume, and is undone in onPause.
     */
    private Request mRequest;

    /**
     * Page size sent as the limit; exactly this many variants in a response is read as a sign that
     * more may follow.
     */
    private int mLimit = 30;
    /**
     * Offset of the next page to request; 0 means the next paging response replaces the list, a
     * value above 0 means it is appended.
     */
    private int mOffset = 0;

    /**
     * Whether reaching the end of the list may load another page; reset to true on resume and
     * pull.
     */
    private boolean mHasmore = true;
    /**
     * True from onStartRequest for this fragment's list tags until the answer or error; the pull
     * and scroll handlers both skip sending while it is set.
     */
    private boolean mInWorc = false;

    private WaitingsAdapter mAdapter;

    public WaitingsSectionFragment() {}

    /**
     * Every resume reloads from the first page, as the orders tab does: MainActivity's
     * FROM_POUSH_WAITINGS request can be answered before this fragment listens. Data also arrives
     * from refresh, paging or a FROM_POUSH_WAITINGS response.
     */
    @Override
    public void onResume() {
        super.onResume();
        mRequest.setOnCallsListener(this);
        // Offset 0 with paging on makes the answer build a new adapter rather than append.
        mOffset = 0;
        mHasmore = true;
        Service.CallsListRequest.Builder call = Service.CallsListRequest.newBuilder().setClient(Settings.getClient())
                .addStatus(Common.CallStatus.CONFIRMED)
                .setLimit(mLimit).setOffset(mOffset);
        mRequest.sendMessage(call, CALLS_LIST_REQUEST, WAITING_SECTION_FRAGMENT);
        mSwipeRefreshLayout.setRefreshing(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes the registration from onResume.
        mRequest.removeOnCallsListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(
                R.layout.fragment_section_waitings, container, false);
        mSwipeRefreshLayout= (SwipeRefreshLayout) rootView.findViewById(R.id.refresh_waitings);
        mList = (ListView)rootView.findViewById(R.id.list);

        mRequest = Request.getRequest();
        mRequest.setOnCallsListener(this);

        mSwipeRefreshLayout.setColorScheme(R.color.cyan, R.color.blue, R.color.slate_blue, R.color.dark_blue);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull while a request is pending sends nothing; the spinner the gesture showed
                // is cleared by that pending request's answer or error.
                if (!mInWorc){
                    // Without a client the spinner is stopped and the pull gesture switched off
                    // for this view.
                    if (Settings.getClient() != null) {
                        // Resetting offset and paging makes the answer replace the list with the
                        // first page.
                        mOffset = 0;
                        mHasmore = true;
                        Service.CallsListRequest.Builder call = Service.CallsListRequest.newBuilder().setClient(Settings.getClient())
                                .addStatus(Common.CallStatus.CONFIRMED)
                                .setLimit(mLimit).setOffset(mOffset);
                        mRequest.sendMessage(call, CALLS_LIST_REQUEST, WAITING_SECTION_FRAGMENT);
                        mSwipeRefreshLayout.setRefreshing(true);
                    } else {
                        mSwipeRefreshLayout.setRefreshing(false);
                        mSwipeRefreshLayout.setEnabled(false);
                    }
                }
            }
        });

        mList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {}
            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Load the next page once the end of the list is reached
                if(firstVisibleItem + visibleItemCount >= totalItemCount && mHasmore && totalItemCount > 1 && !mInWorc){
                    if (Settings.getClient() != null) {
                        Service.CallsListRequest.Builder call = Service.CallsListRequest.newBuilder().setClient(Settings.getClient())
                                .addStatus(Common.CallStatus.CONFIRMED)
                                .setLimit(mLimit).setOffset(mOffset);
                        mRequest.sendMessage(call, CALLS_LIST_REQUEST, WAITING_SECTION_FRAGMENT);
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
     * The WAITING_SECTION_FRAGMENT branch pages through the list. The FROM_POUSH_WAITINGS branch
     * always replaces it.
     */
    @Override
    public void onCallsListResponse(final Service.CallsListResponse resp, int current_screen) {
       if (current_screen == WAITING_SECTION_FRAGMENT){
           // Posted to the UI thread because the adapter, list and spinner are changed here.
           getActivity().runOnUiThread(new Runnable() {
               @SuppressLint("SimpleDateFormat")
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

                       // Timestamps are scaled from seconds to the epoch milliseconds
                       // DateTime(long) takes, in long arithmetic via the L suffix; e.g.
                       // 1500000000 becomes 1500000000000. Only start, finish and maintain-at are
                       // copied in this fragment.
                       DateTime d = new DateTime(variants.get(i).getStart() * 1000L);
                       call.setStartTime(d);

                       DateTime d1 = new DateTime(variants.get(i).getFinish() * 1000L);
                       call.setEndTime(d1);

                       DateTime d2 = new DateTime(variants.get(i).getMaintainAt() * 1000L);
                       call.setMaintainAt(d2);

                       call.setNumber(variants.get(i).getNumber());
                       call.setPrice(variants.get(i).getPrice());
                       call.setRate((int) variants.get(i).getRate());

                       calls.add(call);
                   }

                   // mOffset still equals the offset that was requested, so above 0 the rows are
                   // appended to the current adapter; at 0 a new adapter replaces it.
                   if (mOffset > 0){
                       mAdapter.addAll(calls);
                   } else {
                       mAdapter = new WaitingsAdapter(getActivity(), calls);
                       mList.setAdapter(mAdapter);
                   }


                   // Example with mLimit 30: a 30-row page moves mOffset from 0 to 30; a 7-row
                   // page resets it to 0 and the check below stops paging until a pull or resume.
                   if (variants.size() != 0 && variants.size() >= mLimit) {
                       mOffset += mLimit;
                   } else {
                       mOffset = 0;
                   }
                   // Paging is only switched off here and in the reload branch; onResume and the
                   // pull switch it back on.
                   if (variants.size() != mLimit) {
                       mHasmore = false;
                   }


                   // Clearing the flag lets the next scroll or pull send a request.
                   mInWorc = false;
                   mAdapter.notifyDataSetChanged();

                   //Установка цифра в титл
                   MainActivity mainActivity = (MainActivity) getActivity();
                   // The adapter count covers every page loaded so far, not just this response.
                   mainActivity.updateTitle(WAITING_SECTION_FRAGMENT, mAdapter.getCount());

                   mSwipeRefreshLayout.setRefreshing(false);
               }
           });
       } else if (current_screen == FROM_POUSH_WAITINGS){
           getActivity().runOnUiThread(new Runnable() {
               @SuppressLint("SimpleDateFormat")
               public void run() {
                   // Rows are built exactly as in the paging branch; only the adapter handling
                   // afterwards differs.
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

                       call.setNumber(variants.get(i).getNumber());
                       call.setPrice(variants.get(i).getPrice());
                       call.setRate((int) variants.get(i).getRate());

                       calls.add(call);
                   }

                   // The reload always starts a new adapter, whatever page the list had reached.
                   mAdapter = new WaitingsAdapter(getActivity(), calls);
                   mList.setAdapter(mAdapter);


                   // The reload is a first page: a full one lets the next scroll ask for the
                   // page after it, a short one ends paging. While the fragment's own first page
                   // is on its way (offset 0 with paging on, set by onResume and the pull), both
                   // stay as they are: that page replaces the list again and sets them.
                   if (mOffset != 0 || !mHasmore) {
                       mOffset = variants.size() == mLimit ? mLimit : 0;
                       mHasmore = variants.size() == mLimit;
                   }


                   // The reload's own start event set the flag too, so it is cleared here.
                   mInWorc = false;
                   mAdapter.notifyDataSetChanged();

                   //Установка цифра в титл
                   MainActivity mainActivity = (MainActivity) getActivity();
                   mainActivity.updateTitle(WAITING_SECTION_FRAGMENT, mAdapter.getCount());

                   mSwipeRefreshLayout.setRefreshing(false);
               }
           });
       }
    }

    /**
     * Commit answers are ignored by this fragment.
     */
    @Override
    public void onCommitCallResponse(Service.CommitCallResponse response, int current_screen) {
    }

    /**
     * A WAITING_SECTION_FRAGMENT reject ends the pending state and asks MainActivity to reload all
     * order lists.
     */
    @Override
    public void onRejectCallResponse(Service.RejectCallResponse resp, final int current_screen) {
        // Reject answers for other tags are ignored; the check inside the Runnable tests the same
        // final parameter again.
        if (current_screen == WAITING_SECTION_FRAGMENT){
            if (getActivity() != null){
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        if (current_screen == WAITING_SECTION_FRAGMENT){
                            mInWorc = false;
                            mSwipeRefreshLayout.setRefreshing(false);

                            // updateOrders is called only after the pending flag and spinner are
                            // reset.
                            MainActivity.updateOrders();
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onStartRequest(int current_screen) {
        // Start events for other tags leave this fragment's flag and spinner alone.
        if (current_screen == WAITING_SECTION_FRAGMENT || current_screen == FROM_POUSH_WAITINGS){
            mInWorc = true;
            mSwipeRefreshLayout.setRefreshing(true);
        }
    }

    /**
     * A WAITING_SECTION_FRAGMENT completion clears the pending state and reloads the order lists.
     */
    @Override
    public void onCompleteCallResponse(Service.CompleteCallResponse resp, final int current_screen) {
       // The tag is tested inside the posted Runnable, so completions for other tags still post a
       // task that does nothing.
       if (getActivity() != null){
           getActivity().runOnUiThread(new Runnable() {
               public void run() {
                   if (current_screen == WAITING_SECTION_FRAGMENT){
                       mInWorc = false;
                       mSwipeRefreshLayout.setRefreshing(false);

                       // Called after the pending state is cleared, as in the reject path.
                       MainActivity.updateOrders();
                   }
               }
           });
       }
    }

    /**
     * Errors of both list tags clear the pending flag, so refresh and paging work again afterwards.
     */
    @Override
    public void onErrorCall(String message, int current_screen) {
        if (getActivity() != null){
            if (current_screen == WAITING_SECTION_FRAGMENT || current_screen == FROM_POUSH_WAITINGS){
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        mInWorc = false;
                        mSwipeRefreshLayout.setRefreshing(false);
                        // The toast follows the reset, so a pull can retry at once.
                        Toast.makeText(getActivity(), R.string.str_error, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }
}
