/*
 * Keeps the attached view only through a weak reference, so the presenter never keeps an Activity
 * or Fragment alive by itself.
 */
package net.jalrono.base.mvp;

import android.support.annotation.Nullable;
import android.support.annotation.UiThread;

import java.lang.ref.WeakReference;

public class BasePresenter<V extends MvpView> implements MvpPresenter<V> {

    private WeakReference<V> viewRef = null;

    @Nullable
    public V getView() {
        // Null before attachView, after detachView, or once the view has been garbage-collected,
        // so callers must check the result.
        return viewRef == null ? null : viewRef.get();
    }

    @UiThread
    @Override
    public void attachView(final V view) {
        // Replaces any earlier view without clearing the old reference.
        viewRef = new WeakReference<V>(view);
    }

    @UiThread
    @Override
    public void detachView() {
        if(viewRef != null) {
            viewRef.clear();
        }
        viewRef = null;
    }

}
