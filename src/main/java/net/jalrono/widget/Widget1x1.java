/*
 * Renders a one-cell home screen widget whose logo and toggle background show network availability
 * and connection state, and whose tap sends the connector service's widget intent. The system
 * callback and the static update entry both reach the same builder, which rebuilds the whole view
 * and pushes it to all instances of this provider at once.
 */
package net.jalrono.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.widget.RemoteViews;

import net.jalrono.App;
import net.jalrono.R;
import net.jalrono.base.utils.NetworkState;
import net.jalrono.connection.ConnectorService;

public class Widget1x1 extends AppWidgetProvider {

    public static final ComponentName PROVIDER = new ComponentName("net.jalrono", Widget1x1.class.getName());

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // appWidgetIds is ignored because updateInternal targets the provider component, which
        // covers every placed instance.
        Widget1x1.updateInternal(context);
    }

    public static void update(Context context) {
        // Skips the rebuild when no instance of this widget is placed, so app code can call update
        // on any state change.
        if (AppWidgetManager.getInstance(context).getAppWidgetIds(PROVIDER).length > 0) {
            updateInternal(context);
        }
    }

    private static void updateInternal(Context context) {
        AppWidgetManager.getInstance(context).updateAppWidget(PROVIDER, buildWidgetView(context));
    }

    private static RemoteViews buildWidgetView(Context context) {
        final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_1x1);

        if (NetworkState.isNetworkAvailable(context)) {
            switch (App.getConnectionManager().getState()) {
                case DISCONNECTED:
                    views.setImageViewResource(R.id.logoImageView, R.drawable.logo_small_opacity);
                    views.setInt(R.id.toggleLayout, "setBackgroundResource", R.drawable.widget_toggle_disabled);
                    break;

                case CONNECTED:
                    views.setImageViewResource(R.id.logoImageView, R.drawable.logo_small);
                    views.setInt(R.id.toggleLayout, "setBackgroundResource", R.drawable.widget_toggle_enabled);
                    break;

                // Transitional states keep the full-opacity logo but show the disabled toggle, for
                // example CONNECTING renders logo_small with widget_toggle_disabled.
                case CONNECTING:
                case DISCONNECTING:
                    views.setImageViewResource(R.id.logoImageView, R.drawable.logo_small);
                    views.setInt(R.id.toggleLayout, "setBackgroundResource", R.drawable.widget_toggle_disabled);
                    break;
            }
        } else {
            // Without network the widget looks the same as DISCONNECTED, whatever state the
            // connection manager reports.
            views.setImageViewResource(R.id.logoImageView, R.drawable.logo_small_opacity);
            views.setInt(R.id.toggleLayout, "setBackgroundResource", R.drawable.widget_toggle_disabled);
        }

        // Set after the state branch so every case, including no network, gets the same tap
        // action.
        views.setOnClickPendingIntent(R.id.root, ConnectorService.getWidgetIntent(context));

        return views;
    }
}
