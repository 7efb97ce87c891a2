/*
 * Runs LoginActivity and MainActivity against the stub WasherServer. A right password reaches the
 * main screen and is stored in Settings, while a wrong or empty one shows the red error and stores
 * nothing. Round trips through MainActivity bring the user back with extra "extra" for an expired
 * trial, which shows the trial form that mails name and phone, or with "password" for a changed
 * password, which shows the error. Without a Google account only the add-account screen opens, and
 * a server's reconnect reply is followed to the real server.
 */
package ru.quarorel.carwasheradministration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import ru.quarorel.carwasheradministration.serverside.Transport;
import ru.quarorel.carwasheradministration.settings.Settings;
import stub.server.WasherServer;

public class LoginTest extends ServerTestBase {

    @Test
    public void rightPasswordOpensMainScreenAndIsKept() throws Exception {
        account(WASH);
        LoginActivity login = launch(LoginActivity.class);
        ((EditText) login.findViewById(R.id.edittext)).setText("wash");
        login.findViewById(R.id.ok).performClick();
        // The sign-in answer arrives asynchronously, so the test polls with peek, which does not
        // consume the recorded start.
        waitFor("main screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The stored password is what lets later launches go straight to MainActivity.
        assertEquals("wash", Settings.getPassword(app));

        // A client with no services yet signs in as well.
        server.account(WASH).services.clear();
        // Cleared, since with a stored password the next launch would skip the form.
        Settings.setPassword(app, null);
        LoginActivity again = launch(LoginActivity.class);
        ((EditText) again.findViewById(R.id.edittext)).setText("wash");
        again.findViewById(R.id.ok).performClick();
        waitFor("main screen without services", () -> shadowOf(again).peekNextStartedActivity() != null);
        assertEquals("wash", Settings.getPassword(app));
    }

    @Test
    public void wrongOrEmptyPasswordShowsErrorInRed() throws Exception {
        account(WASH);
        String error = app.getString(R.string.registration_password_incorrect);
        // The same checks run for a wrong password and for an empty one.
        for (String password : new String[] {"nope", ""}) {
            LoginActivity login = launch(LoginActivity.class);
            TextView title = login.findViewById(R.id.title);
            // The error is not shown before the attempt, so the wait below detects a real change.
            assertNotEquals(error, title.getText().toString());
            ((EditText) login.findViewById(R.id.edittext)).setText(password);
            login.findViewById(R.id.ok).performClick();
            waitFor("error for '" + password + "'", () -> error.equals(title.getText().toString()));
            assertRed(title);
            // The progress indicator is hidden again once the answer has come.
            assertEquals(View.GONE, login.findViewById(R.id.progress).getVisibility());
            assertNull(shadowOf(login).getNextStartedActivity());
            assertNull(Settings.getPassword(app));
        }
    }

    @Test
    public void recoveryAndRegistrationOpenWebPagesOfTheAccount() {
        account(WASH);
        LoginActivity login = launch(LoginActivity.class);
        login.findViewById(R.id.recover).performClick();
        Intent recover = shadowOf(login).getNextStartedActivity();
        login.findViewById(R.id.register).performClick();
        Intent register = shadowOf(login).getNextStartedActivity();
        for (Intent page : new Intent[] {recover, register}) {
            assertEquals(Intent.ACTION_VIEW, page.getAction());
            // Each link is a view intent for an http address that contains the account id.
            assertTrue(page.getDataString(), page.getDataString().startsWith("http") && page.getDataString().contains(WASH));
        }
        assertNotEquals(recover.getData(), register.getData());
    }

    @Test
    public void trialEndedShowsTrialFormThatMailsNameAndPhone() throws Exception {
        signedIn(EXPIRED, "expired");
        LoginActivity start = launch(LoginActivity.class);
        // A stored password skips the form.
        Intent toMain = shadowOf(start).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
        assertTrue(start.isFinishing());
        // For the expired account, MainActivity returns to login with extra "extra" and forgets
        // the password.
        MainActivity main = launch(MainActivity.class, toMain);
        waitFor("back to login", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent back = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("extra", back.getStringExtra("extra"));
        assertNull(Settings.getPassword(app));
        assertTrue(main.isFinishing());
        LoginActivity trial = launch(LoginActivity.class, back);
        // The trial form has no password field.
        assertNull(trial.findViewById(R.id.edittext));
        ((EditText) trial.findViewById(R.id.edittext_name)).setText("Иван Петров");
        ((EditText) trial.findViewById(R.id.edittext_phone)).setText("+79990001122");
        trial.findViewById(R.id.ok).performClick();
        // The mail is offered through a chooser that wraps an ACTION_SEND intent.
        Intent chooser = shadowOf(trial).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Иван Петров") && text.contains("+79990001122"));
        assertTrue(trial.isFinishing());
    }

    @Test
    public void withoutGoogleAccountNoFormEvenWithStoredPassword() {
        // A password is stored, but no Google account exists, so the add-account branch wins.
        Settings.setPassword(app, "wash");
        LoginActivity login = launch(LoginActivity.class);
        assertEquals(app.getString(R.string.add_account), ShadowToast.getTextOfLatestToast());
        assertEquals(android.provider.Settings.ACTION_ADD_ACCOUNT, shadowOf(login).getNextStartedActivity().getAction());
        // The add-account screen is the only activity started; MainActivity is not.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(login.findViewById(R.id.edittext));
        assertTrue(login.isFinishing());
    }

    @Test
    public void passwordRejectedOnMainScreenReturnsToLoginWithError() throws Exception {
        // The stored password differs from the server's, so MainActivity sends the user back.
        signedIn(WASH, "changed");
        MainActivity main = launch(MainActivity.class);
        waitFor("back to login", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent back = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("password", back.getStringExtra("extra"));
        assertNull(Settings.getPassword(app));
        assertTrue(main.isFinishing());
        LoginActivity login = launch(LoginActivity.class, back);
        TextView title = login.findViewById(R.id.title);
        assertEquals(app.getString(R.string.registration_password_incorrect), title.getText().toString());
        assertRed(title);
        // The form stays visible, so the user can retry.
        assertTrue(login.findViewById(R.id.edittext).isShown());
    }

    @Test
    public void serverReconnectIsFollowed() throws Exception {
        // A second stub server, whose port is read back with getPort, points clients to the main
        // server.
        WasherServer redirecting = WasherServer.start(0, "localhost:" + server.getPort());
        try {
            // The transport dials the redirecting server first.
            Transport.setServerPort(redirecting.getPort());
            account(WASH);
            LoginActivity login = launch(LoginActivity.class);
            ((EditText) login.findViewById(R.id.edittext)).setText("wash");
            login.findViewById(R.id.ok).performClick();
            waitFor("main screen", () -> shadowOf(login).peekNextStartedActivity() != null);
            assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
            // The redirecting server answered with the reconnect, and the main server then
            // accepted the repeated request.
            assertEquals("123 " + WASH + " reconnect to localhost:" + server.getPort(), redirecting.log.get(0));
            assertEquals("123 " + WASH + " ok 124", server.log.get(0));
            assertEquals("wash", Settings.getPassword(app));
        } finally {
            // Stopped in finally, so a failed assertion does not leave it running.
            redirecting.stop();
        }
    }

    private void assertRed(TextView view) {
        // Compares the text colour with the red colour resource.
        assertEquals(app.getResources().getColor(R.color.red), view.getCurrentTextColor());
    }
}
