/*
 * Starts an update check on the main thread, but only while the activity is still alive. Below
 * Android 8.0 it sends an ACTION_VIEW intent for a link on the fixed host, with the app id in its
 * q parameter, and shows a toast if no activity can open it. Otherwise it delegates to
 * Updater.checkNow.
 */
package studio.beldavan.updater;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public abstract class CamilleUpdater {
    public static void checkNow(Activity activity) {
        new Handler(Looper.getMainLooper()).post(() -> {
            // The posted task may run after the activity has finished, so it returns early rather
            // than start an activity or a toast on a dead one.
            if (activity.isFinishing() || activity.isDestroyed()) return;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                String app = activity.getString(R.string.camille_update_app_id);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://cdn.vendor.example/?q=" + Uri.encode(app)));
                try {
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(activity, R.string.camille_update_check_failed, Toast.LENGTH_LONG).show();
                }
                return;
            }
            Updater.checkNow(activity);
        });
    }
}
