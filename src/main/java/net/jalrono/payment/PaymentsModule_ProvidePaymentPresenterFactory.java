/*
 * Dagger factory for PaymentContract.Presenter. On each get it resolves Api and Billing from their
 * providers and passes them to PaymentsModule.providePaymentPresenter. Nothing is cached here, so
 * every call builds a new presenter, although the Billing provider may return the same singleton
 * each time.
 */
package net.jalrono.payment;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import net.jalrono.api.Api;
import net.jalrono.payment.contracts.PaymentContract;

import org.solovyev.android.checkout.Billing;

public final class PaymentsModule_ProvidePaymentPresenterFactory implements Factory<PaymentContract.Presenter> {
    private final PaymentsModule module;
    private final Provider<Api> apiProvider;
    private final Provider<Billing> billingProvider;

    public PaymentsModule_ProvidePaymentPresenterFactory(PaymentsModule module, Provider<Api> apiProvider, Provider<Billing> billingProvider) {
        this.module = module;
        this.apiProvider = apiProvider;
        this.billingProvider = billingProvider;
    }

    /**
     * Stores the module and providers without resolving them, so the dependencies are only created
     * when get runs.
     */
    public static PaymentsModule_ProvidePaymentPresenterFactory create(PaymentsModule module, Provider<Api> apiProvider, Provider<Billing> billingProvider) {
        return new PaymentsModule_ProvidePaymentPresenterFactory(module, apiProvider, billingProvider);
    }

    @Override
    public PaymentContract.Presenter get() {
        return provideInstance(module, apiProvider, billingProvider);
    }

    /**
     * The providers are queried in argument order, Api first and then Billing, on every call.
     */
    public static PaymentContract.Presenter provideInstance(PaymentsModule module, Provider<Api> apiProvider, Provider<Billing> billingProvider) {
        return proxyProvidePaymentPresenter(module, apiProvider.get(), billingProvider.get());
    }

    public static PaymentContract.Presenter proxyProvidePaymentPresenter(PaymentsModule module, Api api, Billing billing) {
        // A null presenter fails at once with this message instead of reaching the injected field.
        return Preconditions.checkNotNull(module.providePaymentPresenter(api, billing), "Cannot return null from a non-@Nullable @Provides method");
    }
}
