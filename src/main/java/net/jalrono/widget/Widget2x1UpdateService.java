/*
 * Redraws the 2x1 home-screen widget, which adds up to three text lines to the logo and toggle of
 * the smaller widget. As with the 1x1 widget, start() launches the service, and onStartCommand
 * builds the views, pushes them to the widget provider and stops the service. buildViews first
 * checks the network, then passes the connection manager's state to a show method. Each show
 * method sets the visibility of all three text lines plus the logo and toggle. Connected and
 * disconnected states show location, IP and provider through showIpInfo, while the transitional
 * states share showStatus.
 */
package net.jalrono.widget;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;

import net.jalrono.App;
import net.jalrono.R;
import net.jalrono.connection.ConnectorService;
import net.jalrono.connection.location.LocationFormatter;
import net.jalrono.ui.StarterActivity;
import net.jalrono.utils.NetworkState;

public class Widget2x1UpdateService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        appWidgetManager.updateAppWidget(Widget2x1.PROVIDER, buildViews());
        // The update is done synchronously, so the service stops right away. START_NOT_STICKY
        // means it is not restarted if the process is killed.
        stopSelf();
        return START_NOT_STICKY;
    }

    private RemoteViews buildViews() {
        RemoteViews views = new RemoteViews(getPackageName(), R.layout.widget_2x1);
        // Offline takes priority over any connection state and shows the no-internet message.
        if (NetworkState.isOnline(this)) {
            switch (App.getConnectionManager().getState()) {
                case CONNECTED:
                    showConnected(views);
                    break;
                case DISCONNECTED:
                    showDisconnected(views);
                    break;
                case CONNECTING:
                    showConnecting(views);
                    break;
                case DISCONNECTING:
                    showDisconnecting(views);
                    break;
            }
        } else
            showNoInternet(views);
        // The widget has two tap targets: the info area opens StarterActivity and the status area
        // toggles the connection. Both are set after every branch.
        views.setOnClickPendingIntent(R.id.infoLayout, StarterActivity.getStartPendingIntent(this));
        views.setOnClickPendingIntent(R.id.statusLayout, ConnectorService.getTogglePendingIntent(this));
        return views;
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, Widget2x1UpdateService.class);
        context.startService(intent);
    }

    /**
     * Shows the same IP and location details as the connected state, with a dimmed logo and a
     * disabled toggle to mark the difference.
     */
    private void showDisconnected(RemoteViews views) {
        showIpInfo(views);
        views.setImageViewResource(R.id.logoImageView, R.drawable.logo_small_opacity);
        views.setInt(R.id.toggleLayout, "setBackgroundResource", R.drawable.widget_right_toggle_disabled);
    }

    private void showStatus(RemoteViews views, int id) {
        views.setViewVisibility(R.id.textLine1, View.VISIBLE);
        views.setTextViewText(R.id.textLine1, getString(id));
        views.setBoolean(R.id.textLine2, "setSingleLine", true);
        views.setViewVisibility(R.id.textLine2, View.VISIBLE);
        views.setTextViewText(R.id.textLine2, getString(R.string.wait_please));
        views.setViewVisibility(R.id.textLine3, View.GONE);
        views.setImageViewResource(R.id.logoImageView, R.drawable.logo_small);
        views.setInt(R.id.toggleLayout, "setBackgroundResource", R.drawable.widget_right_toggle_disabled);
    }

    private void showConnected(RemoteViews views) {
        showIpInfo(views);
        views.setImageViewResource(R.id.logoImageView, R.drawable.logo_small);
        views.setInt(R.id.toggleLayout, "setBackgroundResource", R.drawable.widget_right_toggle_enabled);
    }

    private void showIpInfo(RemoteViews views) {
        if (App.getConnectionManager().isGettingIp()) {
            views.setViewVisibility(R.id.textLine1, View.GONE);
            views.setBoolean(R.id.textLine2, "setSingleLine", false);
            views.setViewVisibility(R.id.textLine2, View.VISIBLE);
            views.setTextViewText(R.id.textLine2, getResources().getString(R.string.getting_ip));
            views.setViewVisibility(R.id.textLine3, View.GONE);
        } else {
            String location = App.getConnectionManager().getLocation();
            views.setViewVisibility(R.id.textLine1, View.VISIBLE);
            views.setTextViewText(R.id.textLine1, LocationFormatter.format(location));
            views.setBoolean(R.id.textLine2, "setSingleLine", true);
            views.setViewVisibility(R.id.textLine2, View.VISIBLE);
            views.setTextViewText(R.id.textLine2, App.getConnectionManager().getIp());
            views.setViewVisibility(R.id.textLine3, View.VISIBLE);
            String provider = App.getConnectionManager().getProvider();
            if ((provider == null) || (provider.length() <= 0))
                views.setViewVisibility(R.id.textLine3, View.GONE);
            else
                views.setTextViewText(R.id.textLine3, provider);
        }
    }

    /**
     * Differs from showDisconnecting only in the status string passed to showStatus.
     */
    private void showConnecting(RemoteViews views) {
        showStatus(views, R.string.connecting);
    }

    private void showDisconnecting(RemoteViews views) {
        showStatus(views, R.string.disconnecting);
    }

    private void showNoInternet(RemoteViews views) {
        views.setViewVisibility(R.id.textLine1, View.GONE);
        views.setBoolean(R.id.textLine2, "setSingleLine", false);
        views.setViewVisibility(R.id.textLine2, View.VISIBLE);
        views.setTextViewText(R.id.textLine2, getString(R.string.no_internet));
        views.setViewVisibility(R.id.textLine3, View.GONE);
        views.setImageViewResource(R.id.logoImageView, R.drawable.logo_small_opacity);
        views.setInt(R.id.toggleLayout, "setBackgroundResource", R.drawable.widget_right_toggle_disabled);
    }
}
