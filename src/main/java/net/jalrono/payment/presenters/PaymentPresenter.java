/*
 * Runs one in-app purchase for a given product code and reports the outcome to the view. init
 * opens a checkout bound to the activity, registers the purchase flow and loads the "inapp"
 * inventory. If a purchase is already owned, it is sent to the server; otherwise the SKU with the
 * matching code is bought. Each completed purchase is verified with the server using its data and
 * signature. After that, limits and connections are refreshed and the purchase token is consumed
 * before the view finishes.
 */
package net.jalrono.payment.presenters;

import android.app.Activity;
import android.content.Intent;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import javax.annotation.Nonnull;

import net.jalrono.App;
import net.jalrono.R;
import net.jalrono.api.Api;
import net.jalrono.base.mvp.BasePresenter;
import net.jalrono.payment.PaymentsModule;
import net.jalrono.payment.contracts.PaymentContract;

import org.solovyev.android.checkout.ActivityCheckout;
import org.solovyev.android.checkout.Billing;
import org.solovyev.android.checkout.BillingRequests;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.Inventory;
import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.RequestListener;
import org.solovyev.android.checkout.Sku;

public class PaymentPresenter extends BasePresenter<PaymentContract.View> implements PaymentContract.Presenter {

    private final Api api;
    private final Billing billing;
    /**
     * Set in init and read by detachView, activityResult and every billing step, so init must run
     * before any of them.
     */
    private ActivityCheckout checkout;

    public PaymentPresenter(Api api, Billing billing) {
        this.api = api;
        this.billing = billing;
    }

    @Override
    public void init(Activity activity, String product) {
        checkout = Checkout.forActivity(activity, billing);
        checkout.start();
        // The purchase flow must be registered before any purchase starts, because purchase hands
        // checkout.getPurchaseFlow() to the billing request.
        checkout.createPurchaseFlow(new PurchaseListener());
        loadInventory(product);
    }

    @Override
    public void detachView() {
        super.detachView();
        checkout.destroyPurchaseFlow();
        checkout.stop();
    }

    @Override
    public void activityResult(int requestCode, int resultCode, Intent data) {
        // Billing results come back through the activity, and forwarding them lets the checkout
        // deliver them to PurchaseListener.
        checkout.onActivityResult(requestCode, resultCode, data);
    }

    private void loadInventory(@Nonnull final String productToBuy) {
        checkout.loadInventory(PaymentsModule.INVENTORY_REQUEST, new Inventory.Callback() {
            @Override
            public void onLoaded(@Nonnull Inventory.Products products) {
                Inventory.Product subscriptions = products.get("inapp");
                // An owned purchase takes priority over buying again. If there is no owned
                // purchase and no SKU whose code equals productToBuy, the callback ends without
                // telling the view.
                if (subscriptions.supported) {
                    if (processPreviouslyPurchasedItems(subscriptions)) {
                        return;
                    }

                    for (Sku sku: subscriptions.getSkus()) {
                        if (sku.id.code.equals(productToBuy)) {
                            purchase(sku);
                            return;
                        }
                    }
                } else {
                    if (getView() != null) {
                        getView().showError(R.string.billing_not_supported);
                    }
                }
            }
        });
    }

    /**
     * Sends only the first purchase in the PURCHASED state to the server and returns true. An
     * empty list, or one with no PURCHASED entry, returns false.
     */
    private boolean processPreviouslyPurchasedItems(@Nonnull Inventory.Product subscriptions) {
        for (Purchase purchase: subscriptions.getPurchases()) {
            if (purchase.state == Purchase.State.PURCHASED) {
                notifyBacked(purchase);
                return true;
            }
        }

        return false;
    }

    private void purchase(@Nonnull final Sku productToBuy) {
        // whenReady holds the request until billing is connected, then starts the purchase through
        // the registered flow with no payload.
        checkout.whenReady(new Checkout.EmptyListener() {
            @Override
            public void onReady(@Nonnull BillingRequests request) {
                request.purchase(productToBuy, null, checkout.getPurchaseFlow());
            }
        });
    }

    /**
     * Handles the result of the purchase flow: a success is verified with the server, and an error
     * code is passed to the view.
     */
    private class PurchaseListener implements RequestListener<Purchase> {

        @Override
        public void onSuccess(@Nonnull Purchase purchase) {
            notifyBacked(purchase);
        }

        @Override
        public void onError(int response, @Nonnull Exception e) {
            if (getView() != null) {
                getView().showPurchaseFailedError(response);
            }
        }
    }

    /**
     * The success branch runs on the main thread and refreshes limits and connections before it
     * consumes the token. A server error only shows a verification failure, and the purchase is
     * not consumed.
     */
    private void notifyBacked(@Nonnull final Purchase purchase) {
        api.purchase(purchase.data, purchase.signature)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action() {
                               @Override
                               public void run() {
                                    App.getConnectionManager().updateLimits();
                                    App.getConnectionManager().updateConnections();
                                    consume(purchase.token);
                               }
                           },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable e) {
                                if (getView() != null) {
                                    getView().showError(R.string.failed_to_verify_purchase);
                                }
                            }
                        });
    }

    private void consume(@Nonnull final String token) {
        checkout.whenReady(new Checkout.EmptyListener() {
            @Override
            public void onReady(@Nonnull BillingRequests request) {
                request.consume(token, consumeListener);
            }
        });
    }

    /**
     * Both outcomes finish the view successfully, because the server has already accepted the
     * purchase by the time consume runs.
     */
    private final RequestListener<Object> consumeListener = new RequestListener<Object>() {
        @Override
        public void onSuccess(@Nonnull Object result) {
            // if consumed, then purchase will be successful
            if (getView() != null) {
                getView().finishSuccessfully();
            }
        }

        @Override
        public void onError(int response, @Nonnull Exception e) {
            if (getView() != null) {
                getView().finishSuccessfully();
            }
        }
    };
}
