// Stand-in for the maker's utility library ch.nth.android.utils.appcontext (not to be had); only
// the members this app calls.
package ch.nth.android.utils.appcontext;

import android.content.Context;

import java.lang.reflect.Method;

/**
 * Gives the application context anywhere. Nothing has to set it: the running application is
 * looked up each time through android.app.ActivityThread.currentApplication().
 */
public class AppContext {

    private static volatile Method sCurrentApplication;

    /**
     * @return The running application.
     * @throws IllegalStateException when no application is running in this process
     */
    public static Context get() {
        Context application;
        try {
            Method method = sCurrentApplication;
            if (method == null) {
                method = Class.forName("android.app.ActivityThread").getMethod("currentApplication");
                sCurrentApplication = method;
            }
            application = (Context) method.invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException("AppContext: the application could not be looked up", e);
        }
        if (application == null) {
            throw new IllegalStateException("AppContext: no application is running");
        }
        return application;
    }
}
