/*
 * Dagger factory for SubscriptionsContract.Presenter. On each get it resolves Api and Billing from
 * their providers and calls PaymentsModule.provideSubscriptionsPresenter with them. No instance is
 * kept, so each get returns a new presenter, while Billing comes from whatever its provider
 * returns, possibly a shared singleton.
 */
package net.jalrono.payment;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import net.jalrono.api.Api;
import net.jalrono.payment.contracts.SubscriptionsContract;

import org.solovyev.android.checkout.Billing;

public final class PaymentsModule_ProvideSubscriptionsPresenterFactory implements Factory<SubscriptionsContract.Presenter> {
    private final PaymentsModule module;
    private final Provider<Api> apiProvider;
    private final Provider<Billing> billingProvider;

    public PaymentsModule_ProvideSubscriptionsPresenterFactory(PaymentsModule module, Provider<Api> apiProvider, Provider<Billing> billingProvider) {
        this.module = module;
        this.apiProvider = apiProvider;
        this.billingProvider = billingProvider;
    }

    /**
     * Only stores the module and providers. No dependency is resolved until get or provideInstance
     * runs.
     */
    public static PaymentsModule_ProvideSubscriptionsPresenterFactory create(PaymentsModule module, Provider<Api> apiProvider, Provider<Billing> billingProvider) {
        return new PaymentsModule_ProvideSubscriptionsPresenterFactory(module, apiProvider, billingProvider);
    }

    @Override
    public SubscriptionsContract.Presenter get() {
        return provideInstance(module, apiProvider, billingProvider);
    }

    public static SubscriptionsContract.Presenter provideInstance(PaymentsModule module, Provider<Api> apiProvider, Provider<Billing> billingProvider) {
        // Both providers are asked again on every call: Api first, then Billing.
        return proxyProvideSubscriptionsPresenter(module, apiProvider.get(), billingProvider.get());
    }

    public static SubscriptionsContract.Presenter proxyProvideSubscriptionsPresenter(PaymentsModule module, Api api, Billing billing) {
        // Rejects a null presenter with an exception that carries this message.
        return Preconditions.checkNotNull(module.provideSubscriptionsPresenter(api, billing), "Cannot return null from a non-@Nullable @Provides method");
    }
}
