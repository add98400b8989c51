/*
 * Engine stand-in (see README): the native map engine is not rebuilt. This Robolectric shadow
 * answers OnlineRouting's native methods.
 */
package app.quadetix.stubs;

import app.quadetix.sdk.routing.OnlineRouting;

import org.robolectric.annotation.Implements;

@Implements(OnlineRouting.class)
public class ShadowOnlineRouting
{
}
