/*
 * Builds the list of purchasable subscriptions by joining the server's plan list with the billing
 * inventory. load shows a loading state, starts a checkout scoped to the application and loads the
 * "inapp" products. If that type is supported, it fetches plans from the server and keeps only
 * those whose product code matches a store SKU, each priced with the store's price string. The
 * view then gets the content with the response bonus, a billing-unavailable error, or a general
 * error.
 */
package net.jalrono.payment.presenters;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import net.jalrono.api.Api;
import net.jalrono.base.mvp.BasePresenter;
import net.jalrono.payment.PaymentsModule;
import net.jalrono.payment.contracts.SubscriptionsContract;
import net.jalrono.payment.models.Subscription;
import net.jalrono.payment.models.SubscriptionResponse;

import org.solovyev.android.checkout.Billing;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.Inventory;
import org.solovyev.android.checkout.Sku;

public class SubscriptionsPresenter extends BasePresenter<SubscriptionsContract.View> implements SubscriptionsContract.Presenter {

    private final Api api;
    private final Billing billing;

    public SubscriptionsPresenter(Api api, Billing billing) {
        this.api = api;
        this.billing = billing;
    }

    @Override
    public void load() {
        if (getView() != null) {
            getView().showLoading();
        }

        // Application-scoped checkout. It is stopped in both callbacks of the server call, and
        // at once when billing is unsupported.
        final Checkout checkout = Checkout.forApplication(billing);
        checkout.start();
        checkout.loadInventory(PaymentsModule.INVENTORY_REQUEST, new Inventory.Callback() {
            @Override
            public void onLoaded(@Nonnull Inventory.Products products) {
                // "inapp" is the same product type that PaymentPresenter buys from.
                final Inventory.Product product = products.get("inapp");
                if (product.supported) {
                    api.subscriptions()
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Consumer<SubscriptionResponse>() {
                                @Override
                                public void accept(SubscriptionResponse response) {
                                    // The SKUs come from the inventory captured in the enclosing
                                    // callback, so matching uses store data loaded before the
                                    // server call.
                                    List<Sku> availableItems = product.getSkus();
                                    List<Subscription> miniServerSubs = response.subscriptions;
                                    List<Subscription> inAppSubs = new ArrayList<>();

                                    // Server order is kept. For each plan, the inner loop stops at
                                    // the first SKU whose code equals the plan's product, so a
                                    // plan appears at most once and plans with no SKU are dropped.
                                    // Example: plans A, B, C with store SKUs for C and A give [A,
                                    // C], each with its store price.
                                    for (Subscription miniServerSub : miniServerSubs) {
                                        for (Sku availableItem : availableItems) {
                                            if (availableItem.id.code.equals(miniServerSub.product)) {
                                                inAppSubs.add(Subscription.withPrice(miniServerSub, availableItem.price));
                                                break;
                                            }
                                        }
                                    }

                                    // An empty match list is shown as billing being unavailable,
                                    // not as an empty catalogue; this also covers an empty server
                                    // list.
                                    if (inAppSubs.size() > 0) {
                                        if (getView() != null) {
                                            getView().showContent(inAppSubs, response.bonus);
                                        }
                                    } else {
                                        if (getView() != null) {
                                            getView().showBillingUnavailableError();
                                        }
                                    }

                                    checkout.stop();
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) {
                                    if (getView() != null) {
                                        getView().showError();
                                    }

                                    checkout.stop();
                                }
                            });
                } else {
                    if (getView() != null) {
                        getView().showBillingUnavailableError();
                    }

                    checkout.stop();
                }
            }
        });
    }
}
