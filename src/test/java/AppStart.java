/*
 * Resolves the app's launcher activities through the package manager and picks the one whose class
 * name ends with the chosen screen name. It builds that activity with Robolectric and waits a
 * fixed three seconds. It then walks the content view tree, printing what it finds. print recurses
 * depth first, adding two spaces of indent per level. The test returns after the first match and
 * fails only when no launcher activity matches.
 */
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start on this machine (see README): launches a launcher activity of the manifest
 * (-Dscreen=A01Main, Rank or NewMain) against the backend stand-in, lets it load its first
 * replies and prints what the screen shows. Run only when named with -Dtest=AppStart.
 */
public class AppStart extends AppHarness {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        String screen = System.getProperty("screen", "A01Main");
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0)) {
            // The "." prefix matches the whole simple class name, so a screen of "Main" does not
            // pick A01Main, because "A01Main" does not end with ".Main".
            if (!info.activityInfo.name.endsWith("." + screen)) continue;
            Class<? extends Activity> activity = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
            // setClassName makes the launcher intent explicit for this activity, so the built
            // activity receives the same action and category it would get from a launcher.
            Activity shown = Robolectric.buildActivity(activity, launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name)).setup().get();
            long end = System.currentTimeMillis() + 3000;
            // The condition turns true only once 3000 ms of wall time have passed, so the wait
            // always runs its full length rather than ending on any view state.
            waitFor(() -> System.currentTimeMillis() > end);
            System.out.println("== " + screen + " (backend stand-in on 127.0.0.1:" + backend.port() + ")");
            print(shown.findViewById(android.R.id.content), "");
            return;
        }
        throw new AssertionError("no launcher activity named " + screen);
    }

    static void print(View v, String indent) {
        // An invisible or gone view is skipped together with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        String name = v.getClass().getSimpleName();
        // A Spinner is a ViewGroup, not a TextView, so it must be tested before the ViewGroup
        // branch; otherwise its child views would print instead of its items.
        if (v instanceof Spinner) {
            Spinner s = (Spinner) v;
            StringBuilder items = new StringBuilder();
            for (int i = 0; i < s.getCount(); i++) {
                // A null convertView makes the adapter build a fresh view per item, and the cast
                // throws unless every row view is a TextView.
                CharSequence item = ((TextView) s.getAdapter().getView(i, null, s)).getText();
                // The selected item is bracketed, so items "A" and "B" with B selected print as ":
                // A [B]".
                items.append(i == s.getSelectedItemPosition() ? " [" + item + "]" : " " + item);
            }
            System.out.println(indent + name + ":" + items);
        } else if (v instanceof TextView) {
            System.out.println(indent + name + ": " + ((TextView) v).getText());
        } else if (v instanceof ViewGroup) {
            // Views that are neither spinners, text views nor groups print nothing.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent + "  ");
        }
    }
}
