/*
 * Holds one category's id, name, and counts of bookmarks and tracks, all fixed at construction;
 * BookmarkManager.createCategory makes each one, taking the id from its counter that starts at 1.
 */
package app.quadetix.sdk.bookmarks.data;

import androidx.annotation.NonNull;

/// One saved list of places and tracks.
public final class BookmarkCategory
{
  private final long mId;
  @NonNull
  private final String mName;
  private final int mBookmarksCount;
  private final int mTracksCount;

  public BookmarkCategory(long id, @NonNull String name, int bookmarksCount, int tracksCount)
  {
    mId = id;
    mName = name;
    mBookmarksCount = bookmarksCount;
    mTracksCount = tracksCount;
  }

  public long getId() { return mId; }

  @NonNull
  public String getName() { return mName; }

  public int getBookmarksCount() { return mBookmarksCount; }

  public int getTracksCount() { return mTracksCount; }
}
