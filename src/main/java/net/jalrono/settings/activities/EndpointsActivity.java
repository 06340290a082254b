/*
 * Manages the private endpoints held by the app-wide EndpointManager. It shows them in a list,
 * adds one through a dialog, removes one with undo, and imports several from a link passed as the
 * intent's data. Each change goes to the manager first and then calls update, which reloads the
 * whole list, runs checkEndpoint on each entry and hands the list to the adapter. Later
 * EndpointUpdateEvents refresh single rows on the main thread. The check flag is true only on
 * pull-to-refresh.
 */
package net.jalrono.settings.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import java.util.List;

import net.jalrono.App;
import net.jalrono.R;
import net.jalrono.base.activities.BaseToolbarActivity;
import net.jalrono.base.utils.Base64;
import net.jalrono.endpoints.EndpointManager;
import net.jalrono.endpoints.models.PrivateEndpoint;
import net.jalrono.settings.adapters.EndpointsAdapter;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EndpointsActivity extends BaseToolbarActivity {

  /**
   * Anchor for every Snackbar this screen shows.
   */
  private CoordinatorLayout coordinatorLayout;
  private SwipeRefreshLayout swipeRefreshLayout;
  private EndpointsAdapter adapter;

  private final View.OnClickListener onClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      switch (v.getId()) {
        case R.id.addFloatingActionButton:
          showAddDialog();
          break;
      }
    }
  };

  private final EndpointsAdapter.OnItemClickListener onItemClickListener = new EndpointsAdapter.OnItemClickListener() {
    @Override
    public void onRemoveClick(@NonNull PrivateEndpoint endpoint) {
      removeEndpoint(endpoint);
    }
  };

  /**
   * Pull-to-refresh is the only path that passes true to update. The spinner is cleared as soon as
   * update returns, without waiting for any EndpointUpdateEvent.
   */
  private final SwipeRefreshLayout.OnRefreshListener onSwipeRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
    @Override
    public void onRefresh() {
      update(true);
      swipeRefreshLayout.setRefreshing(false);
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_endpoints);

    coordinatorLayout = findViewById(R.id.coordinatorLayout);

    swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
    swipeRefreshLayout.setOnRefreshListener(onSwipeRefreshListener);

    RecyclerView recyclerView = findViewById(R.id.recyclerView);
    adapter = new EndpointsAdapter(this);
    adapter.setOnItemClickListener(onItemClickListener);
    recyclerView.setAdapter(adapter);
    recyclerView.setLayoutManager(new LinearLayoutManager(this));
    recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

    findViewById(R.id.addFloatingActionButton).setOnClickListener(onClickListener);

    // Import endpoint
    Uri data = getIntent().getData();
    // Only an intent carrying data triggers an import; a plain launch skips it.
    if (data != null) {
      addEndpoints(data);
    }
  }

  /**
   * Decodes the link's last path segment into a comma-separated list of entries and asks the user
   * to confirm before adding them. Any exception while parsing, such as a null segment or bad
   * Base64, shows the error Snackbar and adds nothing.
   */
  private void addEndpoints(Uri data) {
    // Reset intent data
    getIntent().setData(null);

    final String[] endpoints;
    try {
      // Get encoded endpoints from the last path segment
      // and restore the characters replaced in the link
      String code = data.getLastPathSegment();
      // Maps link-safe substitutes back before decoding: '.' becomes '/', '-' becomes '%', '*'
      // becomes '+' and '_' becomes '='. For example, "ab.c_" becomes "ab/c=".
      code = code.replace('.', '/').replace('-', '%').replace('*', '+').replace('_', '=');

      // Decode endpoints
      code = Base64.decode(code);

      // A decoded string with no commas gives one entry, and an empty string gives a single empty
      // entry.
      endpoints = code.split(",");
    } catch (Exception ex) {
      Snackbar.make(coordinatorLayout, R.string.unable_to_add_endpoints, Snackbar.LENGTH_LONG).show();
      return;
    }

    // Avoids building a dialog on an activity that is already closing.
    if (isFinishing())
      return;

    // Ask the user before adding the endpoints from the link
    new AlertDialog.Builder(this)
            .setTitle(R.string.add_endpoint)
            .setMessage(TextUtils.join("\n", endpoints))
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Entries are added in order. If one throws, the ones before it stay added and
                // update is skipped, so the list stays stale until the next resume or refresh.
                try {
                  // Add to endpoints
                  for (String endpoint : endpoints) {
                    App.getEndpointManager().addPrivateEndpoint(endpoint);
                  }
                  update(false);
                  Snackbar.make(coordinatorLayout, R.string.endpoints_added, Snackbar.LENGTH_LONG).show();
                } catch (Exception ex) {
                  Snackbar.make(coordinatorLayout, R.string.unable_to_add_endpoints, Snackbar.LENGTH_LONG).show();
                }
              }
            })
            .setNegativeButton(getString(R.string.cancel), null)
            .create()
            .show();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Reloads on every resume without checks, so changes made elsewhere show up when the user
    // returns.
    update(false);
  }

  /**
   * The single refresh path used after every add, remove, undo and resume. It reads the manager's
   * current list, calls checkEndpoint on each entry with the given flag, then replaces the
   * adapter's items.
   */
  private void update(boolean check) {
    // Check every endpoint and show the list
    List<PrivateEndpoint> endpoints = App.getEndpointManager().getPrivateEndpoints();
    for (PrivateEndpoint endpoint : endpoints) {
      App.getEndpointManager().checkEndpoint(endpoint, check);
    }
    adapter.setItems(endpoints);
  }

  private void showAddDialog() {
    if (isFinishing())
      return;

    View dialogView = View.inflate(this, R.layout.dialog_endpoint_add, null);
    final EditText endpointEditText = dialogView.findViewById(R.id.endpointEditText);

    new AlertDialog.Builder(this)
            .setTitle(R.string.add_endpoint)
            .setView(dialogView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                String uri = endpointEditText.getText().toString().trim();
                // Blank or whitespace-only input is ignored. Otherwise the trimmed text goes to
                // the manager with no format check here.
                if (!TextUtils.isEmpty(uri)) {
                  App.getEndpointManager().addPrivateEndpoint(uri);
                  update(false);
                }
              }
            })
            .setNegativeButton(getString(R.string.cancel), null)
            .create()
            .show();
  }

  /**
   * Removes the endpoint at once and refreshes the list. The undo action passes only endpoint.uri
   * back to addPrivateEndpoint.
   */
  private void removeEndpoint(@NonNull final PrivateEndpoint endpoint) {
    // Remove endpoint
    App.getEndpointManager().removePrivateEndpoint(endpoint);
    update(false);

    // Show undo
    Snackbar.make(coordinatorLayout, R.string.endpoint_removed, Snackbar.LENGTH_LONG)
            .setAction(getString(R.string.undo).toUpperCase(), new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                App.getEndpointManager().addPrivateEndpoint(endpoint.uri);
                update(false);
              }
            })
            .show();
  }

  /**
   * EventBus delivers this on the main thread so the adapter is touched from the UI thread. It
   * updates one row instead of reloading the list.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(EndpointManager.EndpointUpdateEvent event) {
    adapter.updateItem(event.endpoint);
  }

  public static void startActivity(Context context) {
    Intent starter = new Intent(context, EndpointsActivity.class);
    context.startActivity(starter);
  }
}
