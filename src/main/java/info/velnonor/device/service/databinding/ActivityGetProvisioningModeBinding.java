/*
 * Wraps the layout activity_get_provisioning_mode and exposes its getProvisioningData button as a
 * typed field, so callers skip findViewById and casts. Both inflate overloads end in bind, which
 * checks for the required child and builds the instance. The constructor is private, so bind is
 * the only way to obtain one.
 */
package info.velnonor.device.service.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import info.velnonor.device.service.R;

public final class ActivityGetProvisioningModeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button getProvisioningData;

  private ActivityGetProvisioningModeBinding(@NonNull LinearLayout rootView,
      @NonNull Button getProvisioningData) {
    this.rootView = rootView;
    this.getProvisioningData = getProvisioningData;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityGetProvisioningModeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityGetProvisioningModeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is passed as false, so the inflater uses parent only for layout parameters
    // and attaching is done by hand below. With attachToParent true and a null parent, addView
    // throws a NullPointerException.
    View root = inflater.inflate(R.layout.activity_get_provisioning_mode, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityGetProvisioningModeBinding bind(@NonNull View rootView) {
    // Leaving the block means a required child view is missing; id names it.
    int id;
    missingId: {
      id = R.id.get_provisioning_data;
      Button getProvisioningData = ViewBindings.findChildViewById(rootView, id);
      if (getProvisioningData == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout root is not a LinearLayout, and it
      // happens only after the button was found.
      return new ActivityGetProvisioningModeBinding((LinearLayout) rootView, getProvisioningData);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
