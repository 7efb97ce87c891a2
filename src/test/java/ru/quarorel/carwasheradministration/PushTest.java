/*
 * Drives the app's push handling end to end. push() sends the GCM receive broadcast, checks that
 * the manifest's receiver started GcmIntentService, then runs that service by hand and drains the
 * main looper. A new_order push posts a notification and triggers three list requests. A
 * client_in_place push shows a dialog on an open main screen. When the app is closed, it posts a
 * notification whose tap intent reopens the main screen with the same dialog.
 */
package ru.quarorel.carwasheradministration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import ru.quarorel.carwasheradministration.services.GcmIntentService;
import ru.quarorel.carwasheradministration.settings.Settings;
import ru.washermobile.Common;

public class PushTest extends ServerTestBase {

    /** GCM delivers a message to the manifest's receiver, which starts the service; the service runs here. */
    private void push(String type, String alert) {
        // The category carries the app's package, as GCM broadcasts do; the type and alert extras
        // are what the tests vary.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("type", type).putExtra("alert", alert));
        // Delivers the queued broadcast, so the receiver has run and its startService call is
        // recorded before it is read below.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull("the receiver starts the service", started);
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records started services, so the service is built from the recorded
        // intent and its handling runs here on the test thread.
        Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private String text(Notification n) {
        // A notification posted without text makes getCharSequence return null, and the test then
        // fails with a NullPointerException rather than an assertion.
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void newOrderPostsANotificationAndRefreshesTheLists() throws Exception {
        Settings.setClient(Common.Client.newBuilder().setId(WASH).setLang("ru").setPassword("wash").build());
        push("new_order", "Новый заказ: А123ВС77");
        assertEquals(1, notifications().size());
        assertEquals("Новый заказ: А123ВС77", text(notifications().getAllNotifications().get(0)));
        waitFor("three list requests", () -> server.log.stream().filter(l -> l.startsWith("101 " + WASH + " ok")).count() == 3);
    }

    @Test
    public void clientInPlaceWhileOpenShowsADialogOnTheMainScreen() throws Exception {
        signedIn(WASH, "wash");
        launch(MainActivity.class);
        waitForServer("123 " + WASH + " ok");
        assertTrue(Settings.getAppOpen(app));
        // Clears earlier dialogs, so that the latest dialog read below comes from the push.
        ShadowAlertDialog.reset();
        push("client_in_place", "Клиент Е777КХ50 на месте");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals("Клиент Е777КХ50 на месте", shadowOf(dialog).getMessage().toString());
        // With the app open, the push becomes only a dialog and posts no notification.
        assertEquals(0, notifications().size());
    }

    @Test
    public void clientInPlaceWhileClosedNotifiesAndTheNotificationShowsTheMessage() throws Exception {
        push("client_in_place", "Клиент У808УУ77 на месте");
        assertEquals(1, notifications().size());
        Notification n = notifications().getAllNotifications().get(0);
        assertEquals("Клиент У808УУ77 на месте", text(n));
        // The saved intent is what the notification's PendingIntent would start when tapped.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("client_in_place", open.getStringExtra("type"));
        assertEquals("Клиент У808УУ77 на месте", open.getStringExtra("extra"));
        signedIn(WASH, "wash");
        ShadowAlertDialog.reset();
        launch(MainActivity.class, open);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals("Клиент У808УУ77 на месте", shadowOf(dialog).getMessage().toString());
    }
}
