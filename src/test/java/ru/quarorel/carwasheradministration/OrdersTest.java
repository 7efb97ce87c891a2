/*
 * Covers the orders tab of MainActivity: row countdowns, pull-to-refresh, paging by offset,
 * inviting a call to a time and rejecting one. TabsTestBase holds the activity controller and the
 * helpers every tab test shares. These helpers find a tab's fragment, find a laid-out row by car
 * number, read private fields by reflection, pull the refresh layout and page to the list's end.
 * Requests run on Transport threads, so quiet() keeps driving the UI until none is busy. Each test
 * opens a signed-in screen, acts, then calls quiet or waitFor before asserting on the list or on
 * the stub server's calls.
 */
package ru.quarorel.carwasheradministration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import ru.quarorel.carwasheradministration.adapters.OrderAdapter;
import ru.quarorel.carwasheradministration.fragments.OrdersSectionFragment;
import ru.washermobile.Common.CallStatus;
import ru.washermobile.Service;

/** The main screen's tabs with the lists loaded from the server: what the tab tests share. */
abstract class TabsTestBase extends ServerTestBase {
    /**
     * Keeps the controller so a test can still drive the activity's lifecycle after open.
     */
    ActivityController<MainActivity> screen;
    MainActivity main;

    void open(String id, String password) throws InterruptedException {
        signedIn(id, password);
        // setup() takes the activity through create, start and resume and makes it visible before
        // the first quiet.
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        main = screen.get();
        quiet();
    }

    /** Runs the UI until no request is in flight (no Transport thread) for two settles. */
    void quiet() throws InterruptedException {
        // calm counts settles in a row with no request in flight and falls back to 0 when one is
        // seen. Two are needed because an answer can start another request, for example the next
        // page. After 60 rounds the loop fails and prints the server log.
        for (int i = 0, calm = 0; calm < 2; i++) {
            assertTrue("requests keep coming: " + server.log, i < 60);
            settle();
            calm = transportBusy() ? 0 : calm + 1;
        }
    }

    <T extends Fragment> T tab(Class<T> type) {
        // Returns the first fragment of the type; the fragment manager may hold several tabs.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError("no " + type.getSimpleName());
    }

    static ListView list(Fragment f) {
        return (ListView) f.getView().findViewById(R.id.list);
    }

