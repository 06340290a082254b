/*
 * Dagger factory that builds an update presenter by calling the module's provider method with a
 * repo and preferences taken from their providers.
 */
package net.jalrono.updates;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import net.jalrono.settings.contracts.PreferencesContract;
import net.jalrono.updates.contracts.UpdatesContract;

public final class UpdatesModule_ProvidesUpdatesPresenterFactory implements Factory<UpdatesContract.Presenter> {
  private final UpdatesModule module;

  private final Provider<UpdatesContract.Repo> repoProvider;

  private final Provider<PreferencesContract> preferencesProvider;

  public UpdatesModule_ProvidesUpdatesPresenterFactory(UpdatesModule module, Provider<UpdatesContract.Repo> repoProvider, Provider<PreferencesContract> preferencesProvider) {
    this.module = module;
    this.repoProvider = repoProvider;
    this.preferencesProvider = preferencesProvider;
  }

  /**
   * Static entry that builds the factory; it only stores the three arguments and creates nothing
   * until get().
   */
  public static UpdatesModule_ProvidesUpdatesPresenterFactory create(UpdatesModule module, Provider<UpdatesContract.Repo> repoProvider, Provider<PreferencesContract> preferencesProvider) {
    return new UpdatesModule_ProvidesUpdatesPresenterFactory(module, repoProvider, preferencesProvider);
  }

  @Override
  public UpdatesContract.Presenter get() {
    return provideInstance(module, repoProvider, preferencesProvider);
  }

  public static UpdatesContract.Presenter provideInstance(UpdatesModule module, Provider<UpdatesContract.Repo> repoProvider, Provider<PreferencesContract> preferencesProvider) {
    // Both providers are read on every call, so each get() yields a new presenter; whether the
    // repo behind it is shared is up to the repo provider.
    return proxyProvidesUpdatesPresenter(module, repoProvider.get(), preferencesProvider.get());
  }

  public static UpdatesContract.Presenter proxyProvidesUpdatesPresenter(UpdatesModule instance, UpdatesContract.Repo repo, PreferencesContract preferences) {
    // A null from the module method is turned into a NullPointerException carrying this message
    // instead of being injected.
    return Preconditions.checkNotNull(instance.providesUpdatesPresenter(repo, preferences), "Cannot return null from a non-@Nullable @Provides method");
  }

}
