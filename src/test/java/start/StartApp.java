/*
 * Walks the app one screen at a time, following each started intent from the launcher screen. For
 * every screen it pumps the main looper for two seconds, prints the visible texts and tries a 480
 * by 960 screenshot. If a login is given, it fills the login form once, then polls up to ten
 * seconds for the next started activity and builds that. settle and nextStarted pump the looper on
 * the test thread while the app's requests answer from other threads.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import com.onyizreload.w38s.R;
import com.squareup.picasso.PicassoProvider;
import com.w38s.LoginActivity;
import com.w38s.StartupActivity;

import server.StubServer;

/**
 * The README's start command, not a test: starts the server stand-in, launches the launcher
 * activity as a phone would and prints each screen it reaches with its visible texts. With
 * -Dlogin=USER:PASSWORD it signs in on the login screen. Screenshots go to target/screens where
 * Robolectric's native graphics work.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Integer.getInteger reads the port property and defaults to 0, which lets the server pick
        // a free port.
        StubServer server = StubServer.start(Integer.getInteger("port", 0));
        // The server URL must be set before any screen is built, because screens read it when they
        // make requests.
        System.setProperty("w38s.server", server.baseUrl());
        System.out.println("Server stand-in at " + server.baseUrl());
        // The phone installs the manifest's content providers at start; Robolectric leaves that to its host.
        Robolectric.setupContentProvider(PicassoProvider.class);
        Activity screen = Robolectric.buildActivity(StartupActivity.class).setup().get();
        String login = System.getProperty("login", "");
        // At most eight screens are visited, and the walk ends early when no further screen
        // starts.
        for (int step = 0; step < 8 && screen != null; step++) {
            settle(2000);
            print(screen);
            // Only the first colon splits user from password, so a password may itself contain
            // colons; login is cleared so a later login screen is only printed.
            if (screen instanceof LoginActivity && login.contains(":")) {
                ((EditText) screen.findViewById(R.id.username)).setText(login.substring(0, login.indexOf(':')));
                ((EditText) screen.findViewById(R.id.password)).setText(login.substring(login.indexOf(':') + 1));
                screen.findViewById(R.id.button).performClick();
                System.out.println("  (signing in as " + login.substring(0, login.indexOf(':')) + ")");
                login = "";
            }
            Intent next = nextStarted(screen, 10000);
            // An intent without a component, such as an implicit browser view, ends the walk
            // because there is no class to build.
            if (next == null || next.getComponent() == null) break;
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            screen = Robolectric.buildActivity(type, next).setup().get();
        }
        server.stop();
    }

    /**
     * Runs queued main-looper work for a fixed wall-clock time, sleeping 20 ms between passes so
     * results posted from other threads get picked up.
     */
    private static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Polls like settle but returns as soon as the screen has started another activity, or null
     * once the time is up.
     */
    private static Intent nextStarted(Activity screen, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(20);
        }
        return null;
    }

    private static void print(Activity screen) {
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        View root = screen.getWindow().getDecorView();
        texts(root, "  ");
        // Layout, drawing and writing are all guarded, including Errors, so a failed screenshot
        // prints a note and the text listing still stands.
        try {
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 960);
            Bitmap bitmap = Bitmap.createBitmap(480, 960, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File dir = new File("target/screens");
            dir.mkdirs();
            // Files are named by screen class, so a screen reached twice overwrites its earlier
            // image.
            File file = new File(dir, screen.getClass().getSimpleName() + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  screenshot: " + file);
        } catch (Throwable e) {
            System.out.println("  (no screenshot: " + e + ")");
        }
    }

    private static void texts(View view, String indent) {
        // Views that are invisible or gone are skipped along with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            // Text prints on one line with newlines replaced; an empty field shows its hint in
            // brackets instead.
            if (text != null && text.length() > 0) System.out.println(indent + text.toString().replace('\n', ' '));
            else if (hint != null && hint.length() > 0) System.out.println(indent + "[" + hint + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), indent);
        }
    }
}
