/*
 * MVP contract for the purchase screen. The presenter is set up with the host Activity and a
 * product id and is handed activity results. The view reports success, a failed purchase with its
 * response code, or a message resource.
 */
package net.jalrono.payment.contracts;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.StringRes;

import net.jalrono.base.mvp.MvpPresenter;
import net.jalrono.base.mvp.MvpView;

public interface PaymentContract {

    interface Presenter extends MvpPresenter<View> {
        void init(Activity activity, String productId);
        void activityResult(int requestCode, int resultCode, Intent data);
    }

    interface View extends MvpView {
        void finishSuccessfully();
        void showPurchaseFailedError(int responseCode);
        void showError(@StringRes int message);
    }
}
