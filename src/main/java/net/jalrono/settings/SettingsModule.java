/*
 * Dagger module for the settings dependencies: one PreferencesContract backed by Preferences2 per
 * component, and a new ForwardingsPresenter built around the Api for each injection.
 */
package net.jalrono.settings;

import android.content.Context;

import dagger.Provides;

import javax.inject.Singleton;

import net.jalrono.api.Api;
import net.jalrono.settings.contracts.ForwardingsContract;
import net.jalrono.settings.contracts.PreferencesContract;
import net.jalrono.settings.presenters.ForwardingsPresenter;

@dagger.Module
public class SettingsModule {

    @Provides
    @Singleton
    PreferencesContract providePreferences(Context context) {
        return new Preferences2(context);
    }

    @Provides
    ForwardingsContract.Presenter provideForwardingsPresenter(Api api) {
        return new ForwardingsPresenter(api);
    }
}
