/*
 * Builds an ApiDataSource from Retrofit. get asks the provider for Retrofit and passes it to
 * newInstance, which calls the constructor, so every get yields a new ApiDataSource.
 */
package info.velnonor.device.service.api;

import dagger.internal.Factory;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class ApiDataSource_Factory implements Factory<ApiDataSource> {
  private final Provider<Retrofit> retrofitProvider;

  public ApiDataSource_Factory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public ApiDataSource get() {
    return newInstance(retrofitProvider.get());
  }

  public static ApiDataSource_Factory create(Provider<Retrofit> retrofitProvider) {
    return new ApiDataSource_Factory(retrofitProvider);
  }

  public static ApiDataSource newInstance(Retrofit retrofit) {
    return new ApiDataSource(retrofit);
  }
}
