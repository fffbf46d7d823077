/*
 * Stand-in for Android's LocalSocket, which Robolectric cannot create ("socket not created"): a
 * Robolectric shadow, registered in robolectric.properties, that connects to a FILESYSTEM address
 * over Java's own Unix-domain SocketChannel. As on Android, the output stream may be taken before
 * connect; it writes to the socket once connected.
 */
package com.welnelix.stubs;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.IOException;
import java.io.OutputStream;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    private SocketChannel channel;

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        // Robolectric's folders are longer than a socket address may be: connect through a short link.
        Path socket = Paths.get(endpoint.getName());
        Path link = Files.createSymbolicLink(Files.createTempDirectory("tvh").resolve("config"), socket.getParent());
        try {
            channel = SocketChannel.open(UnixDomainSocketAddress.of(link.resolve(socket.getFileName())));
        } finally {
            Files.delete(link);
            Files.delete(link.getParent());
        }
    }

    @Implementation
    protected OutputStream getOutputStream() {
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                if (channel == null) {
                    throw new IOException("socket not connected");
                }
                ByteBuffer buffer = ByteBuffer.wrap(b, off, len);
                while (buffer.hasRemaining()) {
                    channel.write(buffer);
                }
            }
        };
    }

    @Implementation
    protected boolean isConnected() {
        return channel != null && channel.isConnected();
    }

    @Implementation
    protected void close() throws IOException {
        if (channel != null) {
            channel.close();
        }
    }
}
