package app.vpn;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Returns app's version name and build number.
 */
public final class AppVersion {
    @SuppressLint("StaticFieldLeak")
    private static Context appContext;

    /**
     * Inits AppVersion with a context.
     * <p/>
     * Always call this before getting version info.
     *
     * @param context Any context; its application context is kept.
     */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static String getVersionInfo() {
        try {
            PackageInfo packageInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(),
                    PackageManager.GET_META_DATA);

            return packageInfo.versionName + " Build " + packageInfo.versionCode;
        } catch (Exception ex) {
            return "-";
        }
    }

}
