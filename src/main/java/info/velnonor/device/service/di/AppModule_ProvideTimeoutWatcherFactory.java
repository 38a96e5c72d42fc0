/*
 * Provides AppModule's TimeoutWatcher, which needs no inputs. create() returns one stateless
 * factory from a lazily loaded holder class, while get() asks AppModule for a new result on every
 * call and throws if it is null. Sharing a single watcher is left to the caller's scoping.
 */
package info.velnonor.device.service.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import info.velnonor.device.service.useractivity.TimeoutWatcher;

public final class AppModule_ProvideTimeoutWatcherFactory implements Factory<TimeoutWatcher> {
  @Override
  public TimeoutWatcher get() {
    return provideTimeoutWatcher();
  }

  public static AppModule_ProvideTimeoutWatcherFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static TimeoutWatcher provideTimeoutWatcher() {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideTimeoutWatcher());
  }

  private static final class InstanceHolder {
    private static final AppModule_ProvideTimeoutWatcherFactory INSTANCE = new AppModule_ProvideTimeoutWatcherFactory();
  }
}
