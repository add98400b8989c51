/*
 * Engine stand-in (see README): the native map engine is not rebuilt. This Robolectric shadow
 * answers BookmarkManager's native methods.
 */
package app.quadetix.stubs;

import app.quadetix.sdk.bookmarks.data.BookmarkManager;

import org.robolectric.annotation.Implements;

@Implements(BookmarkManager.class)
public class ShadowBookmarkManager
{
}
