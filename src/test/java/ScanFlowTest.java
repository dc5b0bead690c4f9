import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import my.sor.eventscanner.R;
import my.sor.eventscanner.old.A01Main;
import my.sor.eventscanner.old.A02Rider;
import my.sor.eventscanner.old.A02Walkin;
import my.sor.eventscanner.old.A03GoodiesConf;
import my.sor.eventscanner.old.CustomScannerActivity;
import my.sor.eventscanner.old.CustomScannerExt;
import my.sor.eventscanner.old.service.AppBackend;

public class ScanFlowTest extends AppHarness {

    static A01Main startMain(String typeName) {
        A01Main main = start(A01Main.class, null);
        Spinner types = main.findViewById(R.id.a01_spinner_type);
        choose(types, typeName);
        waitFor(() -> AppBackend.prevScanType != null && AppBackend.prevScanType.stName.equals(typeName));
        return main;
    }

    /** Hands the code back to the screen that started the camera, as the camera app would. */
    static void scanned(Activity screen, String code) {
        Intent camera = shadowOf(screen).getNextStartedActivity();
        assertEquals(CustomScannerActivity.class.getName(), camera.getComponent().getClassName());
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
    }

    static A02Rider scan(A01Main main, String code) {
        click(main, R.id.a01_btn_scan);
        scanned(main, code);
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        return follow(main, A02Rider.class);
    }

    /** Waits for an alert whose message holds the text (a progress dialog is an alert too). */
    static String waitForAlert(String part) {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains(part));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void startLoadsScanTypesWithTheirTemplates() {
        startMain("Check In");
        assertEquals("C01", AppBackend.prevScanType.stCode);
        assertTrue(AppBackend.map_templatePrint.get("C01").type.contains("qrcode"));
        assertEquals("REPRINT", AppBackend.map_templatePrint.get("RPR").text.get(0));

        // the screens come back with the stCode extra, which chooses that type again
        start(A01Main.class, new Intent().putExtra("stCode", "RDM"));
        waitFor(() -> AppBackend.prevScanType.stCode.equals("RDM"));
    }

    @Test
    public void scanShowsRiderAndOkConfirmsPrintsAndScansAgain() {
        connectPrinter();
        A02Rider rider = scan(startMain("Check In"), "ab12cd34");
        assertEquals("AHMAD FAIZAL BIN ISMAIL", text(rider, R.id.a02_txt_name1));
        assertEquals("101", text(rider, R.id.a02_txt_riderno));

        click(rider, R.id.btnOK);
        waitFor(() -> printed().contains("\u001bZ\u0001\u0003\u0006\u0008\u0000AB12CD34"));
        assertTrue(printed().contains("AHMAD FAIZAL"));
        assertTrue(printed().contains("Rider Check In"));
        assertTrue(EventBackend.str(backendTicket("AB12CD34"), "checkin_time").length() > 0);

        // the scanner reopens; the same ticket again is refused with the server's message
        scanned(rider, "AB12CD34");
        waitFor(() -> text(rider, R.id.a02_txt_ticketno).equals("AB12CD34"));
        click(rider, R.id.btnOK);
        waitForAlert("has been used");
    }

    @Test
    public void unknownTicketShowsServerMessage() {
        A01Main main = startMain("Check In");
        click(main, R.id.a01_btn_scan);
        scanned(main, "NOPE0000");
        assertEquals("Unknown ticket NOPE0000", waitForAlert("Unknown"));
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void okWaitsForThePrinterAndCancelGoesBackWithoutPrinting() {
        A02Rider rider = scan(startMain("Check In"), "AB12CD34");
        click(rider, R.id.btnOK);
        waitForAlert("Connecting to Bluetooth Printer");
        AlertDialog wait = ShadowAlertDialog.getLatestAlertDialog();
        wait.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> shadowOf(rider).peekNextStartedActivity() != null);
        assertEquals("", printed());

        // the scanner reopens; the next ticket waits for the printer again, with the dialog that can cancel it
        scanned(rider, "IJ90KL12");
        waitFor(() -> text(rider, R.id.a02_txt_ticketno).equals("IJ90KL12"));
        click(rider, R.id.btnOK);
        waitFor(wait::isShowing);
    }

    @Test
    public void reprintConfirmsAgainAndPrintsTheCount() {
        connectPrinter();
        A02Rider rider = scan(startMain("Reprint"), "EF56GH78");
        click(rider, R.id.btnPrint);
        waitFor(() -> printed().contains("EF56GH78"));
        assertTrue(printed().contains("REPRINT"));
        assertTrue(printed().contains("LIM WEI JIE"));
        assertEquals(1, backendTicket("EF56GH78").get("tot_reprint").getAsInt());
    }

