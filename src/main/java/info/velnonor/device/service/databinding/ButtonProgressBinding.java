/*
 * Wraps button_progress, a LinearLayoutCompat root holding a ProgressBar and an AppCompatTextView.
 * bind checks the two children in a fixed order and returns a binding only when both exist.
 * DialogConfigurationBinding reuses bind on its include_btn child, so a failure here also surfaces
 * while binding that dialog.
 */
package info.velnonor.device.service.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import info.velnonor.device.service.R;

public final class ButtonProgressBinding implements ViewBinding {
  @NonNull
  private final LinearLayoutCompat rootView;

  /**
   * Alias of rootView, not a separate child view.
   */
  @NonNull
  public final LinearLayoutCompat btnProgress;

  @NonNull
  public final ProgressBar btnProgressBar;

  @NonNull
  public final AppCompatTextView btnProgressTxt;

  private ButtonProgressBinding(@NonNull LinearLayoutCompat rootView,
      @NonNull LinearLayoutCompat btnProgress, @NonNull ProgressBar btnProgressBar,
      @NonNull AppCompatTextView btnProgressTxt) {
    this.rootView = rootView;
    this.btnProgress = btnProgress;
    this.btnProgressBar = btnProgressBar;
    this.btnProgressTxt = btnProgressTxt;
  }

  @Override
  @NonNull
  public LinearLayoutCompat getRoot() {
    return rootView;
  }

  @NonNull
  public static ButtonProgressBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ButtonProgressBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.button_progress, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ButtonProgressBinding bind(@NonNull View rootView) {
    // Leaving the block means a required child view is missing; id names it.
    int id;
    // id is reassigned before each lookup, so after a break it holds the first missing child: if
    // both are missing, btn_progress_bar is reported and btn_progress_txt is never checked.
    missingId: {
      // The root cast comes first, so a wrong root type fails with ClassCastException before any
      // child is searched.
      LinearLayoutCompat btnProgress = (LinearLayoutCompat) rootView;

      id = R.id.btn_progress_bar;
      ProgressBar btnProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (btnProgressBar == null) {
        break missingId;
      }

      id = R.id.btn_progress_txt;
      AppCompatTextView btnProgressTxt = ViewBindings.findChildViewById(rootView, id);
      if (btnProgressTxt == null) {
        break missingId;
      }

      return new ButtonProgressBinding((LinearLayoutCompat) rootView, btnProgress, btnProgressBar,
          btnProgressTxt);
    }
    // Converts the numeric id to its resource name, such as the package-qualified name of
    // btn_progress_txt, for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
