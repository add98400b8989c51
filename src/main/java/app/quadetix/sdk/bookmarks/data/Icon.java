package app.quadetix.sdk.bookmarks.data;

import androidx.annotation.DrawableRes;

import app.quadetix.R;

/// A bookmark icon: a colour and a type, which picks the drawable. Callers tint the drawable
/// with the colour themselves, so only the type is kept.
public final class Icon
{
  public static final int TYPE_DEFAULT = 0;
  public static final int TYPE_FOOD = 1;
  public static final int TYPE_FUEL = 2;
  public static final int TYPE_HOTEL = 3;
  public static final int TYPE_NATURE = 4;
  public static final int TYPE_SHOP = 5;

  private static final int[] TYPE_ICONS = {R.drawable.ic_bookmark_default, R.drawable.ic_bookmark_food,
                                           R.drawable.ic_bookmark_fuel, R.drawable.ic_bookmark_hotel,
                                           R.drawable.ic_bookmark_nature, R.drawable.ic_bookmark_shop};

  private final int mType;

  public Icon(int color, int type)
  {
    mType = type;
  }

  /// Unknown types show the default icon.
  @DrawableRes
  public int getResId()
  {
    return mType >= 0 && mType < TYPE_ICONS.length ? TYPE_ICONS[mType] : TYPE_ICONS[TYPE_DEFAULT];
  }
}
