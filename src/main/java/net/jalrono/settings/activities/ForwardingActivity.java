/*
 * Shows the user's port forwardings and serves as the view side of ForwardingsContract. An
 * injected presenter loads, adds, edits and removes entries and reports back through the show
 * methods. The presenter is injected before super.onCreate, attached right after it and detached
 * in onDestroy. Tapping a row selects it and opens a contextual action mode, whose Edit or Remove
 * item opens a dialog for that entry; closing the mode clears the highlight. The add menu item is
 * enabled only while content is shown.
 */
package net.jalrono.settings.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.util.List;

import javax.inject.Inject;

import net.jalrono.App;
import net.jalrono.R;
import net.jalrono.base.activities.BaseToolbarActivity;
import net.jalrono.base.views.LoadingStateView;
import net.jalrono.settings.adapters.ForwardingAdapter;
import net.jalrono.settings.contracts.ForwardingsContract;
import net.jalrono.settings.models.Forwarding;

public class ForwardingActivity extends BaseToolbarActivity implements ForwardingsContract.View {

  @Inject
  ForwardingsContract.Presenter presenter;

  /**
   * The entry chosen by the last row tap. The action mode's items read it, and it is not cleared
   * when the mode ends.
   */
  private Forwarding selectedItem;
  /**
   * Set by showLoading, showError and showContent. onCreateOptionsMenu applies it after
   * supportInvalidateOptionsMenu forces the menu to be rebuilt.
   */
  private boolean addButtonEnabled;
  /**
   * Non-null while the contextual mode is open. It blocks a second selection and lets Back close
   * the mode instead of the screen.
   */
  private ActionMode actionMode;

  private ForwardingAdapter adapter;
  private SwipeRefreshLayout swipeRefreshLayout;
  private LoadingStateView loadingStateView;

