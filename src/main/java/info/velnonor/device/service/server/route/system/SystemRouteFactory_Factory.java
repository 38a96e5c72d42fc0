/*
 * Builds SystemRouteFactory objects from six dependencies: the device policy manager holder, an
 * Android Context, preference utilities, the signage application handler, and two use cases for
 * fetching signage app data and for downloading and installing an app. Each dependency sits behind
 * its own provider and is resolved only when get() runs. get() then hands the resolved objects to
 * newInstance, which forwards them unchanged to the SystemRouteFactory constructor.
 */
package info.velnonor.device.service.server.route.system;

import android.content.Context;

import dagger.internal.Factory;

import info.velnonor.device.service.PreferenceUtils;
import info.velnonor.device.service.SignageApplicationHandler;
import info.velnonor.device.service.api.usecase.DownloadAndInstallAppUseCase;
import info.velnonor.device.service.api.usecase.FetchSignageAppData;
import info.velnonor.device.service.deviceowner.DevicePolicyManagerHolder;

import javax.inject.Provider;

public final class SystemRouteFactory_Factory implements Factory<SystemRouteFactory> {
  private final Provider<DevicePolicyManagerHolder> devicePolicyManagerHolderProvider;

  private final Provider<Context> androidContextProvider;

  private final Provider<PreferenceUtils> preferenceUtilsProvider;

  private final Provider<SignageApplicationHandler> signageApplicationHandlerProvider;

  private final Provider<FetchSignageAppData> fetchSignageAppDataProvider;

  private final Provider<DownloadAndInstallAppUseCase> downloadAndInstallAppUseCaseProvider;

  /**
   * The create, get and newInstance methods all use this same parameter order, so adding a
   * dependency means changing all of them and the field list together.
   */
  public SystemRouteFactory_Factory(
      Provider<DevicePolicyManagerHolder> devicePolicyManagerHolderProvider,
      Provider<Context> androidContextProvider,
      Provider<PreferenceUtils> preferenceUtilsProvider,
      Provider<SignageApplicationHandler> signageApplicationHandlerProvider,
      Provider<FetchSignageAppData> fetchSignageAppDataProvider,
      Provider<DownloadAndInstallAppUseCase> downloadAndInstallAppUseCaseProvider) {
    this.devicePolicyManagerHolderProvider = devicePolicyManagerHolderProvider;
    this.androidContextProvider = androidContextProvider;
    this.preferenceUtilsProvider = preferenceUtilsProvider;
    this.signageApplicationHandlerProvider = signageApplicationHandlerProvider;
    this.fetchSignageAppDataProvider = fetchSignageAppDataProvider;
    this.downloadAndInstallAppUseCaseProvider = downloadAndInstallAppUseCaseProvider;
  }

  @Override
  public SystemRouteFactory get() {
    // Providers are called left to right in constructor order, once each per get(); none of the
    // six values is cached, so repeated calls build on fresh or shared dependencies depending only
    // on the providers.
    return newInstance(devicePolicyManagerHolderProvider.get(), androidContextProvider.get(), preferenceUtilsProvider.get(), signageApplicationHandlerProvider.get(), fetchSignageAppDataProvider.get(), downloadAndInstallAppUseCaseProvider.get());
  }

  /**
   * Static shorthand for the constructor, taking the same six providers in the same order.
   */
  public static SystemRouteFactory_Factory create(
      Provider<DevicePolicyManagerHolder> devicePolicyManagerHolderProvider,
      Provider<Context> androidContextProvider,
      Provider<PreferenceUtils> preferenceUtilsProvider,
      Provider<SignageApplicationHandler> signageApplicationHandlerProvider,
      Provider<FetchSignageAppData> fetchSignageAppDataProvider,
      Provider<DownloadAndInstallAppUseCase> downloadAndInstallAppUseCaseProvider) {
    return new SystemRouteFactory_Factory(devicePolicyManagerHolderProvider, androidContextProvider, preferenceUtilsProvider, signageApplicationHandlerProvider, fetchSignageAppDataProvider, downloadAndInstallAppUseCaseProvider);
  }

  public static SystemRouteFactory newInstance(
      DevicePolicyManagerHolder devicePolicyManagerHolder, Context androidContext,
      PreferenceUtils preferenceUtils, SignageApplicationHandler signageApplicationHandler,
      FetchSignageAppData fetchSignageAppData,
      DownloadAndInstallAppUseCase downloadAndInstallAppUseCase) {
    // No null checks happen here; every argument reaches the SystemRouteFactory constructor
    // exactly as given.
    return new SystemRouteFactory(devicePolicyManagerHolder, androidContext, preferenceUtils, signageApplicationHandler, fetchSignageAppData, downloadAndInstallAppUseCase);
  }
}
