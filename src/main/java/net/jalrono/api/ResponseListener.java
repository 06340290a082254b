/*
 * Empty marker type; receivers cast it to the listener interface they expect.
 */
package net.jalrono.api;

public interface ResponseListener {
}
