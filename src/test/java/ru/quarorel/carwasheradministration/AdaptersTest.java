/*
 * Robolectric tests of the order, waiting and history row adapters, built on calls whose start,
 * end, creation and invitation times are offsets from a chosen now. The expiry test advances the
 * main looper's clock to step the order adapter's one-second timer. It records the call-list
 * requests that follow through a proxy listener. The date-text tests freeze Joda time at a fixed
 * instant. Activity launch, the stub server and waitFor are inherited helpers.
 */
package ru.quarorel.carwasheradministration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Test;

import ru.quarorel.carwasheradministration.adapters.HistoryAdapter;
import ru.quarorel.carwasheradministration.adapters.OrderAdapter;
import ru.quarorel.carwasheradministration.adapters.WaitingsAdapter;
import ru.quarorel.carwasheradministration.models.MCall;
import ru.quarorel.carwasheradministration.serverside.Request;
import ru.quarorel.carwasheradministration.settings.Settings;
import ru.washermobile.Common;
import ru.washermobile.Common.CallStatus;

/** The row adapters' rules, on calls built with times relative to a known now. */
public class AdaptersTest extends ServerTestBase {

    /**
     * Some tests freeze Joda's clock; resetting it after each test keeps the frozen time out of
     * the tests that follow.
     */
    @After
    public void systemClock() {
        DateTimeUtils.setCurrentMillisSystem();
    }

    /**
     * Service type 1 with no services; it starts one hour after now and ends two hours after, and
     * the call's own current time is now. The adapters measure expiry from created and lateness or
     * the invitation day from maintain.
     */
    private static MCall call(int id, CallStatus status, DateTime now, DateTime created, DateTime maintain) {
        MCall c = new MCall();
        c.setId(id);
        c.setNumber("А" + id);
        c.setCallStatus(status);
        c.setServiceType(1);
        c.setServices(new ArrayList<>());
        c.setStartTime(now.plusHours(1));
        c.setEndTime(now.plusHours(2));
        c.setTimeNow(now);
        c.setCreatedAt(created);
        c.setMaintainAt(maintain);
        return c;
    }

    /**
     * Advances the main looper's virtual clock by the given milliseconds and runs everything due
     * by then, so posted ticks fire without real waiting.
     */
    private static void run(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void orderExpiresOnceWhenFiveMinutesHavePassed() throws Exception {
        Settings.setClient(Common.Client.newBuilder().setId(WASH).setLang("ru").setPassword("wash").build());
        // asked gets the first argument of onStartRequest and answered the second of
        // onCallsListResponse; answered is a synchronized list because waitFor polls it while
        // responses are recorded.
        List<Integer> asked = new ArrayList<>(), answered = Collections.synchronizedList(new ArrayList<>());
        // The dynamic proxy handles only those two callbacks and returns null for every other
        // listener method.
        Request.getRequest().setOnCallsListener((Request.OnCallsListener) Proxy.newProxyInstance(
                Request.OnCallsListener.class.getClassLoader(), new Class<?>[] {Request.OnCallsListener.class}, (p, m, a) -> {
                    if (m.getName().equals("onStartRequest")) asked.add((Integer) a[0]);
                    if (m.getName().equals("onCallsListResponse")) answered.add((Integer) a[1]);
                    return null;
                }));
        Activity activity = launch(Activity.class);
        ListView list = new ListView(activity);
        activity.setContentView(list);
        // Now is truncated to a whole second, so the seconds counted from created are exact.
        DateTime now = new DateTime(System.currentTimeMillis() / 1000 * 1000);
        // Under the five-minute limit, call 1 at 297 s has three seconds left, call 2 is already
        // submitted, and call 3 at ten minutes is already past the limit.
        ArrayList<MCall> calls = new ArrayList<>(Arrays.asList(
                call(1, CallStatus.CREATED, now, now.minusSeconds(297), now),
                call(2, CallStatus.SUBMITTED, now, now.minusMinutes(20), now.plusHours(1)),
                call(3, CallStatus.CREATED, now, now.minusMinutes(10), now))); // expired before it came
        list.setAdapter(new OrderAdapter(activity, calls)); // its timer's first tick: 298 s since created
        // After 0.9 s the first tick has run: 298 s elapsed leaves 2 s, shown as "00:02".
        run(900);
        TextView timeout = (TextView) list.getChildAt(0).findViewById(R.id.timeout);
        assertEquals("00:02", timeout.getText().toString());
        // One more second makes it 299 s and "00:01".
        run(1000);
        assertEquals("00:01", timeout.getText().toString());
        // Call 3 is already SUBMITTED, yet no list request has been recorded so far.
        assertEquals(Collections.emptyList(), asked);
        assertEquals(CallStatus.SUBMITTED, calls.get(2).getCallStatus());
        // At 300 s call 1 expires: it becomes SUBMITTED and its countdown is hidden.
        run(1000);
        assertEquals(CallStatus.SUBMITTED, calls.get(0).getCallStatus());
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.timeout).getVisibility());
        // A further 0.9 s lets the single list request for that expiry be recorded, with request
        // code 1008.
        run(900);
        assertEquals("one list request for one expiry", Arrays.asList(1008), asked);
        // Waiting for the answer keeps it from arriving during the next part of the test.
        waitFor("the list's answer", () -> answered.contains(1008));

