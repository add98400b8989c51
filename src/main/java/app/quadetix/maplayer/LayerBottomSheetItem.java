/*
 * Describes one overlay entry for the Layers control: an icon and title resource, the Mode it
 * toggles and the listener to call on a tap. create picks the resources from the Mode, and onClick
 * passes the tapped view and item on to that listener.
 */
package app.quadetix.maplayer;

import android.content.Context;
import android.view.View;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import app.quadetix.R;
import app.quadetix.adapter.OnItemClickListener;
import app.quadetix.sdk.maplayer.Mode;

public class LayerBottomSheetItem
{
  @DrawableRes
  public final int mDrawableResId;
  @StringRes
  public final int mTitleResId;
  public final Mode mMode;
  public final OnItemClickListener mItemClickListener;

  public LayerBottomSheetItem(@DrawableRes  int drawableResId,
                              @StringRes int titleResId,
                              @NonNull Mode mode,
                              OnItemClickListener itemClickListener)
  {
    mDrawableResId = drawableResId;
    mTitleResId = titleResId;
    mMode = mode;
    mItemClickListener = itemClickListener;
  }

  public static LayerBottomSheetItem create(Context context, @NonNull Mode mode, OnItemClickListener listener)
  {
    int icon;
    int title;
    // Only these four modes have resources; any other Mode makes create throw a RuntimeException,
    // so callers must pass one of them.
    switch (mode)
    {
      case TRAFFIC -> {
        icon = R.drawable.ic_layers_traffic;
        title = R.string.button_layer_traffic;
      }
      case ISOLINES -> {
        icon = R.drawable.ic_layers_isoline;
        title = R.string.button_layer_isolines;
      }
      case SUBWAY -> {
        icon = R.drawable.ic_layers_subway;
        title = R.string.subway;
      }
      case OUTDOORS -> {
        icon = R.drawable.ic_layers_outdoors;
        title = R.string.button_layer_outdoor;
      }
      default -> throw new RuntimeException();
    }
    return new LayerBottomSheetItem(icon, title, mode, listener);
  }

  public Mode getMode() { return mMode; }

  @StringRes
  public int getTitle()
  {
    return mTitleResId;
  }

  /**
   * Passes the event straight to the listener given at construction, so a null listener makes this
   * throw NullPointerException.
   */
  public void onClick(View v, LayerBottomSheetItem item)
  {
    mItemClickListener.onItemClick(v, item);
  }
}
