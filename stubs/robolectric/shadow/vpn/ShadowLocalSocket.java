/*
 * Arrays are written byte by byte via OutputStream's default loop, unlike a device's single send.
 */
package shadow.vpn;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's LocalSocket under Robolectric (its native socket is not there), as
 * ProxyVpnService hands the tun descriptor to tun2socksr: connect() opens a real unix socket to
 * the filesystem path, and the descriptors set for sending go with the next write, through
 * com.github.shadowsocks.System.ancillary (Java cannot send SCM_RIGHTS).
 */
@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    private SocketChannel channel;
    private String path;
    private FileDescriptor[] fds;

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        // The name is always a filesystem path; a device defaults to the abstract namespace.
        path = endpoint.getName();
        channel = SocketChannel.open(StandardProtocolFamily.UNIX);
        channel.connect(com.github.shadowsocks.System.unixAddress(path));
    }

    @Implementation
    protected void setFileDescriptorsForSend(FileDescriptor[] fds) {
        this.fds = fds;
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        if (channel == null) throw new IOException("socket not connected");
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                if (fds != null) com.github.shadowsocks.System.ancillary.put(path, fds);
                fds = null;
                channel.write(ByteBuffer.wrap(new byte[]{(byte) b}));
            }
        };
    }

    @Implementation
    protected void close() throws IOException {
        if (channel != null) channel.close();
    }
}
