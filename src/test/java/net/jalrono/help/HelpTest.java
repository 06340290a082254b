/*
 * Tests the help section opened from the main screen's navigation: the FAQ list loaded from the
 * server and the answer screen, the support button, and the ticket form. The support button leads
 * to the chat while the server reports support online, and to the ticket form otherwise.
 * openSupport is the shared path to either screen. The @After method sets support back online, so
 * a test that leaves it offline does not change the next test.
 */
package net.jalrono.help;

import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import net.jalrono.App;
import net.jalrono.AppTestBase;
import net.jalrono.R;
import net.jalrono.help.activities.ChatActivity;
import net.jalrono.help.activities.FaqAnswerActivity;
import net.jalrono.help.activities.TicketActivity;
import net.jalrono.main.activities.MainActivity;
import net.jalrono.main.fragments.MainFragment;

import org.junit.After;
import org.junit.Test;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** FAQ, answer, the support button and the ticket form (payhelp jobs 5 and 9). */
public class HelpTest extends AppTestBase {

    private MainActivity home() {
        // The condition holds at once, so this returns as soon as home has started.
        return startHome(() -> true);
    }

    @After
    public void supportBackOnline() {
        // Runs after every test, failed ones included, because openSupport(false) changes server
        // state that outlives the test.
        server.setSupportOnline(true);
    }

    /** Opens Help from the drawer, ticks "answer not found" and presses the support button. */
    private void openSupport(boolean online) {
        server.setSupportOnline(online);
        MainActivity main = home();
        // Index 6 opens Help; waiting for a known question ensures the FAQ has loaded before the
        // list or buttons are used.
        main.navigate(6);
        assertTrue(host.runUntil(() -> host.screenText().contains("How do I connect?"), 10000));
        View button = main.findViewById(R.id.supportButton);
        // The support button stays disabled until the answer-not-found box is ticked.
        assertFalse(button.isEnabled());
        main.findViewById(R.id.answerNotFoundCheckBox).performClick();
        assertTrue(button.isEnabled());
        button.performClick();
        // Lets the started activity come to the top so host.top() returns it.
        host.step();
    }

    @Test
    public void faqListsTheServersQuestionsAndATapOpensTheAnswer() {
        MainActivity main = home();
        main.navigate(6);
        assertTrue(host.runUntil(() -> host.screenText().contains("Why are some countries locked?"), 10000));

        // The list is looked up through the checkbox's parent, so the FAQ list beside the checkbox
        // is found rather than another view with the same id.
        RecyclerView list = (RecyclerView) ((View) main.findViewById(R.id.answerNotFoundCheckBox).getParent())
                .findViewById(R.id.recyclerView);
        // Adapter position 2 holds the question whose answer text is asserted below.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        host.step();

        assertTrue(host.top() instanceof FaqAnswerActivity);
        assertTrue(host.screenText().contains("Locked countries are part of the Ultimate subscription."));
    }

    @Test
    public void supportButtonOpensTheChatWhileSupportIsOnline() {
        openSupport(true);
        assertTrue(host.top() instanceof ChatActivity);
    }

    @Test
    public void ticketWithARefusedEmailShowsTheErrorAndAGoodOneIsSentAndReturnsHome() {
        // Support is offline, so the button opens the ticket form.
        openSupport(false);
        TicketActivity ticket = (TicketActivity) host.top();
        EditText email = ticket.findViewById(R.id.emailEditText);
        EditText message = ticket.findViewById(R.id.messageEditText);
        TextInputLayout emailLayout = ticket.findViewById(R.id.emailTextInputLayout);

        email.setText("me@mailinator.com");
        message.setText("The connection drops every minute.");
        shadowOf(ticket).clickMenuItem(R.id.menuSend);
        // The server refuses the first address; the error arrives asynchronously, and the typed
        // address is kept in the field.
        assertTrue(host.runUntil(() -> emailLayout.getError() != null, 10000));
        assertEquals(app.getString(R.string.email_is_not_valid), emailLayout.getError().toString());
        assertEquals("me@mailinator.com", email.getText().toString());

        email.setText("me@example.com");
        // The done action on the message field sends the form just as the menu item does; success
        // returns to MainActivity showing MainFragment.
        message.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(host.runUntil(() -> host.top() instanceof MainActivity && ((MainActivity) host.top())
                .getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof MainFragment), 10000));

        List<Map<String, String>> sent = server.recorded("ticket");
        // The last recorded ticket is the one just sent; earlier tests may already have recorded
        // others.
        Map<String, String> last = sent.get(sent.size() - 1);
        assertEquals(App.getAuthManager().getUsername(), last.get("username"));
        assertEquals("me@example.com", last.get("email"));
        assertEquals("The connection drops every minute.", last.get("message"));
    }

    @Test
    public void ticketChecksEachFieldBeforeSendingAndKeepsTheDraft() {
        openSupport(false);
        TicketActivity ticket = (TicketActivity) host.top();
        EditText email = ticket.findViewById(R.id.emailEditText);
        EditText message = ticket.findViewById(R.id.messageEditText);
        TextInputLayout emailLayout = ticket.findViewById(R.id.emailTextInputLayout);
        TextInputLayout messageLayout = ticket.findViewById(R.id.messageTextInputLayout);
        // Taken first, so the count at the end shows that no ticket went out while a field failed.
        int before = server.recorded("ticket").size();

        email.setText("");
        message.setText("Long enough message");
        shadowOf(ticket).clickMenuItem(R.id.menuSend);
        // An empty email fails at once with the must-be-filled error, with no server round trip.
        assertEquals(app.getString(R.string.email_must_be_filled), emailLayout.getError().toString());

        email.setText("not an address");
        // Editing the email clears its shown error.
        assertNull(emailLayout.getError());
        shadowOf(ticket).clickMenuItem(R.id.menuSend);
        assertEquals(app.getString(R.string.email_is_not_valid), emailLayout.getError().toString());

        email.setText("me@example.com");
        message.setText("Too short");
        shadowOf(ticket).clickMenuItem(R.id.menuSend);
        // With a valid email its error is cleared and the message error is set instead: "Too
        // short" fails the length rule, while "Long enough message" passed it.
        assertNull(emailLayout.getError());
        assertEquals(app.getString(R.string.message_is_too_short), messageLayout.getError().toString());
        // Gives any request time to go out before confirming that none was recorded.
        host.run(300);
        assertEquals(before, server.recorded("ticket").size());

        // Finishing and relaunching the form shows that both fields come back from the saved
        // draft.
        ticket.finish();
        host.step();
        host.launch(new Intent(app, TicketActivity.class));
        assertEquals("me@example.com", ((EditText) host.top().findViewById(R.id.emailEditText)).getText().toString());
        assertEquals("Too short", ((EditText) host.top().findViewById(R.id.messageEditText)).getText().toString());
    }
}
