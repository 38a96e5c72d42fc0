/*
 * Creates DevicePolicyManagerHolder objects for the dependency graph from two providers, one for a
 * Context and one for PreferenceUtils. get() resolves both providers, the Context first, and
 * passes them to newInstance(), which only calls the constructor. create() just stores the
 * providers without resolving them. The factory caches nothing, so any single-instance behaviour
 * comes from a wrapper such as the component's DoubleCheck.
 */
package info.velnonor.device.service.deviceowner;

import android.content.Context;

import dagger.internal.Factory;

import info.velnonor.device.service.PreferenceUtils;

import javax.inject.Provider;

public final class DevicePolicyManagerHolder_Factory implements Factory<DevicePolicyManagerHolder> {
  private final Provider<Context> contextProvider;

  private final Provider<PreferenceUtils> preferenceUtilsProvider;

  public DevicePolicyManagerHolder_Factory(Provider<Context> contextProvider,
      Provider<PreferenceUtils> preferenceUtilsProvider) {
    this.contextProvider = contextProvider;
    this.preferenceUtilsProvider = preferenceUtilsProvider;
  }

  @Override
  public DevicePolicyManagerHolder get() {
    return newInstance(contextProvider.get(), preferenceUtilsProvider.get());
  }

  public static DevicePolicyManagerHolder_Factory create(Provider<Context> contextProvider,
      Provider<PreferenceUtils> preferenceUtilsProvider) {
    return new DevicePolicyManagerHolder_Factory(contextProvider, preferenceUtilsProvider);
  }

  public static DevicePolicyManagerHolder newInstance(Context context,
      PreferenceUtils preferenceUtils) {
    return new DevicePolicyManagerHolder(context, preferenceUtils);
  }
}
