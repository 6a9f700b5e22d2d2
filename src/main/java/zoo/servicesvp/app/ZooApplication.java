/*
 * Starts the app-open ad manager when the application process is created, before any activity
 * opens.
 */
package zoo.servicesvp.app;

import android.app.Application;

import zoo.servicesvp.app.utils.AppOpenManager;

public class ZooApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        new AppOpenManager(this);
    }
}
