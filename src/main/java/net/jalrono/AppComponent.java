/*
 * Dagger component covering the app, API, payments, settings and updates modules under singleton
 * scope. Each injects overload fills the injectable members of one activity or fragment type;
 * DaggerAppComponent implements it and App builds it once in onCreate.
 */
package net.jalrono;

import dagger.Component;

import javax.inject.Singleton;

import net.jalrono.api.ApiModule;
import net.jalrono.main.activities.MainActivity;
import net.jalrono.payment.PaymentsModule;
import net.jalrono.payment.activities.PaymentActivity;
import net.jalrono.payment.fragments.SubscriptionsFragment;
import net.jalrono.settings.SettingsModule;
import net.jalrono.settings.activities.ForwardingActivity;
import net.jalrono.settings.fragments.SettingsFragment;
import net.jalrono.updates.UpdatesModule;

/**
 * Компонент DI Dagger.
 * Предоставлет интерфейс для инъекций.
 */
@Singleton
@Component(modules = {
        AppModule.class,
        ApiModule.class,
        PaymentsModule.class,
        SettingsModule.class,
        UpdatesModule.class,
})
public interface AppComponent {

    // Dagger chooses what to fill from the parameter type, so a new screen needs its own overload
    // here.
    void injects(MainActivity mainActivity);

    void injects(PaymentActivity paymentActivity);

    void injects(SubscriptionsFragment subscriptionFragment);

    void injects(ForwardingActivity forwardingsActivity);

    void injects(SettingsFragment settingsFragment);
}
