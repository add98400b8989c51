/*
 * The map's overlay layers. Whether each one is shown is kept in SharedPreferences under the
 * mode's name, so the choice survives restarts; every overlay starts off.
 */
package app.quadetix.sdk.maplayer;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

public enum Mode
{
  TRAFFIC,
  ISOLINES,
  SUBWAY,
  OUTDOORS;

  private static SharedPreferences prefs(@NonNull Context context)
  {
    return context.getSharedPreferences("map_layers", Context.MODE_PRIVATE);
  }

  public boolean isEnabled(@NonNull Context context)
  {
    return prefs(context).getBoolean(name(), false);
  }

  public void setEnabled(@NonNull Context context, boolean enabled)
  {
    prefs(context).edit().putBoolean(name(), enabled).apply();
  }
}
