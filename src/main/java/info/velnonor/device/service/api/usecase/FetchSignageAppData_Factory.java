/*
 * Creates a FetchSignageAppData from a ToolBox and the API data source. get pulls one value from
 * each provider, ToolBox first, and hands them to newInstance, which calls the constructor, so
 * every get gives a new object. create starts from providers, while newInstance starts from ready
 * values.
 */
package info.velnonor.device.service.api.usecase;

import dagger.internal.Factory;

import info.velnonor.device.service.api.ApiDataSource;
import info.velnonor.wb_tools.ToolBox;

import javax.inject.Provider;

public final class FetchSignageAppData_Factory implements Factory<FetchSignageAppData> {
  private final Provider<ToolBox> toolBoxProvider;

  private final Provider<ApiDataSource> apiDataSourceProvider;

  public FetchSignageAppData_Factory(Provider<ToolBox> toolBoxProvider,
      Provider<ApiDataSource> apiDataSourceProvider) {
    this.toolBoxProvider = toolBoxProvider;
    this.apiDataSourceProvider = apiDataSourceProvider;
  }

  @Override
  public FetchSignageAppData get() {
    return newInstance(toolBoxProvider.get(), apiDataSourceProvider.get());
  }

  public static FetchSignageAppData_Factory create(Provider<ToolBox> toolBoxProvider,
      Provider<ApiDataSource> apiDataSourceProvider) {
    return new FetchSignageAppData_Factory(toolBoxProvider, apiDataSourceProvider);
  }

  public static FetchSignageAppData newInstance(ToolBox toolBox, ApiDataSource apiDataSource) {
    return new FetchSignageAppData(toolBox, apiDataSource);
  }
}
