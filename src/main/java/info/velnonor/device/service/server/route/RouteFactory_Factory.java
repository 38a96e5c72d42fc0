/*
 * Assembles a RouteFactory from three route factories, one each for system, settings and action
 * routes, each read from its own provider. get() resolves all three and hands them to newInstance,
 * which passes them to the RouteFactory constructor in that same order.
 */
package info.velnonor.device.service.server.route;

import dagger.internal.Factory;

import info.velnonor.device.service.server.route.action.ActionRouteFactory;
import info.velnonor.device.service.server.route.settings.SettingsRouteFactory;
import info.velnonor.device.service.server.route.system.SystemRouteFactory;

import javax.inject.Provider;

public final class RouteFactory_Factory implements Factory<RouteFactory> {
  private final Provider<SystemRouteFactory> systemRouteFactoryProvider;

  private final Provider<SettingsRouteFactory> settingsRouteFactoryProvider;

  private final Provider<ActionRouteFactory> actionRouteFactoryProvider;

  public RouteFactory_Factory(Provider<SystemRouteFactory> systemRouteFactoryProvider,
      Provider<SettingsRouteFactory> settingsRouteFactoryProvider,
      Provider<ActionRouteFactory> actionRouteFactoryProvider) {
    this.systemRouteFactoryProvider = systemRouteFactoryProvider;
    this.settingsRouteFactoryProvider = settingsRouteFactoryProvider;
    this.actionRouteFactoryProvider = actionRouteFactoryProvider;
  }

  @Override
  public RouteFactory get() {
    // Java evaluates arguments left to right, so the system factory is resolved first, then
    // settings, then action; a provider that throws stops the build before the later ones are
    // touched.
    return newInstance(systemRouteFactoryProvider.get(), settingsRouteFactoryProvider.get(), actionRouteFactoryProvider.get());
  }

  public static RouteFactory_Factory create(
      Provider<SystemRouteFactory> systemRouteFactoryProvider,
      Provider<SettingsRouteFactory> settingsRouteFactoryProvider,
      Provider<ActionRouteFactory> actionRouteFactoryProvider) {
    return new RouteFactory_Factory(systemRouteFactoryProvider, settingsRouteFactoryProvider, actionRouteFactoryProvider);
  }

  public static RouteFactory newInstance(SystemRouteFactory systemRouteFactory,
      SettingsRouteFactory settingsRouteFactory, ActionRouteFactory actionRouteFactory) {
    // Argument order must match the RouteFactory constructor: system, then settings, then action.
    return new RouteFactory(systemRouteFactory, settingsRouteFactory, actionRouteFactory);
  }
}
