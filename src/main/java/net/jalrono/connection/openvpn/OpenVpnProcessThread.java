/*
 * Runs the OpenVPN executable with the app's config file and reads its combined stdout and stderr
 * line by line. Selected messages become Callback events, and every line is logged. run starts the
 * process, reads output until it ends or shutdown is called, then destroys the process, waits for
 * its exit and always calls processFinished. shutdown may run on another thread; destroying the
 * process ends the output stream, which stops the read loop.
 */
package net.jalrono.connection.openvpn;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import net.jalrono.base.utils.IO;
import net.jalrono.base.utils.ThreadWrapper;
import net.jalrono.connection.OpenVpnProtocol;
import net.jalrono.connection.utils.ConnectionLog;

public class OpenVpnProcessThread extends ThreadWrapper {
    private static final String TAG = OpenVpnProcessThread.class.getSimpleName();

    private final Context context;
    private final Callback callback;

    private Process process;

    public interface Callback {
        void processFinished();
        void certificateNotValid();
        void brokenPie();
        void enableAntiDPI();
    }

    public OpenVpnProcessThread(Context context, Callback callback) {
        this.setName(TAG);
        this.context = context;
        this.callback = callback;
    }

    public void shutdown() {
        // state 0: not started yet, state 1: running
        if (state == 0 || state == 1) {
            stateDead();

            if (process != null) {
                // Killing the process closes its output, so a blocked readLine in run returns and
                // the loop ends.
                process.destroy();
            }
        }
    }

    @Override
    public void run() {
        if (state != 0) {
            return;
        }

        stateRunning();

        ConnectionLog.info("OpenVPN process starting...");

        // startOpenVpnProcess returns null if the start fails. The read below then throws, is
        // logged and triggers shutdown, and the exit wait fails with a warning; processFinished is
        // still called.
        process = startOpenVpnProcess(getOpenVpnProcessBuilder());
        ConnectionLog.info("OpenVPN process is running");

        processOutput(process);

        ConnectionLog.info("OpenVPN process finishing...");

        // Ensures the process is gone even when the loop ended on its own, so waitFor below cannot
        // block indefinitely.
        if (process != null) {
            process.destroy();
        }

        waitForOpenVpnProcessExit();

        ConnectionLog.info("OpenVPN process finished");

        callback.processFinished();
    }

    private ProcessBuilder getOpenVpnProcessBuilder() {
        String executable = OpenVpnProtocol.getOpenVPNExecutablePath(context);
        String config = OpenVpnProtocol.getOpenVPNConfigPath(context);
        ProcessBuilder builder = new ProcessBuilder(executable, "--config", config);

        String defaultLibraryPath = builder.environment().get("LD_LIBRARY_PATH");
        String libraryPath = getLibraryPath(defaultLibraryPath);
        builder.environment().put("LD_LIBRARY_PATH", libraryPath);
        // Merging stderr into stdout lets processLine see openvpn's error messages as well.
        builder.redirectErrorStream(true);
        return builder;
    }

    private String getLibraryPath(String defaultLibraryPath) {
        String applicationLibraryPath = context.getApplicationInfo().nativeLibraryDir;
        // Derived from the cache directory, e.g. "/data/data/pkg/cache" becomes
        // "/data/data/pkg/lib".
        String workaroundLibraryPath = context.getCacheDir().toString().replace("/cache", "/lib");

        String libraryPath =
                (defaultLibraryPath == null) ?
                        workaroundLibraryPath :
                        defaultLibraryPath + ":" + workaroundLibraryPath;

        // When the two paths differ, nativeLibraryDir replaces the derived path. Either way the
        // appended directory equals nativeLibraryDir, and it follows any existing LD_LIBRARY_PATH
        // after a colon.
        if (!workaroundLibraryPath.equals(applicationLibraryPath)) {
            libraryPath =
                    (defaultLibraryPath == null) ?
                            applicationLibraryPath :
                            defaultLibraryPath + ":" + applicationLibraryPath;
        }

        return libraryPath;
    }

    private Process startOpenVpnProcess(ProcessBuilder builder) {
        Process process = null;
        try {
            process = builder.start();
        } catch (Exception ex) {
            ConnectionLog.error(TAG, "Failed to start OpenVPN process", ex);
        }
        return process;
    }

    private void processOutput(Process process) {
        BufferedReader reader = null;
        try {
            InputStream input = process.getInputStream();
            InputStreamReader stream = new InputStreamReader(input);
            reader = new BufferedReader(stream);
            String line;
            while (state == 1) {
                line = reader.readLine();
                if (line != null) {
                    processLine(line);
                } else {
                    // End of output: the process has ended.
                    break;
                }
            }
        } catch (Exception ex) {
            ConnectionLog.error(TAG, "Failed to read from OpenVPN", ex);
            // A read failure also stops the thread and destroys the process.
            shutdown();
        } finally {
            IO.closeSilently(reader);
        }
    }

    @SuppressLint("SdCardPath")
    private void processLine(@NonNull String line) {
        // Checks run in order and at most one callback fires per line, but every line is logged
        // regardless.
        if (line.contains("TLS key negotiation failed to occur within")
                || line.contains("Authenticate/Decrypt packet error")) {
            callback.enableAntiDPI();
        } else if (line.contains("error=certificate is not yet valid")) {
            callback.certificateNotValid();
        } else if (line.contains("/data/data/net.jalrono/cache/pievpn") || line.contains("syntax error")) {
            callback.brokenPie();
        }
        ConnectionLog.info(line);
    }

    private void waitForOpenVpnProcessExit() {
        try {
            // Blocks until the destroyed process has exited; a non-zero exit code is only logged.
            int exitValue = process.waitFor();
            if (exitValue != 0) {
                ConnectionLog.error(TAG, "OpenVPN process exit value = " + exitValue);
            }
        } catch (Exception ex) {
            ConnectionLog.warning(TAG, "Failed to get OpenVPN process exit value", ex);
        }
    }
}
