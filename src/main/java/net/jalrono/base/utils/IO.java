/*
 * Reads and writes whole files as strings or bytes, and closes streams and sockets while
 * swallowing errors. Failures are reported as a null or false result instead of an exception.
 */
package net.jalrono.base.utils;

import android.net.LocalSocket;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

public class IO {

    private static final String TAG = "IO";

    public static String readFile(String path) {
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(path);
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder sb = new StringBuilder();

            String line;
            // readLine strips line terminators and nothing is added back, so a file holding "a\nb"
            // comes back as "ab".
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            return sb.toString();
        } catch (Exception e) {
            // Any failure, such as a missing file, gives null.
            return null;
        } finally {
            closeSilently(inputStream);
        }
    }

    public static boolean writeToFile(String path, String text) {
        // The string is encoded with the platform default charset.
        return writeToFile(path, text.getBytes());
    }

    public static boolean writeToFile(String path, byte[] bytes) {
        FileOutputStream outputStream = null;
        try {
            // This stream replaces any existing content of the file.
            outputStream = new FileOutputStream(path);
            outputStream.write(bytes);
            outputStream.flush();
        } catch (Exception e) {
            return false;
        } finally {
            closeSilently(outputStream);
        }
        return true;
    }

    /**
     * A null argument is allowed and does nothing, so it can be called from finally blocks before
     * the stream was opened.
     */
    public static void closeSilently(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception e) { }
    }

    public static void closeSilently(LocalSocket localSocket) {
        try {
            if (localSocket != null) {
                localSocket.close();
            }
        } catch (Exception e) { }
    }

    private IO() {
    }

}
