/*
 * Wires the application's object graph. The builder takes the Application, and AppComponentImpl
 * turns it into a chain of providers that initialize() builds once. Those providers then fill
 * fields on MainActivity, ConfigurationDialog and DeviceService when their inject methods are
 * called. Providers wrapped in DoubleCheck hand out one instance for the component's whole life,
 * while unwrapped factories and the private helper methods build a new object on every request.
 * The constructor runs initialize() before the component is returned, so every provider is set
 * before any inject call.
 */
package info.velnonor.device.service.di;

import android.app.Application;
import android.content.Context;

import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import info.velnonor.device.service.DeviceServiceApplication;
import info.velnonor.device.service.PreferenceUtils;
import info.velnonor.device.service.PreferenceUtils_Factory;
import info.velnonor.device.service.SignageApplicationHandler;
import info.velnonor.device.service.SignageApplicationHandler_Factory;
import info.velnonor.device.service.ToastMaker;
import info.velnonor.device.service.ToastMaker_Factory;
import info.velnonor.device.service.activity.MainActivity;
import info.velnonor.device.service.activity.MainActivity_MembersInjector;
import info.velnonor.device.service.activity.configuration.ConfigurationDialog;
import info.velnonor.device.service.activity.configuration.ConfigurationDialog_MembersInjector;
import info.velnonor.device.service.api.ApiDataSource;
import info.velnonor.device.service.api.ApiDataSource_Factory;
import info.velnonor.device.service.api.usecase.DownloadAndInstallAppUseCase;
import info.velnonor.device.service.api.usecase.DownloadAndInstallAppUseCase_Factory;
import info.velnonor.device.service.api.usecase.FetchSignageAppData;
import info.velnonor.device.service.api.usecase.FetchSignageAppData_Factory;
import info.velnonor.device.service.api.usecase.InstallBuiltInAppUseCase;
import info.velnonor.device.service.api.usecase.ValidateServerUrlUseCase;
import info.velnonor.device.service.deviceowner.DevicePolicyManagerHolder;
import info.velnonor.device.service.deviceowner.DevicePolicyManagerHolder_Factory;
import info.velnonor.device.service.permission.PermissionInfoProvider;
import info.velnonor.device.service.permission.SettingsPermissionHandler;
import info.velnonor.device.service.server.HttpServer;
import info.velnonor.device.service.server.HttpServer_Factory;
import info.velnonor.device.service.server.route.RouteFactory;
import info.velnonor.device.service.server.route.RouteFactory_Factory;
import info.velnonor.device.service.server.route.action.ActionRouteFactory;
import info.velnonor.device.service.server.route.action.ActionRouteFactory_Factory;
import info.velnonor.device.service.server.route.settings.SettingsRouteFactory;
import info.velnonor.device.service.server.route.settings.SettingsRouteFactory_Factory;
import info.velnonor.device.service.server.route.system.SystemRouteFactory;
import info.velnonor.device.service.server.route.system.SystemRouteFactory_Factory;
import info.velnonor.device.service.server.usecase.ServerUseCaseFactory;
import info.velnonor.device.service.server.usecase.ServerUseCaseFactory_Factory;
import info.velnonor.device.service.service.DeviceService;
import info.velnonor.device.service.service.DeviceService_MembersInjector;
import info.velnonor.device.service.useractivity.TimeoutWatcher;
import info.velnonor.device.service.useractivity.UserInactivityMonitor;
import info.velnonor.preferences.library.Preferences;
import info.velnonor.wb_tools.ToolBox;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

public final class DaggerAppComponent {
  private DaggerAppComponent() {
  }

  /**
   * Each call returns a fresh Builder, and every component built from one has its own set of
   * memoized objects, so two components never share a PreferenceUtils or an HttpServer.
   */
  public static AppComponent.Builder builder() {
    return new Builder();
  }

  /**
   * Keeps every provider as a field, so scoped instances live exactly as long as this component
   * object.
   */
  private static final class AppComponentImpl implements AppComponent {
    private final AppComponentImpl appComponentImpl = this;

    private Provider<Application> applicationProvider;

