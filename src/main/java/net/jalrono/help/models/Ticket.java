/*
 * Carries the email address and message text of a support ticket.
 */
package net.jalrono.help.models;

public class Ticket {
    public final String email;
    public final String message;

    public Ticket(String email, String message) {
        this.email = email;
        this.message = message;
    }
}
