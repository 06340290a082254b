/*
 * Talks to the OpenVPN management interface over a filesystem local socket, turning its requests
 * into Callback calls and writing replies back. run connects with retries, then reads lines until
 * shutdown, end of stream or a read error. File descriptors that arrive with lines are queued in
 * fileDescriptors, and PROTECTFD requests take them in order. OPENTUN replies carry the tun
 * descriptor from Callback.openTun as ancillary data. shutdown may run on another thread; it marks
 * the state dead and closes the socket, which also ends a blocked read.
 */
package net.jalrono.connection.openvpn;

import android.annotation.TargetApi;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.support.annotation.NonNull;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.LinkedList;

import net.jalrono.base.utils.IO;
import net.jalrono.base.utils.ThreadExtension;
import net.jalrono.base.utils.ThreadWrapper;
import net.jalrono.connection.utils.ConnectionLog;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
class OpenVpnManagementThread extends ThreadWrapper {
    private static final String TAG = OpenVpnManagementThread.class.getSimpleName();

    private LocalSocket socket;
    /**
     * FIFO of descriptors received as ancillary data; filled by updateFileDescriptors and drained
     * one per PROTECTFD request.
     */
    private LinkedList<FileDescriptor> fileDescriptors;
    private final String socketName;
    private final Callback callback;

    OpenVpnManagementThread(Callback callback, String socketName) {
        this.setName(TAG);
        this.callback = callback;
        this.socketName = socketName;
        this.fileDescriptors = new LinkedList<>();
    }

    void shutdown() {
        // state 0: not started yet, state 1: running
        if (state == 0 || state == 1) {
            stateDead();
            // Closing the socket makes a pending readLine fail, so the read loop exits even while
            // it is blocked.
            IO.closeSilently(socket);
        }
    }

    @Override
    public void run() {
        if (state != 0) {
            return;
        }

        stateRunning();

        ConnectionLog.info("Management thread starting...");

        socket = connectToManagementSocket();
        if (socket == null) {
            ConnectionLog.info("Management thread failed to open socket");
            callback.fatalError();
        } else {
            ConnectionLog.info("Management thread is running");
            processSocketOutput();
        }

        ConnectionLog.info("Management thread finished");
    }

    private LocalSocket connectToManagementSocket() {
        LocalSocket socket = new LocalSocket();
        LocalSocketAddress address = new LocalSocketAddress(socketName,
                LocalSocketAddress.Namespace.FILESYSTEM);
        // 25 attempts with a 200 ms pause after each failure gives openvpn about five seconds to
        // create the socket; a shutdown stops the retries early.
        int tries = 25;
        while (state == 1 && tries-- > 0 && !socket.isConnected()) {
            try {
                socket.connect(address);
            } catch (IOException ex) {
                ThreadExtension.sleepSilently(200);
            }
        }
        if (!socket.isConnected()) {
            // A socket that never connected is closed here, and run treats the null result as a
            // fatal error.
            IO.closeSilently(socket);
            return null;
        }
        return socket;
    }

    private void processSocketOutput() {
        BufferedReader reader = null;
        try {
            InputStream input = socket.getInputStream();
            InputStreamReader stream = new InputStreamReader(input);
            reader = new BufferedReader(stream);
            String line;
            // A state change, a read error or the end of the stream ends this loop.
            while (state == 1) {
                line = reader.readLine();
                if (line != null) {
                    // Descriptors are collected before the line is handled, so a PROTECTFD request
                    // finds the descriptor that came with it.
                    updateFileDescriptors(socket);
                    processLine(line);
                } else {
                    // End of stream: openvpn has closed the management socket.
                    break;
                }
            }
        } catch (IOException ex) {
            ConnectionLog.error(TAG, "Failed to read from management socket", ex);
        } finally {
            IO.closeSilently(reader);
        }
    }

    private void updateFileDescriptors(LocalSocket socket) {
        try {
            FileDescriptor[] fds = socket.getAncillaryFileDescriptors();
            if (fds != null) {
                Collections.addAll(fileDescriptors, fds);
            }
        } catch (IOException ex) {
            ConnectionLog.error(TAG, "Failed to read file descriptors from socket", ex);
        }
    }

    private void processLine(@NonNull String line) {
        // A line such as ">STATE:123,CONNECTED,..." gives command "STATE" and message
        // "123,CONNECTED,..."; only the first colon splits.
        if (line.startsWith(">") && line.contains(":")) {
            String[] split = line.split(":", 2);
            String command = split[0].substring(1);
            String message = split[1];

            switch (command) {
                case "INFO":
                    break;
                case "HOLD":
                    processHold();
                    break;
                case "STATE":
                    processState(message);
                    break;
                case "NEED-OK":
                    processNeedOk(message);
                    break;
                case "FATAL":
                    callback.fatalError();
                    ConnectionLog.error(TAG, "Management got fatal error: " + message);
                    break;
                default:
                    ConnectionLog.warning(TAG, "Management received unknown command: " + command);
            }
        } else if (!line.startsWith("SUCCESS:")) {
            ConnectionLog.warning(TAG, "Management received unknown line: " + line);
        }
    }

