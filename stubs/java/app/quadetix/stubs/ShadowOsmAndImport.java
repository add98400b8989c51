/*
 * Engine stand-in (see README): the native map engine is not rebuilt. This Robolectric shadow
 * answers OsmAndImport's native methods.
 */
package app.quadetix.stubs;

import app.quadetix.sdk.bookmarks.data.OsmAndImport;

import org.robolectric.annotation.Implements;

@Implements(OsmAndImport.class)
public class ShadowOsmAndImport
{
}
