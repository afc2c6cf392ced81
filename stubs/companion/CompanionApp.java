/*
 * Stand-in for the companion app (package co.branotec), which is outside this project: installs that
 * package in Robolectric and stores its registration in BRANOTEC_APP_PREFERENCES.
 */
package companion;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowPackageManager;

import java.nio.file.Files;
import java.util.Iterator;

public class CompanionApp {

    public static final String PACKAGE = "co.branotec";

    /** Installs the package, launchable or not, and stores each entry of registration as a string. */
    public static void install(Context context, JSONObject registration, boolean launchable) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.applicationInfo.dataDir = Files.createTempDirectory(PACKAGE).toString();
        ShadowPackageManager packageManager = shadowOf(context.getPackageManager());
        packageManager.installPackage(info);
        if (launchable) {
            ComponentName main = new ComponentName(PACKAGE, PACKAGE + ".MainActivity");
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            packageManager.addActivityIfNotPresent(main);
            packageManager.addIntentFilterForActivity(main, filter);
        }
        SharedPreferences.Editor editor = context.createPackageContext(PACKAGE, 0)
                .getSharedPreferences("BRANOTEC_APP_PREFERENCES", Context.MODE_PRIVATE).edit();
        for (Iterator<String> keys = registration.keys(); keys.hasNext(); ) {
            String key = keys.next();
            editor.putString(key, registration.get(key).toString());
        }
        editor.commit();
    }
}
