/*
 * Builds a ForwardingsContract.Presenter by taking an Api from its provider and passing it to
 * SettingsModule.provideForwardingsPresenter. get, provideInstance and the proxy method form one
 * chain. Each get returns whatever the module gives back, and nothing is cached here.
 */
package net.jalrono.settings;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import net.jalrono.api.Api;
import net.jalrono.settings.contracts.ForwardingsContract;

public final class SettingsModule_ProvideForwardingsPresenterFactory
    implements Factory<ForwardingsContract.Presenter> {
  private final SettingsModule module;
  private final Provider<Api> apiProvider;

  public SettingsModule_ProvideForwardingsPresenterFactory(SettingsModule module, Provider<Api> apiProvider) {
    this.module = module;
    this.apiProvider = apiProvider;
  }

  public static SettingsModule_ProvideForwardingsPresenterFactory create(SettingsModule module, Provider<Api> apiProvider) {
    return new SettingsModule_ProvideForwardingsPresenterFactory(module, apiProvider);
  }

  @Override
  public ForwardingsContract.Presenter get() {
    return provideInstance(module, apiProvider);
  }

  public static ForwardingsContract.Presenter provideInstance(
      SettingsModule module, Provider<Api> apiProvider) {
    return proxyProvideForwardingsPresenter(module, apiProvider.get());
  }

  public static ForwardingsContract.Presenter proxyProvideForwardingsPresenter(
      SettingsModule instance, Api api) {
    // A null from the module method is rejected with an exception carrying this message instead of
    // being returned to the injection site.
    return Preconditions.checkNotNull(
        instance.provideForwardingsPresenter(api),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
