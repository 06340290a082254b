package net.jalrono.settings.contracts;

import java.util.List;

import net.jalrono.base.mvp.MvpPresenter;
import net.jalrono.base.mvp.MvpView;
import net.jalrono.settings.models.Forwarding;

/**
 * Pairs the view and presenter interfaces of an MVP screen for port forwardings: the presenter
 * loads, adds, removes and edits forwardings, and the view has callbacks for loading, error,
 * content and success or failure of each change; load and showLoading both take a pullToRefresh
 * flag.
 */
public interface ForwardingsContract {
    interface View extends MvpView {
        void showLoading(boolean pullToRefresh);

        void showError();

        void showContent(List<Forwarding> mappings);

        void showAdd();

        void showAddFailed();

        void showRemove();

        void showRemoveFailed();

        void showEdit();

        void showEditFailed();
    }

    interface Presenter extends MvpPresenter<ForwardingsContract.View> {
        void load(boolean pullToRefresh);

        void add(String port);

        void remove(String port);

        void edit(String in, String out);
    }
}
