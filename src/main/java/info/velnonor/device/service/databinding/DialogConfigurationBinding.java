/*
 * Wraps dialog_configuration, a ScrollView holding titles, an input field, a spinner, two switches
 * and two included buttons. bind looks up each child under the root in a fixed order. For the two
 * included layouts it finds the holder view and hands it to ButtonCloseBinding.bind or
 * ButtonProgressBinding.bind, keeping their bindings as fields. The first missing view ends the
 * lookup with a NullPointerException naming it, and later children are not checked.
 */
package info.velnonor.device.service.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import info.velnonor.device.service.R;

public final class DialogConfigurationBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  /**
   * Nested binding for the included close button; its getRoot is the view found by id close_btn,
   * not a separate inflation.
   */
  @NonNull
  public final ButtonCloseBinding closeBtn;

  @NonNull
  public final TextView dcbTvTitle;

  @NonNull
  public final EditText etDcInput;

  /**
   * Nested binding for the included progress button, built from the view with id include_btn.
   */
  @NonNull
  public final ButtonProgressBinding includeBtn;

  @NonNull
  public final Spinner spDcAppType;

  @NonNull
  public final SwitchCompat swDcInstallBuiltIn;

  @NonNull
  public final SwitchCompat swDcIsSony;

  @NonNull
  public final TextView tvDcAppTypeTitle;

  @NonNull
  public final TextView tvDcInputTitle;

  private DialogConfigurationBinding(@NonNull ScrollView rootView,
      @NonNull ButtonCloseBinding closeBtn, @NonNull TextView dcbTvTitle,
      @NonNull EditText etDcInput, @NonNull ButtonProgressBinding includeBtn,
      @NonNull Spinner spDcAppType, @NonNull SwitchCompat swDcInstallBuiltIn,
      @NonNull SwitchCompat swDcIsSony, @NonNull TextView tvDcAppTypeTitle,
      @NonNull TextView tvDcInputTitle) {
    this.rootView = rootView;
    this.closeBtn = closeBtn;
    this.dcbTvTitle = dcbTvTitle;
    this.etDcInput = etDcInput;
    this.includeBtn = includeBtn;
    this.spDcAppType = spDcAppType;
    this.swDcInstallBuiltIn = swDcInstallBuiltIn;
    this.swDcIsSony = swDcIsSony;
    this.tvDcAppTypeTitle = tvDcAppTypeTitle;
    this.tvDcInputTitle = tvDcInputTitle;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogConfigurationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogConfigurationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching, so addView below is the only attach, and a
    // null parent with attachToParent true throws.
    View root = inflater.inflate(R.layout.dialog_configuration, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogConfigurationBinding bind(@NonNull View rootView) {
    // Leaving the block means a required child view is missing; id names it.
    int id;
    // Lookup order decides which id is reported when several are absent: close_btn is checked
    // first and tv_dc_input_title last.
    missingId: {
      id = R.id.close_btn;
      // Kept as a plain View; the nested bind casts it to LinearLayoutCompat.
      View closeBtn = ViewBindings.findChildViewById(rootView, id);
      if (closeBtn == null) {
        break missingId;
      }
      // The nested bind can throw on its own, naming close_btn_txt or failing its cast, before any
      // later child of this layout is looked up.
      ButtonCloseBinding binding_closeBtn = ButtonCloseBinding.bind(closeBtn);

      id = R.id.dcb_tv_title;
      TextView dcbTvTitle = ViewBindings.findChildViewById(rootView, id);
      if (dcbTvTitle == null) {
        break missingId;
      }

      id = R.id.et_dc_input;
      EditText etDcInput = ViewBindings.findChildViewById(rootView, id);
      if (etDcInput == null) {
        break missingId;
      }

      id = R.id.include_btn;
      View includeBtn = ViewBindings.findChildViewById(rootView, id);
      if (includeBtn == null) {
        break missingId;
      }
      // The same holds for the progress button: a missing btn_progress_bar or btn_progress_txt is
      // reported from ButtonProgressBinding.bind, not from this method.
      ButtonProgressBinding binding_includeBtn = ButtonProgressBinding.bind(includeBtn);

      id = R.id.sp_dc_app_type;
      Spinner spDcAppType = ViewBindings.findChildViewById(rootView, id);
      if (spDcAppType == null) {
        break missingId;
      }

      id = R.id.sw_dc_install_built_in;
      SwitchCompat swDcInstallBuiltIn = ViewBindings.findChildViewById(rootView, id);
      if (swDcInstallBuiltIn == null) {
        break missingId;
      }

      id = R.id.sw_dc_is_sony;
      SwitchCompat swDcIsSony = ViewBindings.findChildViewById(rootView, id);
      if (swDcIsSony == null) {
        break missingId;
      }

      id = R.id.tv_dc_app_type_title;
      TextView tvDcAppTypeTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvDcAppTypeTitle == null) {
        break missingId;
      }

      id = R.id.tv_dc_input_title;
      TextView tvDcInputTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvDcInputTitle == null) {
        break missingId;
      }

      // The ScrollView cast comes last, so a wrong root type is detected only after every child
      // was found.
      return new DialogConfigurationBinding((ScrollView) rootView, binding_closeBtn, dcbTvTitle,
          etDcInput, binding_includeBtn, spDcAppType, swDcInstallBuiltIn, swDcIsSony,
          tvDcAppTypeTitle, tvDcInputTitle);
    }
    // id holds the value set just before the failing lookup, one of the nine ids above.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
