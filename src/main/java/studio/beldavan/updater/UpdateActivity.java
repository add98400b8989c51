/*
 * Shows a full-screen page that downloads one update, verifies it and hands it to the system
 * package installer. onCreate builds the Release from the intent extras, builds the views in code
 * using the caller's locale, and obtains a Download job. onResume and onPause attach the activity
 * to that job and detach it again. render maps the job's state string onto the views. install
 * either sends the user to grant the install-unknown-apps permission or launches the installer on
 * the content URI that UpdateProvider serves. Two flags, kept across recreation, stop every render
 * from launching the installer again.
 */
package studio.beldavan.updater;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.provider.Settings;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

public final class UpdateActivity extends Activity {
  /**
   * Every view and string uses this context; it is the activity itself unless a "locale" extra
   * overrides the language.
   */
  public Context localized;
  public Download job;
  public TextView status;
  public ProgressBar progress;
  public Button action;
  /**
   * Set once install has sent the user to the permission settings; while the permission is still
   * missing, render then shows the permission hint instead of the ready text.
   */
  public boolean permissionRequested;
  /**
   * install sets this before anything else, so render launches the installer automatically at most
   * once until onActivityResult clears it.
   */
  public boolean installationAttempted;

  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    // Restoring both flags stops a recreated activity, for example after rotation, from opening
    // the installer or the settings screen a second time.
    if (state != null) {
      permissionRequested = state.getBoolean("permissionRequested");
      installationAttempted = state.getBoolean("installationAttempted");
    }
    localized = this;
    String locale = getIntent().getStringExtra("locale");
    // The extra is a list of language tags such as "fr-FR,en-US"; strings resolved through the
    // wrapped context follow that list, and the wrapper applies a light Material theme.
    if (locale != null && !locale.isEmpty()) {
      Configuration config = new Configuration(getResources().getConfiguration());
      config.setLocales(LocaleList.forLanguageTags(locale));
      localized = new ContextThemeWrapper(createConfigurationContext(config), android.R.style.Theme_Material_Light_NoActionBar);
    }
    Release release = new Release(
      getIntent().getStringExtra("version"),
      getIntent().getLongExtra("code", 0),
      getIntent().getStringExtra("url"),
      getIntent().getStringExtra("sha256"),
      getIntent().getLongExtra("size", 0));
    // Long extras default to 0 when absent, so a missing code or size fails this check just as a
    // missing URL or hash does. The page then closes without showing anything.
    if (release.url == null || release.sha256 == null || release.size <= 0 || release.code <= 0) {
      finish();
      return;
    }

