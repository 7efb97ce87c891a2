/*
 * Launches HelpActivity and checks that each of the three hint buttons shows its title from
 * array_help. Clicking a button puts the matching entry of array_help_description into the example
 * text, which starts at the first hint. The test then checks that the about text ends with the
 * version " 1.0", and that the default uncaught-exception handler carries the app's CrashListener.
 */
package ru.quarorel.carwasheradministration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.TextView;

import java.lang.reflect.Field;

import net.hockeyapp.android.ExceptionHandler;

import org.junit.Test;

public class HelpTest extends ServerTestBase {

    @Test
    public void hintButtonsSwitchHintAboutShowsVersionAndCrashReportsRegister() throws Exception {
        HelpActivity help = launch(HelpActivity.class);
        String[] titles = app.getResources().getStringArray(R.array.array_help);
        String[] hints = app.getResources().getStringArray(R.array.array_help_description);
        TextView example = help.findViewById(R.id.text_example);
        assertEquals(hints[0], example.getText().toString());
        int[] buttons = {R.id.text_help_1, R.id.text_help_2, R.id.text_help_3};
        // Clicking from the last button to the first shows that each button sets its own hint
        // rather than stepping from the current one.
        for (int i : new int[] {2, 1, 0}) {
            Button b = help.findViewById(buttons[i]);
            assertEquals(titles[i], b.getText().toString());
            b.performClick();
            assertEquals(hints[i], example.getText().toString());
        }
        String about = ((TextView) help.findViewById(R.id.text_about_app)).getText().toString();
        assertTrue(about, about.endsWith(" 1.0") && about.length() > 4);
        // onResume registered HockeyApp's CrashManager: its handler, with the app's listener, catches crashes.
        waitFor("crash handler", () -> Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler);
        // The listener is a private field of ExceptionHandler, so it is read through reflection.
        Field listener = ExceptionHandler.class.getDeclaredField("mCrashManagerListener");
        listener.setAccessible(true);
        assertTrue(listener.get(Thread.getDefaultUncaughtExceptionHandler()) instanceof CrashListener);
    }
}
