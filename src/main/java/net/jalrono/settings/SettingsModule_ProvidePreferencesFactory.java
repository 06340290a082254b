/*
 * Builds a PreferencesContract by resolving a Context from its provider and handing it to
 * SettingsModule.providePreferences. Nothing is cached here, so each get call runs the module
 * method again.
 */
package net.jalrono.settings;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import net.jalrono.settings.contracts.PreferencesContract;

public final class SettingsModule_ProvidePreferencesFactory
    implements Factory<PreferencesContract> {
  private final SettingsModule module;
  private final Provider<Context> contextProvider;

  public SettingsModule_ProvidePreferencesFactory(
      SettingsModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public PreferencesContract get() {
    return provideInstance(module, contextProvider);
  }

  public static PreferencesContract provideInstance(
      SettingsModule module, Provider<Context> contextProvider) {
    // The context is fetched only when an instance is requested, not when the factory is created.
    return proxyProvidePreferences(module, contextProvider.get());
  }

  public static SettingsModule_ProvidePreferencesFactory create(
      SettingsModule module, Provider<Context> contextProvider) {
    return new SettingsModule_ProvidePreferencesFactory(module, contextProvider);
  }

  public static PreferencesContract proxyProvidePreferences(
      SettingsModule instance, Context context) {
    // A null result from the module method raises an exception with this message.
    return Preconditions.checkNotNull(
        instance.providePreferences(context),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
