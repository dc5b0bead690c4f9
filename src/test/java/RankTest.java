import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import my.sor.eventscanner.R;
import my.sor.eventscanner.ui.NewMain;
import my.sor.eventscanner.ui.rank.Rank;

public class RankTest extends AppHarness {

    /** Rank as it starts: the categories, and the first one's race in the rows. */
    static Rank startRank() {
        Rank rank = start(Rank.class, null);
        Spinner categories = rank.findViewById(R.id.n01_rank_category);
        waitFor(() -> categories.getCount() == 3 && text(rank, R.id.n01_rider_no1).equals("102"));
        return rank;
    }

    static void chooseWomenOpen(Rank rank) {
        ((Spinner) rank.findViewById(R.id.n01_rank_category)).setSelection(1);
        waitFor(() -> rank.selected_category.getXCategoryType().equals("Women Open"));
    }

    static void enter(Rank rank, int riderNoId, String riderNo) {
        EditText no = rank.findViewById(riderNoId);
        no.setText(riderNo);
        no.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    @Test
    public void categoriesLoadAndTheFirstRaceFillsTheRows() {
        Rank rank = startRank();
        assertEquals("Lim Wei Jie", text(rank, R.id.n01_rider_name1));
        assertEquals("01:58:10", text(rank, R.id.n01_rider_time1));
        assertEquals("101", text(rank, R.id.n01_rider_no2));
        assertEquals("", text(rank, R.id.n01_rider_no3));
    }

    @Test
    public void choosingACategoryLoadsItsRace() {
        Rank rank = startRank();
        chooseWomenOpen(rank);
        waitFor(() -> text(rank, R.id.n01_rider_no1).isEmpty());
        assertEquals("", text(rank, R.id.n01_rider_name2));
    }

    @Test
    public void enterLooksTheRiderUpAndUnknownNumbersShowTheServersMessage() {
        Rank rank = startRank();
        chooseWomenOpen(rank);
        waitFor(() -> text(rank, R.id.n01_rider_no1).isEmpty());
        enter(rank, R.id.n01_rider_no1, "201");
        waitFor(() -> text(rank, R.id.n01_rider_name1).equals("Nur Aisyah binti Hassan"));
        assertTrue(rank.findViewById(R.id.n01_rider_no2).isFocused());

        enter(rank, R.id.n01_rider_no2, "101");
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
        assertTrue(content.getChildAt(0) instanceof LinearLayout);
    }
}
