/*
 * Frame layout that inflates a toolbar with a smooth progress bar and shows a connection manager's
 * state on both. Callers use updateConnectionState for state changes and updateConnectionProgress
 * for progress and subtitle text in between. getToolbar exposes the inner toolbar to the host.
 */
package net.jalrono.main.views;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import net.jalrono.R;
import net.jalrono.connection.ConnectionManager;

public class ToolbarProgressbar extends FrameLayout {
    public Toolbar getToolbar() {
        return toolbar;
    }

    private Toolbar toolbar;
    private SmoothProgressBar connectionProgressBar;

    public ToolbarProgressbar(Context context) {
        super(context);

        init(context);
    }

    public ToolbarProgressbar(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public ToolbarProgressbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context);
    }

    /**
     * Every constructor ends here, so toolbar and connectionProgressBar are set before any update
     * call. The inflated layout must contain both ids, or findViewById leaves these fields null.
     */
    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.toolbar_actionbar, this);
        toolbar = findViewById(R.id.toolbar);
        connectionProgressBar = findViewById(R.id.connectionProgressBar);
    }

    public void updateConnectionState(ConnectionManager.State state) {
        // There is no default branch, so any other state leaves the views as they are. CONNECTING
        // does not touch the subtitle, so text set by updateConnectionProgress stays visible.
        switch (state) {
            case DISCONNECTED:
                toolbar.setSubtitle(null);
                toolbar.setBackgroundColor(0xFF1A1A1A);
                connectionProgressBar.setVisibility(GONE);
                break;
            case CONNECTING:
                toolbar.setBackgroundColor(0xFF1A1A1A);
                // The bar is determinate here so that updateConnectionProgress can fill it.
                // DISCONNECTING uses the indeterminate animation instead.
                connectionProgressBar.setIndeterminate(false);
                connectionProgressBar.setVisibility(VISIBLE);
                break;
            case DISCONNECTING:
                toolbar.setSubtitle(R.string.wait_please);
                toolbar.setBackgroundColor(0xFF1A1A1A);
                connectionProgressBar.setIndeterminate(true);
                connectionProgressBar.setVisibility(VISIBLE);
                break;
            case CONNECTED:
                toolbar.setSubtitle(R.string.connected);
                toolbar.setBackgroundColor(0xFF98CB00);
                connectionProgressBar.setVisibility(GONE);
                break;
        }
    }

    public void updateConnectionProgress(int progress, String subtitle) {
        // A progress of -1 keeps the bar where it is and changes only the subtitle. A null
        // subtitle clears it.
        if (progress != -1)
            connectionProgressBar.setProgress(progress);

        toolbar.setSubtitle(subtitle);
    }
}
