/*
 * Hides the activity's progress dialog if it is showing, then opens the main screen with the
 * activity's stCode, clearing the screens above it; pdb must already exist.
 */
package my.sor.eventscanner.old;

import android.content.Intent;

class MainReturnRunnable implements Runnable {

    final A02Rider activity;

    MainReturnRunnable(final A02Rider activity) {
        this.activity = activity;
    }

    public void run() {
        if (activity.pdb.isShowing()) {
            activity.pdb.hide();
        }

        Intent itn = new Intent( activity.getApplicationContext(), A01Main.class );
        itn.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP );
        itn.putExtra( "stCode", activity.stCode );
        activity.startActivity( itn );

    }
}
