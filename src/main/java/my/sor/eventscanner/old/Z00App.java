/*
 * Keeps one process-wide instance, reachable through getInstance once onCreate has run. onCreate
 * also starts the Bluetooth printer. At most one progress dialog is up at a time. progress_show
 * needs a screen to have called setFragmentManaager first, and each show replaces the dialog
 * before it.
 */
package my.sor.eventscanner.old;

import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import my.sor.eventscanner.old.service.BtPrinter;

/**
 * The application: it owns the Bluetooth printer, started with the app, and the progress dialog
 * that the screens show through the fragment manager of the screen in front.
 */
public class Z00App extends Application {
    /**
     * Set in onCreate, so getInstance returns null before that.
     */
    private static Z00App instance;

    public BtPrinter btPrinter;
    FragmentManager fragmentManager;
    ProgressFragment progress;

    public static Z00App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        btPrinter = new BtPrinter();
        // The context is set before startingBluetoothPrinter runs, which then uses it.
        btPrinter.ctx = this;
        btPrinter.startingBluetoothPrinter();
    }

    public void setFragmentManaager(FragmentManager fm) {
        fragmentManager = fm;
    }

    public void progress_show(String message, boolean indeterminate) {
        // Dismisses any dialog still up, so two shows in a row leave only the newer one.
        progress_hide();
        Bundle args = new Bundle();
        args.putString("message", message);
        // Passed as fragment arguments rather than fields, so the values are still there when the
        // system rebuilds the fragment.
        args.putBoolean("indeterminate", indeterminate);
        progress = new ProgressFragment();
        progress.setArguments(args);
        progress.show(fragmentManager, "progress");
    }

    public void progress_hide() {
        // getFragmentManager is null once the fragment is detached. dismissAllowingStateLoss still
        // dismisses after the screen's state has been saved.
        if (progress != null && progress.getFragmentManager() != null) {
            progress.dismissAllowingStateLoss();
        }
        progress = null;
    }

    /** The screens' font override: every text in the layout in the platform's sans-serif. */
    public void changeFont(ViewGroup layout) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            View v = layout.getChildAt(i);
            if (v instanceof ViewGroup) {
                changeFont((ViewGroup) v);
            } else if (v instanceof TextView) {
                TextView tv = (TextView) v;
                // The current style is kept, so bold text stays bold; a view without a typeface
                // gets NORMAL.
                tv.setTypeface(Typeface.SANS_SERIF, tv.getTypeface() != null ? tv.getTypeface().getStyle() : Typeface.NORMAL);
            }
        }
    }

    public static class ProgressFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ProgressDialog pd = new ProgressDialog(getActivity());
            pd.setMessage(getArguments().getString("message"));
            pd.setIndeterminate(getArguments().getBoolean("indeterminate"));
            return pd;
        }
    }
}
