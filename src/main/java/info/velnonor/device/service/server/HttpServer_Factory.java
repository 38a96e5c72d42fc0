/*
 * Creates HttpServer instances around a RouteFactory obtained from the held provider; nothing is
 * built until get() runs.
 */
package info.velnonor.device.service.server;

import dagger.internal.Factory;

import info.velnonor.device.service.server.route.RouteFactory;

import javax.inject.Provider;

public final class HttpServer_Factory implements Factory<HttpServer> {
  private final Provider<RouteFactory> routeFactoryProvider;

  public HttpServer_Factory(Provider<RouteFactory> routeFactoryProvider) {
    this.routeFactoryProvider = routeFactoryProvider;
  }

  @Override
  public HttpServer get() {
    return newInstance(routeFactoryProvider.get());
  }

  public static HttpServer_Factory create(Provider<RouteFactory> routeFactoryProvider) {
    return new HttpServer_Factory(routeFactoryProvider);
  }

  /**
   * Skips the provider, so callers holding a RouteFactory can build a server from it directly.
   */
  public static HttpServer newInstance(RouteFactory routeFactory) {
    return new HttpServer(routeFactory);
  }
}