  private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
      mode.getMenuInflater().inflate(R.menu.port_forwarding_contextual, menu);
      return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
      // Returning false reports that the menu needs no change after creation.
      return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
      switch (item.getItemId()) {
        case R.id.menuEdit:
          showEditDialog(selectedItem);
          // The entry is passed to the dialog before the mode finishes, so onDestroyActionMode
          // resetting the selection does not affect the dialog.
          mode.finish();
          return true;
        case R.id.menuRemove:
          showRemoveDialog(selectedItem);
          mode.finish();
          return true;
        default:
          return false;
      }
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
      // Clearing the reference lets the next row tap start a new mode.
      actionMode = null;
      adapter.resetSelection();
    }
  };

  private final ForwardingAdapter.OnItemClickListener onItemClickListener = new ForwardingAdapter.OnItemClickListener() {
    @Override
    public void onItemClick(Forwarding dto, int position) {
      // Ignores taps while a mode is open, so the selection cannot change under the open menu.
      if (actionMode != null) {
        return;
      }
      adapter.setSelection(position);
      selectedItem = dto;
      actionMode = startSupportActionMode(actionModeCallback);
      actionMode.setTitle(selectedItem.toString());
    }
  };

  private final SwipeRefreshLayout.OnRefreshListener onSwipeRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
    @Override
    public void onRefresh() {
      // Passes true, which showLoading treats as keeping the current list visible.
      presenter.load(true);
    }
  };

  private LoadingStateView.OnRefreshListener onRefreshListener = new LoadingStateView.OnRefreshListener() {
    @Override
    public void onRefresh() {
      // The retry from the loading view also passes true. showLoading therefore neither shows the
      // list nor calls loadingStateView.showLoading, and the error view stays until showContent or
      // showError runs.
      presenter.load(true);
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Injection fills presenter, which attachView below and every later callback depend on.
    App.getComponent().injects(this);
    super.onCreate(savedInstanceState);

    presenter.attachView(this);

    setContentView(R.layout.activity_port_forwarding);

    swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
    swipeRefreshLayout.setOnRefreshListener(onSwipeRefreshListener);

    RecyclerView recyclerView = findViewById(R.id.recyclerView);
    adapter = new ForwardingAdapter();
    adapter.setOnItemClickListener(onItemClickListener);
    recyclerView.setAdapter(adapter);
    recyclerView.setLayoutManager(new LinearLayoutManager(this));
    recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

    // Loading state view
    loadingStateView = findViewById(R.id.loadingStateView);
    loadingStateView.setOnRefreshListener(onRefreshListener);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Load ports
    presenter.load(false);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Pairs with attachView in onCreate.
    presenter.detachView();
  }

  @Override
  public void onBackPressed() {
    if (null != actionMode) {
      // If contextual menu is enabled
      // Hide contextual menu
      actionMode.finish();
    } else {
      // Otherwise default
      super.onBackPressed();
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.port_forwarding, menu);

    // Set button enabled/disabled
    MenuItem menuNew = menu.findItem(R.id.menuNew);
    menuNew.setEnabled(addButtonEnabled);
    try {
      // An alpha of 76 out of 255 dims the icon to about 30% when disabled. The catch covers an
      // item with no icon, where getIcon returns null.
      menuNew.getIcon().setAlpha(addButtonEnabled ? 255 : 76);
    } catch (Exception e) {
      // Icon can't be dimmed
    }

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.menuNew:
        // Show new port dialog
        showEditDialog(null);
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  /**
   * Shared by add and edit. A null dto opens an empty field for a new forwarding; otherwise the
   * field starts with dto.out and the cursor at its end.
   */
  private void showEditDialog(final Forwarding dto) {
    if (isFinishing())
      return;

    // Create alert view
    View view = View.inflate(this, R.layout.dialog_port_forwarding_edit, null);

    // Find EditText
    final EditText txtOutPort = view.findViewById(R.id.txt);
    if (dto != null) {
      txtOutPort.setText(dto.out);
      txtOutPort.setSelection(dto.out.length());
    }

    // Create alert dialog and show
    AlertDialog dialog = new AlertDialog.Builder(this).setView(view).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        String out = txtOutPort.getText().toString().trim();

        // Check port
        int port = 0;
        try {
          port = Integer.valueOf(out);
        } catch (NumberFormatException ex) {
          // Not number
        }
        // Non-numeric input leaves port at 0, so it fails this check like any value outside 1 to
        // 65535. For example, "70000" and "abc" both show the toast, send nothing to the
        // presenter, and the dialog still closes.
        if (port < 1 || port > 65535) {
          // Show hint and exit
          Toast.makeText(ForwardingActivity.this, R.string.port_out_of_range, Toast.LENGTH_SHORT).show();
          return;
        }

        if (dto != null) {
          // Edit keys the entry by its in value and sends the trimmed out text rather than the
          // parsed port. For example, "080" passes the check as 80 but is sent as "080".
          presenter.edit(dto.in, out);
        } else {
          presenter.add(out);
        }
      }
    }).setNegativeButton(getString(R.string.cancel), null).create();
    dialog.show();
  }

  private void showRemoveDialog(final Forwarding dto) {
    if (isFinishing())
      return;

    // Create alert dialog and show
    AlertDialog dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.warning)).setMessage(String.format(getString(R.string.remove_port_forwarding_warning), dto.toString())).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // Removal is keyed by dto.in alone.
        presenter.remove(dto.in);
      }
    }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    }).create();
    dialog.show();
  }

  @Override
  public void showLoading(boolean pullToRefresh) {
    // On a pull to refresh, the current list stays visible and only the add button is disabled.
    if (!pullToRefresh) {
      swipeRefreshLayout.setVisibility(View.GONE);
      loadingStateView.showLoading();
    }

    // The add item is disabled during every load, whether full or pull-to-refresh.
    addButtonEnabled = false;
    supportInvalidateOptionsMenu();
  }

  @Override
  public void showError() {
    // Hide refresh view if refreshing
    if (swipeRefreshLayout.isRefreshing()) {
      swipeRefreshLayout.setRefreshing(false);
    }

    // Show error view
    swipeRefreshLayout.setVisibility(View.GONE);
    loadingStateView.showError();

    addButtonEnabled = false;
    supportInvalidateOptionsMenu();
  }

  @Override
  public void showContent(List<Forwarding> items) {
    // Hide refresh view if refreshing
    if (swipeRefreshLayout.isRefreshing()) {
      swipeRefreshLayout.setRefreshing(false);
    }

    // Show content view
    swipeRefreshLayout.setVisibility(View.VISIBLE);
    loadingStateView.hideLoading();

    // Show items in adapter
    adapter.setItems(items);

    // Only this method enables the add item again.
    addButtonEnabled = true;
    supportInvalidateOptionsMenu();
  }

  @Override
  public void showAdd() {
    // Each result callback only shows a toast; none of them reloads the list.
    Toast.makeText(ForwardingActivity.this, R.string.new_port_forwarding_success, Toast.LENGTH_SHORT).show();
  }

  @Override
  public void showAddFailed() {
    Toast.makeText(ForwardingActivity.this, R.string.new_port_forwarding_failed, Toast.LENGTH_SHORT).show();
  }

  @Override
  public void showEdit() {
    Toast.makeText(ForwardingActivity.this, R.string.edit_port_forwarding_success, Toast.LENGTH_SHORT).show();
  }

  @Override
  public void showEditFailed() {
    Toast.makeText(ForwardingActivity.this, R.string.edit_port_forwarding_failed, Toast.LENGTH_SHORT).show();
  }

  @Override
  public void showRemove() {
    Toast.makeText(ForwardingActivity.this, R.string.remove_port_forwarding_success, Toast.LENGTH_SHORT).show();
  }

  @Override
  public void showRemoveFailed() {
    Toast.makeText(ForwardingActivity.this, R.string.remove_port_forwarding_failed, Toast.LENGTH_SHORT).show();
  }

  public static void startActivity(Context context) {
    Intent starter = new Intent(context, ForwardingActivity.class);
    context.startActivity(starter);
  }
}
