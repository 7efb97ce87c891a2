/*
 * Tests the history tab against the stub server's WASH account. The Before method marks calls 7, 8
 * and 9 as completed at noon today, yesterday and the day before, so each of those days shows one
 * known car. The first test expands a row to show its comment, steps through days with the arrows
 * and the date dialog, and checks the header date and that the right arrow is hidden only on
 * today. The second test adds 61 copies of call 7 to check that scrolling loads pages of 30 by
 * offset until a short page ends paging.
 */
package ru.quarorel.carwasheradministration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.RatingBar;

import java.text.DateFormatSymbols;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import ru.quarorel.carwasheradministration.fragments.HistorySectionFragment;
import ru.quarorel.carwasheradministration.models.MCall;
import stub.server.Account;

public class HistoryTest extends TabsTestBase {
    /**
     * The tests' today: server completion times and the expected header date are both derived from
     * it.
     */
    private static final LocalDate TODAY = LocalDate.now();

    /** The completed calls of the data on today, yesterday and the day before, at noon. */
    @Before
    public void completedAtNoon() {
        Account a = server.account(WASH);
        // Call 7 gets noon today (offset 0), call 8 noon yesterday (-1) and call 9 noon two days
        // ago (-2).
        for (int id = 7; id <= 9; id++) a.call(id).setCompletedAt(noon(7 - id));
    }

    private static long noon(int days) {
        // Returns epoch seconds, not milliseconds, of local noon on the day offset from today.
        return TODAY.plusDays(days).atTime(12, 0).atZone(ZoneId.systemDefault()).toEpochSecond();
    }

    private static String first(ExpandableListView l) {
        // Returns the car number of the first listed call, or null while the list is empty, so
        // waitFor can poll it before a page arrives.
        return l.getExpandableListAdapter().getGroupCount() == 0 ? null
                : ((MCall) l.getExpandableListAdapter().getGroup(0)).getNumber();
    }

    private void showsDay(Fragment f, LocalDate day) {
        // The header is the day of month followed by the locale's full month name; the month array
        // is 0-based, so month 3 uses entry 2.
        assertEquals(day.getDayOfMonth() + " " + new DateFormatSymbols().getMonths()[day.getMonthValue() - 1],
                text(f.getView(), R.id.date_picker));
        // The right arrow is hidden only on today, since there is no later day to step to.
        assertEquals(day.equals(TODAY) ? View.INVISIBLE : View.VISIBLE, f.getView().findViewById(R.id.right_arrow).getVisibility());
    }

    @Test
    public void completedCallsOfADayArrowsDatePickerAndComment() throws Exception {
        open(WASH, "wash");
        HistorySectionFragment f = tab(HistorySectionFragment.class);
        ExpandableListView l = (ExpandableListView) list(f);
        assertEquals(1, l.getExpandableListAdapter().getGroupCount());
        View group = row(l, "Н321АН77");
        assertEquals(5f, ((RatingBar) group.findViewById(R.id.ratingbar_history)).getRating(), 0f);
        assertEquals("12:00", text(group, R.id.date));
        // Clicking the group expands it, so its comment child row is drawn.
        l.performItemClick(group, 0, 0);
        settle();
        assertEquals("Быстро и чисто", text(l, R.id.child_text));
        showsDay(f, TODAY);

        f.getView().findViewById(R.id.left_arrow).performClick();
        waitFor("yesterday's calls", () -> "О222ОО77".equals(first(l)));
        quiet(); // the arrows wait for the page in flight
        assertEquals(1, l.getExpandableListAdapter().getGroupCount());
        showsDay(f, TODAY.minusDays(1));
        f.getView().findViewById(R.id.right_arrow).performClick();
        waitFor("today's calls", () -> "Н321АН77".equals(first(l)));
        quiet();
        showsDay(f, TODAY);

        f.getView().findViewById(R.id.date).performClick();
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(TODAY.getDayOfMonth(), d.getDatePicker().getDayOfMonth());
        LocalDate before = TODAY.minusDays(2);
        // The dialog's month is 0-based, hence the minus one.
        d.updateDate(before.getYear(), before.getMonthValue() - 1, before.getDayOfMonth());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("calls of the picked day", () -> "Р909РР99".equals(first(l)));
        showsDay(f, before); // the right arrow comes back for a picked past day, as for the left arrow's
    }

    private static Set<Integer> ids(ExpandableListView l) {
        Set<Integer> ids = new HashSet<>();
        for (int i = 0; i < l.getExpandableListAdapter().getGroupCount(); i++) ids.add(((MCall) l.getExpandableListAdapter().getGroup(i)).getId());
        return ids;
    }

    @Test
    public void pagingAppendsTheNextOffsetUntilAShortPage() throws Exception {
        // The 61 copies plus call 7 give 62 calls completed today.
        for (int i = 0; i < 61; i++) server.account(WASH).calls.add(server.account(WASH).call(7).clone().setId(700 + i));
        open(WASH, "wash");
        HistorySectionFragment f = tab(HistorySectionFragment.class);
        ExpandableListView l = (ExpandableListView) list(f);
        pull(f, R.id.refresh_history);
        // The first page holds 30 calls, and the fragment's offset moves to 30.
        assertEquals(30, l.getExpandableListAdapter().getGroupCount());
        assertEquals(30, field(f, "mOffset"));
        // An arrow tapped while the next page is on its way leaves the day as it is.
        l.setSelection(l.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        f.getView().findViewById(R.id.left_arrow).performClick();
        quiet();
        showsDay(f, TODAY);
        // The second page has arrived while today stayed selected, giving 60 rows.
        assertEquals(60, l.getExpandableListAdapter().getGroupCount());
        pageThrough(l, 62);
        assertEquals(62, ids(l).size());
        // Pages of 30 + 30 + 2 make 62. The short last page ends paging: the offset is back at 0
        // and no more pages are expected.
        assertEquals(0, field(f, "mOffset"));
        assertEquals(false, field(f, "mHasmore"));
        // Another day pages afresh.
        f.getView().findViewById(R.id.left_arrow).performClick();
        waitFor("yesterday's calls", () -> "О222ОО77".equals(first(l)));
        quiet();
        // Returning to today starts again from a first page of 30 instead of keeping all 62.
        f.getView().findViewById(R.id.right_arrow).performClick();
        waitFor("today's first page", () -> l.getExpandableListAdapter().getGroupCount() == 30);
        quiet();
        pageThrough(l, 60);
    }
}
