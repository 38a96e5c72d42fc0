/*
 * Builds the UserInactivityMonitor declared in AppModule from a Context and a TimeoutWatcher.
 * get() resolves the Context provider, then the TimeoutWatcher provider, and passes both to
 * provideUserInactivityMonitor(). That method calls AppModule.INSTANCE and throws if the module
 * returns null. The factory stores only the two providers and caches nothing, so whether repeated
 * calls share a watcher or a monitor depends on how those providers are wrapped;
 * DaggerAppComponent memoizes both.
 */
package info.velnonor.device.service.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import info.velnonor.device.service.useractivity.TimeoutWatcher;
import info.velnonor.device.service.useractivity.UserInactivityMonitor;

import javax.inject.Provider;

public final class AppModule_ProvideUserInactivityMonitorFactory implements Factory<UserInactivityMonitor> {
  private final Provider<Context> contextProvider;

  private final Provider<TimeoutWatcher> timeoutWatcherProvider;

  public AppModule_ProvideUserInactivityMonitorFactory(Provider<Context> contextProvider,
      Provider<TimeoutWatcher> timeoutWatcherProvider) {
    this.contextProvider = contextProvider;
    this.timeoutWatcherProvider = timeoutWatcherProvider;
  }

  @Override
  public UserInactivityMonitor get() {
    return provideUserInactivityMonitor(contextProvider.get(), timeoutWatcherProvider.get());
  }

  public static AppModule_ProvideUserInactivityMonitorFactory create(
      Provider<Context> contextProvider, Provider<TimeoutWatcher> timeoutWatcherProvider) {
    return new AppModule_ProvideUserInactivityMonitorFactory(contextProvider, timeoutWatcherProvider);
  }

  public static UserInactivityMonitor provideUserInactivityMonitor(Context context,
      TimeoutWatcher timeoutWatcher) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideUserInactivityMonitor(context, timeoutWatcher));
  }
}
