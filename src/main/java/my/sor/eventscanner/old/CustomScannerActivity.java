package my.sor.eventscanner.old;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * The camera capture screen that IntentIntegrator starts; zxing-android-embedded does the work
 * and hands the scanned code back in the result.
 */
public class CustomScannerActivity extends CaptureActivity {
}
