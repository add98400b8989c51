/*
 * Opens the OsmAnd import screen and decides which shared files go to it and which go to the
 * regular bookmark import. The screen can be opened empty or with a list of document URIs in the
 * "documents" extra, which the fragment reads back. routeShared reads each shared URI on the
 * storage thread pool and checks for a zip signature. It then asks the native prepare step whether
 * the content is an OsmAnd import, releasing the token at once. Files that are not recognised go
 * to BookmarkManager, and recognised ones open this screen on the UI thread. The activity itself
 * only supplies a toolbar title and the hosted fragment class.
 */
package app.quadetix.bookmarks;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;

import app.quadetix.MwmActivity;
import app.quadetix.R;
import app.quadetix.base.BaseToolbarActivity;
import app.quadetix.sdk.bookmarks.data.BookmarkManager;
import app.quadetix.sdk.bookmarks.data.OsmAndArchive;
import app.quadetix.sdk.bookmarks.data.OsmAndImport;
import app.quadetix.sdk.util.StorageUtils;
import app.quadetix.sdk.util.concurrency.ThreadPool;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class OsmAndImportActivity extends BaseToolbarActivity {
  public static void start(Activity activity) {
    activity.startActivity(new Intent(activity, OsmAndImportActivity.class));
  }

  /**
   * The list is copied into an ArrayList because putParcelableArrayListExtra accepts only that
   * type.
   */
  public static void start(Activity activity, List<Uri> documents) {
    var intent = new Intent(activity, OsmAndImportActivity.class);
    intent.putParcelableArrayListExtra("documents", new ArrayList<>(documents));
    activity.startActivity(intent);
  }

  public static void routeShared(MwmActivity activity, List<Uri> uris) {
    var cr = activity.getContentResolver();
    // The content resolver is taken before the task starts, and the stream reads and native
    // parsing run off the UI thread.
    ThreadPool.getStorage().execute(() -> {
      List<Uri> osmand = new ArrayList<>();
      List<Uri> other = new ArrayList<>();
      for (Uri uri : uris) {
        if (uri == null)
          continue;

        boolean isOsmand = false;
        try (InputStream is = cr.openInputStream(uri)) {
          if (is != null) {
            BufferedInputStream s = new BufferedInputStream(is);
            // mark(4) lets reset() rewind after the two signature bytes are read, so the archive
            // reader still sees the whole stream.
            s.mark(4);
            // Zip archives start with the "PK" signature.
            boolean zip = s.read() == 'P' && s.read() == 'K';
            s.reset();
            List<String> gpx = OsmAndArchive.read(s, zip);
            long token = OsmAndImport.nativePrepare(gpx.toArray(new String[0]), activity.getString(R.string.osmand_import_ungrouped));
            // A positive token only proves the native step recognised the content. It is released
            // immediately, and the import screen prepares the files again itself. Any exception
            // leaves isOsmand false, so unreadable files fall through to the regular import.
            isOsmand = token > 0;
            if (token > 0)
              OsmAndImport.nativeDiscard(token);
          }
        } catch (Exception e) {
        }
        (isOsmand ? osmand : other).add(uri);
      }
      // For example, with three URIs where only the second yields a positive token, the first and
      // third are imported as ordinary bookmark files into the temp path, and the second opens
      // this screen.
      if (!other.isEmpty())
        BookmarkManager.INSTANCE.importBookmarksFiles(cr, other,
            new File(StorageUtils.getTempPath(activity.getApplicationContext())));
      if (!osmand.isEmpty())
        activity.runOnUiThread(() -> {
          // The posted callback can run after the sharing activity has started to close, and
          // launching from it is skipped in that case.
          if (activity.isFinishing() || activity.isDestroyed())
            return;
          start(activity, osmand);
        });
    });
  }

  @Override
  @StringRes
  public int getToolbarTitle() {
    return R.string.osmand_import_title;
  }

  @Override
  public Class<? extends Fragment> getFragmentClass() {
    return OsmAndImportFragment.class;
  }
}
