/*
 * The map screen and the app's launcher. It shows the map (a stand-in view of the engine's map
 * centre), a Layers control that opens the layers panel in a dialog, and an Add-stop control
 * that shows while a route is planned and built. Intents that carry the saved-layers extra open
 * the panel, and files shared to the app (VIEW, SEND and SEND_MULTIPLE) go to the OsmAnd import
 * routing, both on creation and when the running activity gets a new intent.
 */
package app.quadetix;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import app.quadetix.bookmarks.OsmAndImportActivity;
import app.quadetix.maplayer.LayerBottomSheetItem;
import app.quadetix.maplayer.SavedPlacesLayersView;
import app.quadetix.routing.RouteStopPicker;
import app.quadetix.sdk.Framework;
import app.quadetix.sdk.maplayer.Mode;
import app.quadetix.sdk.routing.RoutingController;
import app.quadetix.sdk.util.Config;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.List;

public class MwmActivity extends AppCompatActivity
{
  public static final String EXTRA_SHOW_SAVED_LAYERS = "show_saved_layers";

  /// Files picked from the panel's manage action are routed like files shared to the app.
  private final ActivityResultLauncher<String[]> mManageLauncher =
      registerForActivityResult(new ActivityResultContracts.OpenMultipleDocuments(), uris -> {
        if (!uris.isEmpty())
          OsmAndImportActivity.routeShared(this, uris);
      });
  private TextView mMap;
  private View mAddStop;
  @Nullable
  private BottomSheetDialog mLayersDialog;

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    Config.init(this);
    setContentView(R.layout.activity_map);
    mMap = findViewById(R.id.map);
    mAddStop = findViewById(R.id.add_stop);
    findViewById(R.id.layers).setOnClickListener(v -> showLayers());
    mAddStop.setOnClickListener(v -> RouteStopPicker.show(this, this::addStopAtMapCentre));
    if (savedInstanceState == null)
      handleIntent(getIntent());
  }

  @Override
  protected void onNewIntent(Intent intent)
  {
    super.onNewIntent(intent);
    setIntent(intent);
    handleIntent(intent);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    RoutingController.get().setListener(this::updateMap);
    updateMap();
  }

  @Override
  protected void onPause()
  {
    RoutingController.get().setListener(null);
    super.onPause();
  }

  private void handleIntent(@Nullable Intent intent)
  {
    if (intent == null)
      return;
    if (intent.getBooleanExtra(EXTRA_SHOW_SAVED_LAYERS, false))
      showLayers();
    List<Uri> uris = new ArrayList<>();
    String action = intent.getAction();
    if (Intent.ACTION_VIEW.equals(action) && intent.getData() != null)
      uris.add(intent.getData());
    else if (Intent.ACTION_SEND.equals(action) && intent.getParcelableExtra(Intent.EXTRA_STREAM) != null)
      uris.add(intent.getParcelableExtra(Intent.EXTRA_STREAM));
    else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM) != null)
      uris.addAll(intent.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    if (!uris.isEmpty())
      OsmAndImportActivity.routeShared(this, uris);
  }

  private void showLayers()
  {
    if (mLayersDialog != null && mLayersDialog.isShowing())
      return;
    List<LayerBottomSheetItem> items = new ArrayList<>();
    for (Mode mode : new Mode[] {Mode.TRAFFIC, Mode.ISOLINES, Mode.SUBWAY, Mode.OUTDOORS})
      items.add(LayerBottomSheetItem.create(this, mode, (v, item) -> mode.setEnabled(this, !mode.isEnabled(this))));
    BottomSheetDialog dialog = new BottomSheetDialog(this);
    dialog.setContentView(new SavedPlacesLayersView(this, items, () -> {
      dialog.dismiss();
      mManageLauncher.launch(new String[] {"*/*"});
    }, dialog::dismiss, () -> OsmAndImportActivity.start(this)));
    dialog.setOnDismissListener(d -> updateMap());
    mLayersDialog = dialog;
    dialog.show();
  }

  /// The plain add-stop action: the map centre becomes a stop before the finish.
  private void addStopAtMapCentre()
  {
    RoutingController controller = RoutingController.get();
    double[] centre = Framework.nativeGetScreenRectCenter();
    controller.addStopOnLeg(getString(R.string.route_stop_location), centre[0], centre[1],
                            controller.getPoints().size() - 2);
  }

  private void updateMap()
  {
    double[] centre = Framework.nativeGetScreenRectCenter();
    mMap.setText(getString(R.string.map_centre, centre[0], centre[1]));
    RoutingController controller = RoutingController.get();
    mAddStop.setVisibility(controller.isPlanning() && controller.isBuilt() ? View.VISIBLE : View.GONE);
  }
}
