/*
 * Checks the online routing endpoint and turns the native routing state into a message for the
 * user. The remaining methods are thin native calls that enable, configure and query the provider.
 */
package app.quadetix.sdk.routing;

import android.content.Context;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import app.quadetix.sdk.R;

import java.net.URI;

/// State of the optional online routing provider.
@Keep
public final class OnlineRouting
{
  private OnlineRouting() {}

  public static String normalizeEndpoint(@NonNull String value)
  {
    try
    {
      final var uri = new URI(value);
      if (!"https".equals(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null
          || uri.getRawQuery() != null || uri.getRawFragment() != null || value.length() > 2048)
        throw new IllegalArgumentException();
      String path = uri.getRawPath().replaceAll("/+$", "").replaceFirst("/(route|status|isochrone)$", "");
      return "https://" + uri.getRawAuthority() + path + "/route";
    }
    catch (Exception unused)
    {
      // Every parse or rule failure, including the bare exception thrown above, ends up as this
      // one IllegalArgumentException with a fixed message.
      throw new IllegalArgumentException("Invalid routing endpoint");
    }
  }

  public static native boolean nativeIsEnabled();

  public static native boolean nativeConfigure(boolean enabled, @NonNull String endpoint, boolean onlineOnly);

  public static native String nativeGetEndpoint();

  public static native int[] nativeGetStatus();

  public static native boolean nativeCanNavigate();

  public static native boolean nativeUsesHardExclusions();

  @NonNull
  public static String statusText(@NonNull Context context)
  {
    final var status = nativeGetStatus();
    // Index 2 holds a failure code, index 1 a fallback reason, and a value of 1 at index 0 selects
    // the preview text; a nonzero failure takes precedence over both.
    final int failure = status[2];
    if (failure != 0)
    {
      final int[] text = {R.string.online_route_service_failed, R.string.online_route_service_failed,
                          R.string.online_route_missing_maps, R.string.online_route_no_toll_free,
                          R.string.online_route_not_found};
      // Codes 0 and 1 share the generic service text, and any code above 4 maps to the not-found
      // text; for example, 7 reads text[4].
      String result = context.getString(text[Math.min(failure, 4)]);
      if (RoutingController.get().isNavigating())
        result = context.getString(R.string.online_route_rebuild_failed) + "\n" + result;
      return result;
    }
    if (status[0] == 1)
      return context.getString(R.string.online_route_preview);
    final int reason = status[1];
    if (reason == 0)
      return context.getString(R.string.online_route_comaps);
    final int[] text = {R.string.online_route_reason_service, R.string.online_route_reason_service,
                        R.string.online_route_reason_timeout, R.string.online_route_reason_busy,
                        R.string.online_route_reason_invalid, R.string.online_route_reason_toll,
                        R.string.online_route_reason_unknown, R.string.online_route_reason_warning,
                        R.string.online_route_reason_options};
    // Reasons beyond the table clamp to its last entry, the options text; for example, 12 reads
    // text[8], which is then placed inside the fallback message.
    return context.getString(R.string.online_route_fallback,
                             context.getString(text[Math.min(reason, text.length - 1)]));
  }
}
