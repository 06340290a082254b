/*
 * Renders a two-cell widget with a status toggle and up to three text lines that show location, a
 * wait message or a no-network notice. buildWidgetView picks one prepare method from network
 * availability and then connection state. Each prepare path sets the visibility of all three
 * lines, the single-line mode of the second, the logo and the toggle background. The info area and
 * the status area get separate tap actions. As in the one-cell widget, update rebuilds only when
 * an instance is placed, while the system callback always does.
 */
package net.jalrono.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import net.jalrono.App;
import net.jalrono.R;
import net.jalrono.base.activities.StarterActivity;
import net.jalrono.base.utils.NetworkState;
import net.jalrono.connection.ConnectorService;
import net.jalrono.connection.models.Country;

public class Widget2x1 extends AppWidgetProvider {

    public static final ComponentName PROVIDER = new ComponentName("net.jalrono", Widget2x1.class.getName());

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Widget2x1.updateInternal(context);
    }

    public static void update(Context context) {
        // Lets app code refresh the widget cheaply: nothing is built when no 2x1 widget is placed.
        if (AppWidgetManager.getInstance(context).getAppWidgetIds(PROVIDER).length > 0) {
            updateInternal(context);
        }
    }

    private static void updateInternal(Context context) {
        AppWidgetManager.getInstance(context).updateAppWidget(PROVIDER, buildWidgetView(context));
    }

    private static RemoteViews buildWidgetView(Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_2x1);

        if (NetworkState.isNetworkAvailable(context)) {
            switch (App.getConnectionManager().getState()) {
                case DISCONNECTED:
                    prepareDisconnectedView(context, views);
                    break;

                case CONNECTED:
                    prepareConnectedView(context, views);
                    break;

                case CONNECTING:
                    prepareConnectingView(context, views);
                    break;

                case DISCONNECTING:
                    prepareDisconnectingView(context, views);
                    break;
            }
        } else {
            prepareNoNetworkView(context, views);
        }

        // Two tap targets: the info area opens the starter activity, and the status area sends the
        // same connector intent as the one-cell widget.
        views.setOnClickPendingIntent(R.id.infoLayout, StarterActivity.getActivityStartIntent(context));
        views.setOnClickPendingIntent(R.id.statusLayout, ConnectorService.getWidgetIntent(context));

        return views;
    }

    private static void prepareDisconnectedView(Context context, RemoteViews views) {
        // Disconnected and connected share the location text and differ only in logo opacity and
        // toggle background.
        updatePrepareLocationInfo(context, views);
        views.setImageViewResource(R.id.logoImageView, R.drawable.logo_small_opacity);
        views.setInt(R.id.toggleLayout, "setBackgroundResource", R.drawable.widget_right_toggle_disabled);
    }

    private static void prepareConnectedView(Context context, RemoteViews views) {
        updatePrepareLocationInfo(context, views);
        views.setImageViewResource(R.id.logoImageView, R.drawable.logo_small);
        views.setInt(R.id.toggleLayout, "setBackgroundResource", R.drawable.widget_right_toggle_enabled);
    }

    private static void updatePrepareLocationInfo(Context context, RemoteViews views) {
        // While the location is being refreshed, only line two is shown, allowed to wrap, with the
        // getting_ip text.
        if (App.getConnectionManager().isLocationUpdating()) {
            views.setViewVisibility(R.id.textLine1, View.GONE);
            views.setBoolean(R.id.textLine2, "setSingleLine", false);
            views.setViewVisibility(R.id.textLine2, View.VISIBLE);
            views.setTextViewText(R.id.textLine2, context.getResources().getString(R.string.getting_ip));
            views.setViewVisibility(R.id.textLine3, View.GONE);
        } else {
            // Otherwise line one shows the decoded country, line two the IP on a single line, and
            // line three the city.
            String countryCode = App.getConnectionManager().getCountryCode();
            views.setViewVisibility(R.id.textLine1, View.VISIBLE);
            views.setTextViewText(R.id.textLine1, Country.decode(countryCode));
            views.setBoolean(R.id.textLine2, "setSingleLine", true);
            views.setViewVisibility(R.id.textLine2, View.VISIBLE);
            views.setTextViewText(R.id.textLine2, App.getConnectionManager().getIp());
            views.setViewVisibility(R.id.textLine3, View.VISIBLE);
            String city = App.getConnectionManager().getCity();
            // A null or empty city hides line three, so a result with a country and IP but no city
            // renders as two lines. The later GONE call overrides the VISIBLE set just above.
            if (city != null && city.length() > 0) {
                views.setTextViewText(R.id.textLine3, city);
            } else {
                views.setViewVisibility(R.id.textLine3, View.GONE);
            }
        }
    }

    private static void prepareConnectingView(Context context, RemoteViews views) {
        prepareWaitView(context, views, R.string.connecting);
    }

    private static void prepareDisconnectingView(Context context, RemoteViews views) {
        prepareWaitView(context, views, R.string.disconnecting);
    }

    /**
     * Connecting and disconnecting differ only in the title resource. Both show wait_please
     * beneath it, hide line three and pair the full logo with the disabled toggle.
     */
    private static void prepareWaitView(Context context, RemoteViews views, int titleResourceId) {
        views.setViewVisibility(R.id.textLine1, View.VISIBLE);
        views.setTextViewText(R.id.textLine1, context.getString(titleResourceId));
        views.setBoolean(R.id.textLine2, "setSingleLine", true);
        views.setViewVisibility(R.id.textLine2, View.VISIBLE);
        views.setTextViewText(R.id.textLine2, context.getString(R.string.wait_please));
        views.setViewVisibility(R.id.textLine3, View.GONE);
        views.setImageViewResource(R.id.logoImageView, R.drawable.logo_small);
        views.setInt(R.id.toggleLayout, "setBackgroundResource", R.drawable.widget_right_toggle_disabled);
    }

    /**
     * Reached without consulting connection state: a wrappable no_internet message replaces all
     * location text, and the dimmed logo matches the disconnected look.
     */
    private static void prepareNoNetworkView(Context context, RemoteViews views) {
        views.setViewVisibility(R.id.textLine1, View.GONE);
        views.setBoolean(R.id.textLine2, "setSingleLine", false);
        views.setViewVisibility(R.id.textLine2, View.VISIBLE);
        views.setTextViewText(R.id.textLine2, context.getString(R.string.no_internet));
        views.setViewVisibility(R.id.textLine3, View.GONE);
        views.setImageViewResource(R.id.logoImageView, R.drawable.logo_small_opacity);
        views.setInt(R.id.toggleLayout, "setBackgroundResource", R.drawable.widget_right_toggle_disabled);
    }
}
