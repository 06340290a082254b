/*
 * Contract for presenters that bind to a view and release it on the UI thread.
 */
package net.jalrono.base.mvp;

import android.support.annotation.UiThread;

public interface MvpPresenter<V extends MvpView> {

    @UiThread
    void attachView(V v);

    @UiThread
    void detachView();

}