    @Test
    public void safetyFailedIsReportedThenScanningGoesOn() {
        A02Rider rider = scan(startMain("Check In"), "AB12CD34");
        click(rider, R.id.btnFailed);
        Dialog options = ShadowDialog.getLatestDialog();
        ((CheckBox) options.findViewById(R.id.chk_failed_helmet)).setChecked(true);
        options.findViewById(R.id.dlg_failed_btnOK).performClick();
        waitFor(() -> backendTicket("AB12CD34").has("safety_failed"));
        assertEquals("helmet", EventBackend.str(backendTicket("AB12CD34"), "safety_failed"));
        waitFor(() -> shadowOf(rider).peekNextStartedActivity() != null);
        assertEquals(CustomScannerActivity.class.getName(), shadowOf(rider).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void schoolTypeShowsTheEmergencyContact() {
        A02Rider rider = scan(startMain("School Check In"), "IJ90KL12");
        assertEquals("Hassan bin Omar", text(rider, R.id.a02_txt_emergency));
        assertEquals("0134443333", text(rider, R.id.a02_txt_contact));
    }

    @Test
    public void pointTypeConfirmsTheChosenPoint() {
        A02Rider rider = scan(startMain("Point"), "AB12CD34");
        Spinner points = rider.findViewById(R.id.a02_txt_point);
        assertEquals(2, points.getCount());
        points.setSelection(1);
        click(rider, R.id.btnOK);
        waitFor(() -> backendTicket("AB12CD34").has("point"));
        assertEquals("CPB", EventBackend.str(backendTicket("AB12CD34"), "point"));
    }

    @Test
    public void pointTypeWithNoPointsAsksForOne() {
        JsonObject point = EventBackend.find(backend.data.getAsJsonArray("types"), "stCode", "PNT");
        point.add("list_point", new JsonArray());
        point.add("list_code", new JsonArray());
        A02Rider rider = scan(startMain("Point"), "AB12CD34");
        click(rider, R.id.btnOK);
        assertEquals("Please Fill in Point", ShadowToast.getTextOfLatestToast());
        assertFalse(backendTicket("AB12CD34").has("point"));
    }

    @Test
    public void walkInShowsQuotaIssuesAndPrintsUntilTheQuotaIsFull() {
        connectPrinter();
        A01Main main = startMain("Walk-In");
        click(main, R.id.a01_btn_scan);
        A02Walkin walkin = follow(main, A02Walkin.class);
        waitFor(() -> text(walkin, R.id.a02w_msg_info).contains("2 of 2"));
        assertEquals("Walk-In", text(walkin, R.id.a02_txt_rider_title));

        click(walkin, R.id.a02w_print);
        waitFor(() -> printed().contains("WLK00001"));
        assertTrue(printed().contains("Walk-In 1"));
        assertTrue(text(walkin, R.id.a02w_msg_info).contains("WLK00001 issued"));

        click(walkin, R.id.a02w_print);
        waitFor(() -> printed().contains("WLK00002"));
        click(walkin, R.id.a02w_print);
        waitForAlert("quota is full");
        AlertDialog full = ShadowAlertDialog.getLatestAlertDialog();
        full.dismiss();

        // Cancel while the quota is checked: the refusal that comes later shows nothing
        walkin.findViewById(R.id.a02w_print).performClick();
        AlertDialog checking = ShadowAlertDialog.getLatestAlertDialog();
        walkin.findViewById(R.id.a02w_cancel).performClick();
        waitFor(() -> !checking.isShowing());
        assertFalse(full.isShowing());
        assertEquals("WLK", follow(walkin, A01Main.class).getIntent().getStringExtra("stCode"));
    }

    @Test
    public void externalScannerShowsBannerMaskedIcAndPrints() {
        connectPrinter();
        A01Main main = startMain("Check In");
        click(main, R.id.a01_btn_ext);
        ActivityController<CustomScannerExt> screen = followController(main, CustomScannerExt.class);
        CustomScannerExt ext = screen.get();
        EditText code = ext.findViewById(R.id.text_as_qrcode);
        code.setText("AB12CD34");
        code.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitFor(() -> text(ext, R.id.text_as_name).length() > 0);
        assertEquals("Ahmad Faizal bin Ismail", text(ext, R.id.text_as_name));
        assertEquals("XXXXXX-XX-1543", text(ext, R.id.text_as_ic));
        waitFor(() -> printed().contains("AB12CD34"));
        assertTrue(banners().contains("Check In : Ahmad Faizal bin Ismail"));

        code.setText("AB12CD34");
        code.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitFor(() -> banners().contains("has been used"));

        // an IC of four characters is shown as it is
        backendTicket("IJ90KL12").getAsJsonArray("riders").get(0).getAsJsonObject().addProperty("ic", "1234");
        code.setText("IJ90KL12");
        code.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitFor(() -> text(ext, R.id.text_as_name).equals("Nur Aisyah binti Hassan"));
        assertEquals("1234", text(ext, R.id.text_as_ic));

        // leaving the screen closes its progress dialogs and banners
        click(ext, R.id.custom_btn_home);
        screen.pause().stop().destroy();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse(d.getWindow().getDecorView().isAttachedToWindow());
        }
    }

    /** The messages of the banners shown so far. */
    static String banners() {
        StringBuilder all = new StringBuilder();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView message = d.findViewById(android.R.id.message);
            if (d instanceof android.support.v7.app.AlertDialog && message != null) all.append(message.getText()).append('\n');
        }
        return all.toString();
    }

    @Test
    public void goodiesOkOpensTheMainScreen() {
        A03GoodiesConf conf = start(A03GoodiesConf.class, null);
        click(conf, R.id.btn_goodies_ok);
        follow(conf, A01Main.class);
    }
}
