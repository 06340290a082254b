/*
 * Robolectric tests of the purchase page. Each test reaches the page through openPurchasePage,
 * which starts the app, picks drawer item 3 and waits for a text that only appears once the page
 * has loaded. The first test checks the rows of the subscriptions list and the notes under it. The
 * second checks that the bonus line opens a web page carrying the signed-in user's token. The
 * third refuses the billing bind and checks that the page reports purchases as unsupported and
 * hides its content.
 */
package net.jalrono.payment;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.jalrono.App;
import net.jalrono.AppTestBase;
import net.jalrono.R;
import net.jalrono.base.activities.WebViewActivity;
import net.jalrono.host.Host;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SubscriptionsTest extends AppTestBase {

    /** Starts the app, opens the purchase page (drawer item 3) and waits until it shows what it loaded. */
    static void openPurchasePage(AppTestBase test, Host host, String shown) {
        // The condition passed to startHome always holds, unlike the Screens::canConnect that the
        // settings tests pass, so this start waits for no particular state.
        test.startHome(() -> true).navigate(3);
        // runUntil keeps stepping the app for up to 15 seconds and returns false if the text never
        // appears, which fails the assertion.
        assertTrue(host.runUntil(() -> host.screenText().contains(shown), 15000));
    }

    @Test
    public void purchasePageListsTheServersSubscriptionsWithTheStoresPrices() {
        openPurchasePage(this, host, "4.49 EUR");

        RecyclerView list = host.top().findViewById(R.id.recyclerView);
        StringBuilder rows = new StringBuilder();
        // Creating and binding a holder for every adapter position reads all rows, including rows
        // the RecyclerView has not laid out on screen. Each row's texts are flattened and ended
        // with a bar.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(i));
            list.getAdapter().bindViewHolder(holder, i);
            rows.append(texts(holder.itemView)).append('|');
        }
        // The double space in "2 months  + 7 days" cannot come from texts, which puts one space
        // only between two non-empty child texts, so the second space belongs to a child's own
        // text.
        assertEquals("Mobile For phones and tablets|1 day 0.89 EUR|1 month 4.49 EUR|2 months  + 7 days 7.99 EUR|"
                + "1 year  + 30 days 35.99 EUR|Ultimate For all your devices|1 month 6.99 EUR|"
                + "2 months  + 7 days 12.99 EUR|1 year  + 30 days 52.99 EUR|", rows.toString());
        assertTrue(host.screenText().contains("Please make sure the free connection works"));
        assertTrue(host.screenText().contains("20%"));
    }

    @Test
    public void bonusLineOpensTheBonusPage() {
        openPurchasePage(this, host, "4.49 EUR");

        // step lets the host start the activity the click asked for, so that top() returns it.
        host.top().findViewById(R.id.bonusLayout).performClick();
        host.step();

        assertTrue(host.top() instanceof WebViewActivity);
        // Only the start is compared, so whatever follows the token and the "/andr," suffix is
        // left unchecked.
        assertTrue(host.top().getIntent().getStringExtra("url").startsWith(
                "https://www.vpn-service.example/api/bonus/android/" + App.getAuthManager().getToken() + "/andr,"));
    }

    @Test
    public void withoutTheStoreThePageShowsBillingUnavailable() {
        // With binding to the store's billing action refused, the page cannot reach in-app billing
        // and should fall back to its unsupported message.
        shadowOf(app).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");

        openPurchasePage(this, host, "In-app purchases are not supported on this device");

        assertEquals(View.GONE, host.top().findViewById(R.id.contentLayout).getVisibility());
    }

    /**
     * Flattens a row into one string. A TextView gives its text, and a ViewGroup joins its
     * children's results depth-first with single spaces, adding no space next to an empty result.
     * Any other view gives an empty string. Unlike Screens.find, it does not skip views that are
     * hidden.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        // The instanceof test in the loop condition ends the loop at once for a view that has no
        // children.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String child = texts(((ViewGroup) view).getChildAt(i));
            text.append(text.length() > 0 && !child.isEmpty() ? " " : "").append(child);
        }
        return text.toString();
    }
}
