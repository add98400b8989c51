/*
 * Engine stand-in (see README): the native map engine is not rebuilt. This Robolectric shadow
 * answers OnlineRouting's native methods from Engine's settings and the status of its last build.
 */
package app.quadetix.stubs;

import app.quadetix.sdk.routing.OnlineRouting;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(OnlineRouting.class)
public class ShadowOnlineRouting
{
  @Implementation
  protected static boolean nativeIsEnabled()
  {
    return Engine.onlineEnabled;
  }

  /// Takes the settings, unless normalizeEndpoint refuses the endpoint, and says whether it did.
  @Implementation
  protected static boolean nativeConfigure(boolean enabled, String endpoint, boolean onlineOnly)
  {
    return Engine.configure(enabled, endpoint, onlineOnly);
  }

  @Implementation
  protected static String nativeGetEndpoint()
  {
    return Engine.endpoint;
  }

  @Implementation
  protected static int[] nativeGetStatus()
  {
    return Engine.status.clone();
  }

  /// A failed build leaves no route to navigate.
  @Implementation
  protected static boolean nativeCanNavigate()
  {
    return Engine.path != null;
  }

  /// The online service treats the route options as hard exclusions, so this holds while the
  /// route came from it.
  @Implementation
  protected static boolean nativeUsesHardExclusions()
  {
    return Engine.status[0] == 1;
  }
}
