/*
 * Forwards each click on the view it is attached to into the held StorageResetActivity's a()
 * method, doing nothing else.
 */
package app.diag;

import android.view.View;

import org.apache.cordova.dpncore.StorageResetActivity;

public final class StorageResetClickListener implements View.OnClickListener {
  public final StorageResetActivity activity;

  public StorageResetClickListener(StorageResetActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onClick(View view) {
    this.activity.a();
  }
}
