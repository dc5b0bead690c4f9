import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import org.junit.Test;

import my.sor.eventscanner.R;
import my.sor.eventscanner.old.A01Main;
import my.sor.eventscanner.old.service.AppBackend;

public class ScanFlowTest extends AppHarness {

    A01Main startMain(String stCode) {
        A01Main main = start(A01Main.class, null);
        Spinner types = main.findViewById(R.id.a01_spinner_type);
        waitFor(() -> types.getCount() > 0);
        for (int i = 0; i < types.getCount(); i++) {
            if (types.getItemAtPosition(i).equals(stCode)) types.setSelection(i);
        }
        waitFor(() -> AppBackend.prevScanType != null && AppBackend.prevScanType.stName.equals(stCode));
        return main;
    }

    @Test
    public void startLoadsScanTypes() {
        A01Main main = startMain("Check In");
        Spinner types = main.findViewById(R.id.a01_spinner_type);
        assertEquals(7, types.getCount());
        assertEquals("C01", AppBackend.prevScanType.stCode);
        assertTrue(AppBackend.map_templatePrint.get("C01").type.contains("qrcode"));
    }
}
