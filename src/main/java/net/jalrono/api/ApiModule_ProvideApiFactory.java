/*
 * Factory that yields Api by calling ApiModule.provideApi. get, provideInstance and
 * proxyProvideApi form one chain, so every path ends in that call, with checkNotNull rejecting a
 * null result.
 */
package net.jalrono.api;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ApiModule_ProvideApiFactory implements Factory<Api> {
  private final ApiModule module;

  public ApiModule_ProvideApiFactory(ApiModule module) {
    this.module = module;
  }

  @Override
  public Api get() {
    return provideInstance(module);
  }

  public static Api provideInstance(ApiModule module) {
    return proxyProvideApi(module);
  }

  public static ApiModule_ProvideApiFactory create(ApiModule module) {
    return new ApiModule_ProvideApiFactory(module);
  }

  public static Api proxyProvideApi(ApiModule instance) {
    return Preconditions.checkNotNull(
        instance.provideApi(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
