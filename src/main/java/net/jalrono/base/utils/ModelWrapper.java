/*
 * Pairs a model and an error code with a loading state that starts as EMPTY.
 */
package net.jalrono.base.utils;

public class ModelWrapper<T> {

    public static enum State {
        EMPTY, LOADING, LOADED, FAILED;
    }

    /**
     * The state setters never change model or error, so callers must update them separately.
     */
    public T model;

    public int error;

    /**
     * Every transition is allowed in any order, so for example failed() can follow loaded()
     * directly.
     */
    private ModelWrapper.State state = ModelWrapper.State.EMPTY;

    public ModelWrapper.State state() {
        return state;
    }

    public boolean isEmpty() {
        return state == ModelWrapper.State.EMPTY;
    }

    public boolean isLoading() {
        return state ==ModelWrapper. State.LOADING;
    }

    public boolean isLoaded() {
        return state == ModelWrapper.State.LOADED;
    }

    public boolean isFailed() {
        return state == ModelWrapper.State.FAILED;
    }

    public void empty() {
        state = ModelWrapper.State.EMPTY;
    }

    public void loading() {
        state = ModelWrapper.State.LOADING;
    }

    public void loaded() {
        state = ModelWrapper.State.LOADED;
    }

    public void failed() {
        state = ModelWrapper.State.FAILED;
    }

}
