package net.jalrono.base.mvp;

/**
 * Every view in MVP pattern must implement this interface
 *
 * Presenter won't know anything about
 * what type of object it is dealing with.
 * It can be Activity or Fragment, for the Presenter both of these are same
 */
public interface MvpView {
}
