/*
 * Lists payment options for one payment method, given by the "payment_method_id" extra. Method 0
 * reads the Google options and starts GooglePaymentActivity for a tapped option; method 1 reads
 * the site options and opens site payment through Navigator. onResume requests whatever data is
 * missing and calls updateView, which shows the loading view while the chosen list is null and
 * otherwise fills the adapter and the bonus banner. Payment events drive later changes: balance
 * changes re-render, payment errors mark the loading view failed, and billing unsupported shows a
 * blocking dialog. An OK result from a child screen finishes this one with OK too.
 */
package net.jalrono.payment.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import net.jalrono.App;
import net.jalrono.R;
import net.jalrono.payment.PaymentEvents;
import net.jalrono.payment.adapter.PaymentOptionsAdapter;
import net.jalrono.payment.model.PaymentOption;
import net.jalrono.ui.BaseToolbarActivity;
import net.jalrono.utils.Navigator;
import net.jalrono.utils.ThemeUtils;
import net.jalrono.views.DividerItemDecoration;
import net.jalrono.views.LoadingStateView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SubscriptionSelectActivity extends BaseToolbarActivity {

    /**
     * Only 0 and 1 are handled. Any other value leaves the list null, so the screen stays loading
     * and taps do nothing.
     */
    private int paymentMethod;
    private View contentLayout;
    private View bonusLayout;
    private TextView bonusPercentView;
    private PaymentOptionsAdapter adapter;
    private LoadingStateView loadingStateView;

    private final View.OnClickListener bonusClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.bonusLayout:
                    // Opens the bonus page with the account login and the configured bonus URL.
                    Navigator.openBonusPage(SubscriptionSelectActivity.this,
                            App.getAccountManager().getLogin(), App.getConfig().bonusUrl);
                    break;
            }
        }
    };

    private final PaymentOptionsAdapter.OnOptionClickListener adapterListener =
            new PaymentOptionsAdapter.OnOptionClickListener() {
        @Override
        public void onOptionClick(PaymentOption option) {
            // The Google flow receives only the tapped option's productId; the site flow receives
            // the user id and the whole option.
            switch (paymentMethod) {
                case 0:
                    GooglePaymentActivity.start(SubscriptionSelectActivity.this, option.productId);
                    break;
                case 1:
                    Navigator.openSitePayment(SubscriptionSelectActivity.this,
                            App.getAccountManager().getUserId(), option);
                    break;
            }
        }
    };

    private final LoadingStateView.OnRefreshListener refreshListener = new LoadingStateView.OnRefreshListener() {
        @Override
        public void onRefresh() {
            App.getPaymentManager().loadPaymentInfo();
            updateView();
        }
    };

    public static void start(Activity activity, int paymentMethod) {
        Intent intent = new Intent(activity, SubscriptionSelectActivity.class);
        intent.putExtra("payment_method_id", paymentMethod);
        activity.startActivityForResult(intent, 0);
    }

    private void updateView() {
        List<PaymentOption> subscriptionList = null;
        switch (paymentMethod) {
            case 0:
                subscriptionList = App.getPaymentManager().getGoogleOptions();
                break;
            case 1:
                subscriptionList = App.getPaymentManager().getSiteOptions();
                break;
        }

        // The bonus banner is updated only once the list is non-null, so while loading it keeps
        // its previous state.
        if (subscriptionList == null) {
            contentLayout.setVisibility(View.GONE);
            loadingStateView.setLoading(true);
        } else {
            contentLayout.setVisibility(View.VISIBLE);
            loadingStateView.setLoading(false);
            adapter.setOptions(subscriptionList);

            int bonusPercent = App.getPaymentManager().getBonusPercent();
            // For example, a bonus of 15 shows the banner with "15%", while 0 or a negative value
            // hides it.
            if (bonusPercent > 0) {
                bonusLayout.setVisibility(View.VISIBLE);
                bonusPercentView.setText(bonusPercent + "%");
            } else {
                bonusLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results leave the list open. RESULT_OK, as set by
        // GooglePaymentActivity.finishWithSuccess, is passed on to this activity's caller.
        if (resultCode != RESULT_OK)
            return;

        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applySecondaryTheme(this);

        // start() always puts this extra; a missing key would read as 0, the Google method.
        paymentMethod = getIntent().getExtras().getInt("payment_method_id");
        setContentView(R.layout.activity_subscription_select);

        contentLayout = findViewById(R.id.contentLayout);
        bonusLayout = findViewById(R.id.bonusLayout);
        bonusLayout.setOnClickListener(bonusClickListener);
        bonusPercentView = findViewById(R.id.bonusPercentTextView);

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        adapter = new PaymentOptionsAdapter(this, adapterListener);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerItemDecoration(this));

        loadingStateView = findViewById(R.id.loadingStateView);
        loadingStateView.setOnRefreshListener(refreshListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // loadPaymentInfo runs whenever site options are missing, whatever the method, while
        // Google options load only for method 0. For example, method 0 with both lists null starts
        // both loads.
        if (App.getPaymentManager().getSiteOptions() == null)
            App.getPaymentManager().loadPaymentInfo();
        if (paymentMethod == 0 && App.getPaymentManager().getGoogleOptions() == null)
            App.getPaymentManager().loadGoogleOptions();
        updateView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PaymentEvents.BillingUnsupportedEvent event) {
        if (isFinishing())
            return;
        // The dialog cannot be cancelled, and its OK finishes the activity, so the list cannot be
        // used once billing is reported unsupported.
        new AlertDialog.Builder(this)
                .setMessage(R.string.billing_not_supported)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .create()
                .show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PaymentEvents.PaymentErrorEvent event) {
        loadingStateView.showFailed();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PaymentEvents.BalanceChangedEvent event) {
        updateView();
    }
}
