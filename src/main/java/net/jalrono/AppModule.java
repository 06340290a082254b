/*
 * Dagger module that supplies the application Context given to its constructor wherever a Context
 * is needed.
 */
package net.jalrono;

import android.content.Context;

import dagger.Provides;

/**
 * Внедрение зависимостей приложения для Dagger.
 */
@dagger.Module
public class AppModule {
    /** Контекст приложения. */
    public final Context context;

    public AppModule(Context context) {
        this.context = context;
    }

    @Provides
    Context provideContext() {
        return context;
    }
}
