/*
 * Builds the import screen entirely in code and redraws all of it whenever the shared model's
 * change counter ticks. The model is scoped to the activity, so its state survives view
 * recreation. Documents from the launching intent and files chosen in the picker both go to
 * model.prepare. render shows one of three states: a busy spinner, a finished summary with retry
 * and exit buttons, or an idle view. The idle view offers the picker, any error, and a checklist
 * of preview groups whose checkboxes write straight into model.selected.
 */
package app.quadetix.bookmarks;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import app.quadetix.MwmActivity;
import app.quadetix.R;
import app.quadetix.sdk.bookmarks.data.Icon;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.color.MaterialColors;

import java.util.ArrayList;

import org.json.JSONObject;

public class OsmAndImportFragment extends Fragment {
  /**
   * The launcher is registered in a field initializer so it exists before the fragment is created;
   * an empty result, such as a cancelled picker, starts nothing.
   */
  private final ActivityResultLauncher<String[]> picker =
      registerForActivityResult(new ActivityResultContracts.OpenMultipleDocuments(), uris -> {
        if (!uris.isEmpty())
          this.model.prepare(uris);
      });
  private OsmAndImportModel model;
  private LinearLayout body;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
    var scroll = new ScrollView(requireContext());
    scroll.setFillViewport(true);
    body = new LinearLayout(requireContext());
    body.setOrientation(LinearLayout.VERTICAL);
    // Converts 16 dp to pixels; for example, at density 2.0 the padding is 32 px.
    var pad = Math.round(16 * getResources().getDisplayMetrics().density);
    body.setPadding(pad, pad, pad, pad);
    scroll.addView(body);
    return scroll;
  }

  @Override
  public void onViewCreated(View view, Bundle saved) {
    model = new ViewModelProvider(requireActivity()).get(OsmAndImportModel.class);
    model.changes.observe(getViewLifecycleOwner(), n -> render());
    ArrayList<Uri> initial = requireActivity().getIntent().getParcelableArrayListExtra("documents");
    // The started flag keeps intent documents from being prepared a second time when the view is
    // recreated while the same model survives.
    if (!model.started && initial != null)
      model.prepare(initial);
  }

  private void text(String value) {
    var view = new TextView(requireContext());
    view.setText(value);
    view.setTextSize(16);
    // These padding values are raw pixels, not dp.
    view.setPadding(0, 12, 0, 12);
    body.addView(view);
  }

  private MaterialButton newActionButton() {
    var button = new MaterialButton(requireContext());
    var tint = button.getBackgroundTintList();
    if (tint != null) {
      // The text colour is chosen from the enabled-state background tint. A background luminance
      // above 0.179 gets black text, so 0.5 gives black and 0.1 gives white.
      var background = tint.getColorForState(new int[] { android.R.attr.state_enabled }, tint.getDefaultColor());
      button.setTextColor(ColorUtils.calculateLuminance(background) > 0.179 ? Color.BLACK : Color.WHITE);
    }
    return button;
  }

  private MaterialButton button(int title, Runnable action) {
    var button = newActionButton();
    button.setText(title);
    button.setOnClickListener(v -> action.run());
    body.addView(button);
    return button;
  }

  private void render() {
    // Everything is rebuilt on each change, and checkbox states are restored from model.selected,
    // so no view state needs keeping.
    body.removeAllViews();
    if (model.busy) {
      body.addView(new ProgressBar(requireContext()));
      text(getString(R.string.osmand_import_working));
    } else if (model.finished) {
      text(getString(R.string.osmand_import_result, model.added, model.duplicates, model.skipped));
      if (!model.failures.isEmpty()) {
        text(getString(R.string.osmand_import_failures, String.join(", ", model.failures)));
        // Retry calls commit again, which resets the counters and walks every still-selected
        // group, not only the failed ones.
        button(R.string.osmand_import_retry, model::commit);
      }
      button(R.string.osmand_import_view_layers, () -> {
        // These flags bring an existing map activity to the front and deliver the saved-layers
        // extra to it.
        startActivity(new Intent(requireContext(), MwmActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra("show_saved_layers", true));
        requireActivity().finish();
      });
      button(R.string.osmand_import_done, () -> requireActivity().finish());
    } else {
      text(getString(R.string.osmand_import_help));
      button(R.string.osmand_import_choose, () -> picker.launch(new String[] { "*/*" }));
      if (model.error != null)
        text(model.error);
      // Rows appear only for a non-empty preview without an error. The model sets an error when
      // the preview has no groups.
      if (model.groups.length() > 0 && model.error == null) {
        text(getString(R.string.osmand_import_preview, model.skipped));
        // The commit button is created before the rows so each checkbox listener can toggle it,
        // but it is added below them.
        var commit = newActionButton();
        commit.setText(R.string.osmand_import_selected);
        for (int i = 0; i < model.groups.length(); i++) {
          var group = model.groups.optJSONObject(i);
          var row = new LinearLayout(requireContext());
          row.setGravity(Gravity.CENTER_VERTICAL);
          var icon = new ImageView(requireContext());
          // The icon comes from the group's "icon" field, which falls back to 0 when missing.
          icon.setImageResource(new Icon(1, group.optInt("icon")).getResId());
          var color = group.optInt("argb", 0);
          // A missing "argb" value, or fully transparent black, falls back to the theme's
          // onSurface colour.
          if (color == 0)
            color = MaterialColors.getColor(body, com.google.android.material.R.attr.colorOnSurface);
          icon.setImageTintList(ColorStateList.valueOf(color));
          icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
          var size = Math.round(32 * getResources().getDisplayMetrics().density);
          row.addView(icon, new LinearLayout.LayoutParams(size, size));
          var checkbox = new MaterialCheckBox(requireContext());
          checkbox.setText(getString(R.string.osmand_import_group, group.optString("name"), group.optInt("count"),
              group.optInt("duplicates")));
          checkbox.setChecked(model.selected[i]);
          // The loop index is copied into a local so the listener captures this row's position.
          int index = i;
          checkbox.setOnCheckedChangeListener((btn, checked) -> {
            model.selected[index] = checked;
            commit.setEnabled(anySelected());
          });
          // A width of 0 with weight 1 lets the checkbox fill the row width left beside the
          // fixed-size icon.
          row.addView(checkbox, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
          body.addView(row);
        }
        commit.setEnabled(anySelected());
        commit.setOnClickListener(v -> model.commit());
        body.addView(commit);
      }
      button(android.R.string.cancel, () -> requireActivity().finish());
    }
  }

  /**
   * An empty selection array returns false, which keeps the commit button disabled.
   */
  private boolean anySelected() {
    for (var selected : model.selected)
      if (selected)
        return true;
    return false;
  }
}
