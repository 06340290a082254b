/*
 * Dagger factory that builds the Billing for PaymentsModule by taking a Context from its provider
 * and calling provideBilling. get delegates to provideInstance, which delegates to
 * proxyProvideBilling. The static methods let callers build a Billing without creating a factory
 * object.
 */
package net.jalrono.payment;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import org.solovyev.android.checkout.Billing;

public final class PaymentsModule_ProvideBillingFactory implements Factory<Billing> {
    private final PaymentsModule module;
    private final Provider<Context> contextProvider;

    public PaymentsModule_ProvideBillingFactory(PaymentsModule module, Provider<Context> contextProvider) {
        this.module = module;
        this.contextProvider = contextProvider;
    }

    @Override
    public Billing get() {
        return provideInstance(module, contextProvider);
    }

    public static Billing provideInstance(PaymentsModule module, Provider<Context> contextProvider) {
        return proxyProvideBilling(module, contextProvider.get());
    }

    public static PaymentsModule_ProvideBillingFactory create(PaymentsModule module, Provider<Context> contextProvider) {
        return new PaymentsModule_ProvideBillingFactory(module, contextProvider);
    }

    /**
     * If provideBilling returns null, this throws with the given message instead of passing null
     * into the graph.
     */
    public static Billing proxyProvideBilling(PaymentsModule instance, Context context) {
        return Preconditions.checkNotNull(instance.provideBilling(context), "Cannot return null from a non-@Nullable @Provides method");
    }
}
