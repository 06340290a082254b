// Stand-in for the Play Store's in-app billing service (not rebuilt): the service that Checkout binds with
// com.android.vending.billing.InAppBillingService.BIND (package com.android.vending), implementing the
// service interface carried by Checkout's AAR. It says billing is supported, gives the details of the SKUs
// asked for from its own small price table, and answers every purchase unpaid: its buy screen answers a
// cancel. Only a test may make it answer paid (answerPaid); it holds no key, so a paid answer carries the
// signature the test gives, and Checkout's signature check against the app's key still applies.
package net.jalrono.host.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class BillingService extends IInAppBillingService.Stub {
    public static final String ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String PACKAGE = "com.android.vending";

    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int ITEM_UNAVAILABLE = 4;
    private static final int ITEM_NOT_OWNED = 8;

    /** The store's products: SKU, title, price in micro-units of EUR. */
    private static final Object[][] PRODUCTS = {
            {"jalrono_1d", "1 day", 890000L},
            {"jalrono_1m", "1 month", 4490000L},
            {"jalrono_2m", "2 months", 7990000L},
            {"jalrono_1y", "1 year", 35990000L},
            {"jalrono_ultimate_1m", "Ultimate, 1 month", 6990000L},
            {"jalrono_ultimate_2m", "Ultimate, 2 months", 12990000L},
            {"jalrono_ultimate_1y", "Ultimate, 1 year", 52990000L},
    };

    private final Context context;
    private final Map<String, String> owned = new LinkedHashMap<>();
    private String paidSignature;

    public BillingService(Context context) {
        this.context = context;
    }

    /** For tests only: later purchases are answered paid, with this signature on the purchase data. */
    public void answerPaid(String signature) {
        paidSignature = signature;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return OK;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            Object[] product = product(sku);
            if (product != null) {
                long micros = (Long) product[2];
                details.add(json("productId", sku, "type", type, "title", product[1],
                        "price", String.format(Locale.US, "%.2f EUR", micros / 1e6),
                        "price_amount_micros", micros, "price_currency_code", "EUR"));
            }
        }
        Bundle reply = response(OK);
        reply.putStringArrayList("DETAILS_LIST", details);
        return reply;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (product(sku) == null) {
            return response(ITEM_UNAVAILABLE);
        }
        Intent answer = new Intent().putExtra("RESPONSE_CODE", USER_CANCELED);
        int result = Activity.RESULT_CANCELED;
        if (paidSignature != null) {
            String token = UUID.randomUUID().toString();
            String data = json("orderId", "GPA." + token, "packageName", packageName, "productId", sku,
                    "purchaseTime", System.currentTimeMillis(), "purchaseState", 0,
                    "developerPayload", developerPayload, "purchaseToken", token);
            owned.put(token, data);
            answer.putExtra("RESPONSE_CODE", OK).putExtra("INAPP_PURCHASE_DATA", data)
                    .putExtra("INAPP_DATA_SIGNATURE", paidSignature);
            result = Activity.RESULT_OK;
        }
        Intent screen = new Intent(context, BuyActivity.class)
                .putExtra(BuyActivity.RESULT, result).putExtra(BuyActivity.ANSWER, answer);
        Bundle reply = response(OK);
        reply.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return reply;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> datas = new ArrayList<>(owned.values());
        ArrayList<String> signatures = new ArrayList<>();
        for (int i = 0; i < datas.size(); i++) {
            signatures.add(paidSignature);
        }
        Bundle reply = response(OK);
        reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", datas);
        reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return reply;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
    }

    // Not called by the app (Checkout uses them for requests the app never makes).

    @Override
    public int stub(int apiVersion, String packageName, String type) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku, String type, String developerPayload) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String developerPayload, Bundle extraParams) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) {
        throw new UnsupportedOperationException();
    }

    private static Object[] product(String sku) {
        for (Object[] product : PRODUCTS) {
            if (product[0].equals(sku)) {
                return product;
            }
        }
        return null;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    private static String json(Object... pairs) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                object.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return object.toString();
    }

    /** The store's buy screen: it gives the answer the store decided when it was asked to buy. */
    public static class BuyActivity extends Activity {
        static final String RESULT = "result";
        static final String ANSWER = "answer";

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setResult(getIntent().getIntExtra(RESULT, RESULT_CANCELED), (Intent) getIntent().getParcelableExtra(ANSWER));
            finish();
        }
    }
}
