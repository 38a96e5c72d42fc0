/*
 * Creates SignageApplicationHandler objects for the dependency graph from four providers. get()
 * resolves them in constructor order and passes them to newInstance(), which only calls the
 * constructor.
 */
package info.velnonor.device.service;

import android.content.Context;

import dagger.internal.Factory;

import info.velnonor.device.service.deviceowner.DevicePolicyManagerHolder;
import info.velnonor.wb_tools.ToolBox;

import javax.inject.Provider;

public final class SignageApplicationHandler_Factory implements Factory<SignageApplicationHandler> {
  /**
   * Providers are held instead of the objects they give, so nothing is looked up when the factory
   * is built; each get() asks every provider again, and whether that gives a fresh or a shared
   * object is up to the provider.
   */
  private final Provider<Context> contextProvider;

  private final Provider<PreferenceUtils> preferenceUtilsProvider;

  private final Provider<ToolBox> toolBoxProvider;

  private final Provider<DevicePolicyManagerHolder> devicePolicyManagerHolderProvider;

  public SignageApplicationHandler_Factory(Provider<Context> contextProvider,
      Provider<PreferenceUtils> preferenceUtilsProvider, Provider<ToolBox> toolBoxProvider,
      Provider<DevicePolicyManagerHolder> devicePolicyManagerHolderProvider) {
    this.contextProvider = contextProvider;
    this.preferenceUtilsProvider = preferenceUtilsProvider;
    this.toolBoxProvider = toolBoxProvider;
    this.devicePolicyManagerHolderProvider = devicePolicyManagerHolderProvider;
  }

  @Override
  public SignageApplicationHandler get() {
    // The providers are asked left to right on every call; if one throws, no handler is built and
    // the providers after it are not asked.
    return newInstance(contextProvider.get(), preferenceUtilsProvider.get(), toolBoxProvider.get(),
        devicePolicyManagerHolderProvider.get());
  }

  /**
   * Gives the same factory as the constructor, with the providers in the same order; nothing is
   * resolved until get() runs.
   */
  public static SignageApplicationHandler_Factory create(Provider<Context> contextProvider,
      Provider<PreferenceUtils> preferenceUtilsProvider, Provider<ToolBox> toolBoxProvider,
      Provider<DevicePolicyManagerHolder> devicePolicyManagerHolderProvider) {
    return new SignageApplicationHandler_Factory(contextProvider, preferenceUtilsProvider,
        toolBoxProvider, devicePolicyManagerHolderProvider);
  }

  /**
   * Lets code that already holds all four objects build a handler with no providers involved.
   */
  public static SignageApplicationHandler newInstance(Context context,
      PreferenceUtils preferenceUtils, ToolBox toolBox,
      DevicePolicyManagerHolder devicePolicyManagerHolder) {
    return new SignageApplicationHandler(context, preferenceUtils, toolBox,
        devicePolicyManagerHolder);
  }
}