    /**
     * Searches only the children the list has laid out, not the whole adapter; a row scrolled out
     * of view is reported as missing.
     */
    static View row(ListView l, String number) {
        String seen = "";
        for (int i = 0; i < l.getChildCount(); i++) {
            TextView n = (TextView) l.getChildAt(i).findViewById(R.id.carnumber);
            if (n != null && number.equals(n.getText().toString())) return l.getChildAt(i);
            // Collects the numbers seen, with "-" for a child without a car number, so the failure
            // message shows what was on screen.
            seen += n == null ? " -" : " " + n.getText();
        }
        throw new AssertionError("no row " + number + " among" + seen + " of " + l.getCount() + " first " + l.getFirstVisiblePosition());
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's runtime class, so fields declared in a
        // superclass are not found.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Pulls the fragment's SwipeRefreshLayout down, as its OnRefreshListener hears it. */
    void pull(Fragment f, int id) throws Exception {
        // The listener is read from the layout's private mListener field and called directly,
        // which starts the same reload a pull would.
        SwipeRefreshLayout s = (SwipeRefreshLayout) f.getView().findViewById(id);
        ((SwipeRefreshLayout.OnRefreshListener) field(s, "mListener")).onRefresh();
        quiet();
    }

    /** Scrolls to the list's end once: the next page brings it to total rows. */
    void pageThrough(ListView l, int total) throws Exception {
        // Selecting the last row scrolls the list to its end, which makes the fragment ask for the
        // next page.
        l.setSelection(l.getCount() - 1);
        quiet();
        assertEquals(total, l.getCount());
    }

    /** Taps button, checks the confirmation's text and answers yes. */
    void confirm(View button, int format, String number) {
        button.performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The message must be the format resource filled with the car number.
        assertEquals(main.getString(format, number), shadowOf(d).getMessage().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}

public class OrdersTest extends TabsTestBase {

    private static long left(OrderAdapter a, int pos) {
        // Seconds left of a 300-second window: the adapter's clock, read from item 0, minus the
        // call's creation time. A call created 70 s ago gives 300 - 70 = 230.
        return 300 - (a.getItem(0).getTimeNow().getMillis() - a.getItem(pos).getCreatedAt().getMillis()) / 1000;
    }

    @Test
    public void ordersListCountsDownAndRefreshes() throws Exception {
        open(WASH, "wash");
        OrdersSectionFragment f = tab(OrdersSectionFragment.class);
        ListView l = list(f);
        OrderAdapter a = (OrderAdapter) l.getAdapter();
        assertEquals(3, a.getCount());
        // Rows differ in whether their countdown is shown: one visible, the other invisible.
        assertEquals(View.VISIBLE, row(l, "А123ВС77").findViewById(R.id.timeout).getVisibility());
        assertEquals(View.INVISIBLE, row(l, "Е777КХ50").findViewById(R.id.timeout).getVisibility());
        int pos = 0;
        while (a.getItem(pos).getId() != 1) pos++;
        long before = left(a, pos);
        // 200 < left <= 240 means the call was created between 60 and 100 seconds before the
        // adapter's clock.
        assertTrue("created a minute ago: " + before, before > 200 && before <= 240);
        // Shown as minutes and seconds, e.g. 230 s becomes "03:50".
        assertEquals(String.format("%02d:%02d", before / 60, before % 60), text(a.getView(pos, null, l), R.id.timeout));
        settle();
        settle();
        long after = left(a, pos);
        // Two settles must move the adapter's clock on by at least two seconds, and the row's text
        // follows.
        assertTrue(after <= before - 2);
        assertEquals(String.format("%02d:%02d", after / 60, after % 60), text(a.getView(pos, null, l), R.id.timeout));

        // A copy of call 1 with a new id and number is added on the server, so the refresh must
        // bring four rows with it last.
        server.account(WASH).calls.add(server.account(WASH).call(1).clone().setId(60).setNumber("Х060ХХ77"));
        pull(f, R.id.refresh_orders);
        assertEquals(4, l.getCount());
        // The refresh puts a new adapter on the list, so the new row is read from it and not from
        // a.
        assertEquals(60, ((OrderAdapter) l.getAdapter()).getItem(3).getId());
        // The replaced adapter's clock has stopped.
        DateTime stopped = a.getItem(0).getTimeNow();
        settle();
        settle();
        assertEquals(stopped, a.getItem(0).getTimeNow());
    }

    @Test
    public void pagingAppendsTheNextOffsetUntilAShortPage() throws Exception {
        open(TYRES, "tyres");
        OrdersSectionFragment f = tab(OrdersSectionFragment.class);
        ListView l = list(f);
        // The TYRES account has more open calls than one page, so the first load shows 30 rows.
        assertEquals(30, l.getCount());
        // The next page holds only 4 calls; being shorter than a page, it ends paging.
        pageThrough(l, 34);
        OrderAdapter a = (OrderAdapter) l.getAdapter();
        // The first two rows are calls 101 and 102, then 201 up to 232: i = 2 gives 201 and i = 33
        // gives 232.
        for (int i = 0; i < 34; i++) assertEquals(i < 2 ? 101 + i : 199 + i, a.getItem(i).getId());
        // After the short page the fragment's offset reads 0 and its more-pages flag is off.
        assertEquals(0, field(f, "mOffset"));
        assertEquals(false, field(f, "mHasmore"));
        // Scrolling to the top and back to the last row must send no request once paging has
        // ended.
        int sent = server.log.size();
        l.setSelection(0);
        quiet();
        l.setSelection(33);
        quiet();
        assertEquals("no page after a short one", sent, server.log.size());

        // The action bar's reload starts paging again from the first page.
        main.getActionBar().getCustomView().findViewById(R.id.text2).performClick();
        quiet();
        assertEquals(30, l.getCount());
        pageThrough(l, 34);

        // A reload's answer (1008) lands while the pull's first page is still on its way.
        Service.CallsListResponse reload = Service.CallsListResponse.newBuilder().addAllVariants(server.account(TYRES).calls
                .stream().filter(c -> c.getStatus() == CallStatus.CREATED || c.getStatus() == CallStatus.SUBMITTED)
                .limit(30).map(c -> c.build()).collect(Collectors.toList())).build();
        SwipeRefreshLayout s = (SwipeRefreshLayout) f.getView().findViewById(R.id.refresh_orders);
        ((SwipeRefreshLayout.OnRefreshListener) field(s, "mListener")).onRefresh();
        // Delivered straight to the fragment right after the pull started, before the pull's own
        // first page comes back.
        f.onCallsListResponse(reload, 1008);
        quiet();
        // The two first pages must not stack: the list ends with one page of 30, and paging to 34
        // still works.
        assertEquals(30, l.getCount());
        pageThrough(l, 34);
    }

    @Test
    public void inviteSetsTheServersTimeAndRejectRemovesTheCall() throws Exception {
        open(WASH, "wash");
        ListView l = list(tab(OrdersSectionFragment.class));
        // Tapping the row's linear area opens the invite dialog.
        row(l, "А123ВС77").findViewById(R.id.linear).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.tomorrow).performClick();
        ((NumberPicker) d.findViewById(R.id.hours)).setValue(10);
        ((NumberPicker) d.findViewById(R.id.minuts)).setValue(30);
        // Tomorrow's date is taken on the test's own clock to match the dialog's "tomorrow"
        // choice.
        LocalDate tomorrow = LocalDate.now().plusDays(1);
        d.findViewById(R.id.button_invite).performClick();
        waitFor("call confirmed", () -> server.account(WASH).call(1).getStatus() == CallStatus.CONFIRMED);
        // The server stores the time as epoch seconds; it is turned back into local time and
        // compared without seconds.
        LocalDateTime at = LocalDateTime.ofInstant(Instant.ofEpochSecond(server.account(WASH).call(1).getMaintainAt()),
                ZoneId.systemDefault());
        assertEquals(tomorrow.atTime(10, 30), at.withSecond(0));

        confirm(row(l, "М555ОР99").findViewById(R.id.delete_order), R.string.str_delete_confirm, "М555ОР99");
        // A rejected call is removed from the server's account.
        waitFor("call rejected", () -> server.account(WASH).call(2) == null);
    }

    /** Commit and reject answers reload the lists (MainActivity.updateOrders); here the first one, a reject. */
    @Test
    public void rejectAnswerReloadsTheLists() throws Exception {
        open(WASH, "wash");
        ListView l = list(tab(OrdersSectionFragment.class));
        confirm(row(l, "М555ОР99").findViewById(R.id.delete_order), R.string.str_delete_confirm, "М555ОР99");
        // The reject's answer reloads the lists, so three rows become two.
        waitFor("orders reloaded without the rejected call", () -> l.getCount() == 2);
    }
}
