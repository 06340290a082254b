/*
 * Shows the FAQ list together with a checkbox-gated button that opens support, choosing between
 * chat and a ticket form. Data comes from the help manager: onResume asks it to update both the
 * FAQ and the support state, then update() reads their current wrappers and picks one of three
 * screens: error, loading or content. Event bus events for either piece of data re-run update(),
 * as does the refresh callback. onCreateView must run before update(), since update() writes to
 * the views and the adapter created there.
 */
package net.jalrono.help.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import java.util.List;

import net.jalrono.App;
import net.jalrono.R;
import net.jalrono.base.fragments.BaseFragment;
import net.jalrono.base.utils.ModelWrapper;
import net.jalrono.base.views.LoadingStateView;
import net.jalrono.help.HelpManager;
import net.jalrono.help.activities.ChatActivity;
import net.jalrono.help.activities.FaqAnswerActivity;
import net.jalrono.help.activities.TicketActivity;
import net.jalrono.help.adapters.FaqAdapter;
import net.jalrono.help.models.FaqItem;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FaqFragment extends BaseFragment {
    private View contentLayout;
    private CheckBox answerNotFoundCheckBox;
    private View supportButton;
    private LoadingStateView loadingStateView;
    private FaqAdapter faqAdapter;

    /**
     * Opening an answer passes the tapped item on to its own activity.
     */
    private FaqAdapter.OnItemClickListener onItemClickListener = new FaqAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(FaqItem item) {
            FaqAnswerActivity.startActivity(getActivity(), item);
        }
    };

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final int id = v.getId();
            if(id == R.id.answerNotFoundCheckBox) {
                // The support button is enabled only while the checkbox is ticked.
                supportButton.setEnabled(answerNotFoundCheckBox.isChecked());
            }
            else if(id == R.id.supportButton) {
                ModelWrapper<Boolean> supportState = App.getHelpManager().getSupportState();
                // Chat opens only when the support state has loaded and is true; while it is
                // loading, failed or false, the ticket form opens instead. isLoaded is checked
                // first, so the Boolean is read only from a loaded wrapper.
                if (supportState.isLoaded() && supportState.model) {
                    ChatActivity.startActivityForResult(getActivity());
                }
                else {
                    TicketActivity.startActivityForResult(getActivity());
                }
            }
        }
    };

    private LoadingStateView.OnRefreshListener onRefreshListener = new LoadingStateView.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // Refresh passes true where onResume passes false, then redraws from whatever state
            // the manager now reports.
            App.getHelpManager().updateFaq(true);
            FaqFragment.this.update();
        }
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(getActivity() != null) {
            getActivity().setTitle(R.string.help);
        }
        View view = inflater.inflate(R.layout.fragment_faq, container, false);

        contentLayout = view.findViewById(R.id.contentLayout);

        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        faqAdapter = new FaqAdapter();
        faqAdapter.setOnItemClickListener(onItemClickListener);
        recyclerView.setAdapter(faqAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));

        answerNotFoundCheckBox = view.findViewById(R.id.answerNotFoundCheckBox);
        answerNotFoundCheckBox.setOnClickListener(onClickListener);

        supportButton = view.findViewById(R.id.supportButton);
        supportButton.setOnClickListener(onClickListener);

        loadingStateView = view.findViewById(R.id.loadingStateView);
        loadingStateView.setOnRefreshListener(onRefreshListener);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Requests data on every resume, then shows the current state at once; completion arrives
        // later through the onEvent handlers.
        App.getHelpManager().updateSupportState(false);
        App.getHelpManager().updateFaq(false);
        update();
    }

    public static FaqFragment newInstance() {
        return new FaqFragment();
    }

    private void update() {
        ModelWrapper<List<FaqItem>> faq = App.getHelpManager().getFaq();
        ModelWrapper<Boolean> supportState = App.getHelpManager().getSupportState();

        // Order sets priority: a failed FAQ shows the error even while the support state is
        // loading. A failed support state is not checked here, so with a loaded FAQ the content
        // appears and the button falls back to the ticket form. Example: FAQ loaded and support
        // loading gives the loading view; once the support event arrives, update runs again and
        // shows the content.
        if (faq.isFailed()) {
            contentLayout.setVisibility(View.GONE);
            loadingStateView.showError();
        } else if (faq.isLoading() || supportState.isLoading()) {
            contentLayout.setVisibility(View.GONE);
            loadingStateView.showLoading();
        } else {
            contentLayout.setVisibility(View.VISIBLE);
            loadingStateView.hideLoading();
            faqAdapter.setItems(faq.model);
            // Re-applied each time the content appears, so the button matches the checkbox.
            supportButton.setEnabled(answerNotFoundCheckBox.isChecked());
        }
    }

    /**
     * Delivered on the main thread because update touches views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(HelpManager.SupportStatusEvent supportStatusEvent) {
        update();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(HelpManager.FaqEvent faqEvent) {
        update();
    }
}
