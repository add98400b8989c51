/*
 * Opens the map screen under Robolectric and checks its first state. The map text must start with
 * "Map centre" before the engine's coordinates, and the Layers control must carry its label.
 */
package app.quadetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MwmActivityTest
{
  @Test
  public void startsOnTheMapScreen()
  {
    var activity = Robolectric.buildActivity(MwmActivity.class).setup().get();
    TextView map = activity.findViewById(R.id.map);
    assertTrue(map.getText().toString().startsWith("Map centre"));
    assertEquals("Layers", ((TextView) activity.findViewById(R.id.layers)).getText().toString());
  }
}
