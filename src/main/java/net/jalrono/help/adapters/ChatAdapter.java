/*
 * Renders a list of chat messages as RecyclerView rows, each inflated from one layout holding
 * username, time and message text views. setItems swaps the list and redraws every row, and
 * onBindViewHolder hands each message to ChatMessageVH.bind, which fills the views and decides
 * whether and how the sender label appears.
 */
package net.jalrono.help.adapters;

import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import net.jalrono.R;
import net.jalrono.help.models.ChatMessage;

public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.ChatMessageVH> {
    /**
     * Held by reference, not copied; null yields zero rows in getItemCount.
     */
    @Nullable
    private List<ChatMessage> chatMessages;

    @Override
    public ChatMessageVH onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new ChatMessageVH(inflater.inflate(R.layout.view_chat_message, parent, false));
    }

    @Override
    public void onBindViewHolder(ChatMessageVH holder, int position) {
        if(chatMessages != null) {
            holder.bind(chatMessages.get(position));
        }
    }

    @Override
    public int getItemCount() {
        return chatMessages == null ? 0 : chatMessages.size();
    }

    public void setItems(@Nullable List<ChatMessage> chatMessages) {
        this.chatMessages = chatMessages;
        notifyDataSetChanged();
    }

    static class ChatMessageVH extends RecyclerView.ViewHolder {
        private TextView usernameTextView;
        private TextView timeTextView;
        private TextView messageTextView;

        private ChatMessageVH(View view) {
            super(view);
            usernameTextView = view.findViewById(R.id.usernameTextView);
            timeTextView = view.findViewById(R.id.timeTextView);
            messageTextView = view.findViewById(R.id.messageTextView);
        }

        private void bind(ChatMessage message) {
            // Time shows hours and minutes on a 24-hour clock, taken from when the message object
            // was created.
            timeTextView.setText(DateFormat.format("kk:mm", message.date));
            messageTextView.setText(message.text);
            // Views are recycled, so each branch sets visibility and colour explicitly; otherwise
            // a row reused from a grouped message would keep its hidden label.
            if(message.isGrouped()) {
                usernameTextView.setVisibility(View.GONE);
            }
            else {
                usernameTextView.setVisibility(View.VISIBLE);
                if(message.isSupport) {
                    usernameTextView.setTextColor(0xff03a9f4);
                    usernameTextView.setText(message.name);
                }
                else {
                    // Client messages carry no name, so a string resource labels them instead.
                    usernameTextView.setTextColor(0xff777777);
                    usernameTextView.setText(R.string.you);
                }
            }
        }
    }
}