        // Not drawn in the second its five minutes ran out (scrolled away): it expires when drawn
        // next, and the draws after that send nothing more.
        ArrayList<MCall> missed = new ArrayList<>(Arrays.asList(call(4, CallStatus.CREATED, now, now.minusSeconds(290), now)));
        // The second adapter's call is 290 s old; moving that call's own now 15 s ahead puts it at
        // 305 s, past the limit, before any row is drawn.
        OrderAdapter b = new OrderAdapter(activity, missed);
        missed.get(0).setTimeNow(now.plusSeconds(15));
        View row = b.getView(0, null, list);
        assertEquals(CallStatus.SUBMITTED, missed.get(0).getCallStatus());
        assertEquals(View.INVISIBLE, row.findViewById(R.id.timeout).getVisibility());
        // Redrawing with a recycled row and then a fresh one must not add a request, so asked
        // grows by exactly one.
        b.getView(0, row, list);
        b.getView(0, null, list);
        assertEquals(Arrays.asList(1008, 1008), asked);
        // The timer is stopped before waiting, so no further ticks run while the second answer
        // comes in.
        b.stopTimer();
        waitFor("the second answer", () -> answered.size() == 2);
    }

    @Test
    public void orderRowsNameTheCalendarDayOfTheStartAndTheInvitation() throws Exception {
        Activity activity = launch(Activity.class);
        FrameLayout parent = new FrameLayout(activity);
        // Joda time is frozen at 22:00 today, so the morning 36 hours later falls two calendar
        // days ahead.
        DateTime evening = new DateTime().withTimeAtStartOfDay().withHourOfDay(22);
        DateTimeUtils.setCurrentMillisFixed(evening.getMillis());
        DateTime morning = evening.plusHours(36); // 10:00 the day after tomorrow
        MCall created = call(1, CallStatus.CREATED, evening, evening, evening);
        created.setStartTime(morning);
        created.setEndTime(morning.plusHours(1));
        OrderAdapter a = new OrderAdapter(activity, new ArrayList<>(Arrays.asList(created, call(2, CallStatus.SUBMITTED, evening, evening, morning))));
        a.stopTimer();
        String after = activity.getString(R.string.after_tomorol);
        // A created order reads the day word, then from 10:00 to 11:00. A submitted one reads
        // "invited to", the day word and the time of maintain.
        assertEquals(after + " " + activity.getString(R.string.str_from) + " 10:00 " + activity.getString(R.string.str_to) + " 11:00",
                TabsTestBase.text(a.getView(0, null, parent), R.id.date));
        assertEquals(activity.getString(R.string.str_invited_to) + " " + after + " 10:00", TabsTestBase.text(a.getView(1, null, parent), R.id.date));
    }

    @Test
    public void waitingRowsShowLatenessAndRemoveAfterFifteenMinutesOrADay() throws Exception {
        Activity activity = launch(Activity.class);
        FrameLayout parent = new FrameLayout(activity);
        DateTime noon = new DateTime().withTimeAtStartOfDay().withHourOfDay(12);
        DateTimeUtils.setCurrentMillisFixed(noon.getMillis());
        ArrayList<MCall> calls = new ArrayList<>();
        // Seven invitation times around a frozen noon: exactly 15 minutes before, one second less
        // than that, 40 minutes after, tomorrow 13:00, tomorrow 10:00, the day after at 10:00, and
        // 23:55 the day before, which is used last.
        for (DateTime at : Arrays.asList(noon.minusMinutes(15), noon.minusMinutes(15).plusSeconds(1), noon.plusMinutes(40),
                noon.plusDays(1).plusHours(1), noon.plusDays(1).withHourOfDay(10), noon.plusDays(2).withHourOfDay(10),
                noon.withTime(0, 5, 0, 0).minusMinutes(10)))
            calls.add(call(calls.size(), CallStatus.CONFIRMED, noon, noon, at));
        WaitingsAdapter a = new WaitingsAdapter(activity, calls);
        int red = activity.getResources().getColor(R.color.red), blue = activity.getResources().getColor(R.color.blue);
        String invited = activity.getString(R.string.str_invited_to) + " ";
        // Each row lists the expected text, colour and delete-button visibility. Row 1, late by 14
        // min 59 s, shows 14, so lateness counts whole minutes rounded down, and the delete button
        // appears only at 15. Rows 4 and 5 show that the day word follows the calendar day, not
        // 24-hour spans.
        Object[][] rows = {
                {activity.getString(R.string.str_late, 15), red, View.VISIBLE},
                {activity.getString(R.string.str_late, 14), red, View.INVISIBLE},
                {invited + activity.getString(R.string.tooday) + " 12:40", blue, View.INVISIBLE},
                {invited + activity.getString(R.string.tomorol) + " 13:00", blue, View.INVISIBLE},
                {invited + activity.getString(R.string.tomorol) + " 10:00", blue, View.INVISIBLE}, // under 24 hours ahead
                {invited + activity.getString(R.string.after_tomorol) + " 10:00", blue, View.INVISIBLE}}; // 46 hours ahead
        for (int i = 0; i < rows.length; i++) {
            View row = a.getView(i, null, parent);
            TextView date = (TextView) row.findViewById(R.id.date);
            assertEquals(rows[i][0], date.getText().toString());
            assertEquals("row " + i, rows[i][1], date.getCurrentTextColor());
            assertEquals("row " + i, rows[i][2], row.findViewById(R.id.delete_order).getVisibility());
        }
        // 00:05 now, 23:55 yesterday: ten minutes late, but on an earlier day
        DateTimeUtils.setCurrentMillisFixed(noon.withTime(0, 5, 0, 0).getMillis());
        // Row 6 is only 10 minutes late, but its invitation lies on an earlier calendar day, so
        // the delete button shows anyway.
        View row = a.getView(6, null, parent);
        assertEquals(activity.getString(R.string.str_late, 10), ((TextView) row.findViewById(R.id.date)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.delete_order).getVisibility());
    }

    @Test
    public void historyRowsShowTheCompletedCallAndItsComment() throws Exception {
        Activity activity = launch(Activity.class);
        FrameLayout parent = new FrameLayout(activity);
        // Stores the tyre account's service list in Settings before service 11 is rendered.
        Settings.setService(server.account(TYRES).services);
        DateTime now = new DateTime();
        MCall c = call(101, CallStatus.COMPLETED, now, now, now);
        c.setServiceType(2);
        c.setServices(Arrays.asList(Common.ServiceOrder.newBuilder().setId(11).setAmount(4).build()));
        c.setDiscR(Common.DiscRadius.R16);
        c.setPrice(800);
        // The finish time is 12:34 today, so the group row must show "12:34".
        c.setFinishTime(now.withTime(12, 34, 0, 0));
        c.setRate(4);
        c.setComment("Всё отлично");
        HistoryAdapter a = new HistoryAdapter(activity, new ArrayList<>(Arrays.asList(c)));
        assertEquals(1, a.getGroupCount());
        View g = a.getGroupView(0, false, null, parent);
        assertEquals("А101", TabsTestBase.text(g, R.id.carnumber));
        assertEquals("Шиномонтаж X4, ", TabsTestBase.text(g, R.id.services));
        assertTrue(TabsTestBase.text(g, R.id.wheelradius).startsWith(activity.getString(R.string.rad_16)));
        assertEquals("800.0 " + activity.getString(R.string.str_r), TabsTestBase.text(g, R.id.price));
        assertEquals("12:34", TabsTestBase.text(g, R.id.date));
        assertEquals(4f, ((RatingBar) g.findViewById(R.id.ratingbar_history)).getRating(), 0f);
        assertEquals("Всё отлично", TabsTestBase.text(a.getChildView(0, 0, true, null, parent), R.id.child_text));
    }
}
