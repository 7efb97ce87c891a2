/*
 * Drives MainActivity against the stub server from ServerTestBase. It checks what the screen sets
 * up on start, the phone picker behind the title, the options menu, the first-run dialog and how
 * the screen copes with a failed request or an account without services. Each test signs in,
 * launches the activity, then polls with waitFor, because server replies land on other threads.
 * The stub Account's calls and phones and the server log are read and changed under their own
 * locks, since the server touches them concurrently. Before counting log lines, quiet() lets the
 * start-up requests finish so they do not inflate the baseline.
 */
package ru.quarorel.carwasheradministration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.washermobile.Common.CallStatus.CONFIRMED;
import static ru.washermobile.Common.CallStatus.CREATED;
import static ru.washermobile.Common.CallStatus.SUBMITTED;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import net.hockeyapp.android.ExceptionHandler;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.quarorel.carwasheradministration.provider.WasherActionProvider;
import ru.quarorel.carwasheradministration.settings.Settings;
import ru.washermobile.Common.CallStatus;
import stub.server.Account;

public class MainScreenTest extends ServerTestBase {
    /**
     * Number the stub account starts with as its default phone; the title is expected to show it
     * once start-up is done.
     */
    private static final String DEFAULT_PHONE = "+79161234567";

    @Test
    public void mainScreenLoadsPushesIdShowsCountsAndRefreshReloadsAll() throws Exception {
        signedIn(WASH, "wash");
        MainActivity main = launch(MainActivity.class);
        // On start the screen replaces the default uncaught-exception handler with the crash
        // reporter's ExceptionHandler.
        waitFor("HockeyApp's crash handler", () -> Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler);
        Account a = server.account(WASH);
        waitFor("push id on the server", () -> a.pushid != null);
        // The push id reaches the server as "g:" plus the registration id kept in Settings; the
        // length check below rules out an id that is only the two-character prefix.
        assertEquals("g:" + Settings.getRegistrationId(app), a.pushid);
        assertTrue(a.pushid.length() > 2);
        waitFor("default phone in the title", () -> DEFAULT_PHONE.equals(title(main).getText().toString()));
        // After sign-in the server's service list is copied into Settings, and the company type
        // stored for the first service is 1.
        assertEquals(a.services, Settings.getService());
        assertEquals(1, Settings.getCompanyType(app));
        // The first tab's label carries the number of CREATED plus SUBMITTED calls, written as "(
        // n )".
        waitFor("orders count", () -> tab(main, 0).contains("( " + count(a, CREATED, SUBMITTED) + " )"));
        // Start-up requests must be over first, or their log lines would be counted in the
        // baseline below.
        quiet();
        synchronized (a) {
            // The expected counts below are recomputed from the calls left, so the tabs must show
            // what a fresh load returns.
            a.calls.remove(a.call(1));
            a.calls.remove(a.call(4));
        }
        // Baseline count of the log lines this test treats as list requests, taken before the
        // refresh tap.
        int lists = requests("101 ");
        // The second text view of the action bar's custom view reloads the lists.
        main.getActionBar().getCustomView().findViewById(R.id.text2).performClick();
        waitFor("counts of the reloaded lists", () -> tab(main, 0).contains("( " + count(a, CREATED, SUBMITTED) + " )")
                && tab(main, 1).contains("( " + count(a, CONFIRMED) + " )"));
        // The refresh must send at least three more of these requests on top of the baseline.
        waitFor("three list requests", () -> requests("101 ") >= lists + 3);
    }

