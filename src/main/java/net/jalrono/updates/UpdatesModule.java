/*
 * Dagger module that wires the update check: the repo wraps the Api and is one shared instance per
 * component, while a new presenter is built from that repo and the preferences on each request.
 */
package net.jalrono.updates;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

import net.jalrono.api.Api;
import net.jalrono.settings.contracts.PreferencesContract;
import net.jalrono.updates.contracts.UpdatesContract;
import net.jalrono.updates.presenters.UpdatesPresenter;
import net.jalrono.updates.repos.UpdatesRepo;

@Module
public class UpdatesModule {
    @Provides
    @Singleton
    public UpdatesContract.Repo providesUpdatesRepo(Api api) {
        return new UpdatesRepo(api);
    }

    @Provides
    public UpdatesContract.Presenter providesUpdatesPresenter(UpdatesContract.Repo repo, PreferencesContract preferences) {
        return new UpdatesPresenter(repo, preferences);
    }
}
