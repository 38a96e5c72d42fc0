/*
 * Creates an InstallBuiltInAppUseCase from the application handler and the device policy manager
 * holder. Unlike the download use case, it needs no Context, API data source or preferences. get
 * resolves both providers and forwards the values to newInstance, which calls the constructor, so
 * each get returns a fresh use case.
 */
package info.velnonor.device.service.api.usecase;

import dagger.internal.Factory;

import info.velnonor.device.service.SignageApplicationHandler;
import info.velnonor.device.service.deviceowner.DevicePolicyManagerHolder;

import javax.inject.Provider;

public final class InstallBuiltInAppUseCase_Factory implements Factory<InstallBuiltInAppUseCase> {
  private final Provider<SignageApplicationHandler> signageApplicationHandlerProvider;

  private final Provider<DevicePolicyManagerHolder> devicePolicyManagerHolderProvider;

  public InstallBuiltInAppUseCase_Factory(
      Provider<SignageApplicationHandler> signageApplicationHandlerProvider,
      Provider<DevicePolicyManagerHolder> devicePolicyManagerHolderProvider) {
    this.signageApplicationHandlerProvider = signageApplicationHandlerProvider;
    this.devicePolicyManagerHolderProvider = devicePolicyManagerHolderProvider;
  }

  @Override
  public InstallBuiltInAppUseCase get() {
    // The handler provider is queried first; if it throws, the device policy provider is never
    // asked and no use case is built.
    return newInstance(signageApplicationHandlerProvider.get(), devicePolicyManagerHolderProvider.get());
  }

  public static InstallBuiltInAppUseCase_Factory create(
      Provider<SignageApplicationHandler> signageApplicationHandlerProvider,
      Provider<DevicePolicyManagerHolder> devicePolicyManagerHolderProvider) {
    return new InstallBuiltInAppUseCase_Factory(signageApplicationHandlerProvider, devicePolicyManagerHolderProvider);
  }

  /**
   * Usable without providers, for example with objects built by hand; both arguments are passed
   * through unchecked.
   */
  public static InstallBuiltInAppUseCase newInstance(
      SignageApplicationHandler signageApplicationHandler,
      DevicePolicyManagerHolder devicePolicyManagerHolder) {
    return new InstallBuiltInAppUseCase(signageApplicationHandler, devicePolicyManagerHolder);
  }
}
