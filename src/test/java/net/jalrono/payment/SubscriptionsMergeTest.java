/*
 * Tests how SubscriptionsPresenter joins the server's subscription list with the products the
 * billing store sells. Each test builds an Api whose subscriptions() returns a fixed Single and
 * runs the presenter with the billing from PaymentsModule. It records the first result the view
 * receives as one line of text. Entries the store does not sell are dropped, the store's price
 * replaces the server's localPrice, and server order is kept.
 */
package net.jalrono.payment;

import com.google.gson.Gson;

import net.jalrono.AppTestBase;
import net.jalrono.api.Api;
import net.jalrono.payment.contracts.SubscriptionsContract;
import net.jalrono.payment.models.Subscription;
import net.jalrono.payment.models.SubscriptionResponse;
import net.jalrono.payment.presenters.SubscriptionsPresenter;

import org.junit.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.Single;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** How the server's subscriptions are matched to the store's SKUs (the store is the host's billing stand-in). */
public class SubscriptionsMergeTest extends AppTestBase {
    /**
     * Each view callback except showLoading adds one line; load returns the first.
     */
    private final List<String> shown = new ArrayList<>();
    private final SubscriptionsContract.View view = new SubscriptionsContract.View() {
        public void showLoading() {
        }

        public void showContent(List<Subscription> subscriptions, int bonusPercent) {
            // Builds "content <bonus> | type code name bonus price | ..." so one string comparison
            // checks the whole result.
            StringBuilder text = new StringBuilder("content " + bonusPercent);
            for (Subscription s : subscriptions) {
                text.append(" | ").append(s.type).append(' ').append(s.code).append(' ').append(s.name)
                        .append(' ').append(s.bonus).append(' ').append(s.price);
            }
            shown.add(text.toString());
        }

        public void showError() {
            shown.add("error");
        }

        public void showBillingUnavailableError() {
            shown.add("billing unavailable");
        }
    };

    private String load(Single<SubscriptionResponse> reply) {
        // Overrides only subscriptions(), so the presenter gets the given reply and no request is
        // made.
        Api api = new Api(app) {
            @Override
            public Single<SubscriptionResponse> subscriptions() {
                return reply;
            }
        };
        SubscriptionsPresenter presenter = new SubscriptionsPresenter(api, new PaymentsModule().provideBilling(app));
        presenter.attachView(view);
        presenter.load();
        // The result may arrive after load() returns, so the host runs until the view has recorded
        // something.
        assertTrue(host.runUntil(() -> !shown.isEmpty(), 10000));
        return shown.get(0);
    }

    private static Single<SubscriptionResponse> reply(String subscriptions) {
        // Wraps the entries in a JSON object with bonus 15 and parses it with Gson into a
        // SubscriptionResponse.
        return Single.just(new Gson().fromJson("{\"bonus\":15,\"subscriptions\":[" + subscriptions + "]}", SubscriptionResponse.class));
    }

    @Test
    public void onlyEntriesTheStoreSellsAreShownInServerOrderWithTheStoresPrices() {
        // Of three entries the store lacks jalrono_6m, so two remain in server order; the u1y
        // price of 59.99 USD shows as the store's 52.99 EUR.
        assertEquals("content 15 | ultimate u1y 1 year 30 52.99 EUR | mobile 1d 1 day 0 0.89 EUR", load(reply(
                "{\"type\":\"ultimate\",\"code\":\"u1y\",\"name\":\"1 year\",\"product\":\"jalrono_ultimate_1y\",\"bonus\":30,\"localPrice\":\"59.99 USD\"},"
                + "{\"type\":\"mobile\",\"code\":\"6m\",\"name\":\"6 months\",\"product\":\"jalrono_6m\",\"bonus\":0,\"localPrice\":\"19.99 USD\"},"
                + "{\"type\":\"mobile\",\"code\":\"1d\",\"name\":\"1 day\",\"product\":\"jalrono_1d\",\"bonus\":0,\"localPrice\":\"0.99 USD\"}")));
    }

    @Test
    public void noEntryTheStoreSellsMeansBillingUnavailable() {
        // When no entry is sold, the view gets the billing-unavailable call rather than empty
        // content.
        assertEquals("billing unavailable", load(reply(
                "{\"type\":\"mobile\",\"code\":\"6m\",\"name\":\"6 months\",\"product\":\"jalrono_6m\",\"bonus\":0,\"localPrice\":\"19.99 USD\"}")));
    }

    @Test
    public void aServerErrorShowsTheError() {
        assertEquals("error", load(Single.error(new IOException("no answer"))));
    }
}
