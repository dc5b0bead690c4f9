import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import my.sor.eventscanner.R;
import my.sor.eventscanner.old.A01Main;
import my.sor.eventscanner.old.A02Rider;
import my.sor.eventscanner.old.A02RiderSps;
import my.sor.eventscanner.old.A04Manual;
import my.sor.eventscanner.old.A05List;
import my.sor.eventscanner.old.A06Ranking;

public class ManualListTest extends AppHarness {

    static A04Manual startManual(String typeName) {
        A01Main main = ScanFlowTest.startMain(typeName);
        click(main, R.id.btn_manual);
        A04Manual manual = follow(main, A04Manual.class);
        Spinner types = manual.findViewById(R.id.a01_spinner_type);
        choose(types, typeName);
        return manual;
    }

    static void type(A04Manual manual, String ticket) {
        ((EditText) manual.findViewById(R.id.a04_ticket_no)).setText(ticket);
    }

    static String[] rows(RecyclerView rv, int textId) {
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 4000);
        String[] texts = new String[rv.getChildCount()];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = ((TextView) rv.getChildAt(i).findViewById(textId)).getText().toString();
        }
        return texts;
    }

    @Test
    public void typedTicketOpensRiderAndOkConfirmsIt() {
        connectPrinter();
        A04Manual manual = startManual("Check In");
        type(manual, "ab12cd34");
        click(manual, R.id.a04_btn_ok);
        waitFor(() -> shadowOf(manual).peekNextStartedActivity() != null);
        A02Rider rider = follow(manual, A02Rider.class);
        assertEquals("AHMAD FAIZAL BIN ISMAIL", text(rider, R.id.a02_txt_name1));
        assertEquals("AB12CD34", text(rider, R.id.a02_txt_ticketno));

        click(rider, R.id.btnOK);
        waitFor(() -> printed().contains("AB12CD34"));
        assertTrue(EventBackend.str(backendTicket("AB12CD34"), "checkin_time").length() > 0);
        follow(rider, A01Main.class);
    }

    @Test
    public void goOnTheTicketFieldOpensRiderToo() {
        A04Manual manual = startManual("Check In");
        EditText ticket = manual.findViewById(R.id.a04_ticket_no);
        ticket.setText("IJ90KL12");
        ticket.onEditorAction(EditorInfo.IME_ACTION_GO);
        waitFor(() -> shadowOf(manual).peekNextStartedActivity() != null);
        A02Rider rider = follow(manual, A02Rider.class);
        assertEquals("NUR AISYAH BINTI HASSAN", text(rider, R.id.a02_txt_name1));
    }

    @Test
    public void shortUnknownAndUsedTicketsShowTheirMessages() {
        A04Manual manual = startManual("Check In");
        type(manual, "AB1");
        click(manual, R.id.a04_btn_ok);
        assertTrue(text(manual, R.id.a04_text_info).startsWith("Digital Ticket No. must be 8 chars"));

        type(manual, "ZZZZ9999");
        click(manual, R.id.a04_btn_ok);
        waitFor(() -> text(manual, R.id.a04_text_info).contains("Unmatch"));
        assertTrue(text(manual, R.id.a04_text_info).contains("ZZZZ9999 Not found."));

        type(manual, "EF56GH78");
        click(manual, R.id.a04_btn_ok);
        waitFor(() -> text(manual, R.id.a04_text_info).contains("has been used"));
    }

    @Test
    public void ticketsWaitForTheScanTypes() {
        A01Main main = ScanFlowTest.startMain("Check In");
        backend.stop();
        click(main, R.id.btn_manual);
        A04Manual manual = follow(main, A04Manual.class);
        type(manual, "AB12CD34");
        click(manual, R.id.a04_btn_ok);
        assertEquals("Scan types are not loaded yet. Please try again.", text(manual, R.id.a04_text_info));

        ((TextView) manual.findViewById(R.id.a04_text_info)).setText("");
        ((EditText) manual.findViewById(R.id.a04_ticket_no)).onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("Scan types are not loaded yet. Please try again.", text(manual, R.id.a04_text_info));
    }

    @Test
    public void redeemListsTheTicketsRidersAndRedeemsThePickedOne() {
        A04Manual manual = startManual("Redeem");
        type(manual, "FAM00001");
        click(manual, R.id.a04_btn_ok);
        waitFor(() -> shadowOf(manual).peekNextStartedActivity() != null);
        A02RiderSps sps = follow(manual, A02RiderSps.class);
        RecyclerView rv = sps.findViewById(R.id.a02s_rv);
        String[] names = rows(rv, R.id.a01_row_rider_name);
        assertEquals("Tan Ah Kow", names[0]);
        assertEquals("Tan Mei Ling", names[1]);

        rv.getChildAt(1).performClick();
        waitFor(() -> shadowOf(sps).peekNextStartedActivity() != null);
        assertEquals("5", EventBackend.str(backendTicket("FAM00001"), "redeemed_by"));
        follow(sps, A01Main.class);

        rv.getChildAt(0).performClick();
        ScanFlowTest.waitForAlert("has been used");
    }

    @Test
    public void riderListFiltersByStatusAndTextAndPrintsARowsQrCode() {
        A01Main main = ScanFlowTest.startMain("Check In");
        click(main, R.id.btn_list);
        ActivityController<A05List> screen = followController(main, A05List.class);
        A05List list = screen.get();
        RecyclerView rv = list.findViewById(R.id.a05_rv);
        waitFor(() -> rv.getAdapter().getItemCount() == 5);

        ((Spinner) list.findViewById(R.id.a05_filter_status)).setSelection(1);
        waitFor(() -> rv.getAdapter().getItemCount() == 1);
        assertEquals("Lim Wei Jie", rows(rv, R.id.a05_row_name)[0]);

        ((Spinner) list.findViewById(R.id.a05_filter_status)).setSelection(0);
        ((EditText) list.findViewById(R.id.a05_filter_search)).setText("tan");
        waitFor(() -> rv.getAdapter().getItemCount() == 2);
        assertEquals("Tan Mei Ling", rows(rv, R.id.a05_row_name)[1]);

        waitFor(() -> ShadowToast.showedToast("Connected to Richtech"));
        rv.getChildAt(1).findViewById(R.id.a05_row_print).performClick();
        waitFor(() -> printed().endsWith("FAM00001"));
        assertTrue(printed().startsWith("\u001b@\u001ba\u0000\u001bZ\u0001\u0003\u0006\u0008\u0000"));

        // leaving the screen ends its printer link
        screen.pause().stop().destroy();
        assertFalse(printerSocket.isConnected());
    }

    @Test
    public void rankingListShowsTheUploadedRanks() {
        A01Main main = ScanFlowTest.startMain("Check In");
        click(main, R.id.btn_note);
        A06Ranking ranking = follow(main, A06Ranking.class);
        RecyclerView rv = ranking.findViewById(R.id.a06_rv);
        waitFor(() -> rv.getAdapter().getItemCount() == 2);
        assertEquals("1. Lim Wei Jie (Men Open)", rows(rv, R.id.a05_row_name)[0]);
        assertEquals("900101015432", rows(rv, R.id.a05_row_ic)[1]);
    }
}
