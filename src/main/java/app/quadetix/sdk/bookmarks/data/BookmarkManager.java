/*
 * Keeps the saved place categories, which of them the map shows, and who listens for changes.
 * The places themselves live in the native engine's bookmark store: importBookmarksFiles copies
 * each shared file into a temporary folder and the engine loads it, which adds a category here
 * through createCategory. Listeners are called on the main thread.
 */
package app.quadetix.sdk.bookmarks.data;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public enum BookmarkManager
{
  INSTANCE;

  private final Handler mMain = new Handler(Looper.getMainLooper());
  private final List<BookmarkCategory> mCategories = new ArrayList<>();
  private final Set<Long> mHidden = new HashSet<>();
  private final List<DataChangedListener> mListeners = new ArrayList<>();
  private long mNextId = 1;
  private volatile boolean mAsyncLoading;

  private static native void nativeLoadBookmarksFile(@NonNull String path);

  private static native void nativeShowBookmarkCategory(long id);

  @NonNull
  public synchronized List<BookmarkCategory> getCategories()
  {
    return new ArrayList<>(mCategories);
  }

  /// Called by the engine when it has loaded a list; the new list is shown on the map.
  public long createCategory(@NonNull String name, int bookmarksCount, int tracksCount)
  {
    long id;
    synchronized (this)
    {
      id = mNextId++;
      mCategories.add(new BookmarkCategory(id, name, bookmarksCount, tracksCount));
    }
    mMain.post(this::onBookmarksChanged);
    return id;
  }

  public synchronized boolean isVisible(long id)
  {
    return !mHidden.contains(id);
  }

  public void setVisibility(long id, boolean visible)
  {
    synchronized (this)
    {
      if (visible)
        mHidden.remove(id);
      else
        mHidden.add(id);
    }
    mMain.post(this::onBookmarksChanged);
  }

  public void setAllCategoriesVisibility(boolean visible)
  {
    for (BookmarkCategory category : getCategories())
      setVisibility(category.getId(), visible);
  }

  public void addCategoriesUpdatesListener(@NonNull DataChangedListener listener)
  {
    mListeners.add(listener);
  }

  public void removeCategoriesUpdatesListener(@NonNull DataChangedListener listener)
  {
    mListeners.remove(listener);
  }

  public void onBookmarksChanged()
  {
    for (DataChangedListener listener : new ArrayList<>(mListeners))
      listener.onChanged();
  }

  /// Moves the map so that the whole category is in view.
  public void showBookmarkCategoryOnMap(long id)
  {
    nativeShowBookmarkCategory(id);
  }

  public boolean isAsyncBookmarksLoadingInProgress()
  {
    return mAsyncLoading;
  }

  /// Runs on a background thread: copies each file into tempDir and loads it as a category.
  public void importBookmarksFiles(@NonNull ContentResolver resolver, @NonNull List<Uri> uris, @NonNull File tempDir)
  {
    mAsyncLoading = true;
    try
    {
      for (Uri uri : uris)
      {
        String name = uri.getLastPathSegment();
        File file = new File(tempDir, name == null ? "import.gpx" : new File(name).getName());
        try (InputStream input = resolver.openInputStream(uri); OutputStream output = new FileOutputStream(file))
        {
          if (input == null)
            continue;
          byte[] buffer = new byte[8192];
          for (int read; (read = input.read(buffer)) != -1; )
            output.write(buffer, 0, read);
        }
        catch (Exception e)
        {
          Log.w("BookmarkManager", "Cannot copy " + uri, e);
          continue;
        }
        nativeLoadBookmarksFile(file.getAbsolutePath());
        file.delete();
      }
    }
    finally
    {
      mAsyncLoading = false;
    }
  }
}
