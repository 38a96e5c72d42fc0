/*
 * Creates ToastMaker objects for the dependency graph from a Context provider. get() resolves the
 * provider and passes it to newInstance(), which only calls the constructor.
 */
package info.velnonor.device.service;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ToastMaker_Factory implements Factory<ToastMaker> {
  private final Provider<Context> contextProvider;

  public ToastMaker_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ToastMaker get() {
    return newInstance(contextProvider.get());
  }

  public static ToastMaker_Factory create(Provider<Context> contextProvider) {
    return new ToastMaker_Factory(contextProvider);
  }

  public static ToastMaker newInstance(Context context) {
    return new ToastMaker(context);
  }
}
