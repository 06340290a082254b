/*
 * Implements AppComponent by chaining module factories into providers. initialize builds them
 * once; the Api, updates repo, preferences and Billing providers are wrapped in DoubleCheck, so
 * each yields one shared instance per component. Presenters are instead built anew on every
 * injection from those shared pieces, and each injects call hands them to the matching members
 * injector. The Builder fills in default modules and insists only on an AppModule.
 */
package net.jalrono;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import net.jalrono.api.Api;
import net.jalrono.api.ApiModule;
import net.jalrono.api.ApiModule_ProvideApiFactory;
import net.jalrono.main.activities.MainActivity;
import net.jalrono.main.activities.MainActivity_MembersInjector;
import net.jalrono.payment.PaymentsModule;
import net.jalrono.payment.PaymentsModule_ProvideBillingFactory;
import net.jalrono.payment.PaymentsModule_ProvidePaymentPresenterFactory;
import net.jalrono.payment.PaymentsModule_ProvideSubscriptionsPresenterFactory;
import net.jalrono.payment.activities.PaymentActivity;
import net.jalrono.payment.activities.PaymentActivity_MembersInjector;
import net.jalrono.payment.contracts.PaymentContract;
import net.jalrono.payment.contracts.SubscriptionsContract;
import net.jalrono.payment.fragments.SubscriptionsFragment;
import net.jalrono.payment.fragments.SubscriptionsFragment_MembersInjector;
import net.jalrono.settings.SettingsModule;
import net.jalrono.settings.SettingsModule_ProvideForwardingsPresenterFactory;
import net.jalrono.settings.SettingsModule_ProvidePreferencesFactory;
import net.jalrono.settings.activities.ForwardingActivity;
import net.jalrono.settings.activities.ForwardingActivity_MembersInjector;
import net.jalrono.settings.contracts.ForwardingsContract;
import net.jalrono.settings.contracts.PreferencesContract;
import net.jalrono.settings.fragments.SettingsFragment;
import net.jalrono.settings.fragments.SettingsFragment_MembersInjector;
import net.jalrono.updates.UpdatesModule;
import net.jalrono.updates.UpdatesModule_ProvidesUpdatesPresenterFactory;
import net.jalrono.updates.UpdatesModule_ProvidesUpdatesRepoFactory;
import net.jalrono.updates.contracts.UpdatesContract;

import org.solovyev.android.checkout.Billing;

public final class DaggerAppComponent implements AppComponent {
  private Provider<Api> provideApiProvider;

  private UpdatesModule updatesModule;

  private Provider<UpdatesContract.Repo> providesUpdatesRepoProvider;

  private Provider<PreferencesContract> providePreferencesProvider;

  /**
   * Not wrapped in DoubleCheck, so each get returns whatever AppModule.provideContext returns.
   */
  private AppModule_ProvideContextFactory provideContextProvider;

  private SettingsModule settingsModule;

  private PaymentsModule paymentsModule;

  private Provider<Billing> provideBillingProvider;

