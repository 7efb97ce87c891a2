package ru.quarorel.carwasheradministration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;

import ru.quarorel.carwasheradministration.settings.Settings;

public class LoginTest extends ServerTestBase {

    @Test
    public void rightPasswordOpensMainScreenAndIsKept() throws Exception {
        account(WASH);
        LoginActivity login = launch(LoginActivity.class);
        ((EditText) login.findViewById(R.id.edittext)).setText("wash");
        login.findViewById(R.id.ok).performClick();
        waitFor("main screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("wash", Settings.getPassword(app));
    }
}
