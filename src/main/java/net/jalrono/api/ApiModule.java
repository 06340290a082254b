/*
 * Supplies the Api instance held by App for injection, scoped as a singleton.
 */
package net.jalrono.api;

import dagger.Provides;

import javax.inject.Singleton;

import net.jalrono.App;

@dagger.Module
public class ApiModule {

    @Provides @Singleton
    Api provideApi() {
        return App.getApi();
    }

}
