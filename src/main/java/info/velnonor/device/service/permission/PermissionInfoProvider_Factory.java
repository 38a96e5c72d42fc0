/*
 * Builds PermissionInfoProvider objects from a supplied Context provider; get() resolves the
 * Context and delegates to newInstance, which simply calls the constructor.
 */
package info.velnonor.device.service.permission;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PermissionInfoProvider_Factory implements Factory<PermissionInfoProvider> {
  private final Provider<Context> contextProvider;

  public PermissionInfoProvider_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public PermissionInfoProvider get() {
    // A fresh PermissionInfoProvider is built on every call, because this class keeps no cached
    // instance.
    return newInstance(contextProvider.get());
  }

  public static PermissionInfoProvider_Factory create(Provider<Context> contextProvider) {
    return new PermissionInfoProvider_Factory(contextProvider);
  }

  public static PermissionInfoProvider newInstance(Context context) {
    return new PermissionInfoProvider(context);
  }
}
