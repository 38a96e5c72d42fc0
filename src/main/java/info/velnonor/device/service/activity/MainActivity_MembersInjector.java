/*
 * Fills the dependency fields of a MainActivity through Dagger's MembersInjector contract. The
 * constructor only stores the five providers. Each injectMembers call asks every provider for a
 * value and hands it to a matching static setter, which writes straight into the activity's field.
 * The static setters also work on their own, so a caller can place one collaborator without
 * building providers. Nothing is cached here, so whether two injections share an object depends
 * only on what each provider returns.
 */
package info.velnonor.device.service.activity;

import dagger.MembersInjector;

import info.velnonor.device.service.PreferenceUtils;
import info.velnonor.device.service.SignageApplicationHandler;
import info.velnonor.device.service.ToastMaker;
import info.velnonor.device.service.deviceowner.DevicePolicyManagerHolder;
import info.velnonor.device.service.permission.SettingsPermissionHandler;

import javax.inject.Provider;

public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  /**
   * Stored without a null check; a null provider only shows up later, as a NullPointerException
   * when injectMembers calls get on it.
   */
  private final Provider<PreferenceUtils> preferenceUtilsProvider;

  private final Provider<DevicePolicyManagerHolder> devicePolicyManagerHolderProvider;

  private final Provider<SignageApplicationHandler> signageApplicationHandlerProvider;

  private final Provider<SettingsPermissionHandler> settingsPermissionHandlerProvider;

  private final Provider<ToastMaker> toastMakerProvider;

  /**
   * Only stores references and queries no provider, so building the injector creates none of the
   * activity's collaborators.
   */
  public MainActivity_MembersInjector(Provider<PreferenceUtils> preferenceUtilsProvider,
      Provider<DevicePolicyManagerHolder> devicePolicyManagerHolderProvider,
      Provider<SignageApplicationHandler> signageApplicationHandlerProvider,
      Provider<SettingsPermissionHandler> settingsPermissionHandlerProvider,
      Provider<ToastMaker> toastMakerProvider) {
    this.preferenceUtilsProvider = preferenceUtilsProvider;
    this.devicePolicyManagerHolderProvider = devicePolicyManagerHolderProvider;
    this.signageApplicationHandlerProvider = signageApplicationHandlerProvider;
    this.settingsPermissionHandlerProvider = settingsPermissionHandlerProvider;
    this.toastMakerProvider = toastMakerProvider;
  }

  /**
   * Builds a new injector on every call; two calls with the same providers give two separate
   * injectors that behave alike.
   */
  public static MembersInjector<MainActivity> create(
      Provider<PreferenceUtils> preferenceUtilsProvider,
      Provider<DevicePolicyManagerHolder> devicePolicyManagerHolderProvider,
      Provider<SignageApplicationHandler> signageApplicationHandlerProvider,
      Provider<SettingsPermissionHandler> settingsPermissionHandlerProvider,
      Provider<ToastMaker> toastMakerProvider) {
    return new MainActivity_MembersInjector(preferenceUtilsProvider, devicePolicyManagerHolderProvider, signageApplicationHandlerProvider, settingsPermissionHandlerProvider, toastMakerProvider);
  }

  @Override
  public void injectMembers(MainActivity instance) {
    // Providers are queried one at a time, each just before its field is set, in declaration
    // order. If one throws, the fields set before it stay set and the rest keep their earlier
    // values, so the activity can be left partly injected.
    injectPreferenceUtils(instance, preferenceUtilsProvider.get());
    injectDevicePolicyManagerHolder(instance, devicePolicyManagerHolderProvider.get());
    injectSignageApplicationHandler(instance, signageApplicationHandlerProvider.get());
    injectSettingsPermissionHandler(instance, settingsPermissionHandlerProvider.get());
    injectToastMaker(instance, toastMakerProvider.get());
  }

  /**
   * Assigns the field directly with no check, which requires MainActivity's field to be visible
   * from this package; passing null simply stores null.
   */
  public static void injectPreferenceUtils(MainActivity instance, PreferenceUtils preferenceUtils) {
    instance.preferenceUtils = preferenceUtils;
  }

  public static void injectDevicePolicyManagerHolder(MainActivity instance,
      DevicePolicyManagerHolder devicePolicyManagerHolder) {
    instance.devicePolicyManagerHolder = devicePolicyManagerHolder;
  }

  public static void injectSignageApplicationHandler(MainActivity instance,
      SignageApplicationHandler signageApplicationHandler) {
    instance.signageApplicationHandler = signageApplicationHandler;
  }

  public static void injectSettingsPermissionHandler(MainActivity instance,
      SettingsPermissionHandler settingsPermissionHandler) {
    instance.settingsPermissionHandler = settingsPermissionHandler;
  }

  public static void injectToastMaker(MainActivity instance, ToastMaker toastMaker) {
    instance.toastMaker = toastMaker;
  }
}
