/*
 * Redraws the 1x1 home-screen widget from the current network and connection state. start()
 * launches the service; onStartCommand builds the views, pushes them to the widget provider and
 * stops the service at once. The logo image and toggle background come from the network check
 * first, then from the connection manager's state. Every branch ends with the same tap action,
 * which toggles the connection through ConnectorService.
 */
package net.jalrono.widget;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.widget.RemoteViews;

import net.jalrono.App;
import net.jalrono.R;
import net.jalrono.connection.ConnectorService;
import net.jalrono.utils.NetworkState;

public class Widget1x1UpdateService extends Service {

    /**
     * Only started, never bound, so no binder is returned.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        appWidgetManager.updateAppWidget(Widget1x1.PROVIDER, buildViews());
        // All the work is done synchronously above, so the service ends right after one update.
        stopSelf();
        // If the process is killed, the service is not restarted; the next start() call triggers a
        // fresh update.
        return START_NOT_STICKY;
    }

    private RemoteViews buildViews() {
        RemoteViews views = new RemoteViews(getPackageName(), R.layout.widget_1x1);
        // Having no network overrides the connection state, so the widget shows as disabled even
        // if the manager still reports CONNECTED.
        if (NetworkState.isOnline(this)) {
            // Only CONNECTED gets the enabled toggle. CONNECTING and DISCONNECTING keep the full
            // logo with a disabled toggle, and only DISCONNECTED dims the logo. A state outside
            // these four leaves the layout's defaults.
            switch (App.getConnectionManager().getState()) {
                case CONNECTED:
                    views.setImageViewResource(R.id.logoImageView, R.drawable.logo_small);
                    views.setInt(R.id.toggleLayout, "setBackgroundResource", R.drawable.widget_toggle_enabled);
                    break;
                case DISCONNECTED:
                    views.setImageViewResource(R.id.logoImageView, R.drawable.logo_small_opacity);
                    views.setInt(R.id.toggleLayout, "setBackgroundResource", R.drawable.widget_toggle_disabled);
                    break;
                case CONNECTING:
                    views.setImageViewResource(R.id.logoImageView, R.drawable.logo_small);
                    views.setInt(R.id.toggleLayout, "setBackgroundResource", R.drawable.widget_toggle_disabled);
                    break;
                case DISCONNECTING:
                    views.setImageViewResource(R.id.logoImageView, R.drawable.logo_small);
                    views.setInt(R.id.toggleLayout, "setBackgroundResource", R.drawable.widget_toggle_disabled);
                    break;
            }

        } else {
            views.setImageViewResource(R.id.logoImageView, R.drawable.logo_small_opacity);
            views.setInt(R.id.toggleLayout, "setBackgroundResource", R.drawable.widget_toggle_disabled);
        }
        // Set after both branches, so a tap on the widget toggles the connection in every state,
        // including offline.
        views.setOnClickPendingIntent(R.id.root, ConnectorService.getTogglePendingIntent(this));
        return views;
    }

    /**
     * The usual entry point for refreshing the widget from elsewhere in the app.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, Widget1x1UpdateService.class);
        context.startService(intent);
    }
}