    /**
     * Memoized Context obtained from AppModule through the Application; almost every other
     * provider depends on it, so it is assigned second in initialize().
     */
    private Provider<Context> provideContextProvider;

    private Provider<OkHttpClient> provideOkHttpClientProvider;

    private Provider<Retrofit> provideRetrofitProvider;

    private Provider<ToolBox> provideToolBoxProvider;

    private Provider<ApiDataSource> apiDataSourceProvider;

    private Provider<Preferences> providePreferencesProvider;

    private Provider<PreferenceUtils> preferenceUtilsProvider;

    private Provider<DevicePolicyManagerHolder> devicePolicyManagerHolderProvider;

    private Provider<SignageApplicationHandler> signageApplicationHandlerProvider;

    private Provider<ToastMaker> toastMakerProvider;

    private Provider<DownloadAndInstallAppUseCase> downloadAndInstallAppUseCaseProvider;

    private Provider<FetchSignageAppData> fetchSignageAppDataProvider;

    private Provider<SystemRouteFactory> systemRouteFactoryProvider;

    private Provider<SettingsRouteFactory> settingsRouteFactoryProvider;

    private Provider<TimeoutWatcher> provideTimeoutWatcherProvider;

    private Provider<UserInactivityMonitor> provideUserInactivityMonitorProvider;

    private Provider<ServerUseCaseFactory> serverUseCaseFactoryProvider;

    private Provider<ActionRouteFactory> actionRouteFactoryProvider;

    private Provider<RouteFactory> routeFactoryProvider;

    private Provider<HttpServer> httpServerProvider;

    /**
     * Providers are assigned here, so every field is set before build() returns the component and
     * before any inject method can run.
     */
    private AppComponentImpl(Application application) {
      initialize(application);
    }

    /**
     * Builds a new ApiDataSource on each call; only the Retrofit inside it is shared, because
     * provideRetrofitProvider is memoized.
     */
    private ApiDataSource apiDataSource() {
      return new ApiDataSource(provideRetrofitProvider.get());
    }

    /**
     * Used only for member injection, and each call yields a new FetchSignageAppData with its own
     * ApiDataSource. For example, two ConfigurationDialog injections produce two of each, all over
     * one Retrofit.
     */
    private FetchSignageAppData fetchSignageAppData() {
      return new FetchSignageAppData(provideToolBoxProvider.get(), apiDataSource());
    }

    /**
     * InstallBuiltInAppUseCase has no provider field, so it is built fresh for each injection from
     * the shared SignageApplicationHandler and DevicePolicyManagerHolder.
     */
    private InstallBuiltInAppUseCase installBuiltInAppUseCase() {
      return new InstallBuiltInAppUseCase(signageApplicationHandlerProvider.get(), devicePolicyManagerHolderProvider.get());
    }

    /**
     * Like fetchSignageAppData(), this creates its own ApiDataSource, so one ConfigurationDialog
     * injection creates two ApiDataSource objects.
     */
    private ValidateServerUrlUseCase validateServerUrlUseCase() {
      return new ValidateServerUrlUseCase(provideToolBoxProvider.get(), apiDataSource());
    }

    /**
     * Builds the ToastMaker directly rather than through toastMakerProvider, giving each injected
     * activity or dialog its own instance.
     */
    private ToastMaker toastMaker() {
      return new ToastMaker(provideContextProvider.get());
    }

    private PermissionInfoProvider permissionInfoProvider() {
      return new PermissionInfoProvider(provideContextProvider.get());
    }

    /**
     * Builds the chain PermissionInfoProvider then SettingsPermissionHandler anew on each call;
     * nothing in it is cached.
     */
    private SettingsPermissionHandler settingsPermissionHandler() {
      return new SettingsPermissionHandler(permissionInfoProvider());
    }

