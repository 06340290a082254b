/*
 * Dagger module that supplies one Billing client as a singleton and builds the payment and
 * subscriptions presenters from it and the Api. The billing configuration's public key is rebuilt
 * at runtime by fromX from a Base64 literal. INVENTORY_REQUEST lists the product ids loaded by
 * inventory queries. The presenters are unscoped, so each injection gets a new instance that
 * shares the single Billing.
 */
package net.jalrono.payment;

import android.content.Context;

import dagger.Provides;

import java.util.concurrent.Executor;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Singleton;

import net.jalrono.api.Api;
import net.jalrono.base.utils.Base64;
import net.jalrono.payment.contracts.PaymentContract;
import net.jalrono.payment.contracts.SubscriptionsContract;
import net.jalrono.payment.presenters.PaymentPresenter;
import net.jalrono.payment.presenters.SubscriptionsPresenter;

import org.solovyev.android.checkout.Billing;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.Inventory;

@dagger.Module
public class PaymentsModule{
    /**
     * Static so other classes can reuse the same request. The first argument is the product type,
     * and the remaining ids are loaded under it.
     */
    public static final Inventory.Request INVENTORY_REQUEST = Inventory.Request.create()
            .loadSkus("inapp", "jalrono_1d", "jalrono_1m", "jalrono_2m", "jalrono_1y", "jalrono_ultimate_1m",
                    "jalrono_ultimate_2m", "jalrono_ultimate_1y");

    @Provides
    @Singleton
    public Billing provideBilling(Context context) {
        return new Billing(context, new Billing.DefaultConfiguration() {
            @Nonnull
            @Override
            public String getPublicKey() {
                // The key is not kept as a plain literal. fromX decodes the Base64 text and XORs
                // it with the second argument on each call to getPublicKey.
                return fromX("JT09MnNFbiYrAw4BCRJHKVwDWDY1IX9pbikmJyQhWThjJyw2KxM/M3t+aikYSx9EACgeNyAeGyw+PmIWZUcINFdBJThHNw4sDiQGP256SSYZLh0IECtMFh0zMDcdPFBubQQZSxYHFxtqHCYnJEc7JFJFSwEsJi4nCU50JhQsQ0ZBJ2IefjsTXCc8KQNdPw4AChI+JE9aAC0ZXBMcVE9cXBwOQxVFAHNrSBARNRFGI097GwE9CTcxRggbXVkuIA8aDT1FNzIwLxAuJlZfZFw9FDEEL0xkJFIRDyAfM15+TlsiICsHUB90IwBFGzMDKXFcHQFRPSYcDS4eQTUwLhg5J2lgXR8MFwJDMjVrChM9RzsCKX1rZDsKNgAbGTJNPh8tCjcbQmtBXRk9Mxc1Ah8BPQw5PgJbNmt1FgcxEjUXDBBBCAE6HyMGQUxlZVoHDyYIMxhrHgA9HBk3R316VhE/ERE4NR5HLSxBJDtbAEJDBAQ5EVI9AwlnWTUkB0wkPFxbdjkgICQhIDs=",
                        "http://payments.example");
            }

            @Nullable
            @Override
            public Inventory getFallbackInventory(@Nonnull Checkout checkout, @Nonnull Executor onLoadExecutor) {
                // Returning null means there is no fallback inventory.
                return null;
            }
        });
    }

    // XORs the Base64-decoded string with the repeating key
    private static String fromX(String string, String crypt) {
        // The decoded bytes become chars through the platform default charset before the XOR.
        char[] xor = new String(Base64.decode(string, 0)).toCharArray();
        char[] key = crypt.toCharArray();
        int i;
        int lxor = xor.length;
        int lkey = key.length;
        char[] ret = new char[lxor];
        for(i=0; i<lxor; i++) {
            // The key repeats through the index i % lkey. For example, with a 3-char key, output
            // char 4 uses key[1], since 4 % 3 = 1.
            ret[i] = (char)(xor[i] ^ key[i % lkey]);
        }
        return new String(ret);
    }

    /**
     * Unscoped: each injection gets a new PaymentPresenter that reuses the singleton Billing.
     */
    @Provides
    public PaymentContract.Presenter providePaymentPresenter(Api api, Billing billing) {
        return new PaymentPresenter(api, billing);
    }

    @Provides
    public SubscriptionsContract.Presenter provideSubscriptionsPresenter(Api api, Billing billing) {
        return new SubscriptionsPresenter(api, billing);
    }
}
