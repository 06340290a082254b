/*
 * Shows the site payment link from the payment manager in an editable field, with a button that
 * opens it in a browser and a loading view until a link exists. onResume requests payment info
 * only when no link is cached, then calls updateLinkView. updateLinkView toggles between loading
 * and content depending on whether getSitePaymentLink() returns null. BalanceChangedEvent calls it
 * again, and PaymentErrorEvent puts the loading view into its failed state, from which
 * refreshListener repeats the load.
 */
package net.jalrono.payment.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import net.jalrono.App;
import net.jalrono.R;
import net.jalrono.payment.PaymentEvents;
import net.jalrono.ui.BaseToolbarActivity;
import net.jalrono.utils.Navigator;
import net.jalrono.views.LoadingStateView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SitePaymentActivity extends BaseToolbarActivity {

    private View contentLayout;
    private EditText linkEditText;
    private LoadingStateView loadingStateView;

    private final View.OnClickListener openInBrowserListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.openInBrowserButton:
                    // Reads the field's current text, so a link the user has edited is the one
                    // that opens.
                    Navigator.openUrl(SitePaymentActivity.this, linkEditText.getText().toString());
                    break;
            }
        }
    };

    private final LoadingStateView.OnRefreshListener refreshListener = new LoadingStateView.OnRefreshListener() {
        @Override
        public void onRefresh() {
            App.getPaymentManager().loadPaymentInfo();
            // Right after the request the link may still be null, which keeps the loading state
            // until a later BalanceChangedEvent updates the view.
            updateLinkView();
        }
    };

    public static void start(Activity activity) {
        activity.startActivityForResult(new Intent(activity, SitePaymentActivity.class), 0);
    }

    private void updateLinkView() {
        String link = App.getPaymentManager().getSitePaymentLink();
        if (link == null) {
            contentLayout.setVisibility(View.GONE);
            loadingStateView.setLoading(true);
        } else {
            contentLayout.setVisibility(View.VISIBLE);
            loadingStateView.setLoading(false);
            linkEditText.setText(link);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_site_payment);

        contentLayout = findViewById(R.id.contentLayout);
        linkEditText = findViewById(R.id.linkEditText);
        findViewById(R.id.openInBrowserButton).setOnClickListener(openInBrowserListener);

        loadingStateView = findViewById(R.id.loadingStateView);
        loadingStateView.setOnRefreshListener(refreshListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skipping the request when a link is already cached avoids reloading on every resume.
        if (App.getPaymentManager().getSitePaymentLink() == null) {
            App.getPaymentManager().loadPaymentInfo();
        }
        updateLinkView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PaymentEvents.PaymentErrorEvent event) {
        loadingStateView.showFailed();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PaymentEvents.BalanceChangedEvent event) {
        updateLinkView();
    }
}
