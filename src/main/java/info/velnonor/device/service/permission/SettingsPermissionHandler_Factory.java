/*
 * Supplies SettingsPermissionHandler objects: get() pulls a PermissionInfoProvider from the held
 * provider and passes it to newInstance, which calls the handler's constructor.
 */
package info.velnonor.device.service.permission;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SettingsPermissionHandler_Factory implements Factory<SettingsPermissionHandler> {
  private final Provider<PermissionInfoProvider> permissionInfoProvider;

  public SettingsPermissionHandler_Factory(
      Provider<PermissionInfoProvider> permissionInfoProvider) {
    this.permissionInfoProvider = permissionInfoProvider;
  }

  @Override
  public SettingsPermissionHandler get() {
    // The dependency is requested anew on each get(), so whether handlers share one
    // PermissionInfoProvider depends entirely on the provider given to the constructor.
    return newInstance(permissionInfoProvider.get());
  }

  public static SettingsPermissionHandler_Factory create(
      Provider<PermissionInfoProvider> permissionInfoProvider) {
    return new SettingsPermissionHandler_Factory(permissionInfoProvider);
  }

  public static SettingsPermissionHandler newInstance(PermissionInfoProvider permissionInfoProvider) {
    return new SettingsPermissionHandler(permissionInfoProvider);
  }
}
