/*
 * Screen that runs a single purchase. It reads the product id from its launching intent, passes it
 * to the injected presenter and forwards every activity result to it. The presenter reports back
 * through the View methods: success shows a toast and returns RESULT_OK, and failure shows a
 * dialog whose OK button finishes the activity. Orientation is locked while the flow runs.
 */
package net.jalrono.payment.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import javax.inject.Inject;

import net.jalrono.App;
import net.jalrono.R;
import net.jalrono.base.activities.BaseToolbarActivity;
import net.jalrono.base.utils.Orientation;
import net.jalrono.payment.contracts.PaymentContract;

public class PaymentActivity extends BaseToolbarActivity implements PaymentContract.View{
    private static final String TAG = "PaymentActivity";

    @Inject
    PaymentContract.Presenter presenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Injection must happen before attachView, because presenter is null until then.
        App.getComponent().injects(this);
        super.onCreate(savedInstanceState);

        presenter.attachView(this);

        Orientation.lockOrientation(this);

        setContentView(R.layout.activity_wait);
        String productId = getIntent().getStringExtra(KEY_PRODUCT_ID);
        presenter.init(this, productId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is passed on; the presenter decides which request codes it handles.
        presenter.activityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Detached before super.onDestroy, so the presenter stops calling back into a view that is
        // being destroyed.
        presenter.detachView();
        super.onDestroy();
    }

    @Override
    public void showPurchaseFailedError(int statusCode) {
        // The status code is appended directly after the message, with no separator added here.
        showErrorDialog(getString(R.string.purchase_failed) + statusCode);
    }

    @Override
    public void showError(@StringRes int resId) {
        showErrorDialog(getString(resId));
    }

    private void showErrorDialog(String errorMessage) {
        // No dialog is shown once the activity is finishing.
        if (isFinishing())
            return;

        // The dialog cannot be cancelled, so the only way out is the OK button, which finishes the
        // activity.
        new AlertDialog.Builder(this)
                .setMessage(errorMessage)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        PaymentActivity.this.finish();
                    }
                })
                .create().show();
    }

    @Override
    public void finishSuccessfully() {
        Toast.makeText(this, R.string.purchase_successful, Toast.LENGTH_LONG).show();
        setResult(RESULT_OK);
        finish();
    }

    private static final String KEY_PRODUCT_ID = "product_id";
    public static void startActivityForResult(Fragment parent, String productId) {
        Intent intent = new Intent(parent.getContext(), PaymentActivity.class);
        intent.putExtra(KEY_PRODUCT_ID, productId);
        // The result comes back to the parent Fragment's onActivityResult under this request code.
        parent.startActivityForResult(intent, 1710);
    }
}
