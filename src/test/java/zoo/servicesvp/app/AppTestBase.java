package zoo.servicesvp.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import apistub.ApiServer;
import zoo.servicesvp.app.activities.SplashActivity;
import zoo.servicesvp.app.start.Start;
import zoo.servicesvp.app.utils.Constant;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Robolectric as the app's host, with the API stand-in on 127.0.0.1:80 (the start's setting). */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    static boolean serverUp;

    @Before
    public void host() throws Exception {
        if (!serverUp) {
            Start.seeAndroid();
            ApiServer.start(80);
            serverUp = true;
        }
    }

    /** Runs the main looper in real time until the condition holds; fails after maxMs. */
    protected static void waitFor(BooleanSupplier condition, long maxMs) throws InterruptedException {
        long end = System.currentTimeMillis() + maxMs;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle(100);
            Thread.sleep(50);
        }
    }

    protected static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The next activity the app started, if it is of the given class. */
    protected static Intent started(Class<? extends Activity> type) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        return next != null && next.getComponent() != null
                && type.getName().equals(next.getComponent().getClassName()) ? next : null;
    }

    /** Runs the splash from the app's start until it opens MainActivity; returns that intent. */
    protected static Intent runSplash() throws InterruptedException {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        waitFor(() -> started(MainActivity.class) != null, 60000);
        // finish() ends the splash on a phone
        splash.pause().stop().destroy();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The state the splash leaves, loaded once a run. */
    protected static void splashState() throws InterruptedException {
        if (Constant.options == null || Constant.freeServices.isEmpty()) {
            runSplash();
        }
    }
}
