/*
 * Sets up a test world for each Robolectric test. Before each test, a local EventBackend starts
 * and its address goes into the eventscanner.base_url system property. Bluetooth is enabled with
 * one bonded device, and a reader thread copies everything written to that device's socket into
 * printed. The static helpers drive screens as the system would: launch builds an activity and
 * brings it to resume, follow starts the activity another one asked for, and waitFor runs the main
 * looper until background work such as HTTP replies or the printer connect has landed.
 */
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import my.sor.eventscanner.old.Z00App;

/**
 * Runs each test against a fresh backend stand-in on a free port, with a bonded printer named
 * "Richtech" whose socket's bytes are collected as what was printed.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    EventBackend backend;
    /**
     * The reader thread writes it while tests read it, so both sides lock on it.
     */
    final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    BluetoothSocket printerSocket;

    @Before
    public void startBackendAndPrinter() throws Exception {
        // The backend gets port 0 and the data file; the port it reports is then used to build the
        // address.
        backend = new EventBackend(0, "stubs/data.json");
        System.setProperty("eventscanner.base_url", "http://127.0.0.1:" + backend.port() + "/");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(printer).setName("Richtech");
        // The only bonded device, so the app's getPairedDev returns exactly this printer.
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
        printerSocket = printer.createRfcommSocketToServiceRecord(UUID.randomUUID());
        // The sink yields the bytes that the app writes to the socket's output stream.
        final InputStream sink = shadowOf(printerSocket).getOutputStreamSink();
        Thread reader = new Thread(() -> {
            try {
                // Reads until the sink ends or fails, adding each byte under the lock.
                for (int b; (b = sink.read()) >= 0; ) {
                    synchronized (printed) {
                        printed.write(b);
                    }
                }
            } catch (Exception ignored) {
            }
        });
        // A daemon thread, so a reader still blocked on the sink does not keep the JVM running
        // after the tests.
        reader.setDaemon(true);
        reader.start();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** The app's own printer start, now that the printer is bonded. */
    void connectPrinter() {
        Z00App.getInstance().btPrinter.startingBluetoothPrinter();
        // Waits, within waitFor's limit, until BtPrinter reports the link as up.
        waitFor(() -> Z00App.getInstance().btPrinter.isPrinterBluetoothConnected);
    }

    JsonObject backendTicket(String tagCode) {
        return EventBackend.find(backend.data.getAsJsonArray("tickets"), "tagCode", tagCode);
    }

    String printed() {
        synchronized (printed) {
            // ISO-8859-1 maps each byte to the char of the same value, so ESC/POS bytes such as
            // 0x1B compare one to one in assertions.
            return new String(printed.toByteArray(), StandardCharsets.ISO_8859_1);
        }
    }

    /** Runs the main looper, advancing its clock, until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        // Fails the test after 15 seconds of real time.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            // Advances the looper clock 100 ms each round so delayed posts fire, and sleeps 20 ms
            // so the other threads get to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The started screen's controller, for a test that pauses or destroys it. */
    static <T extends Activity> ActivityController<T> launch(Class<T> screen, Intent intent) {
        // setup takes the activity through create, start and resume.
        return Robolectric.buildActivity(screen, intent).setup();
    }

    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        return launch(screen, intent).get();
    }

    /** Starts the screen that the activity asked for, as the system would. */
    static <T extends Activity> ActivityController<T> followController(Activity from, Class<T> screen) {
        // This takes the intent off the shadow's queue, so each started activity can be followed
        // only once.
        Intent next = shadowOf(from).getNextStartedActivity();
        // Compared by class name, so a wrong screen fails with the intent that did start.
        if (next == null || !next.getComponent().getClassName().equals(screen.getName())) {
            throw new AssertionError("expected " + screen.getSimpleName() + " to start, got " + next);
        }
        return launch(screen, next);
    }

    static <T extends Activity> T follow(Activity from, Class<T> screen) {
        return followController(from, screen).get();
    }

    /** Chooses the item once the spinner has loaded its items. */
    static void choose(Spinner spinner, String item) {
        // The items come from a server reply, so this waits for them first; with equal items the
        // last one is selected.
        waitFor(() -> spinner.getCount() > 0);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).equals(item)) spinner.setSelection(i);
        }
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void click(Activity a, int id) {
        View v = a.findViewById(id);
        v.performClick();
        // Runs whatever the click posted to the main looper before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