    /**
     * Order matters here. Each create() captures the provider fields passed to it at that moment,
     * so a provider must be assigned before any later line names it. Moving a line above its
     * dependencies would hand a null provider to the factory.
     */
    private void initialize(final Application application) {
      this.applicationProvider = InstanceFactory.create(application);
      // DoubleCheck.provider memoizes with double-checked locking, so the first get() calls
      // AppModule and later calls return the same Context from any thread.
      this.provideContextProvider = DoubleCheck.provider(AppModule_ProvideContextFactory.create(applicationProvider));
      this.provideOkHttpClientProvider = DoubleCheck.provider(AppModule_ProvideOkHttpClientFactory.create());
      // Retrofit is built over the memoized OkHttpClient and is memoized itself, so every Retrofit
      // user shares one client and one Retrofit.
      this.provideRetrofitProvider = DoubleCheck.provider(AppModule_ProvideRetrofitFactory.create(provideOkHttpClientProvider));
      this.provideToolBoxProvider = DoubleCheck.provider(AppModule_ProvideToolBoxFactory.create(provideContextProvider));
      // Left unscoped: every get() builds a new ApiDataSource, though they all wrap the single
      // Retrofit.
      this.apiDataSourceProvider = ApiDataSource_Factory.create(provideRetrofitProvider);
      this.providePreferencesProvider = DoubleCheck.provider(AppModule_ProvidePreferencesFactory.create(provideContextProvider));
      // PreferenceUtils is memoized over the memoized Preferences, giving one instance that the
      // activity, the dialog, the service and the use cases share.
      this.preferenceUtilsProvider = DoubleCheck.provider(PreferenceUtils_Factory.create(providePreferencesProvider));
      this.devicePolicyManagerHolderProvider = DoubleCheck.provider(DevicePolicyManagerHolder_Factory.create(provideContextProvider, preferenceUtilsProvider));
      this.signageApplicationHandlerProvider = DoubleCheck.provider(SignageApplicationHandler_Factory.create(provideContextProvider, preferenceUtilsProvider, provideToolBoxProvider, devicePolicyManagerHolderProvider));
      // Unscoped, so each consumer that calls get() receives a new ToastMaker.
      this.toastMakerProvider = ToastMaker_Factory.create(provideContextProvider);
      this.downloadAndInstallAppUseCaseProvider = DoubleCheck.provider(DownloadAndInstallAppUseCase_Factory.create(provideContextProvider, apiDataSourceProvider, signageApplicationHandlerProvider, devicePolicyManagerHolderProvider, preferenceUtilsProvider, toastMakerProvider));
      this.fetchSignageAppDataProvider = FetchSignageAppData_Factory.create(provideToolBoxProvider, apiDataSourceProvider);
      // The route factories in this block are unscoped; only their scoped dependencies, such as
      // DevicePolicyManagerHolder and DownloadAndInstallAppUseCase, are shared.
      this.systemRouteFactoryProvider = SystemRouteFactory_Factory.create(devicePolicyManagerHolderProvider, provideContextProvider, preferenceUtilsProvider, signageApplicationHandlerProvider, fetchSignageAppDataProvider, downloadAndInstallAppUseCaseProvider);
      this.settingsRouteFactoryProvider = SettingsRouteFactory_Factory.create(devicePolicyManagerHolderProvider);
      this.provideTimeoutWatcherProvider = DoubleCheck.provider(AppModule_ProvideTimeoutWatcherFactory.create());
      this.provideUserInactivityMonitorProvider = DoubleCheck.provider(AppModule_ProvideUserInactivityMonitorFactory.create(provideContextProvider, provideTimeoutWatcherProvider));
      // Memoized, so every get() on serverUseCaseFactoryProvider, including those reached through
      // actionRouteFactoryProvider, yields the same ServerUseCaseFactory.
      this.serverUseCaseFactoryProvider = DoubleCheck.provider(ServerUseCaseFactory_Factory.create(provideContextProvider, devicePolicyManagerHolderProvider, provideUserInactivityMonitorProvider, signageApplicationHandlerProvider));
      this.actionRouteFactoryProvider = ActionRouteFactory_Factory.create(serverUseCaseFactoryProvider);
      this.routeFactoryProvider = RouteFactory_Factory.create(systemRouteFactoryProvider, settingsRouteFactoryProvider, actionRouteFactoryProvider);
      // Assigned last because HttpServer needs routeFactoryProvider; it is memoized, so every
      // DeviceService injection receives the same HttpServer.
      this.httpServerProvider = DoubleCheck.provider(HttpServer_Factory.create(routeFactoryProvider));
    }

