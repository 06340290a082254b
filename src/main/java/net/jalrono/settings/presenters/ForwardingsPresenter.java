/*
 * Loads the forwarding list from the Api and sends it to an optional view, then runs add, edit and
 * remove requests that each end by reloading the list. Results are observed on the Android main
 * thread, so every view call and every write to the cached list happens there. The cached list
 * also acts as a gate: until one load has succeeded, add, edit and remove return without doing
 * anything. Each view call is guarded because the view may be detached when a result arrives.
 */
package net.jalrono.settings.presenters;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.List;

import net.jalrono.api.Api;
import net.jalrono.base.mvp.BasePresenter;
import net.jalrono.settings.contracts.ForwardingsContract;
import net.jalrono.settings.models.Forwarding;
import net.jalrono.settings.models.ForwardingsResponse;

public class ForwardingsPresenter extends BasePresenter<ForwardingsContract.View> implements ForwardingsContract.Presenter {

    private final Api api;
    /**
     * Last list received from a successful load; null until then, and a failed load leaves the
     * previous value in place.
     */
    private List<Forwarding> forwardings;

    public ForwardingsPresenter(Api api) {
        this.api = api;
    }

    @Override
    public void load(boolean pullToRefresh) {
        // Skipped when no view is attached; the request still runs and still updates the cache.
        if (getView() != null) {
            getView().showLoading(pullToRefresh);
        }

        api.forwardings()
                .map(new Function<ForwardingsResponse, List<Forwarding>>() {
                    @Override
                    public List<Forwarding> apply(ForwardingsResponse response) {
                        // A missing list becomes an empty one, so a server reply without
                        // forwardings still counts as a successful load and unlocks add, edit and
                        // remove.
                        if (response.forwardings == null) {
                            return new ArrayList<>();
                        } else {
                            return response.forwardings;
                        }
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<Forwarding>>() {
                    @Override
                    public void accept(List<Forwarding> response) {
                        // Cached before the view is told, so later add, edit and remove calls see
                        // a non-null list even when no view is attached.
                        forwardings = response;
                        if (getView() != null) {
                            getView().showContent(response);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        if (getView() != null) {
                            getView().showError();
                        }
                    }
                });
    }

    @Override
    public void add(String out) {
        // Returns silently before the first successful load; for example, if the very first load
        // failed, this call sends nothing and shows nothing.
        if (forwardings == null) {
            return;
        }

        if (getView() != null) {
            getView().showLoading(false);
        }

        api.forwardingsAdd(out)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action() {
                    @Override
                    public void run() {
                        // Reloading first puts the view back into its loading state, then showAdd
                        // reports the result while the fresh list is still on its way.
                        load(false);
                        if (getView() != null) {
                            getView().showAdd();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // Failure also reloads, so the view leaves its loading state and shows the
                        // server's current list.
                        load(false);
                        if (getView() != null) {
                            getView().showAddFailed();
                        }
                    }
                });
    }

    @Override
    public void edit(String in, String out) {
        if (forwardings == null) {
            return;
        }

        if (getView() != null) {
            getView().showLoading(false);
        }

        // Same flow as add: send the request, then reload on either outcome before reporting which
        // one happened.
        api.forwardingsEdit(in, out)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action() {
                    @Override
                    public void run() {
                        load(false);
                        if (getView() != null) {
                            getView().showEdit();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        load(false);
                        if (getView() != null) {
                            getView().showEditFailed();
                        }
                    }
                });
    }

    @Override
    public void remove(String in) {
        if (forwardings == null) {
            return;
        }

        if (getView() != null) {
            getView().showLoading(false);
        }

        // Same reload-then-report flow; only in is sent, so removal is keyed by that value alone.
        api.forwardingsRemove(in)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action() {
                    @Override
                    public void run() {
                        load(false);
                        if (getView() != null) {
                            getView().showRemove();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        load(false);
                        if (getView() != null) {
                            getView().showRemoveFailed();
                        }
                    }
                });
    }
}
