/*
 * Checks that an app-open ad is loaded, and then replaced, as the app goes to the background and
 * comes back. After the splash flow sets the ad unit id, the test finds the AppOpenManager among
 * the Application's activity lifecycle callbacks. It then reads that manager's appOpenAd field by
 * reflection after each trip of MainActivity to the background and back: the first trip must leave
 * an ad loaded, the second a different one.
 */
package zoo.servicesvp.app.utils;

import android.app.Application;
import android.content.Intent;

import com.google.android.gms.ads.appopen.AppOpenAd;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import zoo.servicesvp.app.AppTestBase;
import zoo.servicesvp.app.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;

public class AppOpenManagerTest extends AppTestBase {

    @Test
    public void returnsToTheAppLoadThenShowTheAppOpenAd() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Android creates the manifest's providers at process start, Robolectric only on first use.
        app.getContentResolver().acquireContentProviderClient("zoo.servicesvp.app.lifecycle-process").close();
        AppOpenManager.AD_UNIT_ID = "";
        Intent intent = runSplash();
        assertEquals(Constant.options.getApp_open(), AppOpenManager.AD_UNIT_ID);
        // Application keeps its registered lifecycle callbacks in this private list, and the test
        // has no other handle on the manager.
        List<?> callbacks = ReflectionHelpers.getField(app, "mActivityLifecycleCallbacks");
        // get() throws if no AppOpenManager was registered, which fails the test.
        Object manager = callbacks.stream().filter(c -> c instanceof AppOpenManager).findFirst().get();

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        backgroundAndBack(main);
        AppOpenAd loaded = ReflectionHelpers.getField(manager, "appOpenAd");
        assertNotNull(loaded);
        // shown, dismissed, and the next one loaded
        backgroundAndBack(main);
        AppOpenAd next = ReflectionHelpers.getField(manager, "appOpenAd");
        assertNotNull(next);
        assertNotSame(loaded, next);
        main.pause().stop().destroy();
        // Waits past the 700 ms delay again so that the final stop is handled before the test
        // ends.
        idle(800);
    }

    /** Past lifecycle-process's 700 ms delay, so that the app counts as stopped; restart() also starts. */
    private static void backgroundAndBack(ActivityController<MainActivity> main) {
        main.pause().stop();
        idle(800);
        main.restart().resume();
        idle(100);
    }
}
