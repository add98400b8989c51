/*
 * Checks a catalogue for a newer release whenever the app's chosen entry activity resumes, offers
 * it in a dialog, and opens UpdateActivity when the user accepts. Registered as activity lifecycle
 * callbacks, it tracks the current foreground activity through a weak reference and drops it on
 * pause. Lookups run on a single background thread, and their results are always posted back to
 * the main thread, where all fields are read and written. The checking flag and the dialog field
 * keep overlapping checks and duplicate dialogs from starting.
 */
package studio.beldavan.updater;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public final class Updater implements Application.ActivityLifecycleCallbacks {
  /**
   * Source of the newest applicable release. The code treats a null return as "no newer release"
   * and a thrown exception as a failed check.
   */
  public interface Lookup {
    Release latest() throws PackageManager.NameNotFoundException, IOException, JSONException;
  }

  /**
   * With a single worker, checks and refreshes run one at a time, in the order they are submitted.
   */
  public static final ExecutorService IO = Executors.newSingleThreadExecutor();
  public static final Handler MAIN = new Handler(Looper.getMainLooper());
  public static Updater instance;
  public final Application app;
  public final Lookup lookup;
  public Release available;
  public WeakReference<Activity> foreground = new WeakReference<>(null);
  public boolean checking, manualCheck;
  public AlertDialog dialog;

  public static void initialize(Application application) {
    // Registers at most one instance. An app id resource left empty disables the updater entirely.
    if (instance == null && !application.getString(R.string.camille_update_app_id).isEmpty()) {
      application.registerActivityLifecycleCallbacks(instance = new Updater(application));
    }
  }
  public Updater(Application application, Lookup source) {
    app = application;
    lookup = source;
    // Removes these three keys from the "camille-updater" preferences every time an Updater is
    // constructed.
    application.getSharedPreferences("camille-updater", Context.MODE_PRIVATE).edit()
      .remove("snooze").remove("nextCheck").remove("nextCheckV2").apply();
  }
  public Updater(Application application) { this(application, () -> latest(application)); }
  /**
   * Uses the 64-bit version code on API 28 and up, and the int versionCode below that.
   */
  public static long code(PackageInfo packageInfo) {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
  }
  @Override public void onActivityResumed(Activity activity) {
    // An empty resource means the launcher activity is used. Otherwise the resumed activity's
    // class name must match exactly, so other screens never trigger checks or dialogs.
    String acceptedActivity = app.getString(R.string.camille_update_prompt_activity);
    if (acceptedActivity.isEmpty()) {
      Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
      if (launch == null || !activity.getComponentName().equals(launch.getComponent())) {
        return;
      }
    } else if (!acceptedActivity.equals(activity.getComponentName().getClassName())) {
      return;
    }
    foreground = new WeakReference<>(activity);
    // Each resume of the accepted activity starts a new check unless one is already running or a
    // dialog is showing.
    if (!checking && dialog == null) {
      check();
    }
  }
  @Override public void onActivityStarted(Activity activity) {}
  @Override public void onActivityStopped(Activity activity) {}
  @Override public void onActivityCreated(Activity activity, Bundle state) {}
  @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
  @Override public void onActivityDestroyed(Activity activity) {}
  public static void checkNow(Activity activity) {
    initialize(activity.getApplication());
    Updater updater = instance;
    if (updater != null) {
      updater.foreground = new WeakReference<>(activity);
      // If a check is already in flight, it is not restarted; this flag makes its result show a
      // toast when it completes.
      updater.manualCheck = true;
      Toast.makeText(activity, R.string.camille_update_checking, Toast.LENGTH_SHORT).show();
      if (!updater.checking) {
        updater.check();
      }
    }
  }
  public static Release latest(Application application)
    throws PackageManager.NameNotFoundException, IOException, JSONException {
    String appId = application.getString(R.string.camille_update_app_id);
    JSONObject data = new JSONObject(Transfer.catalogue(appId));
    PackageInfo info = application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
    // Debuggable builds select from the "debug" channel and all others from "release". Selection
    // also takes the edition resource, the device ABIs and the installed version code.
    String build = (application.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0
      ? "debug" : "release";
    return Release.select(data, appId, application.getString(R.string.camille_update_edition), build,
      Arrays.asList(Build.SUPPORTED_ABIS), code(info));
  }
  public final void check() {
    checking = true;
    IO.execute(() -> {
      Release next = null;
      boolean fetched = false;
      try {
        next = lookup.latest();
        fetched = true;
      } catch (Exception failure) {
        Log.w("CamilleUpdater", "Update catalogue check failed; retrying on next foreground entry", failure);
      }
      // Copies into final locals, because the lambda below cannot capture variables that are
      // reassigned.
      boolean finalFetched = fetched;
      Release finalNext = next;
      MAIN.post(() -> {
        checking = false;
        // A null result also clears any release found earlier, so a stale offer is not shown.
        available = finalNext;
        Activity activity = foreground.get();
        if (manualCheck && activity != null && !activity.isFinishing() &&
          !activity.isDestroyed() && finalNext == null) {
          // A manual check that ends without a release reports either "up to date" or "check
          // failed". Automatic checks stay silent.
          Toast.makeText(activity, finalFetched ? R.string.camille_update_current
            : R.string.camille_update_check_failed, Toast.LENGTH_LONG).show();
        }
        manualCheck = false;
        offer();
      });
    });
  }
  public final void offer() {
    Activity activity = foreground.get();
    // A dialog is shown only for a live foreground activity, and only while none is already open;
    // the dismiss listener clears the field so the next offer can show again.
    if (activity == null || activity.isFinishing() || activity.isDestroyed() ||
      available == null || dialog != null) {
      return;
    }
    Release release = available;
    dialog = new AlertDialog.Builder(activity)
      .setTitle(R.string.camille_update_title)
      .setMessage(activity.getString(R.string.camille_update_available, release.version))
      .setPositiveButton(R.string.camille_update_download, (clicked, option) ->
        downloadLatest(activity))
      .setNegativeButton(R.string.camille_update_later, (clicked, option) -> {})
      .create();
    dialog.setOnDismissListener(closed -> dialog = null);
    dialog.show();
  }
  public final void downloadLatest(Activity activity) {
    Toast.makeText(activity, R.string.camille_update_checking, Toast.LENGTH_SHORT).show();
    // Looks the release up again instead of reusing available, so UpdateActivity receives current
    // fields.
    IO.execute(() -> {
      Release release;
      try {
        release = lookup.latest();
      } catch (Exception failure) {
        Log.w("CamilleUpdater", "Could not refresh accepted update", failure);
        MAIN.post(() -> {
          // Results are used only if the same activity is still in the foreground and alive;
          // otherwise they are dropped.
          if (foreground.get() == activity && !activity.isFinishing() && !activity.isDestroyed()) {
            Toast.makeText(activity, R.string.camille_update_check_failed,
              Toast.LENGTH_LONG).show();
          }
        });
        return;
      }
      MAIN.post(() -> {
        if (foreground.get() != activity || activity.isFinishing() || activity.isDestroyed()) {
          return;
        }
        if (release == null) {
          Toast.makeText(activity, R.string.camille_update_current,
            Toast.LENGTH_LONG).show();
          return;
        }
        // These extra keys match the ones UpdateActivity reads. The locale is passed as language
        // tags so the update page matches the activity's language.
        activity.startActivity(new Intent(activity, UpdateActivity.class)
          .putExtra("version", release.version)
          .putExtra("code", release.code)
          .putExtra("url", release.url)
          .putExtra("sha256", release.sha256)
          .putExtra("size", release.size)
          .putExtra("locale", activity.getResources().getConfiguration()
            .getLocales().toLanguageTags()));
      });
    });
  }
  @Override public void onActivityPaused(Activity activity) {
    // Only the tracked activity's pause clears the reference and closes its dialog. The next
    // resume then checks again and can offer the update again.
    if (foreground.get() == activity) {
      foreground.clear();
      if (dialog != null) {
        dialog.dismiss();
        dialog = null;
      }
    }
  }
}
