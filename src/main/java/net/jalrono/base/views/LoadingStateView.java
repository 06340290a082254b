/*
 * Shows one of three states over its content: a progress indicator while loading, nothing once
 * loading is done, or an error message with an optional refresh button. All three child views are
 * looked up once when the view is built; each show or hide method then sets the visibility of
 * every child, so the last call decides the state. A tap on the refresh button is passed to
 * whatever listener is set at the moment of the tap.
 */
package net.jalrono.base.views;

import android.content.Context;
import android.support.annotation.StringRes;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import net.jalrono.R;

public class LoadingStateView extends FrameLayout {

    public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
        this.onRefreshListener = onRefreshListener;
    }

    public interface OnRefreshListener {

        void onRefresh();

    }

    private View loadingProgressBar;
    private TextView errorTextView;
    private View refreshButton;
    private OnRefreshListener onRefreshListener;

    /**
     * The listener field is read at click time, so it can be set or replaced after construction;
     * while it is null, taps do nothing.
     */
    private final OnClickListener onClickListener = new OnClickListener() {
        @Override public void onClick(final View view) {
            if (onRefreshListener != null) {
                onRefreshListener.onRefresh();
            }
        }
    };

    public LoadingStateView(final Context context) {
        super(context);

        initView(context);
    }

    public LoadingStateView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        initView(context);
    }

    public LoadingStateView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView(context);
    }

    private void initView(final Context context) {
        // With attachToRoot true the inflated children are added to this frame; the layout must
        // contain all three ids, or the click listener setup below fails.
        View view = LayoutInflater.from(context).inflate(R.layout.view_loading_status, this, true);

        loadingProgressBar = view.findViewById(R.id.loadingProgressBar);
        errorTextView = view.findViewById(R.id.errorTextView);
        refreshButton = view.findViewById(R.id.refreshButton);

        refreshButton.setOnClickListener(onClickListener);
    }

    public void showLoading() {
        loadingProgressBar.setVisibility(VISIBLE);
        errorTextView.setVisibility(GONE);
        refreshButton.setVisibility(GONE);
    }

    public void hideLoading() {
        loadingProgressBar.setVisibility(GONE);
        errorTextView.setVisibility(GONE);
        refreshButton.setVisibility(GONE);
    }

    public void showError() {
        // Default error: the network message with the refresh button shown.
        showError(R.string.data_load_error_check_network, true);
    }

    public void showError(@StringRes final int messageResId, final boolean showRefreshButton) {
        loadingProgressBar.setVisibility(GONE);
        errorTextView.setVisibility(VISIBLE);
        errorTextView.setText(messageResId);

        // The error text stays visible even when the refresh button is hidden.
        refreshButton.setVisibility(showRefreshButton ? VISIBLE : GONE);
    }

}
