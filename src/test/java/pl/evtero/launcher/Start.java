/*
 * Starts the app under Robolectric, which stands in for the Android device: the activity comes
 * from the manifest's launcher intent for the package, as a launcher finds it, and is created,
 * started and resumed. Run as `mvn -q test -Dtest=Start`; it prints what the screen then shows.
 * The tests launch the app through it too.
 */
package pl.evtero.launcher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Start {
    static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** The first view of the given type in the activity's screen, depth first; null when none. */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (!(view instanceof ViewGroup)) return null;
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            T found = find(group.getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void run() throws ClassNotFoundException {
        View screen = launch().get().findViewById(android.R.id.content);
        WebView web = find(screen, WebView.class);
        LinearLayout errorPane = find(screen, LinearLayout.class);
        System.out.println("top button: " + find(screen, Button.class).getText());
        System.out.println("web view loads: " + (web == null ? "(no web view)" : shadowOf(web).getLastLoadedUrl()));
        System.out.println("error pane: " + (errorPane.getVisibility() == View.VISIBLE
                ? "showing, " + ((TextView) errorPane.getChildAt(0)).getText() : "hidden"));
    }
}
