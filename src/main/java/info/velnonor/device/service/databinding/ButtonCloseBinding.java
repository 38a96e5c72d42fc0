/*
 * Wraps button_close, a LinearLayoutCompat holding an AppCompatTextView with id close_btn_txt. It
 * can be inflated on its own or bound to a view already inflated elsewhere, as
 * DialogConfigurationBinding does with its close_btn child. bind checks for the text view and
 * otherwise throws a NullPointerException naming the missing id.
 */
package info.velnonor.device.service.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import info.velnonor.device.service.R;

public final class ButtonCloseBinding implements ViewBinding {
  @NonNull
  private final LinearLayoutCompat rootView;

  /**
   * Same object as rootView: bind casts the root itself rather than looking up a child.
   */
  @NonNull
  public final LinearLayoutCompat btnProgress;

  @NonNull
  public final AppCompatTextView closeBtnTxt;

  private ButtonCloseBinding(@NonNull LinearLayoutCompat rootView,
      @NonNull LinearLayoutCompat btnProgress, @NonNull AppCompatTextView closeBtnTxt) {
    this.rootView = rootView;
    this.btnProgress = btnProgress;
    this.closeBtnTxt = closeBtnTxt;
  }

  @Override
  @NonNull
  public LinearLayoutCompat getRoot() {
    return rootView;
  }

  @NonNull
  public static ButtonCloseBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ButtonCloseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.button_close, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ButtonCloseBinding bind(@NonNull View rootView) {
    // Leaving the block means a required child view is missing; id names it.
    int id;
    missingId: {
      // Cast of the root itself, so no lookup can fail here; a root that is not a
      // LinearLayoutCompat throws ClassCastException before the text view is checked.
      LinearLayoutCompat btnProgress = (LinearLayoutCompat) rootView;

      id = R.id.close_btn_txt;
      AppCompatTextView closeBtnTxt = ViewBindings.findChildViewById(rootView, id);
      if (closeBtnTxt == null) {
        break missingId;
      }

      return new ButtonCloseBinding((LinearLayoutCompat) rootView, btnProgress, closeBtnTxt);
    }
    // id can only be close_btn_txt here, the single lookup in the block.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
