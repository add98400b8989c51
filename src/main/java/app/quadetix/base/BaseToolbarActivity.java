/*
 * A screen made of a toolbar with the subclass's title above a container that holds one
 * fragment of the subclass's class. The fragment is added only on first creation; after
 * recreation the fragment manager restores it.
 */
package app.quadetix.base;

import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.quadetix.R;

import com.google.android.material.appbar.MaterialToolbar;

public abstract class BaseToolbarActivity extends AppCompatActivity
{
  @StringRes
  public abstract int getToolbarTitle();

  public abstract Class<? extends Fragment> getFragmentClass();

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    MaterialToolbar toolbar = new MaterialToolbar(this);
    root.addView(toolbar);
    FrameLayout container = new FrameLayout(this);
    container.setId(R.id.fragment_container);
    root.addView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    setContentView(root);
    setSupportActionBar(toolbar);
    setTitle(getToolbarTitle());
    if (savedInstanceState == null)
      getSupportFragmentManager().beginTransaction()
          .add(R.id.fragment_container, getFragmentClass(), null)
          .commitNow();
  }
}
