/*
 * Maps a command name received through the support chat to a text reply. Known names return the
 * device fingerprint or the connection log; any other name returns a message that quotes it.
 */
package net.jalrono.help;

import net.jalrono.base.utils.DeviceInfo;
import net.jalrono.connection.utils.ConnectionLog;

public final class CommandProcessor {
    public static String process(final String command) {
        switch (command) {
            case "device-info":
                return processDeviceInfo();
            case "log":
                return processLog();
            default:
                return "Command " + command + " not defined";
        }
    }

    private static String processLog() {
        return ConnectionLog.getLog();
    }

    private static String processDeviceInfo() {
        return DeviceInfo.getDeviceFingerprint();
    }
}
