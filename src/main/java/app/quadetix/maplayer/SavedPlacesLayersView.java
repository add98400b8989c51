/*
 * Shows one panel with overlay chips and a filterable list of saved place categories, each with a
 * visibility switch. The constructor inflates the layout and builds a single header view of chips,
 * search box, summary and empty text, which the adapter shows at position 0 with category rows
 * after it. onChanged rebuilds visibleRows from BookmarkManager and the search text, then
 * refreshes the header and tells the adapter what changed. It runs when the panel is built, when
 * the search text changes and when attached to a window. While attached, the view is also
 * registered with BookmarkManager for category updates.
 */
package app.quadetix.maplayer;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.quadetix.R;
import app.quadetix.sdk.bookmarks.data.BookmarkCategory;
import app.quadetix.sdk.bookmarks.data.BookmarkManager;
import app.quadetix.sdk.bookmarks.data.DataChangedListener;
import app.quadetix.sdk.bookmarks.data.Icon;
import app.quadetix.sdk.bookmarks.data.OsmAndImport;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.switchmaterial.SwitchMaterial;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/// The map UI has one Layers control for service overlays and saved place categories.
public final class SavedPlacesLayersView extends LinearLayout implements DataChangedListener
{
  /**
   * The filtered categories in display order; adapter position p shows visibleRows.get(p - 1)
   * because position 0 is the header.
   */
  public final List<BookmarkCategory> visibleRows = new ArrayList<>();
  public final PlacesAdapter adapter = new PlacesAdapter();
  public final RecyclerView rows;
  public final View header;
  public final EditText search;
  public final View searchContainer;
  public final TextView status;
  public final TextView empty;
  /**
   * Kept so the "zoom" row action can close the panel after moving the map.
   */
  public final Runnable dismiss;
  /**
   * Set by onChanged and read by onMeasure, which then uses a fixed height instead of one that
   * shrinks to fit.
   */
  public boolean reserveListSpace;

  /// Builds the embedded sheet.  The caller supplies only explicit actions.
  public SavedPlacesLayersView(Context context,
                               List<LayerBottomSheetItem> layerRows,
                               Runnable manage,
                               Runnable dismiss,
                               Runnable importCatalog)
  {
    super(context);
    this.dismiss = dismiss;
    setOrientation(VERTICAL);
    LayoutInflater.from(context).inflate(R.layout.fragment_toggle_map_layer, this, true);
    findViewById(R.id.close_button).setOnClickListener(v -> dismiss.run());
    // The overflow menu applies show all or hide all through BookmarkManager, or runs the manage
    // or import action the caller supplied.
    findViewById(R.id.layer_options).setOnClickListener(v -> {
      PopupMenu menu = new PopupMenu(context, v);
      menu.getMenu().add(R.string.saved_layers_show_all)
          .setOnMenuItemClickListener(item -> { BookmarkManager.INSTANCE.setAllCategoriesVisibility(true);
            return true; });
      menu.getMenu().add(R.string.saved_layers_hide_all)
          .setOnMenuItemClickListener(item -> { BookmarkManager.INSTANCE.setAllCategoriesVisibility(false);
            return true; });
      menu.getMenu().add(R.string.saved_layers_manage)
          .setOnMenuItemClickListener(item -> { manage.run();
            return true; });
      menu.getMenu().add(R.string.osmand_import_title)
          .setOnMenuItemClickListener(item -> { importCatalog.run();
            return true; });
      menu.show();
    });

    rows = findViewById(R.id.recycler);
    rows.setLayoutManager(new LinearLayoutManager(context));
    rows.setItemAnimator(null);
    // Inflated once and owned by this view; the adapter wraps this same instance for position 0
    // instead of inflating a new one per bind.
    header = LayoutInflater.from(context).inflate(R.layout.item_layers_header, rows, false);
    ChipGroup overlays = header.findViewById(R.id.layer_overlays);
    for (LayerBottomSheetItem item : layerRows)
    {
      Chip chip = (Chip)LayoutInflater.from(context).inflate(R.layout.item_layer_filter, overlays, false);
      chip.setText(item.getTitle());
      chip.setChecked(item.getMode().isEnabled(context));
      // After the item's listener runs, the chip state is read back from the Mode, so it shows the
      // real state even if the tap did not change it.
      chip.setOnClickListener(v -> {
        item.onClick(v, item);
        chip.setChecked(item.getMode().isEnabled(context));
      });
      overlays.addView(chip);
    }
    search = header.findViewById(R.id.layer_search);
    searchContainer = header.findViewById(R.id.layer_search_container);
    status = header.findViewById(R.id.layer_visibility_summary);
    empty = header.findViewById(R.id.layer_empty);
    header.findViewById(R.id.layer_search_clear).setOnClickListener(v -> search.setText(""));
    ViewCompat.setAccessibilityHeading(
        header.findViewById(R.id.saved_places_heading), true);
    // Stable ids come from getItemId: category ids for rows and a fixed id for the header.
    adapter.setHasStableIds(true);
    rows.setAdapter(adapter);
    search.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count)
      {
        onChanged();
      }

