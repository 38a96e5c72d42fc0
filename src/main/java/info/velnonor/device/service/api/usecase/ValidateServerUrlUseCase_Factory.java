/*
 * Creates a ValidateServerUrlUseCase from the same two inputs as FetchSignageAppData: a ToolBox
 * and the API data source. get resolves the ToolBox provider, then the data source provider, and
 * hands both to newInstance, which calls the constructor. No instance is cached, so two get calls
 * give two use cases.
 */
package info.velnonor.device.service.api.usecase;

import dagger.internal.Factory;

import info.velnonor.device.service.api.ApiDataSource;
import info.velnonor.wb_tools.ToolBox;

import javax.inject.Provider;

public final class ValidateServerUrlUseCase_Factory implements Factory<ValidateServerUrlUseCase> {
  private final Provider<ToolBox> toolBoxProvider;

  private final Provider<ApiDataSource> apiDataSourceProvider;

  public ValidateServerUrlUseCase_Factory(Provider<ToolBox> toolBoxProvider,
      Provider<ApiDataSource> apiDataSourceProvider) {
    this.toolBoxProvider = toolBoxProvider;
    this.apiDataSourceProvider = apiDataSourceProvider;
  }

  @Override
  public ValidateServerUrlUseCase get() {
    return newInstance(toolBoxProvider.get(), apiDataSourceProvider.get());
  }

  public static ValidateServerUrlUseCase_Factory create(Provider<ToolBox> toolBoxProvider,
      Provider<ApiDataSource> apiDataSourceProvider) {
    return new ValidateServerUrlUseCase_Factory(toolBoxProvider, apiDataSourceProvider);
  }

  public static ValidateServerUrlUseCase newInstance(ToolBox toolBox, ApiDataSource apiDataSource) {
    return new ValidateServerUrlUseCase(toolBox, apiDataSource);
  }
}
