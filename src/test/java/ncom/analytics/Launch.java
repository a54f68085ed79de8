/*
 * Starts a StandInServer from stubs/server/data.json, points the app at it and builds MainActivity
 * under Robolectric with the package's launch intent. It then replays the comma-separated ids from
 * the taps property as drawer or options-menu clicks. Finally it prints every shown text in the
 * window and writes the drawn window to a PNG. After each tap it sleeps and idles the main looper
 * for about three seconds, so work posted back from other threads lands before the next tap or the
 * final print.
 */
package ncom.analytics;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.StandInServer;

/**
 * The app's start, not a test: starts the stand-in server, points the app at it, launches the
 * launcher activity that the manifest declares, as a tap on its icon does, then taps the menu or
 * drawer items named in -Dtaps (ids, comma separated), prints the texts on the screen and writes
 * target/screenshot.png. Run: mvn -q test -Dtest=Launch [-Dtaps=action_request_entities,nav_accounts]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        // The data file and the screenshot path are both relative, so the run has to start in the
        // project directory.
        StandInServer server = new StandInServer(new File("stubs/server/data.json"), 0);
        AppTest.pointAt(server);

        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // An unset or empty taps property splits into one empty string, and a trailing comma adds
        // another; the isEmpty check skips both, so no click is made for them.
        for (String name : System.getProperty("taps", "").split(",")) {
            if (name.isEmpty()) continue;
            // getIdentifier returns 0 for a name with no id resource, and that 0 then goes on to
            // the lookups below.
            int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
            NavigationView nav = activity.findViewById(R.id.nav_view);
            // Ids found in the NavigationView's menu are performed there as drawer items; every
            // other id is clicked as an options-menu item of the activity.
            if (nav.getMenu().findItem(id) != null) {
                nav.getMenu().performIdentifierAction(id, 0);
            } else {
                shadowOf(activity).clickMenuItem(id);
            }
            // Thirty rounds of a 100 ms sleep followed by a main-looper idle give replies from
            // other threads up to about three seconds to post their results before the next tap.
            for (int i = 0; i < 30; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }

        View root = activity.getWindow().getDecorView();
        System.out.println("Screen of " + activity.getClass().getSimpleName() + ":");
        print(root);
        // The decor view's width and height come from the layout done by setup(); createBitmap
        // throws if either is zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream throws if the target directory does not exist, as it does after a Maven
        // build.
        File file = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
        server.stop();
    }

    /**
     * Walks the tree depth first and prints the text of each shown TextView, indented by two
     * spaces, skipping empty ones. A view that is not shown ends the walk for its whole subtree,
     * since nothing under it can be shown either.
     */
    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
