/*
 * Builds a DownloadAndInstallAppUseCase from six collaborators: an Android Context, the API data
 * source, the application handler, the device policy manager holder, preference utilities and the
 * toast helper. get resolves all six providers and passes them to newInstance, which calls the
 * constructor. create only wraps the providers into a factory. Nothing is cached, so each get
 * returns a new use case, while the collaborators are shared only as far as their providers share
 * them.
 */
package info.velnonor.device.service.api.usecase;

import android.content.Context;

import dagger.internal.Factory;

import info.velnonor.device.service.PreferenceUtils;
import info.velnonor.device.service.SignageApplicationHandler;
import info.velnonor.device.service.ToastMaker;
import info.velnonor.device.service.api.ApiDataSource;
import info.velnonor.device.service.deviceowner.DevicePolicyManagerHolder;

import javax.inject.Provider;

public final class DownloadAndInstallAppUseCase_Factory implements Factory<DownloadAndInstallAppUseCase> {
  private final Provider<Context> contextProvider;

  private final Provider<ApiDataSource> apiDataSourceProvider;

  private final Provider<SignageApplicationHandler> signageApplicationHandlerProvider;

  private final Provider<DevicePolicyManagerHolder> devicePolicyManagerHolderProvider;

  private final Provider<PreferenceUtils> preferenceUtilsProvider;

  private final Provider<ToastMaker> toastMakerProvider;

  /**
   * Stores the providers without querying them, so no Context or data source is touched until get
   * runs.
   */
  public DownloadAndInstallAppUseCase_Factory(Provider<Context> contextProvider,
      Provider<ApiDataSource> apiDataSourceProvider,
      Provider<SignageApplicationHandler> signageApplicationHandlerProvider,
      Provider<DevicePolicyManagerHolder> devicePolicyManagerHolderProvider,
      Provider<PreferenceUtils> preferenceUtilsProvider, Provider<ToastMaker> toastMakerProvider) {
    this.contextProvider = contextProvider;
    this.apiDataSourceProvider = apiDataSourceProvider;
    this.signageApplicationHandlerProvider = signageApplicationHandlerProvider;
    this.devicePolicyManagerHolderProvider = devicePolicyManagerHolderProvider;
    this.preferenceUtilsProvider = preferenceUtilsProvider;
    this.toastMakerProvider = toastMakerProvider;
  }

  @Override
  public DownloadAndInstallAppUseCase get() {
    // Arguments are evaluated left to right, so the providers are queried in constructor order. If
    // one throws, no use case is built, and the values already obtained from earlier providers are
    // simply dropped.
    return newInstance(contextProvider.get(), apiDataSourceProvider.get(), signageApplicationHandlerProvider.get(), devicePolicyManagerHolderProvider.get(), preferenceUtilsProvider.get(), toastMakerProvider.get());
  }

  public static DownloadAndInstallAppUseCase_Factory create(Provider<Context> contextProvider,
      Provider<ApiDataSource> apiDataSourceProvider,
      Provider<SignageApplicationHandler> signageApplicationHandlerProvider,
      Provider<DevicePolicyManagerHolder> devicePolicyManagerHolderProvider,
      Provider<PreferenceUtils> preferenceUtilsProvider, Provider<ToastMaker> toastMakerProvider) {
    return new DownloadAndInstallAppUseCase_Factory(contextProvider, apiDataSourceProvider, signageApplicationHandlerProvider, devicePolicyManagerHolderProvider, preferenceUtilsProvider, toastMakerProvider);
  }

  /**
   * Needs no providers. The argument order must match the use case's constructor, which takes the
   * Context first and the toast helper last.
   */
  public static DownloadAndInstallAppUseCase newInstance(Context context,
      ApiDataSource apiDataSource, SignageApplicationHandler signageApplicationHandler,
      DevicePolicyManagerHolder devicePolicyManagerHolder, PreferenceUtils preferenceUtils,
      ToastMaker toastMaker) {
    return new DownloadAndInstallAppUseCase(context, apiDataSource, signageApplicationHandler, devicePolicyManagerHolder, preferenceUtils, toastMaker);
  }
}
