/*
 * Pairs of success and failure callbacks for each help request. Chat reads also deliver server
 * commands, and a failed write returns its unsent text.
 */
package net.jalrono.help;

import java.util.List;

import net.jalrono.api.ResponseListener;
import net.jalrono.help.models.ChatMessage;
import net.jalrono.help.models.FaqItem;

public interface HelpResponseListener extends ResponseListener {
    void onSupportStatus(boolean result);
    void onSupportStatusFailed();
    void onChatRead(List<ChatMessage> messages, List<String> commands);
    void onChatReadFailed();
    void onChatWrite();
    void onChatWriteFailed(String text);
    void onTicket();
    void onTicketFailed(int errorCode);
    void onFaq(List<FaqItem> items);
    void onFaqFailed();
}