    @Test
    public void titlePicksDefaultAmongConfirmedPhonesOrNone() throws Exception {
        signedIn(WASH, "wash");
        MainActivity main = launch(MainActivity.class);
        Account a = server.account(WASH);
        TextView title = title(main);
        // The picker is only opened after the title shows the default, so its checked row reflects
        // the loaded phones.
        waitFor("default phone in the title", () -> DEFAULT_PHONE.equals(title.getText().toString()));
        String none = app.getString(R.string.str_no_telephone);
        AlertDialog picker = pick(title, null);
        // The picker lists the account's phones followed by a last "no phone" entry; the third
        // phone the stub account holds does not appear.
        assertArrayEquals(new CharSequence[] {DEFAULT_PHONE, "+79167654321", none}, shadowOf(picker).getItems());
        // The checked row is the current default, here the first entry.
        assertEquals(0, picker.getListView().getCheckedItemPosition());
        // Picking updates the title at once; the server's default flags change later, hence the
        // wait.
        shadowOf(picker).clickOnItem(1);
        assertEquals("+79167654321", title.getText().toString());
        waitFor("new default on the server", () -> a.phone(2).getIsDefault() && !a.phone(1).getIsDefault());
        // The old picker is passed so the wait only ends when a new dialog has been shown.
        AlertDialog again = pick(title, picker);
        assertEquals(1, again.getListView().getCheckedItemPosition());
        // The last entry clears the default: the title shows the "no phone" string and no phone on
        // the server stays default.
        shadowOf(again).clickOnItem(2);
        assertEquals(none, title.getText().toString());
        waitFor("no default on the server", () -> a.phones.stream().noneMatch(p -> p.getIsDefault()));
        // No phones at all: a toast, no picker.
        synchronized (a) {
            // The server's list is emptied under the account's lock, as its own threads read it.
            a.phones.clear();
        }
        title.performClick();
        waitFor("empty list toast", () -> app.getString(R.string.str_empty_phones).equals(ShadowToast.getTextOfLatestToast()));
        // The title tap opens no new dialog, so the latest one is still the second picker.
        assertSame(again, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void failedRequestWithoutErrorTypeKeepsMainScreen() throws Exception {
        signedIn(WASH, "wash");
        MainActivity main = launch(MainActivity.class);
        waitFor("default phone in the title", () -> DEFAULT_PHONE.equals(title(main).getText().toString()));
        // Start-up requests finish first, so stopping the server only breaks the request sent by
        // the title tap.
        quiet();
        server.stop();
        View progress = main.findViewById(R.id.progress);
        title(main).performClick();
        // The progress view is shown at once, before any answer.
        assertEquals(View.VISIBLE, progress.getVisibility());
        waitFor("progress hidden by the error", () -> progress.getVisibility() == View.GONE);
        // After the failure the user stays signed in: no screen is started, the activity keeps
        // running and the stored password is untouched.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(main.isFinishing());
        assertEquals("wash", Settings.getPassword(app));
    }

    @Test
    public void clientWithoutServicesKeepsMainScreen() throws Exception {
        // Services are removed before sign-in, so the server answers the sign-in flow with an
        // empty service list.
        server.account(WASH).services.clear();
        signedIn(WASH, "wash");
        MainActivity main = launch(MainActivity.class);
        // Log line the server writes once it has answered this request for the account.
        waitForServer("111 " + WASH + " ok");
        waitFor("default phone in the title", () -> DEFAULT_PHONE.equals(title(main).getText().toString()));
        assertFalse(main.isFinishing());
    }

    @Test
    public void menuShowsClockAndOpensHelpSettingsPricesPhones() throws Exception {
        signedIn(WASH, "wash");
        // Minute precision; the time is taken before and after launch so a minute rolling over
        // during start-up still passes, e.g. 10:59 before, 11:00 after, and the menu may show
        // either.
        SimpleDateFormat clock = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String before = clock.format(new Date());
        MainActivity main = launch(MainActivity.class);
        Menu menu = shadowOf(main).getOptionsMenu();
        String after = clock.format(new Date());
        String time = menu.findItem(R.id.menu_time).getTitle().toString();
        assertTrue(time, time.equals(before) || time.equals(after));
        MenuItem sort = menu.findItem(R.id.menu_sort);
        // The sort item's submenu comes from WasherActionProvider.
        assertTrue(sort.getActionProvider() instanceof WasherActionProvider);
        // Opening the item twice, as the action bar does, prepares its submenu each time.
        menu.performIdentifierAction(R.id.menu_sort, 0);
        menu.performIdentifierAction(R.id.menu_sort, 0);
        SubMenu sub = sort.getSubMenu();
        // Menu titles come from the array_menu resource, in the same order as the screens listed
        // next.
        String[] titles = app.getResources().getStringArray(R.array.array_menu);
        Class<?>[] screens = {HelpActivity.class, SettingsActivity.class, ServicesAndPricesActivity.class, PhonesManagerActivity.class};
        assertEquals(screens.length, sub.size());
        for (int i = 0; i < screens.length; i++) {
            assertEquals(titles[i], sub.getItem(i).getTitle().toString());
            // Each submenu item starts its own screen; getNextStartedActivity consumes the intent,
            // so each pass sees only the one just started.
            sub.performIdentifierAction(sub.getItem(i).getItemId(), 0);
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void firstRunDialogOffersPricesScreenAndCancelStoresFlag() throws Exception {
        // Id and password are stored by hand; the not-first-time flag is not set here, so the
        // first-run dialog shows.
        account(WASH);
        Settings.setId(app, WASH);
        Settings.setPassword(app, "wash");
        MainActivity first = launch(MainActivity.class);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.first_time), shadowOf(offer).getMessage().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main looper so the work posted by the button click is done before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ServicesAndPricesActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        // Accepting the offer opens the prices screen but does not store the flag, so the next
        // launch asks again.
        assertFalse(Settings.getNotFirstTime(app));
        MainActivity second = launch(MainActivity.class);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        // A second launch shows a new dialog rather than the first one.
        assertNotSame(offer, again);
        // Declining starts nothing and stores the flag, so the dialog is not offered again.
        again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(again.isShowing());
        assertNull(shadowOf(second).getNextStartedActivity());
        assertTrue(Settings.getNotFirstTime(app));
    }

    private TextView title(MainActivity main) {
        // The phone title is the custom view's first text view; its second one is the refresh
        // trigger.
        return main.getActionBar().getCustomView().findViewById(R.id.text1);
    }

    private String tab(MainActivity main, int i) {
        return main.getActionBar().getTabAt(i).getText().toString();
    }

    private long count(Account a, CallStatus... statuses) {
        // Locks the account because the stub server changes its calls from its own threads.
        synchronized (a) {
            return a.calls.stream().filter(c -> Arrays.asList(statuses).contains(c.getStatus())).count();
        }
    }

    private int requests(String prefix) {
        // The server log is appended to concurrently, so it is read under its own lock.
        synchronized (server.log) {
            return (int) server.log.stream().filter(l -> l.startsWith(prefix)).count();
        }
    }

    private AlertDialog pick(TextView title, AlertDialog previous) throws InterruptedException {
        title.performClick();
        // The wait ends as soon as the latest dialog differs from previous; passing null accepts
        // any dialog.
        waitFor("phone picker", () -> ShadowAlertDialog.getLatestAlertDialog() != previous);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Waits until the requests of the screen's start are answered: two seconds without a new one. */
    private void quiet() throws InterruptedException {
        // last[0] holds the log size last seen and last[1] the time it changed; -1 forces the
        // first poll to record the current size. An array is used because the lambda cannot assign
        // local variables. Example: a log line appears at t=0, then none until t=2001, so the wait
        // ends there.
        long[] last = {-1, 0};
        waitFor("requests to end", () -> {
            long now = System.currentTimeMillis();
            if (server.log.size() != last[0]) {
                last[0] = server.log.size();
                last[1] = now;
            }
            return now - last[1] > 2000;
        });
    }
}
