/* The updater against the update stub server (checks, download and install, provider) and the rules these rest on. */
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

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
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

import org.json.JSONArray;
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
  /**
   * The served tree comes from the stub.dir system property and holds the catalogue at
   * api/v1/app.quadetix.json and the release APK.
   */
  static final Path SERVED = new File(System.getProperty("stub.dir"), "update").toPath();
  /**
   * The APK path under the served tree; it holds version 1.1 with code 2, which validate accepts
   * as Release("1.1", 2, …).
   */
  static final String APK = "apps/app.quadetix/1.1-2/android-universal-release.apk";
  /**
   * The provider's content URI; its authority is also the one used to register UpdateProvider.
   */
  static final Uri URI = Uri.parse("content://app.quadetix.camille-updater/update.apk");
  @Rule public TemporaryFolder temp = new TemporaryFolder();

  /**
   * Runs before and after each test: it stops the server and clears Updater.instance and
   * Download.current, so no check or download carries from one test to the next.
   */
  @Before @After public void reset() {
    UpdateStub.stop();
    Updater.instance = null;
    Download.current = null;
  }

  static void settle() throws Exception {
    // Idles the main looper so posted work starts, then blocks on an empty task on Updater.IO,
    // then idles again so callbacks that the IO work posted are run.
    shadowOf(Looper.getMainLooper()).idle();
    Updater.IO.submit(() -> {}).get();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Launches the app as a device does: it creates the manifest's providers first, Robolectric does not. */
  static Activity launch() throws Exception {
    Robolectric.setupContentProvider(UpdateProvider.class, URI.getAuthority());
    Activity map = Robolectric.buildActivity(MwmActivity.class).setup().get();
    settle();
    return map;
  }

  static Intent accepted() throws Exception {
    Activity map = launch();
    // Accepts the update offer that launch shows; the intent the map then starts is used to open
    // UpdateActivity.
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    settle();
    return shadowOf(map).getNextStartedActivity();
  }

  @Test public void launchOffersTheNewerRelease() throws Exception {
    UpdateStub.start(SERVED.toFile());
    launch();
    assertEquals("Version 1.1 is available.",
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
  }

  @Test public void manualCheckSaysUpToDateOrFailed() throws Exception {
    // The catalogue's latest release is 1.0-1 and has no assets; the expected toast says the app
    // is up to date, so this release is not newer than the one installed.
    Files.writeString(temp.newFolder("api", "v1").toPath().resolve("app.quadetix.json"),
        "{id:'app.quadetix',latest:'1.0-1',releases:[{id:'1.0-1',version:'1.0',assets:[]}]}");
    UpdateStub.start(temp.getRoot());
    Activity map = Robolectric.buildActivity(MwmActivity.class).setup().get();
    CamilleUpdater.checkNow(map);
    settle();
    assertEquals("The app is up to date.", ShadowToast.getTextOfLatestToast());
    // With the server stopped, the same manual check must report failure.
    UpdateStub.stop();
    CamilleUpdater.checkNow(map);
    settle();
    assertEquals("The update check failed.", ShadowToast.getTextOfLatestToast());
  }

  @Test public void downloadVerifiesThenAsksPermissionThenInstalls() throws Exception {
    UpdateStub.start(SERVED.toFile());
    Intent accepted = accepted();
    CountDownLatch hold = new CountDownLatch(1);
    // A task blocked on the latch is queued on IO first, so when the page opens its status still
    // reads 0%; countDown releases it.
    Updater.IO.submit(() -> hold.await(10, TimeUnit.SECONDS));
    ActivityController<UpdateActivity> controller = Robolectric.buildActivity(UpdateActivity.class, accepted).setup();
    UpdateActivity page = controller.get();
    assertEquals("Downloading… 0%", page.status.getText().toString());
    hold.countDown();
    settle();
    assertEquals(100, page.job.percent);
    // Installs are not yet allowed, so after the download the page first opens the unknown-sources
    // settings screen.
    Intent asked = shadowOf(page).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, asked.getAction());
    shadowOf(page.getPackageManager()).setCanRequestPackageInstalls(true);
    // Pause, result and resume act out a return from settings; only on resume, with installs now
    // allowed, does the page start the install intent on the provider URI.
    controller.pause();
    shadowOf(page).receiveResult(asked, Activity.RESULT_OK, null);
    controller.resume();
    Intent install = shadowOf(page).getNextStartedActivity();
    assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
    assertEquals(URI, install.getData());
  }

  @Test public void providerServesTheDownloadReadOnly() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // Written at the same cache path the provider serves for URI.
    File apk = new File(app.getCacheDir(), "camille-updater/update.apk");
    apk.getParentFile().mkdirs();
    Files.write(apk.toPath(), new byte[] {1, 2, 3});
    Robolectric.setupContentProvider(UpdateProvider.class, URI.getAuthority());
    ContentResolver resolver = app.getContentResolver();
    // Reads through the descriptor: closing a ParcelFileDescriptor needs java.io opened to Robolectric.
    try (InputStream input = new FileInputStream(resolver.openFileDescriptor(URI, "r").getFileDescriptor())) {
      assertArrayEquals(new byte[] {1, 2, 3}, input.readAllBytes());
    }
    // The provider refuses writes with FileNotFoundException.
    assertThrows(FileNotFoundException.class, () -> resolver.openOutputStream(URI));
    try (Cursor cursor = resolver.query(URI, null, null, null, null)) {
      cursor.moveToFirst();
      // Column 0 holds the display name and column 1 the size, here 3 bytes.
      assertEquals("update.apk", cursor.getString(0));
      assertEquals(3, cursor.getLong(1));
    }
    // Any other path under the authority gives a null cursor.
    assertNull(resolver.query(Uri.withAppendedPath(URI, "x"), null, null, null, null));
  }

  @Test public void wrongChecksumFailsAndRetrySucceedsOnceFixed() throws Exception {
    Path served = temp.getRoot().toPath();
    // Files.walk is pre-order, so each directory is copied (as an empty one) before the files
    // inside it; the root itself resolves to the temp root, which already exists.
    for (Path file : (Iterable<Path>) Files.walk(SERVED)::iterator) {
      Files.copy(file, served.resolve(SERVED.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
    }
    byte[] bytes = Files.readAllBytes(served.resolve(APK));
    // Flipping the lowest bit of the last byte makes the checksum check fail, so the first attempt
    // must end in failure.
    bytes[bytes.length - 1] ^= 1;
    Files.write(served.resolve(APK), bytes);
    UpdateStub.start(served.toFile());
    UpdateActivity page = Robolectric.buildActivity(UpdateActivity.class, accepted()).setup().get();
    settle();
    assertEquals("The download failed.", page.status.getText().toString());
    // The original APK is restored, and the page's action button retries the download to the
    // "ready" state.
    Files.copy(SERVED.resolve(APK), served.resolve(APK), StandardCopyOption.REPLACE_EXISTING);
    page.action.performClick();
    settle();
    assertEquals("ready", page.job.state);
  }

  static Release select(JSONObject root, String app, List<String> abis, long installed) throws Exception {
    // The helper fixes the third and fourth arguments to "" and "release" for every call in this
    // class.
    return Release.select(root, app, "", "release", abis, installed);
  }

  @Test public void selectTakesANewerTrustedAssetInAbiOrder() throws Exception {
    JSONObject root = new JSONObject(Files.readString(SERVED.resolve("api/v1/app.quadetix.json")));
    JSONArray assets = root.getJSONArray("releases").getJSONObject(0).getJSONArray("assets");
    // A copy of the first asset is added as an arm64 build with a relative URL; the x86, arm64-v8a
    // order picks it, and the URL comes back resolved to an absolute https one.
    assets.put(new JSONObject(assets.getJSONObject(0).toString()).put("name", "android-arm64-release.apk")
        .put("url", "/apps/app.quadetix/1.1-2/android-arm64-release.apk"));
    assertEquals("https://cdn.vendor.example/apps/app.quadetix/1.1-2/android-arm64-release.apk",
        select(root, "app.quadetix", List.of("x86", "arm64-v8a"), 1).url);
    // With installed code 2, the catalogued code-2 release is not newer, so there is nothing to
    // select.
    assertNull(select(root, "app.quadetix", List.of(), 2));
    // An app id that differs from the catalogue's raises IllegalArgumentException.
    assertThrows(IllegalArgumentException.class, () -> select(root, "app.other", List.of(), 1));
    // An asset URL with an explicit :443 port is refused.
    assets.getJSONObject(0).put("url", "https://cdn.vendor.example:443/" + APK);
    assertThrows(IllegalArgumentException.class, () -> select(root, "app.quadetix", List.of(), 1));
  }

  @Test public void validateWantsTheCataloguedCodeAndTheAppsSigner() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    File apk = SERVED.resolve(APK).toFile();
    Download.validate(app, apk, new Release("1.1", 2, null, null, 0));
    // A code of 3 does not match the APK's 2, so validate throws IOException.
    assertThrows(IOException.class, () -> Download.validate(app, apk, new Release("1.1", 3, null, null, 0)));
    // The host reports another certificate for the installed app.
    String stubDir = System.getProperty("stub.dir");
    Files.copy(Path.of(stubDir, "server.cer"), temp.getRoot().toPath().resolve("app.cer"));
    // stub.dir is pointed at a folder whose app.cer is the server certificate; the finally block
    // restores it for the tests that read it later.
    System.setProperty("stub.dir", temp.getRoot().getPath());
    try {
      assertThrows(IOException.class, () -> Download.validate(app, apk, new Release("1.1", 2, null, null, 0)));
    } finally {
      System.setProperty("stub.dir", stubDir);
    }
  }

  @Test public void copyWritesNothingPastTheLimitAndRejectsShortBodies() {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    // With limits of 4, a 5-byte body fails before any byte is written, so the output stays empty;
    // a 3-byte body fails for being short.
    assertThrows(IOException.class, () -> Transfer.copy(new ByteArrayInputStream(new byte[5]), output, 4, 4, null));
    assertEquals(0, output.size());
    assertThrows(IOException.class, () -> Transfer.copy(new ByteArrayInputStream(new byte[3]), output, 4, 4, null));
  }

  @Test public void runReusesAVerifiedCacheOfflineAndDropsAStaleOne() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    File cached = new File(app.getCacheDir(), "camille-updater/update.apk");
    cached.getParentFile().mkdirs();
    // A correct copy of the APK is put in the cache; no server runs, so a result of "ready" shows
    // the cached file was checked and reused.
    Files.copy(SERVED.resolve(APK), cached.toPath());
    JSONObject root = new JSONObject(Files.readString(SERVED.resolve("api/v1/app.quadetix.json")));
    Download download = new Download(select(root, "app.quadetix", List.of(), 1));
    download.run(app);
    assertEquals("ready", download.state);
    // A one-byte cache fails validation; the state becomes "failed" and the file is deleted.
    Files.write(cached.toPath(), new byte[] {1});
    download.run(app);
    assertEquals("failed", download.state);
    assertFalse(cached.exists());
  }
}
