/*
 * Declares an empty abstract class with no members; nothing in it runs.
 */
package app.quadetix.bookmarks;

public abstract class OsmAndImportFragment$$ExternalSyntheticBackport0 {}
