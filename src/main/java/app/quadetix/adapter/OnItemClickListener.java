package app.quadetix.adapter;

import android.view.View;

/// Receives a tap on a list item together with the item it shows.
public interface OnItemClickListener<T>
{
  void onItemClick(View v, T item);
}
