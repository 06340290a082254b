/*
 * Looks for an in-app purchase left in PURCHASED state, pushes it through verification and
 * consumption, then stops itself. onCreate sets the running flag, builds billing from the payment
 * manager's billing and product list, registers inventoryListener through billing.g() and
 * subscribes to the event bus. The listener verifies the first PURCHASED purchase and keeps the
 * service alive, or stops the service at once when there is none. PurchaseEvent and
 * PurchaseFailedEvent both consume the event's token, and consumeCallback then stops the service
 * whatever the outcome.
 */
package net.jalrono.payment.inapp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import net.jalrono.App;
import net.jalrono.payment.PaymentEvents;
import net.jalrono.utils.EventBusHelper;

import org.a.a.a.ad;
import org.a.a.a.al;
import org.a.a.a.g;
import org.a.a.a.m;
import org.a.a.a.v;
import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.j;

public class UnfinishedPurchaseCheckerService extends Service {

    /**
     * Set in onCreate and cleared in onDestroy, so start() sends no new start request while an
     * instance exists.
     */
    private static boolean running;

    private m billing;

    private v.a_2 inventoryListener = new v.a_2() {
        @Override
        public void a(v.c inventoryResult) {
            boolean stopService = true;

            v.b_2 inventory = inventoryResult.a("inapp");
            if (inventory.b) {
                // Only the first PURCHASED purchase is verified per run; any later ones wait for
                // another start of the service.
                for (ad purchase : inventory.a()) {
                    if (purchase.e == ad.a_2.PURCHASED) {
                        App.getPaymentManager().verifyPurchase(purchase);
                        stopService = false;
                        break;
                    }
                }
            }

            if (stopService)
                stopSelf();
        }
    };

    /**
     * Both the error callback and the result callback stop the service, so a failed consume still
     * ends it.
     */
    al<Object> consumeCallback = new al<Object>() {
        @Override
        public void a(int code, Exception error) {
            stopSelf();
        }

        @Override
        public void a(Object result) {
            stopSelf();
        }
    };

    public static void start(Context context) {
        if (!running) {
            context.startService(new Intent(context, UnfinishedPurchaseCheckerService.class));
        }
    }

    private void consumePurchase(final String token) {
        billing.b(new m.b_2() {
            @Override
            public void a(g client) {
                client.c(token, consumeCallback);
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        billing = m.a(this, App.getPaymentManager().billing, PaymentEvents.products);
        billing.f();
        billing.g().a(inventoryListener);
        EventBusHelper.register(this);
    }

    @Override
    public void onDestroy() {
        EventBusHelper.unregister(this);
        running = false;
        billing.a();
        super.onDestroy();
    }

    @j(a = ThreadMode.MAIN)
    public void onEvent(PaymentEvents.PurchaseFailedEvent event) {
        consumePurchase(event.token);
    }

    @j(a = ThreadMode.MAIN)
    public void onEvent(PaymentEvents.PurchaseEvent event) {
        consumePurchase(event.token);
    }
}
