/*
 * Lists test entries grouped under headers and, on a click, uses reflection to call a public
 * method of this activity named by the entry. onCreate builds the list in display order and hands
 * it to a RecyclerView adapter. The adapter reports item clicks to testCallback, which looks the
 * method up and invokes it on this instance. Adding a test therefore takes an entry here and a
 * public no-argument method with the same name.
 */
package net.jalrono.testing.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.jalrono.R;
import net.jalrono.testing.adapter.TestingAdapter;
import net.jalrono.testing.model.TestHeader;
import net.jalrono.testing.model.TestItem;
import net.jalrono.ui.BaseActivity;

public class TestingActivity extends BaseActivity {

    public static void start(Context context) {
        Intent intent = new Intent(context, TestingActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_testing);

        // Declared as List<TestHeader> yet also holds TestItem entries, so TestItem is a subtype
        // of TestHeader; the order here is the display order, each header followed by its items.
        List<TestHeader> items = new ArrayList<>();

        items.add(new TestHeader("Auth"));
        items.add(new TestItem("Account fragment", "openAccountFragment"));
        items.add(new TestItem("Login activity", "openLoginActivity"));
        items.add(new TestItem("Registration activity", "openRegistrationActivity"));
        items.add(new TestItem("Alias activity", "openAliasActivity"));
        items.add(new TestItem("Banned activity", "openBannedActivity"));
        items.add(new TestItem("Register unavailable activity", "openRegisterUnavailableActivity"));
        items.add(new TestHeader("Connection"));
        items.add(new TestItem("LogActivity", "openLogActivity"));
        items.add(new TestItem("SelectCountryActivity", "openSelectCountryActivity"));
        items.add(new TestItem("TunErrorActivity", "openTunErrorActivity"));
        items.add(new TestHeader("Help"));
        items.add(new TestItem("ChatActivity", "openChatActivity"));
        items.add(new TestItem("FaqFragment", "openFaqFragment"));
        items.add(new TestItem("TicketActivity", "openTicketActivity"));
        items.add(new TestHeader("Payment"));
        items.add(new TestItem("AdvertiserFragment", "openAdvertiserFragment"));
        items.add(new TestItem("PaymentMethodFragment", "openPaymentMethodFragment"));
        items.add(new TestItem("SitePaymentActivity", "openSitePaymentActivity"));
        items.add(new TestItem("SubscriptionSelectActivity", "openSubscriptionSelectActivity"));
        items.add(new TestHeader("Settings"));
        items.add(new TestItem("PortForwardingActivity", "openPortForwardingActivity"));
        items.add(new TestItem("SettingsActivity", "openSettingsActivity"));
        items.add(new TestHeader("Views"));
        items.add(new TestItem("AboutActivity", "openAboutActivity"));
        items.add(new TestItem("MainActivity", "openMainActivity"));
        items.add(new TestItem("WebViewActivity", "openWebViewActivity"));
        items.add(new TestHeader("Notifications"));
        items.add(new TestItem("New chat message notification type 1", "notificationNewChatMessage1"));
        items.add(new TestItem("New chat message notification type 2", "notificationNewChatMessage2"));
        items.add(new TestHeader("Updates"));
        items.add(new TestItem("Open update available dialog", "openUpdateAvailableDialog"));

        RecyclerView recyclerView = findViewById(R.id.recyclerView);

        TestingAdapter adapter = new TestingAdapter(LayoutInflater.from(this));
        recyclerView.setAdapter(adapter);
        // A vertical LinearLayoutManager shows headers and items as one scrolling list.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter.setItems(items);

        adapter.setOnTestClickListener(testCallback);
    }

    /**
     * Field initialisers run at construction, so this listener already exists when onCreate passes
     * it to the adapter.
     */
    private final TestingAdapter.OnTestClickListener testCallback = new TestingAdapter.OnTestClickListener() {
        @Override
        public void onTestClick(TestItem item) {
            // Calls the public method of this activity named by the item
            try {
                // getMethod finds only public methods, inherited ones included, taking no
                // parameters; an entry naming openLogActivity needs a public openLogActivity()
                // with no arguments.
                Method method = TestingActivity.class.getMethod(item.methodName);
                method.invoke(TestingActivity.this);
            } catch (Exception e) {
                // A missing method, an access failure, or an exception thrown inside the method
                // (wrapped in InvocationTargetException) is printed here, so one bad entry does
                // not close the screen.
                e.printStackTrace();
            }
        }
    };
}
