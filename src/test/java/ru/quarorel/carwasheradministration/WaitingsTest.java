/*
 * Tests the waiting-calls tab of the main screen through TabsTestBase's helpers and the server's
 * account data. One test checks how confirmed calls are shown: lateness text, red or blue date,
 * and a delete button on one row. It then completes one call and rejects another, waiting each
 * time for the server's change and the list's reload. Another stops the server and checks that a
 * failed reload clears both tabs' busy flags and spinners. The third checks paging at 30 rows per
 * page until a short page, after the first load, a tab switch and a pull.
 */
package ru.quarorel.carwasheradministration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import ru.quarorel.carwasheradministration.adapters.WaitingsAdapter;
import ru.quarorel.carwasheradministration.fragments.OrdersSectionFragment;
import ru.quarorel.carwasheradministration.fragments.WaitingsSectionFragment;
import ru.washermobile.Common.CallStatus;

public class WaitingsTest extends TabsTestBase {

    @Test
    public void confirmedCallsShowLatenessCompleteAndRejectALateOne() throws Exception {
        open(WASH, "wash");
        ListView l = list(tab(WaitingsSectionFragment.class));
        assertEquals(3, l.getCount());
        TextView late = (TextView) row(l, "Т404ТТ197").findViewById(R.id.date);
        // Lateness in whole minutes from the call's maintainAt, in seconds, to now; for example,
        // 150 seconds late gives 2.
        long minutes = (System.currentTimeMillis() / 1000 - server.account(WASH).call(5).getMaintainAt()) / 60;
        String text = late.getText().toString();
        // The screen computed its text earlier, so one minute less is allowed in case a minute
        // boundary passed since then.
        assertTrue(text, text.equals(main.getString(R.string.str_late, minutes)) || text.equals(main.getString(R.string.str_late, minutes - 1)));
        int red = main.getResources().getColor(R.color.red);
        assertEquals(red, late.getCurrentTextColor());
        assertEquals(red, ((TextView) row(l, "В100ВВ77").findViewById(R.id.date)).getCurrentTextColor());
        assertEquals(main.getResources().getColor(R.color.blue), ((TextView) row(l, "К001МР77").findViewById(R.id.date)).getCurrentTextColor());
        assertEquals(View.VISIBLE, row(l, "Т404ТТ197").findViewById(R.id.delete_order).getVisibility());
        assertEquals(View.INVISIBLE, row(l, "В100ВВ77").findViewById(R.id.delete_order).getVisibility());
        assertEquals(View.INVISIBLE, row(l, "К001МР77").findViewById(R.id.delete_order).getVisibility());

        confirm(row(l, "К001МР77").findViewById(R.id.order_in_work), R.string.str_compleate_confirm, "К001МР77");
        waitFor("call completed", () -> server.account(WASH).call(4).getStatus() == CallStatus.COMPLETED);
        waitFor("waiting list reloaded", () -> l.getCount() == 2);

        confirm(row(l, "Т404ТТ197").findViewById(R.id.delete_order), R.string.str_delete_confirm, "Т404ТТ197");
        waitFor("call rejected", () -> server.account(WASH).call(5) == null);
        waitFor("waiting list reloaded", () -> l.getCount() == 1);

        // Back on the main screen, the tab loads its calls itself.
        quiet();
        // A call added only on the server shows up only if the tab loads again on resume: one call
        // left plus this one makes 2.
        server.account(WASH).calls.add(server.account(WASH).call(6).clone().setId(50).setNumber("О050ОО77"));
        screen.pause().resume();
        quiet();
        assertEquals(2, l.getCount());
    }

    /** MainActivity's reload (1010 and 1008) failing frees both tabs for the next pull. */
    @Test
    public void failedReloadLeavesNoListBusy() throws Exception {
        open(WASH, "wash");
        server.stop();
        // Clicking this action bar view starts the reload, which fails because the server was
        // stopped.
        main.getActionBar().getCustomView().findViewById(R.id.text2).performClick();
        quiet();
        Fragment[] tabs = {tab(OrdersSectionFragment.class), tab(WaitingsSectionFragment.class)};
        int[] refresh = {R.id.refresh_orders, R.id.refresh_waitings};
        for (int i = 0; i < tabs.length; i++) {
            // The busy flag must be cleared even though the reload failed.
            assertEquals(false, field(tabs[i], "mInWorc"));
            assertFalse(((SwipeRefreshLayout) tabs[i].getView().findViewById(refresh[i])).isRefreshing());
        }
    }

    @Test
    public void pagingAppendsTheNextOffsetUntilAShortPage() throws Exception {
        // 31 copies of call 4 with ids 500 to 530 join the 3 waiting calls, 34 in all: a full page
        // of 30 and a short page of 4.
        for (int i = 0; i < 31; i++) server.account(WASH).calls.add(server.account(WASH).call(4).clone().setId(500 + i));
        open(WASH, "wash");
        WaitingsSectionFragment f = tab(WaitingsSectionFragment.class);
        ListView l = list(f);
        assertEquals(30, l.getCount());
        pageThrough(l, 34);
        Set<Integer> ids = new HashSet<>();
        for (int i = 0; i < 34; i++) ids.add(((WaitingsAdapter) l.getAdapter()).getItem(i).getId());
        // 34 distinct ids among 34 rows show that the second page repeats no row.
        assertEquals(34, ids.size());
        assertEquals(0, field(f, "mOffset"));
        assertEquals(false, field(f, "mHasmore"));

        // Switching to this navigation item reloads the list from the first page.
        main.getActionBar().setSelectedNavigationItem(1);
        quiet();
        assertEquals(30, l.getCount());
        pageThrough(l, 34);

        pull(f, R.id.refresh_waitings);
        assertEquals(30, l.getCount());
        pageThrough(l, 34);
    }
}
