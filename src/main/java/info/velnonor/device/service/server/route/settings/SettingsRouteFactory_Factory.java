/*
 * Supplies SettingsRouteFactory objects built around a DevicePolicyManagerHolder; get() fetches
 * the holder from the provider and newInstance passes it straight to the constructor.
 */
package info.velnonor.device.service.server.route.settings;

import dagger.internal.Factory;

import info.velnonor.device.service.deviceowner.DevicePolicyManagerHolder;

import javax.inject.Provider;

public final class SettingsRouteFactory_Factory implements Factory<SettingsRouteFactory> {
  private final Provider<DevicePolicyManagerHolder> devicePolicyManagerHolderProvider;

  public SettingsRouteFactory_Factory(
      Provider<DevicePolicyManagerHolder> devicePolicyManagerHolderProvider) {
    this.devicePolicyManagerHolderProvider = devicePolicyManagerHolderProvider;
  }

  @Override
  public SettingsRouteFactory get() {
    // The holder is resolved on every call, and a provider that returned null would pass null into
    // the constructor unchecked.
    return newInstance(devicePolicyManagerHolderProvider.get());
  }

  public static SettingsRouteFactory_Factory create(
      Provider<DevicePolicyManagerHolder> devicePolicyManagerHolderProvider) {
    return new SettingsRouteFactory_Factory(devicePolicyManagerHolderProvider);
  }

  /**
   * Static entry point for building the route factory without going through a provider.
   */
  public static SettingsRouteFactory newInstance(
      DevicePolicyManagerHolder devicePolicyManagerHolder) {
    return new SettingsRouteFactory(devicePolicyManagerHolder);
  }
}
