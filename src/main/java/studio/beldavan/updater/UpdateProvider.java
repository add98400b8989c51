/*
 * Exposes the single downloaded update file, read-only, through a content URI so the package
 * installer can read it from the app's private cache. Providers are created during process
 * startup, so onCreate also installs the Updater there on API 26 and up. apk is the one gate that
 * maps an accepted URI to the file, and openFile and query both go through it.
 */
package studio.beldavan.updater;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public final class UpdateProvider extends ContentProvider {
  @Override public boolean onCreate() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Updater.initialize((Application) getContext().getApplicationContext());
    }
    return true;
  }
  /**
   * Accepts only the authority "<package>.camille-updater" with the path "/update.apk", and always
   * maps it to the same file under the cache directory. Any other URI gets FileNotFoundException.
   */
  public final File apk(Uri uri) throws FileNotFoundException {
    String authority = getContext().getPackageName() + ".camille-updater";
    if (!uri.getAuthority().equals(authority) || !"/update.apk".equals(uri.getPath())) {
      throw new FileNotFoundException();
    }
    return new File(getContext().getCacheDir(), "camille-updater/update.apk");
  }
  @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    // Any mode other than plain "r", including "rw" or "w", is refused, so callers can never write
    // through this provider.
    if (!"r".equals(mode)) {
      throw new FileNotFoundException("Read only");
    }
    return ParcelFileDescriptor.open(apk(uri), ParcelFileDescriptor.MODE_READ_ONLY);
  }
  @Override public String getType(Uri uri) {
    return "application/vnd.android.package-archive";
  }
  @Override public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
    try {
      File file = apk(uri);
      // A null projection falls back to the display name and size columns that file pickers and
      // installers read. Requested columns it does not recognise stay null in the single row.
      if (projection == null) {
        projection = new String[] {"_display_name", "_size"};
      }
      MatrixCursor cursor = new MatrixCursor(projection);
      Object[] row = new Object[projection.length];
      for (int i = 0; i < projection.length; i++) {
        if ("_display_name".equals(projection[i])) {
          row[i] = "update.apk";
        }
        if ("_size".equals(projection[i])) {
          // File.length returns 0 for a file that does not exist yet.
          row[i] = file.length();
        }
      }
      cursor.addRow(row);
      return cursor;
    } catch (FileNotFoundException missing) {
      return null;
    }
  }
  @Override public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException();
  }
  @Override public int delete(Uri uri, String selection, String[] arguments) {
    throw new UnsupportedOperationException();
  }
  @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
    throw new UnsupportedOperationException();
  }
}
