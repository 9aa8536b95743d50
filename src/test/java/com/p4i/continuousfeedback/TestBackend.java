/*
 * Gives the Robolectric tests one backend server per JVM and a way to block on the SDK's
 * asynchronous calls. start() spawns the server only when nothing answers on PORT, so later tests
 * reuse its in-memory data. It still re-runs Backendless.initApp and re-registers the Google
 * package and permissions on every call. await() hands a callback to an SDK call and then loops
 * through waitUntil(), which idles the main looper between short sleeps so that callbacks posted
 * there get run.
 */
package com.p4i.continuousfeedback;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PermissionInfo;
import android.os.Looper;

import com.backendless.Backendless;
import com.backendless.BackendlessUser;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;
import com.p4i.continuousfeedback.backend.BackendSettings;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Test side: starts the Backendless stand-in (stubs/) once per test JVM, points the real SDK at it,
 * stands in for the device's Google push services, and waits for the SDK's callbacks.
 */
public final class TestBackend {
    public static final String ADMIN_EMAIL = "admin@example.com";
    public static final String ADMIN_PASSWORD = "admin123";
    public static final String PASSWORD = "secret";
    public static final File OUTBOX = new File("target/outbox.txt");
    /**
     * Read from a system property, default 18080; the same value is passed to the server as
     * --port, and the SDK URL uses it too.
     */
    private static final int PORT = Integer.getInteger("backendless.standin.port", 18080);
    private static final AtomicInteger users = new AtomicInteger();

    private TestBackend() {
    }

    /** Starts the stand-in if it is not listening yet, and points the SDK at it. */
    public static void start() throws Exception {
        if (!listening()) {
            // The outbox is cleared only when a new server starts, so mail from earlier tests in
            // the same JVM stays readable through outbox().
            OUTBOX.delete();
            // Runs the server in its own JVM, on the java of this JVM and the classpath in the
            // backendless.standin.classpath property. Its output goes to target/standin.log.
            final Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "-cp", System.getProperty("backendless.standin.classpath"), "standin.BackendlessStandIn",
                    "--port", Integer.toString(PORT), "--outbox", OUTBOX.getPath(),
                    "--admin", ADMIN_EMAIL, ADMIN_PASSWORD, "Admin")
                    .redirectErrorStream(true).redirectOutput(new File("target/standin.log")).start();
            // Without this hook the child process would outlive the test JVM and keep the port.
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            // Polls up to 200 times at 100 ms, about 20 seconds, before failing.
            for (int i = 0; i < 200 && !listening(); i++)
                Thread.sleep(100);
            assertTrue("the Backendless stand-in did not start", listening());
        }
        // The server checks the application id and secret key of every call; its defaults come
        // from the same BackendSettings, so these match.
        Backendless.setUrl("http://127.0.0.1:" + PORT);
        Context context = RuntimeEnvironment.getApplication();
        Backendless.initApp(context, BackendSettings.APPLICATION_ID, BackendSettings.ANDROID_SECRET_KEY,
                BackendSettings.VERSION);
        installGoogleServices(context);
    }

    /**
     * Any accepted TCP connection counts, whoever is listening; a refused connection or any other
     * IOException gives false.
     */
    private static boolean listening() {
        try (Socket ignored = new Socket("127.0.0.1", PORT)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The device's Google services, as push registration checks them. */
    private static void installGoogleServices(Context context) {
        PackageInfo gsf = new PackageInfo();
        gsf.packageName = "com.google.android.gsf";
        gsf.applicationInfo = new ApplicationInfo();
        gsf.applicationInfo.packageName = gsf.packageName;
        shadowOf(context.getPackageManager()).installPackage(gsf);
        for (String name : new String[]{"com.google.android.c2dm.permission.RECEIVE", "android.permission.INTERNET"}) {
            PermissionInfo permission = new PermissionInfo();
            permission.name = name;
            shadowOf(context.getPackageManager()).addPermissionInfo(permission);
        }
    }

    /** Runs the main looper until the condition holds. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 1000 rounds of at least 10 ms each, about 10 seconds plus idle time. The
        // condition is tested after each idle, so an already-true condition still runs the looper
        // once.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            Thread.sleep(10);
        }
        fail("timed out waiting for the backend");
    }

    /** Runs the main looper for a while, for checks that nothing happens. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Makes an asynchronous SDK call and returns its response; a fault fails the test. */
    @SuppressWarnings("unchecked")
    public static <T> T await(Consumer<AsyncCallback<T>> call) throws InterruptedException {
        // Slot 1 is the done marker, Boolean.TRUE or the fault. A null response, such as a
        // logout's, is thus still told apart from no answer yet.
        final Object[] outcome = new Object[2];
        call.accept(new AsyncCallback<T>() {
            @Override
            public void handleResponse(T response) {
                outcome[0] = response;
                outcome[1] = Boolean.TRUE;
            }

            @Override
            public void handleFault(BackendlessFault fault) {
                outcome[1] = fault;
            }
        });
        waitUntil(() -> outcome[1] != null);
        if (outcome[1] instanceof BackendlessFault)
            fail(((BackendlessFault) outcome[1]).getMessage());
        return (T) outcome[0];
    }

    /** Registers a user with a fresh email and the password PASSWORD. */
    public static BackendlessUser newUser(String name, boolean admin) throws InterruptedException {
        BackendlessUser user = new BackendlessUser();
        user.setEmail(name.toLowerCase().replace(' ', '.') + users.incrementAndGet() + "@example.com");
        user.setPassword(PASSWORD);
        user.setProperty("name", name);
        user.setProperty("admin", admin);
        return await(callback -> Backendless.UserService.register(user, callback));
    }

    /** Logs the user in through the SDK and caches it as LoginActivity does. */
    public static BackendlessUser logIn(String email, String password) throws InterruptedException {
        // The fourth argument asks the SDK to stay logged in.
        BackendlessUser user = await(callback -> Backendless.UserService.login(email, password, callback, true));
        Context context = RuntimeEnvironment.getApplication();
        TextFileManager.getInstance().deleteEverything(context);
        TextFileManager.getInstance().saveUser(context, user);
        return user;
    }

    public static String outbox() throws IOException {
        // Gives an empty string when no mail has been written since this JVM started the server.
        return OUTBOX.exists() ? new String(Files.readAllBytes(OUTBOX.toPath()), StandardCharsets.UTF_8) : "";
    }
}
