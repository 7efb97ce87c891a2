/*
 * Tests the service settings screen against the server: each test starts with the client set and
 * SettingsActivity showing the server's service data. One test edits title, site and volume,
 * saves, and checks that the main screen starts and the server stored the new values. The other
 * checks that bad volumes are refused on the device and that an empty title leaves server data and
 * screen as they were. It also checks that a refused save hides the progress bar with an error
 * toast.
 */
package ru.quarorel.carwasheradministration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import ru.quarorel.carwasheradministration.settings.Settings;
import ru.washermobile.Common;
import ru.washermobile.Service;

public class SettingsTest extends ServerTestBase {
    private SettingsActivity screen;

    @Before
    public void openLoaded() throws Exception {
        Settings.setClient(Common.Client.newBuilder().setId(WASH).setLang("ru").setPassword("wash").build());
        screen = launch(SettingsActivity.class);
        // The data arrives on a Transport thread, so the fields start empty; each test reads and
        // edits them only after they are filled.
        waitFor("service data", () -> text(R.id.edit_firm_name).length() > 0);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void type(int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void loadsServiceDataAndSaveKeepsItThenOpensMainScreen() throws Exception {
        assertEquals("Мойка на Садовой", text(R.id.edit_firm_name));
        assertEquals("Ручная мойка и химчистка", text(R.id.edit_firm_discription));
        assertEquals("http://wash.example", text(R.id.edit_firm_site));
        assertEquals("3", text(R.id.edit_wire_volume));
        assertEquals("Москва, ул. Садовая, 1", text(R.id.your_address));
        type(R.id.edit_firm_name, "Мойка у моста");
        type(R.id.edit_firm_site, "http://bridge.example");
        type(R.id.edit_wire_volume, "5");
        screen.findViewById(R.id.button_save).performClick();
        // Peeking leaves the started intent in place, so the next line can still take it.
        waitFor("main screen", () -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The server keeps the saved fields in the account's data, so the save is checked where it
        // landed rather than on the screen.
        Service.ServiceDataResponse.Builder data = server.account(WASH).data;
        assertEquals("Мойка у моста", data.getTitle());
        assertEquals("http://bridge.example", data.getUrl());
        assertEquals(5, data.getWirevolume());
    }

    @Test
    public void badVolumeIsNotSentAndEmptyTitleIsRefused() throws Exception {
        String check = app.getString(R.string.str_check_data);
        // Each volume is refused before any request is sent: not a number, empty, and 3000000000,
        // which exceeds the int maximum of 2147483647.
        for (String volume : new String[] {"пять", "", "3000000000"}) {
            ShadowToast.reset();
            type(R.id.edit_wire_volume, volume);
            screen.findViewById(R.id.button_save).performClick();
            // Gives any request in flight time to reach the server, so the log check below would
            // see it.
            settle();
            assertEquals(check, ShadowToast.getTextOfLatestToast());
            assertFalse(logged("121 "));
        }
        ShadowToast.reset();
        type(R.id.edit_wire_volume, "4");
        type(R.id.edit_firm_name, "");
        screen.findViewById(R.id.button_save).performClick();
        waitFor("check-data toast", () -> check.equals(ShadowToast.getTextOfLatestToast()));
        // The empty-title save does reach the server and is answered, yet the screen stays open
        // and the stored title and volume keep their loaded values.
        assertEquals(true, logged("121 " + WASH + " ok 122"));
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertFalse(screen.isFinishing());
        assertEquals("Мойка на Садовой", server.account(WASH).data.getTitle());
        assertEquals(3, server.account(WASH).data.getWirevolume());

        // A save that the server refuses hides the progress bar and says so.
        Settings.setClient(Common.Client.newBuilder().setId(WASH).setLang("ru").setPassword("nope").build());
        type(R.id.edit_firm_name, "Мойка у моста");
        screen.findViewById(R.id.button_save).performClick();
        // The progress bar is visible right after the click, before the answer arrives.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.progress).getVisibility());
        waitFor("error toast", () -> app.getString(R.string.str_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, screen.findViewById(R.id.progress).getVisibility());
        assertFalse(screen.isFinishing());
    }
}
