/*
 * Exercises ServicesAndPricesActivity's price grid for two company types: columns for car types or
 * for wheel radii. It covers loading, editing and saving prices, saving before the prices arrive
 * and a failed load. open() puts Settings in the state the main screen leaves them, then waits for
 * the four rows. Edits focus a cell before typing, and results are checked in the stub account's
 * prices map after the save's log line appears.
 */
package ru.quarorel.carwasheradministration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import ru.quarorel.carwasheradministration.settings.Settings;
import ru.washermobile.Common;
import stub.server.Account;

public class PricesTest extends ServerTestBase {

    /** Signed in as MainActivity leaves it: client, the server's service list and the first one's type. */
    private ListView open(String id, String password) throws Exception {
        Account a = server.account(id);
        Settings.setClient(Common.Client.newBuilder().setId(id).setLang("ru").setPassword(password).build());
        // The grid's columns follow the company type, taken here from the account's first service.
        Settings.setService(a.services);
        Settings.setCompanyType(app, a.services.get(0).getType());
        ServicesAndPricesActivity screen = launch(ServicesAndPricesActivity.class);
        ListView list = screen.findViewById(R.id.list_prise);
        // The adapter is null until the prices arrive; both accounts list four rows.
        waitFor("price rows", () -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
        return list;
    }

    /** Whether the screen's header (outside the list) has a label with this text. */
    private static boolean header(View v, String text) {
        // The walk stops at the list, so only labels outside its rows count.
        if (v instanceof ListView) return false;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return true;
        // Recurses into each ViewGroup's children and stops at the first match.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            if (header(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    private View row(ListView list, int position) {
        // Runs pending layout so the list's children match its adapter.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private String cell(ListView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    /** Focuses the cell (the adapter then rebuilds the row with a watcher on it) and types the price. */
    private void edit(ListView list, int position, int id, String price) {
        // The focused row is rebuilt, so it is looked up again before typing.
        row(list, position).findViewById(id).requestFocus();
        ((EditText) row(list, position).findViewById(id)).setText(price);
    }

    private double price(String id, String key) {
        // Price the stub server holds for the key after a save.
        return server.account(id).prices.get(key).getPrice();
    }

    @Test
    public void carTypeGridLoadsAndSavesAnEditedPrice() throws Exception {
        ListView list = open(WASH, "wash");
        assertEquals("Мойка кузова", cell(list, 0, R.id.title));
        assertEquals("300", cell(list, 0, R.id.edit_PASSENGER_AB));
        assertEquals("350", cell(list, 0, R.id.edit_PASSENGER_C));
        // An empty cell is a price the server has not set.
        assertEquals("", cell(list, 0, R.id.edit_PASSENGER_D));
        assertEquals("800", cell(list, 1, R.id.edit_PASSENGER_D));
        assertEquals("1200", cell(list, 1, R.id.edit_MICRO));
        // The car-type grid has no radius cells.
        assertNull(row(list, 0).findViewById(R.id.edit_13));
        // The header shows car-type labels and no radius labels.
        assertTrue(header(list.getRootView(), app.getString(R.string.car_minibus)));
        assertFalse(header(list.getRootView(), app.getString(R.string.rad_22)));
        edit(list, 1, R.id.edit_PASSENGER_C, "750");
        edit(list, 0, R.id.edit_PASSENGER_AB, ""); // a cleared price is 0
        ((View) list.getParent()).findViewById(R.id.button_save).performClick();
        waitForServer("109 " + WASH + " ok");
        // The edited cell is saved, a cleared one is saved as 0, and untouched prices keep their
        // values.
        assertEquals(750, price(WASH, "2:PASSENGERC"), 0);
        assertEquals(0, price(WASH, "1:PASSENGERA"), 0);
        assertEquals(700, price(WASH, "2:PASSENGERA"), 0);
        assertEquals(1200, price(WASH, "2:MINIBUS"), 0);
        assertEquals(350, price(WASH, "1:PASSENGERC"), 0);
    }

    @Test
    public void saveBeforeThePricesCameClosesAndSendsNothing() throws Exception {
        Settings.setClient(Common.Client.newBuilder().setId(WASH).setLang("ru").setPassword("wash").build());
        Settings.setService(server.account(WASH).services);
        ServicesAndPricesActivity screen = launch(ServicesAndPricesActivity.class);
        // Saving before the prices arrive closes the screen at once.
        screen.findViewById(R.id.button_save).performClick();
        assertTrue(screen.isFinishing());
        // Once the load has been answered and the UI settled, no save line appears in the log.
        waitForServer("107 " + WASH + " ok");
        settle();
        assertFalse(logged("109 "));
    }

    @Test
    public void failedLoadIsTriedAgainOnceThenShown() throws Exception {
        // A wrong password makes each load fail.
        Settings.setClient(Common.Client.newBuilder().setId(WASH).setLang("ru").setPassword("nope").build());
        Settings.setService(server.account(WASH).services);
        ServicesAndPricesActivity screen = launch(ServicesAndPricesActivity.class);
        waitFor("error toast", () -> app.getString(R.string.str_error).equals(ShadowToast.getTextOfLatestToast()));
        settle();
        // The log is copied before streaming, since the server appends to it concurrently. Two
        // "107 " lines mean the first try and exactly one retry.
        assertEquals(2, new ArrayList<>(server.log).stream().filter(l -> l.startsWith("107 ")).count());
        // The progress view is hidden once the error is shown.
        assertEquals(View.GONE, screen.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void radiusGridLoadsAndSavesAnEditedPrice() throws Exception {
        ListView list = open(TYRES, "tyres");
        assertEquals("Шиномонтаж", cell(list, 0, R.id.title));
        assertEquals("150", cell(list, 0, R.id.edit_13));
        assertEquals("", cell(list, 0, R.id.edit_14));
        assertEquals("350", cell(list, 0, R.id.edit_18));
        assertEquals("400", cell(list, 2, R.id.edit_16));
        // The radius grid has no car-type cells.
        assertNull(row(list, 0).findViewById(R.id.edit_PASSENGER_AB));
        // The header shows radius labels and no car-type labels.
        assertTrue(header(list.getRootView(), app.getString(R.string.rad_22)));
        assertFalse(header(list.getRootView(), app.getString(R.string.car_minibus)));
        edit(list, 2, R.id.edit_22, "900");
        ((View) list.getParent()).findViewById(R.id.button_save).performClick();
        waitForServer("109 " + TYRES + " ok");
        // The edited cell is saved, and untouched prices on the same and other rows keep their
        // values.
        assertEquals(900, price(TYRES, "13:R22"), 0);
        assertEquals(400, price(TYRES, "13:R16"), 0);
        assertEquals(150, price(TYRES, "11:R13"), 0);
    }
}
