/*
 * Keeps import state across view recreation and runs a two-phase native import. prepare reads the
 * files on the storage pool, passes the GPX text to native prepare, and posts the resulting token
 * back to the main thread. commit then imports the selected groups one at a time through a chain
 * of native callbacks. The fragment reads the public fields directly, and every state change bumps
 * the changes counter to trigger a redraw. The token holds native resources and is released when a
 * new prepare starts or the model is cleared. If a commit is running at that point, the release
 * waits until the commit ends.
 */
package app.quadetix.bookmarks;

import android.app.Application;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import app.quadetix.R;
import app.quadetix.sdk.bookmarks.data.BookmarkManager;
import app.quadetix.sdk.bookmarks.data.OsmAndArchive;
import app.quadetix.sdk.bookmarks.data.OsmAndImport;
import app.quadetix.sdk.util.concurrency.ThreadPool;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OsmAndImportModel extends AndroidViewModel {
  /**
   * The counter's value carries no meaning; only its change notifies observers. setValue must be
   * called on the main thread, which is why background work posts through main.
   */
  public final MutableLiveData<Integer> changes = new MutableLiveData<>(0);
  private final Handler main = new Handler(Looper.getMainLooper());
  public boolean started;
  public boolean busy;
  public boolean finished;
  private boolean committing;
  private boolean cleared;
  /**
   * A positive value is a live native token. 0 means none, -2 means the content is not OsmAnd
   * data, and -1 is left when preparation throws.
   */
  long token;
  public String error;
  public JSONArray groups = new JSONArray();
  public boolean[] selected = new boolean[0];
  public int skipped;
  private int next;
  public int added;
  public int duplicates;
  public final List<String> failures = new ArrayList<>();

  public OsmAndImportModel(Application application) {
    super(application);
  }

  private void changed() {
    changes.setValue(changes.getValue() + 1);
  }

  /**
   * Requests are ignored while a preparation or commit is in progress.
   */
  public void prepare(List<Uri> uris) {
    if (busy)
      return;
    discard();
    busy = true;
    started = true;
    finished = false;
    error = null;
    groups = new JSONArray();
    failures.clear();
    skipped = 0;
    duplicates = added = 0;
    changed();
    ThreadPool.getStorage().execute(() -> {
      long token = -1;
      try {
        List<String> gpx = new ArrayList<>();
        // More than 64 URIs, a null stream, or combined GPX text over 32 MiB (33,554,432 UTF-8
        // bytes) throws. This leaves the token at -1, which is shown as the generic error.
        if (uris.size() > 64)
          throw new IllegalArgumentException();
        int size = 0;
        for (var uri : uris) {
          try (InputStream is = getApplication().getContentResolver().openInputStream(uri)) {
            if (is == null)
              throw new IllegalArgumentException();
            BufferedInputStream s = new BufferedInputStream(is);
            s.mark(4);
            // Zip archives start with the "PK" signature.
            boolean zip = s.read() == 'P' && s.read() == 'K';
            s.reset();
            for (var xml : OsmAndArchive.read(s, zip)) {
              size += xml.getBytes(StandardCharsets.UTF_8).length;
              if (size > 32 * 1024 * 1024)
                throw new IllegalArgumentException();
              gpx.add(xml);
            }
          }
        }
        token = OsmAndImport.nativePrepare(gpx.toArray(new String[0]),
            getApplication().getString(R.string.osmand_import_ungrouped));
      } catch (Exception ignored) {
      }
      long value = token;
      // The token is copied into an effectively final local so the posted lambda can capture it.
      main.post(() -> showPreview(value));
    });
  }

  private void showPreview(long token) {
    // The model is already cleared, so nothing will read this token, and it is released here.
    if (cleared) {
      if (token > 0)
        OsmAndImport.nativeDiscard(token);
      return;
    }
    // Polls every 100 ms until asynchronous bookmark loading ends. busy stays true meanwhile, so
    // the spinner remains.
    if (BookmarkManager.INSTANCE.isAsyncBookmarksLoadingInProgress()) {
      main.postDelayed(() -> showPreview(token), 100);
      return;
    }
    busy = false;
    this.token = token;
    // Only -2 maps to the not-OsmAnd message; any other non-positive token gets the generic error.
    if (token <= 0) {
      error = getApplication()
          .getString(token == -2 ? R.string.osmand_import_not_osmand : R.string.osmand_import_error);
    } else {
      try {
        var preview = new JSONObject(OsmAndImport.nativePreview(this.token));
        groups = preview.getJSONArray("groups");
        skipped = preview.getInt("skipped");
        selected = new boolean[groups.length()];
        // Every group starts selected.
        Arrays.fill(selected, true);
        if (groups.length() == 0)
          error = getApplication().getString(R.string.osmand_import_empty);
      } catch (Exception ignored) {
        error = getApplication().getString(R.string.osmand_import_error);
      }
    }
    changed();
  }

  public void commit() {
    // Without a valid token there is nothing to commit, so the call does nothing.
    if (busy || token <= 0)
      return;
    committing = true;
    busy = true;
    added = duplicates = next = 0;
    failures.clear();
    changed();
    commitNext();
  }

  private void commitNext() {
    // next indexes both selected and groups, skipping unselected entries. For example, with
    // selections [false, true, false] the first commit runs at index 1 and the next call ends.
    while (next < selected.length && !selected[next])
      ++next;
    if (next == selected.length) {
      committing = false;
      busy = false;
      finished = true;
      // If the model was cleared during the commit, the token is released here, because onCleared
      // skipped that while committing was set.
      BookmarkManager.INSTANCE.onBookmarksChanged();
      if (cleared)
        discard();
      else
        changed();
      return;
    }
    // next is advanced before the native call, so the callback's commitNext continues from the
    // following group.
    int index = next++;
    OsmAndImport.nativeCommit(token, index, (status, layerAdded, layerDuplicates) -> {
      added += layerAdded;
      duplicates += layerDuplicates;
      if (!status)
        failures.add(groups.optJSONObject(index).optString("name"));
      commitNext();
    });
  }

  private void discard() {
    if (token > 0)
      OsmAndImport.nativeDiscard(token);
    // Resetting to 0 makes a repeated discard a no-op and makes commit refuse to run.
    token = 0;
  }

  @Override
  protected void onCleared() {
    cleared = true;
    // While a commit chain is running, the release is left to commitNext when it finishes.
    if (!committing)
      discard();
  }
}