    /**
     * Injects nothing; the method body is empty, so calling it has no effect.
     */
    @Override
    public void inject(DeviceServiceApplication deviceServiceApplication) {
    }

    @Override
    public void inject(MainActivity mainActivity) {
      injectMainActivity(mainActivity);
    }

    @Override
    public void inject(ConfigurationDialog configurationDialog) {
      injectConfigurationDialog(configurationDialog);
    }

    @Override
    public void inject(DeviceService deviceService) {
      injectDeviceService(deviceService);
    }

    /**
     * Scoped objects come from providers and are shared, while SettingsPermissionHandler and
     * ToastMaker come from helpers and are new on every call. Injecting two activities therefore
     * gives them the same PreferenceUtils but distinct ToastMakers.
     */
    private MainActivity injectMainActivity(MainActivity instance) {
      MainActivity_MembersInjector.injectPreferenceUtils(instance, preferenceUtilsProvider.get());
      MainActivity_MembersInjector.injectDevicePolicyManagerHolder(instance, devicePolicyManagerHolderProvider.get());
      MainActivity_MembersInjector.injectSignageApplicationHandler(instance, signageApplicationHandlerProvider.get());
      MainActivity_MembersInjector.injectSettingsPermissionHandler(instance, settingsPermissionHandler());
      MainActivity_MembersInjector.injectToastMaker(instance, toastMaker());
      return instance;
    }

    /**
     * Mixes both kinds. DownloadAndInstallAppUseCase, SignageApplicationHandler and
     * PreferenceUtils are shared, while the fetch, install and validate use cases and the
     * ToastMaker are created for each injection.
     */
    private ConfigurationDialog injectConfigurationDialog(ConfigurationDialog instance) {
      ConfigurationDialog_MembersInjector.injectFetchSignageAppData(instance, fetchSignageAppData());
      ConfigurationDialog_MembersInjector.injectDownloadAndInstallAppUseCase(instance, downloadAndInstallAppUseCaseProvider.get());
      ConfigurationDialog_MembersInjector.injectInstallBuiltInAppUseCase(instance, installBuiltInAppUseCase());
      ConfigurationDialog_MembersInjector.injectSignageApplicationHandler(instance, signageApplicationHandlerProvider.get());
      ConfigurationDialog_MembersInjector.injectValidateServerUrlUseCase(instance, validateServerUrlUseCase());
      ConfigurationDialog_MembersInjector.injectPreferenceUtils(instance, preferenceUtilsProvider.get());
      ConfigurationDialog_MembersInjector.injectToastMaker(instance, toastMaker());
      return instance;
    }

    /**
     * Every field set here comes from a memoized provider, so repeated service injections see
     * identical instances, including the single HttpServer.
     */
    private DeviceService injectDeviceService(DeviceService instance) {
      DeviceService_MembersInjector.injectHttpServer(instance, httpServerProvider.get());
      DeviceService_MembersInjector.injectDevicePolicyManagerHolder(instance, devicePolicyManagerHolderProvider.get());
      DeviceService_MembersInjector.injectSignageApplicationHandler(instance, signageApplicationHandlerProvider.get());
      DeviceService_MembersInjector.injectPreferenceUtils(instance, preferenceUtilsProvider.get());
      return instance;
    }
  }

  /**
   * Collects the one required input; calling application() again replaces the earlier value.
   */
  private static final class Builder implements AppComponent.Builder {
    private Application application;

    private Builder() {
    }

    @Override
    public Builder application(Application application) {
      // Rejects null at once with a NullPointerException rather than failing later inside
      // initialize().
      this.application = Preconditions.checkNotNull(application);
      return this;
    }

    @Override
    public AppComponent build() {
      // Throws IllegalStateException if application() was never called; each build() creates a
      // separate component.
      Preconditions.checkBuilderRequirement(application, Application.class);
      return new AppComponentImpl(application);
    }
  }
}
