/*
 * Wraps activity_policy_compliance, whose LinearLayout root has no child views the code needs, so
 * the binding carries only the root. bind has no lookups that can fail and just checks for null
 * before the cast.
 */
package info.velnonor.device.service.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import info.velnonor.device.service.R;

public final class ActivityPolicyComplianceBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private ActivityPolicyComplianceBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPolicyComplianceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPolicyComplianceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_policy_compliance, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPolicyComplianceBinding bind(@NonNull View rootView) {
    // Explicit check gives a named NullPointerException, since the @NonNull annotation is not
    // enforced at run time.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root of any other type throws ClassCastException.
    return new ActivityPolicyComplianceBinding((LinearLayout) rootView);
  }
}
