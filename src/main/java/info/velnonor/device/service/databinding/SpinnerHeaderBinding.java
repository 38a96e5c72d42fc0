/*
 * Wraps spinner_header, a layout whose root is a single AppCompatTextView. There are no child
 * lookups, so bind only rejects null and casts the root.
 */
package info.velnonor.device.service.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;

import info.velnonor.device.service.R;

public final class SpinnerHeaderBinding implements ViewBinding {
  @NonNull
  private final AppCompatTextView rootView;

  /**
   * Same object as rootView; bind passes the cast root for both constructor arguments.
   */
  @NonNull
  public final AppCompatTextView tvSpinnerHeader;

  private SpinnerHeaderBinding(@NonNull AppCompatTextView rootView,
      @NonNull AppCompatTextView tvSpinnerHeader) {
    this.rootView = rootView;
    this.tvSpinnerHeader = tvSpinnerHeader;
  }

  @Override
  @NonNull
  public AppCompatTextView getRoot() {
    return rootView;
  }

  @NonNull
  public static SpinnerHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SpinnerHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.spinner_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SpinnerHeaderBinding bind(@NonNull View rootView) {
    // Runtime guard, since @NonNull is not enforced: without it a null root would pass both casts
    // and end up stored in both fields.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root of any other type throws ClassCastException.
    return new SpinnerHeaderBinding((AppCompatTextView) rootView, (AppCompatTextView) rootView);
  }
}