    private void processHold() {
        // Releases openvpn from its hold so it starts connecting, and turns on real-time state
        // notifications, which arrive as >STATE lines.
        sendCommand("hold release\nstate on\n");
    }

    private void processNeedOk(String message) {
        int start = message.indexOf('\'') + 1;
        int end = message.indexOf('\'', start);
        String command = message.substring(start, end);
        String arg = message.split(":", 2)[1];

        String result;
        switch (command) {
            case "PROTECTFD":
                // pollFirst returns null on an empty queue; protectFileDescriptor then logs the
                // failure, and "ok" is still sent.
                protectFileDescriptor(fileDescriptors.pollFirst());
                result = "ok";
                break;
            case "IFCONFIG":
                String[] args = arg.split(" ");
                // Fields are read by position: local address, netmask, MTU, gateway.
                int mtu = Integer.parseInt(args[2]);
                callback.setMtu(mtu);
                callback.setAddress(args[0], args[1], args[3]);
                result = "ok";
                break;
            case "DNSSERVER":
                callback.addDnsServer(arg);
                result = "ok";
                break;
            case "DNSDOMAIN":
                callback.setSearchDomain(arg);
                result = "ok";
                break;
            case "PERSIST_TUN_ACTION":
                result = callback.getTunReopenStatus();
                break;
            case "OPENTUN":
                // On success sendTunFD has already sent the reply, together with the descriptor,
                // so nothing more is written here.
                if (sendTunFD(command, arg)) {
                    return;
                }

                result = "cancel";
                break;
            case "ROUTE":
                String[] splitRoute = arg.split(" ");
                callback.addRoute(splitRoute[0], splitRoute[1]);
                result = "ok";
                break;
            default:
                ConnectionLog.warning(TAG, "Unknown needok command " + message);
                // Unrecognised requests get no needok reply at all.
                return;
        }

        // For example, "needok 'ROUTE' ok\n".
        String cmd = String.format("needok '%s' %s\n", command, result);
        sendCommand(cmd);
    }

    private boolean sendTunFD(String command, String arg) {
        if (!arg.equals("tun")) {
            // Any device type other than "tun" is refused, and the caller answers with "cancel".
            ConnectionLog.error(TAG, String.format("Device type %s requested, but only tun is possible with the Android API, sorry!", arg));
            return false;
        }

        // If openTun returns null, the call below throws, the catch logs it, and the request is
        // answered with "cancel".
        ParcelFileDescriptor pfd = callback.openTun();

        try {
            FileDescriptor[] fds = {pfd.getFileDescriptor()};
            // The descriptor is attached to the next write on the socket, so it travels with this
            // needok reply. Resetting it afterwards keeps later commands from carrying it again.
            socket.setFileDescriptorsForSend(fds);
            String cmd = String.format("needok '%s' ok\n", command);
            sendCommand(cmd);
            socket.setFileDescriptorsForSend(null);
            // Once sent, the local copy is closed; openvpn holds its own duplicate.
            pfd.close();
            return true;
        } catch (Exception ex) {
            ConnectionLog.error(TAG, "Failed to send file descriptor over socket", ex);
            return false;
        }
    }

    private void protectFileDescriptor(FileDescriptor fd) {
        try {
            // Reads the raw descriptor number through the hidden getInt$ method of Android's
            // FileDescriptor. Any failure, including a null fd, ends up in the catch.
            Method getInt = FileDescriptor.class.getDeclaredMethod("getInt$");
            int fdint = (Integer) getInt.invoke(fd);
            callback.protectFileDescriptor(fdint);
            // The received descriptor is closed natively once the callback has protected it.
            NativeUtils.jniclose(fdint);
        } catch (Exception ex) {
            ConnectionLog.error(TAG, "Failed to retrieve file descriptor from socket: " + fd, ex);
        }
    }

    private void processState(String message) {
        // A state message such as "1234,CONNECTED,SUCCESS,..." passes "CONNECTED"; the field after
        // the timestamp is the state name.
        String[] fields = message.split(",");
        callback.state(fields[1]);
    }

    private void sendCommand(String command) {
        // Requests handled before the socket exists cannot be answered.
        if (socket == null) {
            return;
        }

        try {
            socket.getOutputStream().write(command.getBytes());
            socket.getOutputStream().flush();
        } catch (Exception ignored) {
        }
    }

    /**
     * Receives the parsed management events; most methods map one-to-one to a NEED-OK request
     * type.
     */
    public interface Callback {
        void state(String state);

        void fatalError();

        void setAddress(String local, String netmask, String gateway);

        void addRoute(String dest, String netmask);

        void setMtu(int mtu);

        void setSearchDomain(String domain);

        void addDnsServer(String address);

        void protectFileDescriptor(int fd);

        ParcelFileDescriptor openTun();

        String getTunReopenStatus();
    }
}
