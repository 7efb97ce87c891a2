package ru.quarorel.carwasheradministration;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.quarorel.carwasheradministration.serverside.Request;
import ru.quarorel.carwasheradministration.serverside.Transport;
import ru.quarorel.carwasheradministration.settings.Settings;
import stub.host.SanHostnameVerifier;
import stub.server.WasherServer;

/**
 * The app against the stand-in server, started on a free port for each test, as the start joins
 * them: the host's name verifier, a Google account on the device, Transport pointed at the server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {
    protected static final String WASH = "wash@example.com";
    protected static final String TYRES = "tyres@example.com";
    protected static final String EXPIRED = "expired@example.com";

    protected WasherServer server;
    protected Application app;
    private Thread.UncaughtExceptionHandler crashHandler;

    @Before
    public void startServer() throws Exception {
        server = WasherServer.start(0);
        HttpsURLConnection.setDefaultHostnameVerifier(new SanHostnameVerifier());
        Transport.setServerAdress("localhost");
        Transport.setServerPort(server.getPort());
        app = RuntimeEnvironment.getApplication();
        // The app keeps these for the process's life; each test starts as a fresh process.
        Field request = Request.class.getDeclaredField("sInstance");
        request.setAccessible(true);
        request.set(null, null);
        Settings.setClient(null);
        Settings.setService(null);
        // No crash handler at the start, so the one a screen installs (HockeyApp's) can be seen.
        crashHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    @After
    public void stopServer() throws Exception {
        // The test's requests end against its own server, so that none reaches the next test's.
        long until = System.currentTimeMillis() + 10000;
        while (transportBusy() && System.currentTimeMillis() < until) Thread.sleep(50);
        server.stop();
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
    }

    /** Whether a request of the app is in flight (a Transport thread is alive). */
    protected static boolean transportBusy() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith(Transport.class.getName())) return true;
            }
        }
        return false;
    }

    /** The device's Google account, as LoginActivity reads it. */
    protected void account(String id) {
        shadowOf(AccountManager.get(app)).addAccount(new Account(id, "com.google"));
    }

    /** A user who signed in before: id and password stored, first-run dialog dismissed. */
    protected void signedIn(String id, String password) {
        account(id);
        Settings.setId(app, id);
        Settings.setPassword(app, password);
        Settings.setNotFirstTime(app, true);
    }

    protected <T extends Activity> T launch(Class<T> type) {
        return Robolectric.buildActivity(type).setup().get();
    }

    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Runs the main looper until the condition holds; the Transport answers on its own threads. */
    protected void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long until = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < until);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits until the server has answered a request line starting with prefix ("123 wash@example.com ok"). */
    protected void waitForServer(String prefix) throws InterruptedException {
        waitFor("server log: " + prefix, () -> logged(prefix));
    }

    protected boolean logged(String prefix) {
        for (String line : new ArrayList<>(server.log)) {
            if (line.startsWith(prefix)) return true;
        }
        return false;
    }

    /** Lets requests in flight finish and their answers reach the UI. */
    protected void settle() throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }
}
