/*
 * Supplies the ToolBox from AppModule, built from the Context that contextProvider resolves on
 * each get(). The static provideToolBox() can also be called directly with a Context, and it
 * throws if AppModule returns null. No instance is cached here.
 */
package info.velnonor.device.service.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import info.velnonor.wb_tools.ToolBox;

import javax.inject.Provider;

public final class AppModule_ProvideToolBoxFactory implements Factory<ToolBox> {
  private final Provider<Context> contextProvider;

  public AppModule_ProvideToolBoxFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ToolBox get() {
    return provideToolBox(contextProvider.get());
  }

  public static AppModule_ProvideToolBoxFactory create(Provider<Context> contextProvider) {
    return new AppModule_ProvideToolBoxFactory(contextProvider);
  }

  public static ToolBox provideToolBox(Context context) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideToolBox(context));
  }
}
