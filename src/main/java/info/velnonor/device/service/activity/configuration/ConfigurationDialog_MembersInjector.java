/*
 * Supplies a ConfigurationDialog with seven collaborators: four use cases plus the application
 * handler, preference utilities and toast helper. Construction only keeps the providers; no
 * collaborator is created until injectMembers runs. That method calls each provider once, in field
 * order, and passes the result to a static setter that assigns the dialog's field. Each setter can
 * also be called alone by code that builds the dialog by hand or wants to swap one collaborator.
 * No value is kept between calls, so sharing between dialogs is decided entirely by the providers.
 */
package info.velnonor.device.service.activity.configuration;

import dagger.MembersInjector;

import info.velnonor.device.service.PreferenceUtils;
import info.velnonor.device.service.SignageApplicationHandler;
import info.velnonor.device.service.ToastMaker;
import info.velnonor.device.service.api.usecase.DownloadAndInstallAppUseCase;
import info.velnonor.device.service.api.usecase.FetchSignageAppData;
import info.velnonor.device.service.api.usecase.InstallBuiltInAppUseCase;
import info.velnonor.device.service.api.usecase.ValidateServerUrlUseCase;

import javax.inject.Provider;

public final class ConfigurationDialog_MembersInjector implements MembersInjector<ConfigurationDialog> {
  /**
   * Held as given with no null check; it is only asked for a value inside injectMembers.
   */
  private final Provider<FetchSignageAppData> fetchSignageAppDataProvider;

  private final Provider<DownloadAndInstallAppUseCase> downloadAndInstallAppUseCaseProvider;

  private final Provider<InstallBuiltInAppUseCase> installBuiltInAppUseCaseProvider;

  private final Provider<SignageApplicationHandler> signageApplicationHandlerProvider;

  private final Provider<ValidateServerUrlUseCase> validateServerUrlUseCaseProvider;

  private final Provider<PreferenceUtils> preferenceUtilsProvider;

  private final Provider<ToastMaker> toastMakerProvider;

  /**
   * Argument order must match the order create passes them in, since all seven are positional.
   */
  public ConfigurationDialog_MembersInjector(
      Provider<FetchSignageAppData> fetchSignageAppDataProvider,
      Provider<DownloadAndInstallAppUseCase> downloadAndInstallAppUseCaseProvider,
      Provider<InstallBuiltInAppUseCase> installBuiltInAppUseCaseProvider,
      Provider<SignageApplicationHandler> signageApplicationHandlerProvider,
      Provider<ValidateServerUrlUseCase> validateServerUrlUseCaseProvider,
      Provider<PreferenceUtils> preferenceUtilsProvider, Provider<ToastMaker> toastMakerProvider) {
    this.fetchSignageAppDataProvider = fetchSignageAppDataProvider;
    this.downloadAndInstallAppUseCaseProvider = downloadAndInstallAppUseCaseProvider;
    this.installBuiltInAppUseCaseProvider = installBuiltInAppUseCaseProvider;
    this.signageApplicationHandlerProvider = signageApplicationHandlerProvider;
    this.validateServerUrlUseCaseProvider = validateServerUrlUseCaseProvider;
    this.preferenceUtilsProvider = preferenceUtilsProvider;
    this.toastMakerProvider = toastMakerProvider;
  }

  /**
   * Equivalent to the constructor; every call returns a new injector and none is reused.
   */
  public static MembersInjector<ConfigurationDialog> create(
      Provider<FetchSignageAppData> fetchSignageAppDataProvider,
      Provider<DownloadAndInstallAppUseCase> downloadAndInstallAppUseCaseProvider,
      Provider<InstallBuiltInAppUseCase> installBuiltInAppUseCaseProvider,
      Provider<SignageApplicationHandler> signageApplicationHandlerProvider,
      Provider<ValidateServerUrlUseCase> validateServerUrlUseCaseProvider,
      Provider<PreferenceUtils> preferenceUtilsProvider, Provider<ToastMaker> toastMakerProvider) {
    return new ConfigurationDialog_MembersInjector(fetchSignageAppDataProvider, downloadAndInstallAppUseCaseProvider, installBuiltInAppUseCaseProvider, signageApplicationHandlerProvider, validateServerUrlUseCaseProvider, preferenceUtilsProvider, toastMakerProvider);
  }

  @Override
  public void injectMembers(ConfigurationDialog instance) {
    // Each get happens right before its assignment. A provider that throws stops the sequence with
    // earlier fields set and later ones untouched. Calling injectMembers again queries all seven
    // providers anew and overwrites every field.
    injectFetchSignageAppData(instance, fetchSignageAppDataProvider.get());
    injectDownloadAndInstallAppUseCase(instance, downloadAndInstallAppUseCaseProvider.get());
    injectInstallBuiltInAppUseCase(instance, installBuiltInAppUseCaseProvider.get());
    injectSignageApplicationHandler(instance, signageApplicationHandlerProvider.get());
    injectValidateServerUrlUseCase(instance, validateServerUrlUseCaseProvider.get());
    injectPreferenceUtils(instance, preferenceUtilsProvider.get());
    injectToastMaker(instance, toastMakerProvider.get());
  }

  /**
   * Direct field write in the dialog's own package, so the field cannot be private; a null
   * argument is stored as is.
   */
  public static void injectFetchSignageAppData(ConfigurationDialog instance,
      FetchSignageAppData fetchSignageAppData) {
    instance.fetchSignageAppData = fetchSignageAppData;
  }

  public static void injectDownloadAndInstallAppUseCase(ConfigurationDialog instance,
      DownloadAndInstallAppUseCase downloadAndInstallAppUseCase) {
    instance.downloadAndInstallAppUseCase = downloadAndInstallAppUseCase;
  }

  public static void injectInstallBuiltInAppUseCase(ConfigurationDialog instance,
      InstallBuiltInAppUseCase installBuiltInAppUseCase) {
    instance.installBuiltInAppUseCase = installBuiltInAppUseCase;
  }

  public static void injectSignageApplicationHandler(ConfigurationDialog instance,
      SignageApplicationHandler signageApplicationHandler) {
    instance.signageApplicationHandler = signageApplicationHandler;
  }

  public static void injectValidateServerUrlUseCase(ConfigurationDialog instance,
      ValidateServerUrlUseCase validateServerUrlUseCase) {
    instance.validateServerUrlUseCase = validateServerUrlUseCase;
  }

  /**
   * Like the other setters, it replaces any value already in the field rather than merging with
   * it.
   */
  public static void injectPreferenceUtils(ConfigurationDialog instance,
      PreferenceUtils preferenceUtils) {
    instance.preferenceUtils = preferenceUtils;
  }

  public static void injectToastMaker(ConfigurationDialog instance, ToastMaker toastMaker) {
    instance.toastMaker = toastMaker;
  }
}
