// Stand-in for android.net.LocalSocket on the Robolectric host (a shadow; see the class comment).
package net.jalrono.host.shadows;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in for android.net.LocalSocket on the Robolectric host: a shadow that connects to a
 * FILESYSTEM-namespace unix socket through Java 17's AF_UNIX SocketChannel. It passes no
 * descriptors: none are sent, none are received. A path too long for a unix socket address (as
 * the host's deep test directories give) is reached through a short symbolic link.
 */
@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    /** sun_path holds 108 bytes, the last one a terminating zero. */
    private static final int MAX_PATH_BYTES = 108;

    private volatile SocketChannel channel;

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        if (channel != null) {
            throw new IOException("already connected");
        }
        if (endpoint.getNamespace() != LocalSocketAddress.Namespace.FILESYSTEM) {
            throw new IOException("only the FILESYSTEM namespace is supported on this host");
        }
        Path path = Path.of(endpoint.getName());
        if (path.toString().getBytes(StandardCharsets.UTF_8).length < MAX_PATH_BYTES) {
            channel = SocketChannel.open(UnixDomainSocketAddress.of(path));
            return;
        }
        // The host's test directories are deeper than a unix socket path may be long: connect
        // through a short symbolic link to the socket's directory.
        Path linkDir = Files.createTempDirectory("ls");
        Path link = linkDir.resolve("d");
        try {
            Files.createSymbolicLink(link, path.toAbsolutePath().getParent());
            channel = SocketChannel.open(UnixDomainSocketAddress.of(link.resolve(path.getFileName())));
        } finally {
            Files.deleteIfExists(link);
            Files.deleteIfExists(linkDir);
        }
    }

    @Implementation
    protected boolean isConnected() {
        SocketChannel channel = this.channel;
        return channel != null && channel.isConnected();
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        final SocketChannel channel = connectedChannel();
        // Reads go straight to the channel, so a blocked read does not hold up writes from
        // another thread, and closing the socket ends a blocked read with an IOException.
        return new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                if (len == 0) {
                    return 0;
                }
                return channel.read(ByteBuffer.wrap(b, off, len));
            }

            @Override
            public void close() throws IOException {
                channel.close();
            }
        };
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        final SocketChannel channel = connectedChannel();
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                ByteBuffer buffer = ByteBuffer.wrap(b, off, len);
                while (buffer.hasRemaining()) {
                    channel.write(buffer);
                }
            }

            @Override
            public void close() throws IOException {
                channel.close();
            }
        };
    }

    @Implementation
    protected void close() throws IOException {
        SocketChannel channel = this.channel;
        if (channel != null) {
            channel.close();
        }
    }

    @Implementation
    protected void setFileDescriptorsForSend(FileDescriptor[] fds) {
        // No descriptors travel over this host's sockets.
    }

    @Implementation
    protected FileDescriptor[] getAncillaryFileDescriptors() throws IOException {
        return null;
    }

    private SocketChannel connectedChannel() throws IOException {
        SocketChannel channel = this.channel;
        if (channel == null) {
            throw new IOException("socket not connected");
        }
        return channel;
    }
}
