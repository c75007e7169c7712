package jp.nornero.android.alice;

import android.app.Application;
import android.content.pm.ApplicationInfo;

/**
 * The application of the wallpaper.
 */
public class AliceApplication extends Application {

    /**
     * @return true when the app is debuggable.
     */
    public boolean getDebugMode() {
        // FLAG_DEBUGGABLE is one bit among the flags, so only that bit is tested.
        return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
