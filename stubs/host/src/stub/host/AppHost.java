// Stand-in for the phone (the host's part of the start, stubs/start.sh): Robolectric launches the
// manifest's launcher activity with a Google account on the device, the app talks to the server
// stand-in, and the texts of the screen it shows are printed. Run with
// org.junit.runner.JUnitCore stub.host.AppHost; properties: stub.host, stub.port, stub.account,
// stub.password (typed into the login form and sent), stub.wait (ms to let the app run per screen).
package stub.host;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.quarorel.carwasheradministration.LoginActivity;
import ru.quarorel.carwasheradministration.R;
import ru.quarorel.carwasheradministration.serverside.Transport;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
    @Test
    public void run() throws Exception {
        HttpsURLConnection.setDefaultHostnameVerifier(new SanHostnameVerifier());
        Transport.setServerAdress(System.getProperty("stub.host", "localhost"));
        Transport.setServerPort(Integer.getInteger("stub.port", 5001));
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
                .addAccount(new Account(System.getProperty("stub.account", "wash@example.com"), "com.google"));
        ActivityController<? extends Activity> started = settle(Robolectric.buildActivity(LoginActivity.class).setup());
        String password = System.getProperty("stub.password");
        if (password != null && started.get() instanceof LoginActivity) {
            ((EditText) started.get().findViewById(R.id.edittext)).setText(password);
            started.get().findViewById(R.id.ok).performClick();
            started = settle(started);
        }
        Activity screen = started.get();
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) print(dialog.getWindow().getDecorView());
        if (ShadowToast.getTextOfLatestToast() != null) System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
    }

    /**
     * Lets the app run (the Transport answers on its own threads) and follows the activities it starts.
     * As on a phone, the one left is paused before the next is created, then stopped, and destroyed
     * when it has finished.
     */
    private static ActivityController<? extends Activity> settle(ActivityController<? extends Activity> screen) throws Exception {
        long until = System.currentTimeMillis() + Long.getLong("stub.wait", 6000);
        while (System.currentTimeMillis() < until) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(screen.get()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                screen.pause();
                ActivityController<? extends Activity> left = screen;
                screen = Robolectric.buildActivity(type, next).setup();
                left.stop();
                if (left.get().isFinishing()) left.destroy();
                until = System.currentTimeMillis() + Long.getLong("stub.wait", 6000);
            }
        }
        return screen;
    }

    private static void print(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            TextView t = (TextView) view;
            CharSequence text = t.getText().length() > 0 ? t.getText() : t.getHint();
            if (text != null && text.length() > 0)
                System.out.println(view.getClass().getSimpleName() + (t.getText().length() > 0 ? ": " : " hint: ") + text);
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
