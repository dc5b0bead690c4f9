/*
 * Hides the activity's progress dialog if it is showing, then starts a new ZXing scan with the
 * custom capture activity and orientation unlocked, whose result returns to the activity.
 */
package my.sor.eventscanner.old;

import com.google.zxing.integration.android.IntentIntegrator;

class ScanRestartRunnable implements Runnable {

    final A02Rider activity;

    ScanRestartRunnable(final A02Rider activity) {
        this.activity = activity;
    }

    public void run() {
        if (activity.pdb.isShowing()) {
            activity.pdb.hide();
        }

        // refresh scan rider
        final IntentIntegrator integrator = new IntentIntegrator(activity);
        integrator.setOrientationLocked(false);
        integrator.setCaptureActivity(CustomScannerActivity.class);
        integrator.initiateScan();

    }
}
