/*
 * Provides a reusable overlay that shows either a progress indicator or a failure panel with a
 * refresh button. Every constructor inflates the same layout into this frame and wires the button,
 * so callers only switch states with setLoading and showFailed. Taps on the refresh button reach
 * whichever listener was last set through setOnRefreshListener.
 */
package net.jalrono.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import net.jalrono.R;

public class LoadingStateView extends FrameLayout {

    private View progressBar;
    private View failedLayout;

    private OnRefreshListener refreshListener;

    public interface OnRefreshListener {

        void onRefresh();

    }

    /**
     * A single shared click handler reads refreshListener at click time, so a listener set after
     * inflation still works, and taps are ignored while no listener is set.
     */
    private final View.OnClickListener refreshClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (refreshListener != null)
                refreshListener.onRefresh();
        }
    };

    public LoadingStateView(Context context) {
        super(context);
        init(context);
    }

    public LoadingStateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LoadingStateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Called by all three constructors. The layout must contain the three ids looked up here, and
     * the view fields are only valid after this runs.
     */
    private void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // With attachToRoot set to true the layout's children are added to this frame, and the
        // returned root is this view.
        View root = inflater.inflate(R.layout.view_loading_status, this, true);

        progressBar = root.findViewById(R.id.loadingProgressBar);
        failedLayout = root.findViewById(R.id.loadFailedLayout);

        ImageView refreshButton = root.findViewById(R.id.refreshButton);
        refreshButton.setOnClickListener(refreshClickListener);
    }

    /**
     * Hides the progress indicator so the two panels never show at once.
     */
    public void showFailed() {
        progressBar.setVisibility(GONE);
        failedLayout.setVisibility(VISIBLE);
    }

    /**
     * Always hides the failure panel, so setLoading(false) leaves both panels hidden.
     */
    public void setLoading(boolean loading) {
        progressBar.setVisibility(loading ? VISIBLE : GONE);
        failedLayout.setVisibility(GONE);
    }

    /**
     * Replaces any earlier listener; passing null makes refresh taps do nothing.
     */
    public void setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
    }
}
