/*
 * App settings kept in SharedPreferences. init is called once with the application context before
 * any getter. Photon place search is off, and its endpoint empty, until a setting turns it on.
 */
package app.quadetix.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

public final class Config
{
  private static final String KEY_PHOTON_ENABLED = "PhotonEnabled";
  private static final String KEY_PHOTON_ENDPOINT = "PhotonEndpoint";
  private static SharedPreferences sPrefs;

  private Config() {}

  public static void init(@NonNull Context context)
  {
    sPrefs = context.getApplicationContext().getSharedPreferences("config", Context.MODE_PRIVATE);
  }

  public static boolean isPhotonEnabled()
  {
    return sPrefs.getBoolean(KEY_PHOTON_ENABLED, false);
  }

  @NonNull
  public static String getPhotonEndpoint()
  {
    return sPrefs.getString(KEY_PHOTON_ENDPOINT, "");
  }

  public static void setPhoton(boolean enabled, @NonNull String endpoint)
  {
    sPrefs.edit().putBoolean(KEY_PHOTON_ENABLED, enabled).putString(KEY_PHOTON_ENDPOINT, endpoint).apply();
  }
}
