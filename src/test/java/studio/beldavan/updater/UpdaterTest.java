/* The updater against the update stub server: automatic and manual checks, download and install, the provider. */
package studio.beldavan.updater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import app.quadetix.MwmActivity;
import app.quadetix.stubs.UpdateStub;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
  static final Path SERVED = new File(System.getProperty("stub.dir"), "update").toPath();
  static final String APK = "apps/app.quadetix/1.1-2/android-universal-release.apk";
  static final Uri URI = Uri.parse("content://app.quadetix.camille-updater/update.apk");
  @Rule public TemporaryFolder temp = new TemporaryFolder();

  @Before @After public void reset() {
    UpdateStub.stop();
    Updater.instance = null;
    Download.current = null;
  }

  static void settle() throws Exception {
    shadowOf(Looper.getMainLooper()).idle();
    Updater.IO.submit(() -> {}).get();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Launches the app as the host does (providers first) and accepts the offered update. */
  static Intent accepted() throws Exception {
    Robolectric.setupContentProvider(UpdateProvider.class, URI.getAuthority());
    Activity map = Robolectric.buildActivity(MwmActivity.class).setup().get();
    settle();
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    settle();
    return shadowOf(map).getNextStartedActivity();
  }

  @Test public void launchOffersTheNewerRelease() throws Exception {
    UpdateStub.start(SERVED.toFile());
    Robolectric.setupContentProvider(UpdateProvider.class, URI.getAuthority());
    Robolectric.buildActivity(MwmActivity.class).setup();
    settle();
    assertEquals("Version 1.1 is available.",
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
  }

  @Test public void manualCheckSaysUpToDateOrFailed() throws Exception {
    Files.writeString(temp.newFolder("api", "v1").toPath().resolve("app.quadetix.json"),
        "{id:'app.quadetix',latest:'1.0-1',releases:[{id:'1.0-1',version:'1.0',assets:[]}]}");
    UpdateStub.start(temp.getRoot());
    Activity map = Robolectric.buildActivity(MwmActivity.class).setup().get();
    CamilleUpdater.checkNow(map);
    settle();
    assertEquals("The app is up to date.", ShadowToast.getTextOfLatestToast());
    UpdateStub.stop();
    CamilleUpdater.checkNow(map);
    settle();
    assertEquals("The update check failed.", ShadowToast.getTextOfLatestToast());
  }

  @Test public void downloadVerifiesThenAsksPermissionThenInstalls() throws Exception {
    UpdateStub.start(SERVED.toFile());
    Intent accepted = accepted();
    CountDownLatch hold = new CountDownLatch(1);
    Updater.IO.submit(() -> hold.await(10, TimeUnit.SECONDS));
    ActivityController<UpdateActivity> controller = Robolectric.buildActivity(UpdateActivity.class, accepted).setup();
    UpdateActivity page = controller.get();
    assertEquals("Downloading… 0%", page.status.getText().toString());
    hold.countDown();
    settle();
    assertEquals(100, page.job.percent);
    Intent asked = shadowOf(page).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, asked.getAction());
    shadowOf(page.getPackageManager()).setCanRequestPackageInstalls(true);
    controller.pause();
    shadowOf(page).receiveResult(asked, Activity.RESULT_OK, null);
    controller.resume();
    Intent install = shadowOf(page).getNextStartedActivity();
    assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
    assertEquals(URI, install.getData());
  }

  @Test public void providerServesTheDownloadReadOnly() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    File apk = new File(app.getCacheDir(), "camille-updater/update.apk");
    apk.getParentFile().mkdirs();
    Files.write(apk.toPath(), new byte[] {1, 2, 3});
    Robolectric.setupContentProvider(UpdateProvider.class, URI.getAuthority());
    ContentResolver resolver = app.getContentResolver();
    // Reads through the descriptor: closing a ParcelFileDescriptor needs java.io opened to Robolectric.
    try (InputStream input = new FileInputStream(resolver.openFileDescriptor(URI, "r").getFileDescriptor())) {
      assertArrayEquals(new byte[] {1, 2, 3}, input.readAllBytes());
    }
    assertThrows(FileNotFoundException.class, () -> resolver.openOutputStream(URI));
    try (Cursor cursor = resolver.query(URI, null, null, null, null)) {
      cursor.moveToFirst();
      assertEquals("update.apk", cursor.getString(0));
      assertEquals(3, cursor.getLong(1));
    }
    assertNull(resolver.query(Uri.withAppendedPath(URI, "x"), null, null, null, null));
  }

  @Test public void wrongChecksumFailsAndRetrySucceedsOnceFixed() throws Exception {
    Path served = temp.getRoot().toPath();
    for (Path file : (Iterable<Path>) Files.walk(SERVED)::iterator) {
      Files.copy(file, served.resolve(SERVED.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
    }
    byte[] bytes = Files.readAllBytes(served.resolve(APK));
    bytes[bytes.length - 1] ^= 1;
    Files.write(served.resolve(APK), bytes);
    UpdateStub.start(served.toFile());
    UpdateActivity page = Robolectric.buildActivity(UpdateActivity.class, accepted()).setup().get();
    settle();
    assertEquals("The download failed.", page.status.getText().toString());
    Files.copy(SERVED.resolve(APK), served.resolve(APK), StandardCopyOption.REPLACE_EXISTING);
    page.action.performClick();
    settle();
    assertEquals("ready", page.job.state);
  }
}
