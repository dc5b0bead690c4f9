/*
 * Drives the Rank screen against the in-process backend. Categories load into a spinner, and
 * choosing one loads its race into numbered rows. Enter in a rider-number field looks the rider
 * up, and update uploads the rows. loaded() is the shared starting point: three categories, with
 * the first category's race shown. Backend changes persist within a test, so a second Rank started
 * later reads back what an earlier one uploaded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import my.sor.eventscanner.R;
import my.sor.eventscanner.ui.NewMain;
import my.sor.eventscanner.ui.rank.Rank;
import my.sor.eventscanner.v2.Data;

public class RankTest extends AppHarness {

    /**
     * start comes from the harness; loaded then blocks until the first category and its race are
     * on screen.
     */
    static Rank startRank() {
        return loaded(start(Rank.class, null));
    }

    /** Rank as it starts: the categories, and the first one's race in the rows. */
    static Rank loaded(Rank rank) {
        Spinner categories = rank.findViewById(R.id.n01_rank_category);
        // The spinner count alone could be satisfied before the race rows arrive, so the wait also
        // requires row 1 to show "102", the first rider of the first category's race.
        waitFor(() -> categories.getCount() == 3 && text(rank, R.id.n01_rider_no1).equals("102"));
        return rank;
    }

    static void chooseWomenOpen(Rank rank) {
        ((Spinner) rank.findViewById(R.id.n01_rank_category)).setSelection(1);
        // setSelection moves the spinner at once, so the wait watches selected_category to be sure
        // the screen itself has taken up the new choice.
        waitFor(() -> rank.selected_category.getXCategoryType().equals("Women Open"));
    }

    static void enter(Rank rank, int riderNoId, String riderNo) {
        EditText no = rank.findViewById(riderNoId);
        no.setText(riderNo);
        // Only a key-down Enter is dispatched, with no matching key-up.
        no.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    @Test
    public void categoriesLoadAndTheFirstRaceFillsTheRows() {
        Rank rank = startRank();
        assertEquals("Lim Wei Jie", text(rank, R.id.n01_rider_name1));
        assertEquals("01:58:10", text(rank, R.id.n01_rider_time1));
        assertEquals("101", text(rank, R.id.n01_rider_no2));
        // The first category's race has two rows, "102" and "101", so row 3 stays empty.
        assertEquals("", text(rank, R.id.n01_rider_no3));
    }

    @Test
    public void choosingACategoryLoadsItsRace() {
        Rank rank = startRank();
        chooseWomenOpen(rank);
        // Women Open has no saved race yet, so its load leaves row 1 empty.
        waitFor(() -> text(rank, R.id.n01_rider_no1).isEmpty());
        assertEquals("", text(rank, R.id.n01_rider_name2));
    }

    @Test
    public void unsavedRanksStayUntilADiscardIsConfirmed() {
        // launch keeps the controller so the test can drive pause and resume itself, which start
        // does not allow.
        ActivityController<Rank> screen = launch(Rank.class, null);
        Rank rank = loaded(screen.get());
        Spinner categories = rank.findViewById(R.id.n01_rank_category);
        chooseWomenOpen(rank);
        waitFor(() -> text(rank, R.id.n01_rider_no1).isEmpty());
        enter(rank, R.id.n01_rider_no1, "201");
        waitFor(() -> text(rank, R.id.n01_rider_name1).equals("Nur Aisyah binti Hassan"));

        // a resume reloads the categories and keeps the rows under theirs
        List<Data> loaded = rank.getAdp().getList_data();
        screen.pause().resume();
        // The reload is detected by reference: a reloaded adapter list is a new object, even if
        // its contents are equal.
        waitFor(() -> rank.getAdp().getList_data() != loaded);
        // Idling a further second gives a late dialog time to appear before asserting that none
        // did.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Women Open", rank.selected_category.getXCategoryType());

        categories.setSelection(0);
        // Leaving a category whose entered rows were not uploaded raises this confirmation instead
        // of switching.
        ScanFlowTest.waitForAlert("Rank is not Uploaded");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The negative button keeps the unsaved rows, and the spinner goes back to position 1.
        waitFor(() -> categories.getSelectedItemPosition() == 1 && rank.selected_category.getXCategoryType().equals("Women Open"));
        assertEquals("Nur Aisyah binti Hassan", text(rank, R.id.n01_rider_name1));

        categories.setSelection(0);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The positive button discards the unsaved rows, so category 0 loads and row 1 shows "102"
        // again.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> text(rank, R.id.n01_rider_no1).equals("102"));
        assertEquals("Lim Wei Jie", text(rank, R.id.n01_rider_name1));
    }

    @Test
    public void failedLookupsAndUploadsSayWhy() {
        Rank rank = startRank();
        // Stopping the backend after loading leaves the screen up while every later request fails
        // to connect.
        backend.stop();
        enter(rank, R.id.n01_rider_no3, "101");
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Error : "));
        // Clearing the lookup's toast ensures the next wait can only pass on the upload's own
        // error.
        ShadowToast.reset();
        click(rank, R.id.n01_btn_update);
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Error : "));
    }

    @Test
    public void enterLooksTheRiderUpAndUnknownNumbersShowTheServersMessage() {
        Rank rank = startRank();
        chooseWomenOpen(rank);
        waitFor(() -> text(rank, R.id.n01_rider_no1).isEmpty());
        enter(rank, R.id.n01_rider_no1, "201");
        waitFor(() -> text(rank, R.id.n01_rider_name1).equals("Nur Aisyah binti Hassan"));
        // A successful lookup moves focus on to the next rider-number field.
        assertTrue(rank.findViewById(R.id.n01_rider_no2).isFocused());

        enter(rank, R.id.n01_rider_no2, "101");
        // Rider 101 belongs to the first category, so the backend refuses it here, and its message
        // is shown as the toast.
        waitFor(() -> "Rider 101 is not in Women Open".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals("", text(rank, R.id.n01_rider_name2));
    }

    @Test
    public void updateUploadsTheRowsAndALaterLoadShowsThem() {
        Rank rank = startRank();
        chooseWomenOpen(rank);
        waitFor(() -> text(rank, R.id.n01_rider_no1).isEmpty());
        enter(rank, R.id.n01_rider_no1, "201");
        waitFor(() -> text(rank, R.id.n01_rider_name1).length() > 0);
        ((EditText) rank.findViewById(R.id.n01_rider_time1)).setText("02:10:00");
        click(rank, R.id.n01_btn_update);
        waitFor(() -> "Rank Women Open uploaded.".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));

        // A fresh Rank reads from the same backend, which shows that the uploaded rows persisted.
        Rank later = startRank();
        chooseWomenOpen(later);
        waitFor(() -> text(later, R.id.n01_rider_no1).equals("201"));
        assertEquals("Nur Aisyah binti Hassan", text(later, R.id.n01_rider_name1));
        assertEquals("02:10:00", text(later, R.id.n01_rider_time1));
    }

    @Test
    public void newMainShowsNewTest() {
        NewMain main = start(NewMain.class, null);
        ViewGroup content = main.findViewById(android.R.id.content);
        // Only checks that the first child of the content view is a LinearLayout.
        assertTrue(content.getChildAt(0) instanceof LinearLayout);
    }
}
