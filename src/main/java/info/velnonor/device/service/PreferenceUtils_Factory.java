/*
 * Creates PreferenceUtils objects for the dependency graph from a Preferences provider. get()
 * resolves the provider and passes it to newInstance(), which only calls the constructor.
 */
package info.velnonor.device.service;

import dagger.internal.Factory;

import info.velnonor.preferences.library.Preferences;

import javax.inject.Provider;

public final class PreferenceUtils_Factory implements Factory<PreferenceUtils> {
  private final Provider<Preferences> preferencesProvider;

  public PreferenceUtils_Factory(Provider<Preferences> preferencesProvider) {
    this.preferencesProvider = preferencesProvider;
  }

  @Override
  public PreferenceUtils get() {
    return newInstance(preferencesProvider.get());
  }

  public static PreferenceUtils_Factory create(Provider<Preferences> preferencesProvider) {
    return new PreferenceUtils_Factory(preferencesProvider);
  }

  public static PreferenceUtils newInstance(Preferences preferences) {
    return new PreferenceUtils(preferences);
  }
}
