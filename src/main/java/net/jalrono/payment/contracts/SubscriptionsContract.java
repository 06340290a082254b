/*
 * MVP contract for the subscriptions list. The presenter's single entry is load(). The view has
 * loading, content, general error and billing-unavailable states.
 */
package net.jalrono.payment.contracts;

import java.util.List;

import net.jalrono.base.mvp.MvpPresenter;
import net.jalrono.base.mvp.MvpView;
import net.jalrono.payment.models.Subscription;

public interface SubscriptionsContract {

    interface Presenter extends MvpPresenter<View> {
        void load();
    }

    interface View extends MvpView {
        void showLoading();
        void showContent(List<Subscription> subscriptions, int bonusPercent);
        void showError();
        void showBillingUnavailableError();
    }
}
