/*
 * Drives PhonesManagerActivity against the stub server. It covers the phone list with its
 * placeholder row on top, adding a number and confirming it with the server's code, deleting it,
 * setting and clearing the default, a refused request and invalid input. openList stores the
 * signed-in client, launches the screen and waits until the list has its four rows. Row helpers
 * run the main looper briefly before reading views, and the account's phones are read under the
 * account's lock.
 */
package ru.quarorel.carwasheradministration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.quarorel.carwasheradministration.settings.Settings;
import ru.washermobile.Common;
import ru.washermobile.Service.PhoneItem;
import stub.server.Account;

public class PhonesTest extends ServerTestBase {
    private PhonesManagerActivity screen;
    private ListView list;
    private Account wash;

    @Before
    public void openList() throws Exception {
        // The stub account whose phones the screen loads and edits.
        wash = server.account(WASH);
        // The client is stored through Settings.setClient, which the screen's requests use.
        Settings.setClient(Common.Client.newBuilder().setId(WASH).setLang("ru").setPassword("wash").build());
        screen = launch(PhonesManagerActivity.class);
        list = screen.findViewById(R.id.listview_with_radio);
        // Four rows: the "no phone" placeholder plus the account's three phones.
        rows(4);
    }

    private void rows(int count) throws Exception {
        // The adapter is null until the first answer arrives, so both checks are needed.
        waitFor(count + " phone rows", () -> list.getAdapter() != null && list.getAdapter().getCount() == count);
    }

    private View row(int position) {
        // Lets pending layout run so the list's children match the adapter.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Child views are indexed from the first visible row, not from the adapter's start.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private String text(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    private boolean isDefault(int id) {
        // The stub server changes phones from its own threads.
        synchronized (wash) {
            return wash.phone(id).getIsDefault();
        }
    }

    @Test
    public void listAddConfirmAndDeleteANumber() throws Exception {
        assertEquals(app.getString(R.string.str_no_telephone), text(0, R.id.textview1));
        // The placeholder shows no status line.
        assertEquals(View.GONE, row(0).findViewById(R.id.textview2).getVisibility());
        assertEquals("+79161234567", text(1, R.id.textview1));
        assertEquals(app.getString(R.string.str_activity_settings_status_verified), text(1, R.id.textview2));
        // The account's default phone has its radio button checked.
        assertTrue(((RadioButton) row(1).findViewById(R.id.radiobutton)).isChecked());
        assertEquals("+79160000001", text(3, R.id.textview1));
        assertEquals(app.getString(R.string.str_activity_settings_status_not_verified), text(3, R.id.textview2));

        assertFalse(screen.findViewById(R.id.button_complete_code).isEnabled());
        ((EditText) screen.findViewById(R.id.edit_add_number)).setText("+7 (916) 555-00-00");
        screen.findViewById(R.id.button_get_code).performClick();
        rows(5);
        // The added phone gets id 4 on the server and starts as NEW.
        PhoneItem.Builder added = wash.phone(4);
        assertEquals("+7 (916) 555-00-00", added.getNumber());
        assertEquals(PhoneItem.PhoneStatus.NEW, added.getStatus());
        assertEquals(app.getString(R.string.str_activity_settings_status_not_verified), text(4, R.id.textview2));
        // The code button turns on once a number is waiting for its code.
        assertTrue(screen.findViewById(R.id.button_complete_code).isEnabled());
        ((EditText) screen.findViewById(R.id.edit_add_code)).setText(wash.codes.get(4));
        screen.findViewById(R.id.button_complete_code).performClick();
        waitFor("confirmed row", () -> app.getString(R.string.str_activity_settings_status_verified).equals(text(4, R.id.textview2)));
        assertEquals(PhoneItem.PhoneStatus.CONFIRMED, wash.phone(4).getStatus());
        // After confirmation the code button turns off again.
        assertFalse(screen.findViewById(R.id.button_complete_code).isEnabled());

        row(4).findViewById(R.id.button_remove_phone).performClick();
        // Removing asks first; the positive button sends the delete.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Log line the server writes once the delete has been answered.
        waitForServer("117 " + WASH + " ok");
        assertNull(wash.phone(4));
        assertEquals(3, wash.phones.size());
        rows(4);
    }

    @Test
    public void rowTapSetsTheDefaultAndThePlaceholderClearsIt() throws Exception {
        // Tapping a row's table area makes that phone the default and takes the flag off phone 1.
        row(2).findViewById(R.id.table_la).performClick();
        waitFor("phone 2 default", () -> isDefault(2));
        assertFalse(isDefault(1));
        // The radio buttons are redrawn only after the server answers.
        waitFor("radio redrawn", () -> ((RadioButton) row(2).findViewById(R.id.radiobutton)).isChecked());
        // Tapping the placeholder leaves no phone as default.
        row(0).findViewById(R.id.table_la).performClick();
        waitFor("no default", () -> !isDefault(2));
        assertFalse(isDefault(1) || isDefault(3));
    }

    @Test
    public void refusedRequestHidesTheProgressAndSaysSo() throws Exception {
        // A wrong password makes the server refuse the next request.
        Settings.setClient(Common.Client.newBuilder().setId(WASH).setLang("ru").setPassword("nope").build());
        ((EditText) screen.findViewById(R.id.edit_add_number)).setText("+79165550000");
        screen.findViewById(R.id.button_get_code).performClick();
        View progress = screen.findViewById(R.id.progress);
        // The progress view is shown at once, before the refusal comes back.
        assertEquals(View.VISIBLE, progress.getVisibility());
        waitFor("error toast", () -> app.getString(R.string.str_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, progress.getVisibility());
    }

    @Test
    public void invalidNumberShowsTheErrorDialogAndSendsNothing() throws Exception {
        // An empty field, one with letters and a short one are each rejected on the device.
        for (String number : new String[] {"", "12ab34567", "+7 12"}) {
            // Reset so the latest dialog is the one opened in this pass.
            ShadowAlertDialog.reset();
            ((EditText) screen.findViewById(R.id.edit_add_number)).setText(number);
            screen.findViewById(R.id.button_get_code).performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(app.getString(R.string.str_error_dialog), shadowOf(dialog).getTitle().toString());
            assertTrue(dialog.isShowing());
        }
        settle();
        // No "113 " line is logged, and the account still has its three phones.
        assertFalse(logged("113 "));
        assertEquals(3, wash.phones.size());
    }
}
