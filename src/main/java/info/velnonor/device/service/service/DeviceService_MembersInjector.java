/*
 * Fills the dependency fields of an already created DeviceService rather than constructing one.
 * injectMembers pulls the HTTP server, device policy manager holder, signage application handler
 * and preference utilities from their providers and assigns each through a static helper. The
 * helpers write the fields directly, so those DeviceService fields must stay reachable from this
 * package, and service code that reads them before injectMembers runs sees no injected value.
 */
package info.velnonor.device.service.service;

import dagger.MembersInjector;

import info.velnonor.device.service.PreferenceUtils;
import info.velnonor.device.service.SignageApplicationHandler;
import info.velnonor.device.service.deviceowner.DevicePolicyManagerHolder;
import info.velnonor.device.service.server.HttpServer;

import javax.inject.Provider;

public final class DeviceService_MembersInjector implements MembersInjector<DeviceService> {
  private final Provider<HttpServer> httpServerProvider;

  private final Provider<DevicePolicyManagerHolder> devicePolicyManagerHolderProvider;

  private final Provider<SignageApplicationHandler> signageApplicationHandlerProvider;

  private final Provider<PreferenceUtils> preferenceUtilsProvider;

  public DeviceService_MembersInjector(Provider<HttpServer> httpServerProvider,
      Provider<DevicePolicyManagerHolder> devicePolicyManagerHolderProvider,
      Provider<SignageApplicationHandler> signageApplicationHandlerProvider,
      Provider<PreferenceUtils> preferenceUtilsProvider) {
    this.httpServerProvider = httpServerProvider;
    this.devicePolicyManagerHolderProvider = devicePolicyManagerHolderProvider;
    this.signageApplicationHandlerProvider = signageApplicationHandlerProvider;
    this.preferenceUtilsProvider = preferenceUtilsProvider;
  }

  /**
   * Returns the interface type, so callers depend only on MembersInjector and not on this concrete
   * class.
   */
  public static MembersInjector<DeviceService> create(Provider<HttpServer> httpServerProvider,
      Provider<DevicePolicyManagerHolder> devicePolicyManagerHolderProvider,
      Provider<SignageApplicationHandler> signageApplicationHandlerProvider,
      Provider<PreferenceUtils> preferenceUtilsProvider) {
    return new DeviceService_MembersInjector(httpServerProvider, devicePolicyManagerHolderProvider, signageApplicationHandlerProvider, preferenceUtilsProvider);
  }

  @Override
  public void injectMembers(DeviceService instance) {
    // The order is fixed: server first, then holder, handler and preferences; if a provider
    // throws, the fields before it are already set and the rest are left untouched.
    injectHttpServer(instance, httpServerProvider.get());
    injectDevicePolicyManagerHolder(instance, devicePolicyManagerHolderProvider.get());
    injectSignageApplicationHandler(instance, signageApplicationHandlerProvider.get());
    injectPreferenceUtils(instance, preferenceUtilsProvider.get());
  }

  /**
   * A plain field write with no null check; calling it again replaces the earlier server
   * reference.
   */
  public static void injectHttpServer(DeviceService instance, HttpServer httpServer) {
    instance.httpServer = httpServer;
  }

  public static void injectDevicePolicyManagerHolder(DeviceService instance,
      DevicePolicyManagerHolder devicePolicyManagerHolder) {
    instance.devicePolicyManagerHolder = devicePolicyManagerHolder;
  }

  public static void injectSignageApplicationHandler(DeviceService instance,
      SignageApplicationHandler signageApplicationHandler) {
    instance.signageApplicationHandler = signageApplicationHandler;
  }

  public static void injectPreferenceUtils(DeviceService instance,
      PreferenceUtils preferenceUtils) {
    instance.preferenceUtils = preferenceUtils;
  }
}
