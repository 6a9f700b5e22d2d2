/*
 * main starts the HTTP server on port 80, runs the test below through JUnitCore, prints any
 * failure traces and exits with 0 on success or 1 on failure. The test polls in rounds. Each round
 * advances the looper clock by 100 ms and sleeps 100 ms, so 900 rounds give the splash about 90
 * seconds to open MainActivity.
 */
package zoo.servicesvp.app.start;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import apistub.ApiServer;
import zoo.servicesvp.app.MainActivity;
import zoo.servicesvp.app.activities.SplashActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start on this machine: the API stand-in on 127.0.0.1:80, then the app under Robolectric as
 * its Android host. It launches the splash, runs the main looper in real time until the app starts
 * MainActivity, starts that, prints each screen's visible texts and writes target/screens/*.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    public static void main(String[] args) throws Exception {
        ApiServer.start(80);
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Retrofit calls back on the main thread when it sees Android; OkHttp must keep seeing the JVM. */
    public static void seeAndroid() throws ClassNotFoundException {
        String vm = System.getProperty("java.vm.name");
        // Class.forName initializes retrofit2.Platform, so its static platform choice is made
        // while the name reads Dalvik. The real name is restored right away for everything else.
        System.setProperty("java.vm.name", "Dalvik");
        Class.forName("retrofit2.Platform");
        System.setProperty("java.vm.name", vm);
    }

    @Test
    public void run() throws Exception {
        // Must run before the splash makes its first Retrofit call, since Retrofit's platform is
        // fixed when the class is first loaded.
        seeAndroid();
        // setup drives create, start and resume, so the splash begins its work.
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        String shown = "";
        Intent next = null;
        for (int i = 0; i < 900 && next == null; i++) {
            String texts = texts(splash);
            // Prints only when the visible texts change, so an unchanging screen does not flood
            // the output.
            if (!texts.equals(shown)) {
                System.out.println("Splash: " + texts);
                shown = texts;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            // After 21 rounds, about two seconds in, the splash is captured once mid-run.
            if (i == 20) {
                screen(splash, "splash");
            }
            // getNextStartedActivity removes the intent it returns. Starts of other activities are
            // therefore dropped, and polling goes on.
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && !MainActivity.class.getName().equals(next.getComponent().getClassName())) {
                next = null;
            }
        }
        // Saves the final splash state before failing, so the stuck screen can be inspected.
        if (next == null) {
            screen(splash, "splash");
            throw new AssertionError("the splash did not open the main screen");
        }
        // Built from the splash's own intent, so MainActivity receives the same extras.
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Twenty rounds, about two seconds of looper time, let the home screen settle before it is
        // read.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        System.out.println("Home: " + texts(main));
        screen(main, "home");
    }

    static String texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return String.join(" | ", out);
    }

    private static void collect(View view, List<String> out) {
        // Returning here also skips every child, since a child of a hidden view is never shown.
        if (!view.isShown()) {
            return;
        }
        // Empty TextViews are left out. Buttons count too, because they extend TextView.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    static void screen(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Measured and laid out at a fixed 1080 by 1920 before drawing, so every screenshot has
        // the same size.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        File dir = new File("target/screens");
        // mkdirs creates any missing parents; its result is ignored, so an existing directory is
        // fine.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG ignores the quality argument, and the stream is closed even if compression
            // throws.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/screens/" + name + ".png");
    }
}
