/*
 * Asks the repo for the latest release and, on the main thread, tells an attached view whether to
 * offer it, report nothing new, or report a failed check.
 */
package net.jalrono.updates.presenters;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import net.jalrono.base.mvp.BasePresenter;
import net.jalrono.settings.contracts.PreferencesContract;
import net.jalrono.updates.contracts.UpdatesContract;
import net.jalrono.updates.models.UpdatesDetails;

public class UpdatesPresenter extends BasePresenter<UpdatesContract.View> implements UpdatesContract.Presenter {

    private final UpdatesContract.Repo repo;
    private final PreferencesContract preferences;

    public UpdatesPresenter(UpdatesContract.Repo repo, PreferencesContract preferences) {
        this.repo = repo;
        this.preferences = preferences;
    }

    @Override
    public void load(boolean force) {
        repo.load(force).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<UpdatesDetails>() {
                    @Override
                    public void accept(UpdatesDetails updatesDetails) {
                        // 18120 is the version code of this build
                        boolean updateAvailable = updatesDetails.versionCode > 18120;
                        // The -1 default stands for no skipped version.
                        int skippedVersion = preferences.getInt("net.jalrono.skipped_version_code", -1);
                        boolean versionWasntSkipped = updatesDetails.versionCode != skippedVersion;

                        // An update is offered only if it is newer and not the skipped one: with
                        // code 18125 and nothing skipped it is shown; after the user skips 18125
                        // the same reply shows not available; 18120 itself is never offered.
                        if (updateAvailable && versionWasntSkipped) {
                            if (getView() != null) {
                                getView().showUpdatesAvailable(updatesDetails);
                            }
                        } else {
                            if (getView() != null) {
                                getView().showUpdatesNotAvailable();
                            }
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // A failed check is reported but nothing is stored, so calling load again
                        // simply repeats the request.
                        if (getView() != null) {
                            getView().showUpdatesLoadFailed();
                        }
                    }
                });
    }
}
