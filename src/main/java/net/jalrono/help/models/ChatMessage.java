/*
 * Holds one chat message: sender kind, optional support name, text and the moment it was created.
 * Instances come only from the two factories, and the grouped flag can be set later but never
 * cleared.
 */
package net.jalrono.help.models;

import java.util.Date;

public class ChatMessage {
    public final boolean isSupport;
    public final String name;
    public final String text;
    public final Date date;
    private boolean isGrouped;

    public boolean isGrouped() {
        return isGrouped;
    }

    public void setGrouped() {
        this.isGrouped = true;
    }

    public static ChatMessage supportMessage(String name, String text) {
        return new ChatMessage(name, true, text);
    }

    public static ChatMessage clientMessage(String text) {
        return new ChatMessage(null, false, text);
    }

    private ChatMessage(String name, boolean isSupport, String text) {
        this.name = name;
        this.isSupport = isSupport;
        this.text = text;
        this.date = new Date();
    }
}
