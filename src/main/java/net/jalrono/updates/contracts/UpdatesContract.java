/*
 * Groups the update check's view, presenter and repo; the presenter passes force to the repo,
 * whose Single yields one details object or an error.
 */
package net.jalrono.updates.contracts;

import io.reactivex.Single;

import net.jalrono.base.mvp.MvpPresenter;
import net.jalrono.base.mvp.MvpView;
import net.jalrono.updates.models.UpdatesDetails;

public interface UpdatesContract {
    interface View extends MvpView {
        void showUpdatesNotAvailable();
        void showUpdatesAvailable(UpdatesDetails updatesDetails);
        void showUpdatesLoadFailed();
    }

    interface Presenter extends MvpPresenter<View> {
        void load(boolean force);
    }

    interface Repo {
        Single<UpdatesDetails> load(boolean force);
    }
}
