import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import my.sor.eventscanner.old.Z00App;
import my.sor.eventscanner.old.model.TemplatePrint;
import my.sor.eventscanner.old.service.AppBackend;
import my.sor.eventscanner.old.service.BtPrinter;

public class ServicesTest extends AppHarness {

    static void row(TemplatePrint tpl, String alignment, String type, String text, String size) {
        tpl.alignment.add(alignment);
        tpl.type.add(type);
        tpl.text.add(text);
        tpl.size.add(size);
        tpl.nl.add("1");
    }

    @Test
    public void templateTicketReachesThePrintersSocket() {
        TemplatePrint tpl = new TemplatePrint();
        row(tpl, "C", "var", "rider_name", "1");
        row(tpl, "L", "var", "event_title", "0");
        row(tpl, "C", "qrcode", "ticket", "5");
        AppBackend.map_templatePrint.put("TST", tpl);
        JsonObject reply = new JsonObject();
        reply.addProperty("event_title", "Night Ride");
        connectPrinter();

        Z00App.getInstance().btPrinter.doPrintTemplateV2("TST", "Ahmad Faizal bin Ismail", "101", "AB12CD34", "", reply);
        waitFor(() -> printed().endsWith("AB12CD34\n"));
        assertEquals("\u001ba\u0001\u001d!\u0011Ahmad Faizal\n\u001ba\u0001\u001d!\u0011bin Ismail\n"
                        + "\u001ba\u0000\u001d!\u0000Night Ride\n\u001bZ\u0001\u0003\u0005\u0008\u0000AB12CD34\n",
                printed());
    }

    @Test
    public void printingWithoutTheLinkReconnectsInsteadOfPrinting() {
        TemplatePrint tpl = new TemplatePrint();
        row(tpl, "C", "custom", "HELLO", "0");
        AppBackend.map_templatePrint.put("TST", tpl);
        BtPrinter printer = Z00App.getInstance().btPrinter;

        printer.doPrintTemplateV2("TST", "A", "1", "T", "", new JsonObject());
        assertTrue(ShadowToast.showedToast("BlueTooth Printer Not Connected. Reconecting ..."));
        waitFor(() -> printer.isPrinterBluetoothConnected);
        assertEquals("", printed());

        // the other accepted models reconnect too
        printer.mService.stop();
        ShadowBluetoothDevice.reset(); // a new link gets a new socket, as on a device
        BluetoothDevice ep = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66");
        shadowOf(ep).setName("EP5805AI");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(ep));
        waitFor(() -> !printer.isPrinterBluetoothConnected);
        printer.doPrintTemplateV2("TST", "A", "1", "T", "", new JsonObject());
        waitFor(() -> printer.isPrinterBluetoothConnected);
    }

    @Test
    public void failedRequestsReachTheListenerAsErrorReplies() {
        AtomicReference<JsonObject> reply = new AtomicReference<>();
        AppBackend backendClient = AppBackend.getInstance(RuntimeEnvironment.getApplication());
        backendClient.doGet("/no/such/service", reply::set);
        waitFor(() -> reply.get() != null);
        assertEquals("ERROR", AppBackend.jsonStr(reply.get(), "status"));
        assertEquals("Server not reached: HTTP 404", AppBackend.jsonStr(reply.get(), "message"));

        backend.stop();
        reply.set(null);
        backendClient.doPost(AppBackend.CONFIRM_SVC, new HashMap<>(), reply::set);
        waitFor(() -> reply.get() != null);
        assertEquals("ERROR", AppBackend.jsonStr(reply.get(), "status"));
        assertTrue(AppBackend.jsonStr(reply.get(), "message").startsWith("Server not reached: java.net.ConnectException"));
        assertEquals(0, AppBackend.jsonInt(reply.get(), "tot_reprint"));
    }
}
