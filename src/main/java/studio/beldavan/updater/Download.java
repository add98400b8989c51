/*
 * Runs one background download of a Release into the app cache, validates it, and keeps a
 * process-wide current instance whose state an UpdateActivity can watch. obtain reuses or starts a
 * download, and run moves the state from downloading to verifying and then to ready or failed.
 * After each step run calls changed, which re-renders the observing activity on the main thread.
 * The observer is held weakly and cleared by detach, so a gone activity is not kept alive.
 */
package studio.beldavan.updater;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashSet;

public final class Download {
    public static Download current;

    public final Release release;
    /**
     * Holds downloading, verifying, ready or failed; it is volatile because run writes it on the
     * IO executor while other threads read it.
     */
    public volatile String state = "downloading";
    public volatile int percent;
    public WeakReference<UpdateActivity> observer = new WeakReference<>(null);

    public Download(Release release) {
        this.release = release;
    }

    public static synchronized Download obtain(Context context, Release release) {
        // A download with the same checksum is returned as is unless it failed, so repeated checks
        // never start a second transfer of one build, while a failed one is replaced and retried.
        if (current != null && current.release.sha256.equals(release.sha256) && !"failed".equals(current.state)) return current;
        Download download = new Download(release);
        current = download;
        // Only the application context is handed to the background task, so the task does not hold
        // on to the activity.
        Context app = context.getApplicationContext();
        Updater.IO.execute(() -> download.run(app));
        return download;
    }

    public void observe(UpdateActivity activity) {
        observer = new WeakReference<>(activity);
    }

    public void detach(UpdateActivity activity) {
        // Clears only if this activity is still the observer, so an old activity detaching after a
        // new one called observe leaves the new one attached.
        if (observer.get() == activity) observer.clear();
    }

    public final void changed() {
        Updater.MAIN.post(() -> {
            UpdateActivity activity = observer.get();
            if (activity != null) activity.render();
        });
    }

    public final void run(Context context) {
        File dir = new File(context.getCacheDir(), "camille-updater");
        File partial = new File(dir, "update.part");
        File cached = new File(dir, "update.apk");
        boolean reused = false;
        try {
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create cache");
            // A cached archive from an earlier run is reused only if its size and SHA-256 match
            // this release; otherwise it is deleted, and a failed delete aborts the run.
            if (cached.isFile()) {
                try {
                    Transfer.verify(cached, release.size, release.sha256);
                    reused = true;
                } catch (Exception ignored) {
                    if (!cached.delete()) throw new IOException("Cannot clear cache");
                }
            }
            if (!reused) Transfer.download(release, partial, update -> {
                percent = update;
                changed();
            });
            state = "verifying";
            changed();
            validate(context, reused ? cached : partial, release);
            // The partial file gets the cached name only after validate passes, so update.apk is
            // only ever produced from a validated archive.
            if (!reused && !partial.renameTo(cached)) throw new IOException("Cannot save update");
            state = "ready";
        } catch (Exception ignored) {
            partial.delete();
            cached.delete();
            state = "failed";
        }
        changed();
    }

    // The archive must be a newer build of this package, runnable here, and signed by the same certificates.
    public static void validate(Context context, File apk, Release release) throws PackageManager.NameNotFoundException, IOException {
        PackageManager packages = context.getPackageManager();
        // Android 9 and later use GET_SIGNING_CERTIFICATES with signingInfo, while older versions
        // use GET_SIGNATURES with signatures, matching the fields read below.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo update = packages.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
        PackageInfo installed = packages.getPackageInfo(context.getPackageName(), flags);
        // The archive's version code must equal release.code and exceed the installed code, so
        // with installed 41 and release 42 an archive coded 42 passes, while 41 or 43 fails.
        if (update == null || !context.getPackageName().equals(update.packageName) || Updater.code(update) != release.code
                || Updater.code(update) <= Updater.code(installed) || !release.version.equals(update.versionName)
                || update.applicationInfo == null || update.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT) throw new IOException("Incompatible update");
        Signature[] candidate = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? update.signingInfo.getApkContentsSigners() : update.signatures;
        Signature[] current = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? installed.signingInfo.getApkContentsSigners() : installed.signatures;
        // Signer sets are compared ignoring order and duplicates, so the update needs exactly the
        // installed signers, none more or fewer, and an empty candidate list always fails.
        if (candidate == null || current == null || candidate.length == 0 || !new HashSet<>(Arrays.asList(candidate)).equals(new HashSet<>(Arrays.asList(current))))
            throw new IOException("Signing certificate mismatch");
    }
}
