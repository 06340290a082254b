/*
 * Dagger factory that asks the module for an update repo, passing the Api read from its provider.
 */
package net.jalrono.updates;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import net.jalrono.api.Api;
import net.jalrono.updates.contracts.UpdatesContract;

public final class UpdatesModule_ProvidesUpdatesRepoFactory implements Factory<UpdatesContract.Repo> {
  private final UpdatesModule module;

  private final Provider<Api> apiProvider;

  public UpdatesModule_ProvidesUpdatesRepoFactory(UpdatesModule module, Provider<Api> apiProvider) {  
    this.module = module;
    this.apiProvider = apiProvider;
  }

  @Override
  public UpdatesContract.Repo get() {
    return provideInstance(module, apiProvider);
  }

  public static UpdatesContract.Repo provideInstance(UpdatesModule module, Provider<Api> apiProvider) {
    // The Api is fetched from its provider on each call, and this factory itself keeps no repo
    // instance between calls.
    return proxyProvidesUpdatesRepo(module, apiProvider.get());
  }

  public static UpdatesModule_ProvidesUpdatesRepoFactory create(UpdatesModule module, Provider<Api> apiProvider) {
    return new UpdatesModule_ProvidesUpdatesRepoFactory(module, apiProvider);
  }

  public static UpdatesContract.Repo proxyProvidesUpdatesRepo(UpdatesModule instance, Api api) {
    // Throws a NullPointerException with this message if the module method returns null.
    return Preconditions.checkNotNull(instance.providesUpdatesRepo(api), "Cannot return null from a non-@Nullable @Provides method");
  }

}
