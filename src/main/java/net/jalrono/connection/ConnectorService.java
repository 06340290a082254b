/*
 * Runs a foreground service that keeps a VPN connection going through the app-wide connection
 * manager. Each start command triggers a connection attempt, and the service retries when the
 * manager reports a disconnect. Start requests come from the static start helper, which asks for
 * the API call, or from a widget tap, which acts as a toggle. Event-bus subscriptions are
 * registered in onCreate and removed in onDestroy. They feed manager events back into tryConnect
 * and into the text of the ongoing notification. A per-instance counter caps reconnect attempts
 * between successful connections, and stopping the service disconnects the manager.
 */
package net.jalrono.connection;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.NotificationCompat;

import net.jalrono.App;
import net.jalrono.R;
import net.jalrono.base.activities.NotificationActivity;
import net.jalrono.base.utils.EventBus;
import net.jalrono.base.utils.NetworkState;
import net.jalrono.connection.models.ConnectionContext;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ConnectorService extends Service {
	private static final String TAG = ConnectorService.class.getSimpleName();

	/**
	 * This boolean extra is read in onStartCommand. Only start() sets it to true, so widget taps
	 * and event-driven retries pass false.
	 */
	private static final String INTENT_EXTRA_KEY_CALL_API = "call_api_connection_start";
	private static final String CHANNEL_ID_GENERAL = "jalrono_general";
	/**
	 * The foreground notification keeps this id so that updateConnectionNotification can replace
	 * its text in place. Error notifications use the other id, so at most one error shows at a
	 * time.
	 */
	private static final int ID_SERVICE_NOTIFICATION = 1943;
	private static final int ID_CONNECTION_NOTIFICATION = 1919;

	/**
	 * Counts AVAILABLE attempts since the last CONNECTED state. Only the state-change handler
	 * resets it, and it starts at 0 for each new service instance.
	 */
	private int reconnectCount;

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		// The service is start-only and refuses binding.
		return null;
	}

	@Override
	public void onCreate() {
		EventBus.register(this);
		// Going foreground in onCreate is required because start() uses startForegroundService on
		// Android O and later, and that API expects startForeground to follow promptly.
		startForeground(ID_SERVICE_NOTIFICATION, getConnectionNotification(getString(R.string.connecting)));
	}

	@Override
	public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
		// When the intent is null, no attempt is made and the service stays in the foreground.
		if (intent != null) {
			final String action = intent.getAction();
			// Any state other than DISCONNECTED stops the service, and onDestroy then disconnects,
			// so a second tap reconnects.
			if (ACTION_WIDGET_TAP.equals(action)) {
				if (App.getConnectionManager().getState() != ConnectionManager.State.DISCONNECTED) {
					stopSelf();
				} else {
					tryConnect(false);
				}
			} else tryConnect(intent.getBooleanExtra(INTENT_EXTRA_KEY_CALL_API, false));
		}
		// The system does not recreate the service after its process is killed, so a connection
		// resumes only on a new start request.
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		EventBus.unregister(this);
		// Because of this call, every stopSelf path (widget toggle, time over, failed checks,
		// retry cap) also tears down the VPN. Unregistering first means the resulting DISCONNECTED
		// event cannot start a new attempt.
		App.getConnectionManager().disconnect();
		// Passing true also removes the foreground notification.
		stopForeground(true);
	}

	public static void start(Context context) {
		final Intent intent = new Intent(context, ConnectorService.class).putExtra(INTENT_EXTRA_KEY_CALL_API, true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			context.startForegroundService(intent);
		} else context.startService(intent);
	}

	public static void stop(Context context) {
		context.stopService(new Intent(context, ConnectorService.class));
	}

	private static final String ACTION_WIDGET_TAP = "het.jalrono.action.WIDGET_TAP";

	/**
	 * Builds the widget's click action. On O and later it must be a foreground-service
	 * PendingIntent, which matches the startForeground call in onCreate.
	 */
	public static PendingIntent getWidgetIntent(Context context) {
		final Intent intent = new Intent(context, ConnectorService.class);
		intent.setAction(ACTION_WIDGET_TAP);
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? PendingIntent.getForegroundService(context, 0, intent, 0)
				: PendingIntent.getService(context, 0, intent, 0);
	}

	/**
	 * The network check comes first, then the manager's connectivity ability picks the outcome.
	 * With no network, or with NO_TIME or NO_COUNTRIES, an error notification is shown and the
	 * service stops. For example, after three AVAILABLE attempts that never reach CONNECTED, the
	 * fourth call raises reconnectCount to 4 and stops the service.
	 */
	private void tryConnect(boolean callApiConnectionStart) {
		if (!NetworkState.isNetworkAvailable(this)) {
			showConnectionErrorNotification(R.string.no_internet);
			stopSelf();
			return;
		}
		switch (App.getConnectionManager().getConnectivityAbility()) {
			case AVAILABLE:
				// Give up after three attempts without reaching the connected state
				reconnectCount++;
				if (reconnectCount > 3) {
					stopSelf();
				} else {
					App.getConnectionManager().connect(callApiConnectionStart);
					// Starting a new attempt clears any earlier error notification.
					cancelConnectionErrorNotification();
				}
				break;
			case NO_TIME:
				showConnectionErrorNotification(R.string.cannot_connect_time);
				stopSelf();
				break;
			case NO_COUNTRIES:
				showConnectionErrorNotification(R.string.cannot_connect_country);
				stopSelf();
				break;
		}
	}

	/**
	 * Builds the foreground notification. Tapping it opens NotificationActivity.
	 */
	private Notification getConnectionNotification(String text) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID_GENERAL)
						.setSmallIcon(R.drawable.ic_stat_notification)
						.setAutoCancel(true)
						.setTicker(text)
						.setContentTitle(getString(R.string.app_name))
						.setContentText(text)
						.setContentIntent(NotificationActivity.getActivityStartIntent(this))
						.setWhen(System.currentTimeMillis());

		return builder
					.build();
	}

	private void showConnectionErrorNotification(@StringRes int stringResource) {
		Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID_GENERAL)
				.setSmallIcon(R.drawable.ic_stat_notification)
				.setAutoCancel(true)
				.setTicker(String.format("%s: %s", getString(R.string.connection_error), getString(stringResource)))
				.setContentTitle(getString(R.string.connection_error))
				.setContentText(getString(stringResource))
				.setContentIntent(NotificationActivity.getActivityStartIntent(this))
				.setWhen(System.currentTimeMillis())
				.build();
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (manager != null) {
			// Cancelling first posts the error again as a new notification rather than updating
			// the existing one in place.
			manager.cancel(ID_CONNECTION_NOTIFICATION);
			manager.notify(ID_CONNECTION_NOTIFICATION, notification);
		}
	}

	private void cancelConnectionErrorNotification() {
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (manager != null) {
			manager.cancel(ID_CONNECTION_NOTIFICATION);
		}
	}

	@SuppressWarnings("unused")
	@Subscribe
	public void onEvent(ConnectionManager.TimeIsOverEvent ignore) {
		stopSelf();
	}

	@SuppressWarnings("unused")
	@Subscribe
	public void onEvent(ConnectionManager.ConnectionAbilityEvent ignore) {
		// Retries only while idle, so an ability change during an active connection does not start
		// a second one.
		if (App.getConnectionManager().getState() == ConnectionManager.State.DISCONNECTED) {
			tryConnect(false);
		}
	}

	@SuppressWarnings("unused")
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(ConnectionManager.ConnectionStateChangedEvent event) {
		// This handler is delivered on the main thread. A DISCONNECTED state starts the retry
		// loop, bounded by reconnectCount.
		updateConnectionNotification(event.state);
		switch (event.state) {
			case DISCONNECTED:
				tryConnect(false);
				break;
			case CONNECTED:
				reconnectCount = 0;
				break;
		}
	}

	private void updateConnectionNotification(ConnectionManager.State state) {
		ConnectionContext connectionContext = App.getConnectionManager().getConnectionContext();
		// Without a connection context there is no session to show, so the notification keeps its
		// current text.
		if (connectionContext == null) return;
		String text = null;
		// Only CONNECTED and CONNECTING change the text; any other state leaves the last text
		// showing.
		switch (state) {
			case CONNECTED:
				text = connectionContext.session;
				break;
			case CONNECTING:
				text = String.format(getString(R.string.connecting_to), connectionContext.session);
				break;
		}
		if (text != null) {
			NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			if (manager != null) {
				manager.notify(ID_SERVICE_NOTIFICATION, getConnectionNotification(text));
			}
		}
	}

}
