/*
 * Produces ServerUseCaseFactory objects that combine an Android Context, the device policy manager
 * holder, the user inactivity monitor and the signage application handler. The four providers are
 * stored at construction and only queried inside get(), which then calls newInstance with the
 * resolved values in constructor order. ActionRouteFactory_Factory takes a ServerUseCaseFactory
 * provider, so this type sits one level below the action routes.
 */
package info.velnonor.device.service.server.usecase;

import android.content.Context;

import dagger.internal.Factory;

import info.velnonor.device.service.SignageApplicationHandler;
import info.velnonor.device.service.deviceowner.DevicePolicyManagerHolder;
import info.velnonor.device.service.useractivity.UserInactivityMonitor;

import javax.inject.Provider;

public final class ServerUseCaseFactory_Factory implements Factory<ServerUseCaseFactory> {
  private final Provider<Context> contextProvider;

  private final Provider<DevicePolicyManagerHolder> devicePolicyManagerHolderProvider;

  private final Provider<UserInactivityMonitor> userInactivityMonitorProvider;

  private final Provider<SignageApplicationHandler> signageApplicationHandlerProvider;

  /**
   * Storing providers rather than values defers creating the dependencies until get() runs, so
   * constructing this factory does no work beyond four field writes.
   */
  public ServerUseCaseFactory_Factory(Provider<Context> contextProvider,
      Provider<DevicePolicyManagerHolder> devicePolicyManagerHolderProvider,
      Provider<UserInactivityMonitor> userInactivityMonitorProvider,
      Provider<SignageApplicationHandler> signageApplicationHandlerProvider) {
    this.contextProvider = contextProvider;
    this.devicePolicyManagerHolderProvider = devicePolicyManagerHolderProvider;
    this.userInactivityMonitorProvider = userInactivityMonitorProvider;
    this.signageApplicationHandlerProvider = signageApplicationHandlerProvider;
  }

  @Override
  public ServerUseCaseFactory get() {
    // Each call resolves all four providers again, left to right, and builds a new
    // ServerUseCaseFactory; nothing is kept between calls.
    return newInstance(contextProvider.get(), devicePolicyManagerHolderProvider.get(), userInactivityMonitorProvider.get(), signageApplicationHandlerProvider.get());
  }

  public static ServerUseCaseFactory_Factory create(Provider<Context> contextProvider,
      Provider<DevicePolicyManagerHolder> devicePolicyManagerHolderProvider,
      Provider<UserInactivityMonitor> userInactivityMonitorProvider,
      Provider<SignageApplicationHandler> signageApplicationHandlerProvider) {
    return new ServerUseCaseFactory_Factory(contextProvider, devicePolicyManagerHolderProvider, userInactivityMonitorProvider, signageApplicationHandlerProvider);
  }

  /**
   * Lets a caller that already holds the dependencies skip the providers; the arguments must
   * follow the constructor order.
   */
  public static ServerUseCaseFactory newInstance(Context context,
      DevicePolicyManagerHolder devicePolicyManagerHolder,
      UserInactivityMonitor userInactivityMonitor,
      SignageApplicationHandler signageApplicationHandler) {
    return new ServerUseCaseFactory(context, devicePolicyManagerHolder, userInactivityMonitor, signageApplicationHandler);
  }
}
