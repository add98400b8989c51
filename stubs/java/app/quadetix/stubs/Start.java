/*
 * The README's start command: launches MwmActivity under Robolectric, the Android host here, with
 * the engine stand-in and the stub servers, and prints what the screen shows.
 */
package app.quadetix.stubs;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import app.quadetix.MwmActivity;
import app.quadetix.sdk.util.Config;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import studio.beldavan.updater.UpdateProvider;
import studio.beldavan.updater.Updater;

@RunWith(RobolectricTestRunner.class)
public class Start
{
  @Test
  public void start() throws Exception
  {
    UpdateStub.start(new File(System.getProperty("stub.dir"), "update"));
    PhotonStub photon = PhotonStub.start();
    Config.init(RuntimeEnvironment.getApplication());
    Config.setPhoton(true, photon.url());
    // Android creates the manifest's providers when the process starts (UpdateProvider installs
    // the updater); Robolectric leaves that to its caller.
    Robolectric.setupContentProvider(UpdateProvider.class, "app.quadetix.camille-updater");
    Activity activity = Robolectric.buildActivity(MwmActivity.class).setup().get();
    // The automatic update check runs on a worker thread; its answer is posted back.
    for (int i = 0; i < 200 && Updater.instance != null && Updater.instance.checking; i++)
    {
      Thread.sleep(50);
      ShadowLooper.idleMainLooper();
    }
    print(activity);
    photon.stop();
    UpdateStub.stop();
  }

  /// Prints the text of every visible view on the activity's window and its dialogs.
  public static void print(Activity activity)
  {
    StringBuilder out = new StringBuilder("\n=== " + activity.getClass().getSimpleName() + " ===\n");
    walk(activity.getWindow().getDecorView(), out);
    for (Dialog dialog : ShadowDialog.getShownDialogs())
      if (dialog.isShowing())
      {
        out.append("--- dialog ---\n");
        walk(dialog.getWindow().getDecorView(), out);
      }
    if (ShadowToast.getLatestToast() != null)
      out.append("--- toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
    System.out.println(out);
  }

  private static void walk(View view, StringBuilder out)
  {
    if (view.getVisibility() != View.VISIBLE)
      return;
    if (view instanceof TextView text)
    {
      String value = text.getText().toString();
      if (view instanceof EditText && value.isEmpty() && text.getHint() != null)
        value = "(" + text.getHint() + ")";
      if (view instanceof CompoundButton button)
        value = (button.isChecked() ? "[x] " : "[ ] ") + value;
      if (!value.isEmpty())
        out.append(view.isClickable() ? "  [" + value + "]\n" : "  " + value + "\n");
    }
    if (view instanceof ViewGroup group)
      for (int i = 0; i < group.getChildCount(); i++)
        walk(group.getChildAt(i), out);
  }
}