    LinearLayout layout = new LinearLayout(localized);
    layout.setOrientation(LinearLayout.VERTICAL);
    // Converts 24dp to pixels; at density 2.0 this gives 48.
    int padding = (int) (24 * getResources().getDisplayMetrics().density);
    layout.setPadding(padding, padding, padding, padding);
    // Once insets arrive, this replaces the static padding and adds the system bar sizes, so
    // content is not drawn under the status or navigation bars.
    layout.setOnApplyWindowInsetsListener((view, insets) -> {
      view.setPadding(insets.getSystemWindowInsetLeft() + padding,
        insets.getSystemWindowInsetTop() + padding,
        insets.getSystemWindowInsetRight() + padding,
        padding + insets.getSystemWindowInsetBottom());
      return insets;
    });
    TextView title = new TextView(localized);
    title.setText(R.string.camille_update_title);
    title.setTextSize(24);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      title.setAccessibilityHeading(true);
    }
    layout.addView(title);
    status = new TextView(localized);
    status.setTextSize(18);
    status.setPadding(0, padding, 0, padding);
    layout.addView(status);
    progress = new ProgressBar(localized, null, android.R.attr.progressBarStyleHorizontal);
    progress.setMax(100);
    layout.addView(progress);
    action = new Button(localized);
    // A 48dp minimum height keeps the main button a comfortable touch target.
    action.setMinHeight((int) (48 * getResources().getDisplayMetrics().density));
    layout.addView(action);
    Button later = new Button(localized);
    later.setText(R.string.camille_update_later);
    later.setOnClickListener(view -> finish());
    layout.addView(later);
    ScrollView scroller = new ScrollView(localized);
    scroller.setFillViewport(true);
    scroller.addView(layout);
    setContentView(scroller);
    job = Download.obtain(this, release);
    // The same button does two jobs. After a failure it obtains a fresh job for the same release
    // and re-renders; in the ready state it starts the install.
    action.setOnClickListener(view -> {
      if ("failed".equals(job.state)) {
        job = Download.obtain(this, release);
        job.observe(this);
        render();
      } else {
        install();
      }
    });
  }
  @Override public void onResume() {
    super.onResume();
    // job is null only when onCreate finished early on invalid extras. observe here pairs with
    // detach in onPause, so the activity is registered only while it is in the foreground.
    if (job != null) {
      job.observe(this);
      render();
    }
  }
  @Override public void onPause() {
    if (job != null) {
      job.detach(this);
    }
    super.onPause();
  }
  @Override public void onSaveInstanceState(Bundle state) {
    state.putBoolean("permissionRequested", permissionRequested);
    state.putBoolean("installationAttempted", installationAttempted);
    super.onSaveInstanceState(state);
  }
  @Override public void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    // Request 82 is the permission screen opened by install. This callback runs before onResume,
    // so clearing the flag lets the render in onResume launch the installer now that the
    // permission is granted.
    if (request == 82 && getPackageManager().canRequestPackageInstalls()) {
      installationAttempted = false;
    }
  }
  public void render() {
    // The guard skips view updates once the activity is closing or was never fully set up.
    if (isFinishing() || isDestroyed() || job == null) {
      return;
    }
    boolean ready = "ready".equals(job.state);
    boolean failed = "failed".equals(job.state);
    // Progress shows only while downloading or verifying. Verifying has no percent, so the bar
    // switches to indeterminate; the action button appears only in the two end states.
    progress.setVisibility(ready || failed ? View.GONE : View.VISIBLE);
    progress.setProgress(job.percent);
    progress.setIndeterminate("verifying".equals(job.state));
    action.setVisibility(ready || failed ? View.VISIBLE : View.GONE);
    action.setText(failed ? R.string.camille_update_retry : R.string.camille_update_install);
    if (ready) {
      status.setText(permissionRequested && !getPackageManager().canRequestPackageInstalls()
        ? R.string.camille_update_permission : R.string.camille_update_ready);
    } else if (failed) {
      status.setText(R.string.camille_update_failed);
    } else if ("verifying".equals(job.state)) {
      status.setText(R.string.camille_update_verifying);
    } else {
      status.setText(localized.getString(R.string.camille_update_downloading, job.percent));
    }
    // The installer opens automatically only on the first ready render; after that the Install
    // button is the way to retry.
    if (ready && !installationAttempted) {
      install();
    }
  }
  public final void install() {
    // Setting the flag first means no render during or after this call can launch the installer
    // again.
    installationAttempted = true;
    try {
      // Without the install permission, send the user to the settings screen first.
      if (!getPackageManager().canRequestPackageInstalls()) {
        permissionRequested = true;
        status.setText(R.string.camille_update_permission);
        startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
          Uri.parse("package:" + getPackageName())), 82);
        return;
      }
      // This authority and path are the only pair UpdateProvider.apk accepts.
      Uri uri = Uri.parse("content://" + getPackageName() + ".camille-updater/update.apk");
      Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE)
        .setDataAndType(uri, "application/vnd.android.package-archive")
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        .putExtra(Intent.EXTRA_RETURN_RESULT, true);
      // Putting the URI in ClipData as well lets the read-grant flag reach the installer for this
      // URI.
      intent.setClipData(ClipData.newRawUri("APK", uri));
      // EXTRA_RETURN_RESULT asks the installer to report back under request code 81.
      startActivityForResult(intent, 81);
    } catch (RuntimeException failure) {
      status.setText(R.string.camille_update_install_failed);
    }
  }
}
