/*
 * Produces the Preferences object defined in AppModule from a Context provider. get() resolves the
 * Context and delegates to the static providePreferences(), which calls AppModule.INSTANCE and
 * throws a NullPointerException if the module returns null. create() builds a new factory on every
 * call because each factory captures its own provider.
 */
package info.velnonor.device.service.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import info.velnonor.preferences.library.Preferences;

import javax.inject.Provider;

public final class AppModule_ProvidePreferencesFactory implements Factory<Preferences> {
  private final Provider<Context> contextProvider;

  public AppModule_ProvidePreferencesFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public Preferences get() {
    return providePreferences(contextProvider.get());
  }

  public static AppModule_ProvidePreferencesFactory create(Provider<Context> contextProvider) {
    return new AppModule_ProvidePreferencesFactory(contextProvider);
  }

  public static Preferences providePreferences(Context context) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.providePreferences(context));
  }
}
