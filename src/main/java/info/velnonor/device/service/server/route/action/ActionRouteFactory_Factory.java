/*
 * Produces ActionRouteFactory instances, each given a ServerUseCaseFactory taken from the held
 * provider at the moment get() is called.
 */
package info.velnonor.device.service.server.route.action;

import dagger.internal.Factory;

import info.velnonor.device.service.server.usecase.ServerUseCaseFactory;

import javax.inject.Provider;

public final class ActionRouteFactory_Factory implements Factory<ActionRouteFactory> {
  private final Provider<ServerUseCaseFactory> serverUseCaseFactoryProvider;

  public ActionRouteFactory_Factory(
      Provider<ServerUseCaseFactory> serverUseCaseFactoryProvider) {
    this.serverUseCaseFactoryProvider = serverUseCaseFactoryProvider;
  }

  @Override
  public ActionRouteFactory get() {
    // No caching happens here: two get() calls give two distinct ActionRouteFactory objects, which
    // share a ServerUseCaseFactory only if the provider returns the same one.
    return newInstance(serverUseCaseFactoryProvider.get());
  }

  public static ActionRouteFactory_Factory create(
      Provider<ServerUseCaseFactory> serverUseCaseFactoryProvider) {
    return new ActionRouteFactory_Factory(serverUseCaseFactoryProvider);
  }

  public static ActionRouteFactory newInstance(ServerUseCaseFactory serverUseCaseFactory) {
    return new ActionRouteFactory(serverUseCaseFactory);
  }
}
