/*
 * Callback that BookmarkManager.onBookmarksChanged runs after categories or their visibility
 * change.
 */
package app.quadetix.sdk.bookmarks.data;

public interface DataChangedListener
{
  void onChanged();
}