  private DaggerAppComponent(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  @SuppressWarnings("unchecked")
  private PaymentContract.Presenter getPaymentPresenter() {
    // A new presenter on every call, though the Api and Billing it receives are the same shared
    // instances each time.
    return PaymentsModule_ProvidePaymentPresenterFactory.proxyProvidePaymentPresenter(
        paymentsModule, provideApiProvider.get(), provideBillingProvider.get());
  }

  @SuppressWarnings("unchecked")
  private ForwardingsContract.Presenter getForwardingsPresenter() {
    return SettingsModule_ProvideForwardingsPresenterFactory.proxyProvideForwardingsPresenter(
        settingsModule, provideApiProvider.get());
  }

  @SuppressWarnings("unchecked")
  private SubscriptionsContract.Presenter getSubscriptionsPresenter() {
    return PaymentsModule_ProvideSubscriptionsPresenterFactory.proxyProvideSubscriptionsPresenter(
        paymentsModule, provideApiProvider.get(), provideBillingProvider.get());
  }

  @SuppressWarnings("unchecked")
  private UpdatesContract.Presenter getUpdatesPresenter() {
    return UpdatesModule_ProvidesUpdatesPresenterFactory.proxyProvidesUpdatesPresenter(
        updatesModule, providesUpdatesRepoProvider.get(), providePreferencesProvider.get());
  }

  @SuppressWarnings("unchecked")
  private void initialize(final Builder builder) {
    this.updatesModule = builder.updatesModule;
    // DoubleCheck keeps the first value it gets, so later gets return that same Api.
    this.provideApiProvider = DoubleCheck.provider(ApiModule_ProvideApiFactory.create(builder.apiModule));
    // Must follow the Api provider, because the repo factory captures provideApiProvider; swapping
    // the lines would pass it null.
    this.providesUpdatesRepoProvider = DoubleCheck.provider(UpdatesModule_ProvidesUpdatesRepoFactory.create(builder.updatesModule, provideApiProvider));
    this.provideContextProvider = AppModule_ProvideContextFactory.create(builder.appModule);
    // Likewise depends on the context provider assigned just above.
    this.providePreferencesProvider = DoubleCheck.provider(SettingsModule_ProvidePreferencesFactory.create(builder.settingsModule, provideContextProvider));
    this.paymentsModule = builder.paymentsModule;
    // Billing also takes the context provider, so it too must come after it.
    this.provideBillingProvider = DoubleCheck.provider(PaymentsModule_ProvideBillingFactory.create(builder.paymentsModule, provideContextProvider));
    this.settingsModule = builder.settingsModule;
  }

  @Override
  public void injects(MainActivity mainActivity) {
    injectMainActivity(mainActivity);
  }

  @Override
  public void injects(PaymentActivity paymentActivity) {
    injectPaymentActivity(paymentActivity);
  }

  @Override
  public void injects(SubscriptionsFragment subscriptionFragment) {
    injectSubscriptionsFragment(subscriptionFragment);
  }

  @Override
  public void injects(ForwardingActivity forwardingsActivity) {
    injectForwardingActivity(forwardingsActivity);
  }

  @Override
  public void injects(SettingsFragment settingsFragment) {
    injectSettingsFragment(settingsFragment);
  }

  private MainActivity injectMainActivity(MainActivity instance) {
    // MainActivity and SettingsFragment each get their own updates presenter, but both share one
    // repo and one preferences object.
    MainActivity_MembersInjector.injectUpdatesPresenter(instance, getUpdatesPresenter());
    return instance;
  }

  private PaymentActivity injectPaymentActivity(PaymentActivity instance) {
    PaymentActivity_MembersInjector.injectPresenter(instance, getPaymentPresenter());
    return instance;
  }

  private SubscriptionsFragment injectSubscriptionsFragment(
      SubscriptionsFragment instance) {
    SubscriptionsFragment_MembersInjector.injectPresenter(instance, getSubscriptionsPresenter());
    return instance;
  }

  private ForwardingActivity injectForwardingActivity(ForwardingActivity instance) {
    ForwardingActivity_MembersInjector.injectPresenter(instance, getForwardingsPresenter());
    return instance;
  }

  private SettingsFragment injectSettingsFragment(SettingsFragment instance) {
    SettingsFragment_MembersInjector.injectUpdatesPresenter(instance, getUpdatesPresenter());
    // Preferences is injected directly, the same instance the updates presenter already holds.
    SettingsFragment_MembersInjector.injectPreferences(instance, providePreferencesProvider.get());
    return instance;
  }

  public static final class Builder {
    private ApiModule apiModule;

    private UpdatesModule updatesModule;

    private AppModule appModule;

    private SettingsModule settingsModule;

    private PaymentsModule paymentsModule;

    private Builder() {
    }

    /**
     * Missing modules are made with their no-arg constructors, except AppModule, which carries the
     * Context and so has to be set.
     */
    public AppComponent build() {
      if (apiModule == null) {
        this.apiModule = new ApiModule();
      }
      if (updatesModule == null) {
        this.updatesModule = new UpdatesModule();
      }
      if (appModule == null) {
        throw new IllegalStateException(AppModule.class.getCanonicalName() + " must be set");
      }
      if (settingsModule == null) {
        this.settingsModule = new SettingsModule();
      }
      if (paymentsModule == null) {
        this.paymentsModule = new PaymentsModule();
      }
      return new DaggerAppComponent(this);
    }

    /**
     * The only setter, and checkNotNull rejects null here, before build runs.
     */
    public Builder appModule(AppModule appModule) {
      this.appModule = Preconditions.checkNotNull(appModule);
      return this;
    }
  }
}
