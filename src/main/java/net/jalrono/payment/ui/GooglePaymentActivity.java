/*
 * Runs one in-app purchase for the product id from the "product_id" extra and reports RESULT_OK on
 * success. billing is built in the constructor; onCreate reads productId, calls billing.f(),
 * registers PurchaseCallback and registers inventoryListener through billing.g(). The listener
 * starts the purchase of the matching product. PurchaseCallback's success passes the purchase to
 * verifyPurchase, and a PurchaseEvent then consumes its token, after which consumeListener
 * finishes with success. Every failure path ends in the error dialog, whose OK finishes without
 * setting a result.
 */
package net.jalrono.payment.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.d;
import android.widget.Toast;

import net.jalrono.App;
import net.jalrono.R;
import net.jalrono.payment.PaymentEvents;
import net.jalrono.ui.BaseToolbarActivity;
import net.jalrono.utils.ThemeUtils;

import org.a.a.a.ad;
import org.a.a.a.al;
import org.a.a.a.au;
import org.a.a.a.g;
import org.a.a.a.m;
import org.a.a.a.v;
import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.j;

public class GooglePaymentActivity extends BaseToolbarActivity {

    static final String TAG = GooglePaymentActivity.class.getSimpleName();

    /**
     * Built in the constructor, so it already exists when onCreate and the callbacks use it.
     */
    private final org.a.a.a.a_2 billing;
    private String productId;
    private v.a_2 inventoryListener = new v.a_2() {
        @Override
        public void a(v.c inventoryResult) {
            v.b_2 inventory = inventoryResult.a("inapp");
            // When inventory.b is false, the flow stops at the billing-not-supported dialog.
            if (!inventory.b) {
                showErrorDialog(getString(R.string.billing_not_supported));
            } else {
                // If no product matches productId, no purchase starts and the error dialog is the
                // way out, since back does nothing here.
                for (au product : inventory.b()) {
                    if (product.b.equals(productId)) {
                        purchaseProduct(product);
                        return;
                    }
                }
                showErrorDialog(getString(R.string.error));
            }
        }
    };

    /**
     * Both outcomes finish with success. Consuming only runs after a PurchaseEvent, so a consume
     * error does not undo the purchase that was already reported.
     */
    private final al<Object> consumeListener = new al<Object>() {
        @Override
        public void a(int code, Exception exception) {
            finishWithSuccess();
        }

        @Override
        public void a(Object consumeResult) {
            finishWithSuccess();
        }
    };

    public static void start(Activity activity, String productId) {
        Intent intent = new Intent(activity, GooglePaymentActivity.class);
        intent.putExtra("product_id", productId);
        // Uses request code 0. SubscriptionSelectActivity passes a RESULT_OK from here on to its
        // own caller.
        activity.startActivityForResult(intent, 0);
    }

    public GooglePaymentActivity() {
        billing = m.a(this, App.getPaymentManager().billing, PaymentEvents.products);
    }

    private void consumeProduct(final String token) {
        billing.b(new m.b_2() {
            @Override
            public void a(g client) {
                client.c(token, consumeListener);
            }
        });
    }

    private void purchaseProduct(final au product) {
        billing.b(new m.b_2() {
            @Override
            public void a(g client) {
                client.a(product, null, billing.c());
            }
        });
    }

    private void showErrorDialog(String message) {
        if (isFinishing())
            return;

        new d.a_2(this)
                .b(message)
                .a(false)
                .a(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .b()
                .show();
    }

    private void finishWithSuccess() {
        Toast.makeText(this, R.string.purchase_successful, Toast.LENGTH_LONG).show();
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded so billing can read the answer from the purchase flow.
        billing.a(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Disabled
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(this);
        setContentView(R.layout.activity_wait);

        productId = getIntent().getStringExtra("product_id");

        billing.f();
        billing.a(new PurchaseCallback());
        billing.g().a(inventoryListener);
    }

    @Override
    protected void onDestroy() {
        billing.b();
        billing.a();
        super.onDestroy();
    }

    @j(a = ThreadMode.MAIN)
    public void onEvent(PaymentEvents.PurchaseFailedEvent event) {
        showErrorDialog(getString(R.string.failed_to_verify_purchase));
    }

    @j(a = ThreadMode.MAIN)
    public void onEvent(PaymentEvents.PurchaseEvent event) {
        consumeProduct(event.token);
    }

    private class PurchaseCallback implements al<ad> {

        @Override
        public void a(int msg, Exception e) {
            // The numeric code is appended directly after the purchase_failed text.
            showErrorDialog(getString(R.string.purchase_failed) + msg);
        }

        @Override
        public void a(ad purchase) {
            App.getPaymentManager().verifyPurchase(purchase);
        }
    }
}