      @Override
      public void afterTextChanged(Editable s) {}
    });

    // Fills the list and header once before the view is attached, so the first layout already has
    // rows.
    onChanged();
  }

  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    // Caps the height at 76% of the screen, and at the parent's size when the parent gives a
    // bound. For example, a 2000 px screen gives 1520 px, and a parent limit of 1200 px lowers it
    // to 1200 px.
    int availableHeight = Math.round(getResources().getDisplayMetrics().heightPixels * 0.76F);
    if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED)
      availableHeight = Math.min(availableHeight, MeasureSpec.getSize(heightMeasureSpec));
    // EXACTLY keeps the panel at the cap for long lists so filtering does not resize it; AT_MOST
    // lets short lists take only the height they need.
    super.onMeasure(widthMeasureSpec,
                    MeasureSpec.makeMeasureSpec(availableHeight,
                                                reserveListSpace ? MeasureSpec.EXACTLY
                                                                 : MeasureSpec.AT_MOST));
  }

  @Override
  public void onAttachedToWindow()
  {
    super.onAttachedToWindow();
    // Refreshes on attach because category changes made while detached were not delivered to this
    // listener.
    BookmarkManager.INSTANCE.addCategoriesUpdatesListener(this);
    onChanged();
  }

  @Override
  public void onDetachedFromWindow()
  {
    // Unregistered before detaching so BookmarkManager keeps no reference to a view that is off
    // screen.
    BookmarkManager.INSTANCE.removeCategoriesUpdatesListener(this);
    super.onDetachedFromWindow();
  }

  @Override
  public void onChanged()
  {
    // Called from the text watcher and from BookmarkManager, either of which may fire while the
    // RecyclerView is in the middle of a layout pass.
    if (rows.isComputingLayout())
    {
      // Do not change rows while RecyclerView computes its layout; retry later.
      post(this::onChanged);
      return;
    }
    List<BookmarkCategory> all = BookmarkManager.INSTANCE.getCategories();
    // Keep anchored layout for short lists; reserve a stable height only for
    // long lists where search/filter changes should not resize the control.
    reserveListSpace = all.size() > 6;
    // Counts visible categories across all of them, not only the filtered ones, so the summary
    // reads, for example, "3 of 10" whatever the query.
    int visible = 0;
    // An empty query matches every name, because every string contains "".
    String needle = search.getText().toString().trim().toLowerCase(Locale.ROOT);
    List<BookmarkCategory> filtered = new ArrayList<>();
    for (BookmarkCategory category : all)
    {
      if (BookmarkManager.INSTANCE.isVisible(category.getId()))
        visible++;
      // Case-insensitive name filter for the rows shown below the header.
      if (category.getName().toLowerCase(Locale.ROOT).contains(needle))
        filtered.add(category);
    }
    status.setText(getResources().getString(R.string.saved_layers_visible,
                                            visible, all.size()));
    // The search box is hidden for short lists unless a query is present.
    searchContainer.setVisibility(all.size() > 6 || search.length() > 0 ? VISIBLE : GONE);
    // INVISIBLE rather than GONE keeps the clear button's space, so the search field does not
    // change width as text appears.
    header.findViewById(R.id.layer_search_clear).setVisibility(search.length() > 0 ? VISIBLE : INVISIBLE);
    // With no categories at all the empty text says there are none; otherwise it says the query
    // matched nothing.
    empty.setText(all.isEmpty() ? R.string.saved_layers_empty
                                : R.string.saved_layers_no_results);
    empty.setVisibility(filtered.isEmpty() ? VISIBLE : GONE);
    // Use incremental updates while the row order is unchanged.  Otherwise
    // the adapter needs a full refresh.
    boolean sameOrder = filtered.size() == visibleRows.size();
    // Compares ids position by position. Old ids [3, 5] and new ids [3, 5] give a range change
    // over positions 1 to 2; new ids [5, 3] or [3] need a full refresh.
    for (int i = 0; sameOrder && i < filtered.size(); i++)
      sameOrder = filtered.get(i).getId() == visibleRows.get(i).getId();
    visibleRows.clear();
    visibleRows.addAll(filtered);
    if (sameOrder)
      adapter.notifyItemRangeChanged(1, visibleRows.size());
    else
      adapter.notifyDataSetChanged();
  }

  /**
   * Per-row menu: "only" hides every category and then shows this one; "zoom" makes it visible,
   * moves the map to it and closes the panel.
   */
  private void showActions(View anchor, BookmarkCategory category)
  {
    PopupMenu menu = new PopupMenu(getContext(), anchor);
    menu.getMenu().add(R.string.saved_layers_only)
        .setOnMenuItemClickListener(item -> {
          BookmarkManager manager = BookmarkManager.INSTANCE;
          manager.setAllCategoriesVisibility(false);
          manager.setVisibility(category.getId(), true);
          return true;
        });
    menu.getMenu().add(R.string.saved_layers_zoom)
        .setOnMenuItemClickListener(item -> {
          BookmarkManager manager = BookmarkManager.INSTANCE;
          manager.setVisibility(category.getId(), true);
          manager.showBookmarkCategoryOnMap(category.getId());
          dismiss.run();
          return true;
        });
    menu.show();
  }

  public final class PlacesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
  {
    @Override
    public long getItemId(int position)
    {
      // The header gets a fixed id; rows use their category id, so a row keeps its id when the
      // filter moves it to another position.
      return position == 0 ? Long.MIN_VALUE
                           : visibleRows.get(position - 1).getId();
    }

    @Override
    public int getItemCount()
    {
      // One extra slot for the header, so the count is at least 1 even with no matching
      // categories.
      return visibleRows.size() + 1;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
      // View type 0 occurs only at position 0, so the single header view is never attached to two
      // holders.
      if (viewType == 0)
        return new RecyclerView.ViewHolder(header) {};
      return new PlaceHolder(LayoutInflater.from(getContext()).inflate(R.layout.item_saved_place_layer, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
    {
      if (position == 0)
        return;  // The header already owns its controls/status/search state.
      PlaceHolder row = (PlaceHolder)holder;
      BookmarkCategory category = visibleRows.get(position - 1);
      int[] style = OsmAndImport.nativeStyle(category.getId());
      // Tint with the category's stored color, or the secondary text color when none is set.
      row.icon.setImageResource(new Icon(1, style[1]).getResId());
      row.icon.setImageTintList(ColorStateList.valueOf(style[0] == 0
          ? MaterialColors.getColor(row.icon, android.R.attr.textColorSecondary) : style[0]));
      // Always shows the place count; the track count is added after a separator only when the
      // category has tracks.
      String count = getResources().getQuantityString(R.plurals.saved_layers_places, category.getBookmarksCount(), category.getBookmarksCount());
      if (category.getTracksCount() > 0)
        count += " · " + getResources().getQuantityString(R.plurals.saved_layers_tracks, category.getTracksCount(), category.getTracksCount());
      row.name.setText(category.getName());
      row.count.setText(count);
      row.toggle.setContentDescription(category.getName() + ", " + count);
      // Clears the old listener before setChecked, so rebinding a recycled row does not call
      // setVisibility for the category it showed before.
      row.toggle.setOnCheckedChangeListener(null);
      row.toggle.setChecked(BookmarkManager.INSTANCE.isVisible(category.getId()));
      row.toggle.setOnCheckedChangeListener((button, checked) -> {
        BookmarkManager.INSTANCE.setVisibility(category.getId(), checked);
        // Posted, so the change notice runs after the switch callback has returned rather than
        // inside it.
        post(() -> BookmarkManager.INSTANCE.onBookmarksChanged());
      });
      row.more.setContentDescription(getResources().getString(
          R.string.saved_layers_actions, category.getName()));
      row.more.setOnClickListener(v -> showActions(v, category));
    }

    @Override
    public int getItemViewType(int position)
    {
      // 0 marks the header and 1 marks a category row; onCreateViewHolder picks which view to
      // create from this value.
      return position == 0 ? 0 : 1;
    }
  }

  /**
   * Holds the views of one category row; onBindViewHolder sets their content and listeners each
   * time the row is bound.
   */
  public final class PlaceHolder extends RecyclerView.ViewHolder
  {
    public final ImageView icon;
    public final TextView name;
    public final TextView count;
    public final SwitchMaterial toggle;
    public final View more;

    public PlaceHolder(@NonNull View view)
    {
      super(view);
      toggle = view.findViewById(R.id.layer_visible);
      icon = view.findViewById(R.id.layer_icon);
      name = view.findViewById(R.id.layer_name);
      count = view.findViewById(R.id.layer_count);
      more = view.findViewById(R.id.layer_more);
      // Tapping the row toggles its switch.
      view.setOnClickListener(v -> toggle.toggle());
    }
  }
}
