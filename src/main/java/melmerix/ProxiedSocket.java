/*
 * A socket that can reach its target through a proxy. For an HTTP proxy it connects to the proxy
 * itself and opens a tunnel with a CONNECT request; for other proxy types it leaves the work to
 * Socket. After a connect, the public input field holds the socket's input stream.
 */
package melmerix;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketAddress;

public class ProxiedSocket extends Socket {

    private boolean tunneled;
    private Proxy proxy;
    public InputStream input;

    public ProxiedSocket(Proxy proxy) {
        // An HTTP proxy is not passed to Socket. The socket is created unproxied, and connect
        // builds the tunnel by hand.
        super(Proxy.Type.HTTP.equals(proxy.type()) ? Proxy.NO_PROXY : proxy);
        this.proxy = proxy;
        this.tunneled = Proxy.Type.HTTP.equals(this.proxy.type());
        try {
            this.setTcpNoDelay(true);
            // Both buffers are set to 524288 bytes (512 KiB). Failures in setting these options
            // are only printed and do not stop construction.
            this.setReceiveBufferSize(524288);
            this.setSendBufferSize(524288);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void connect(SocketAddress endpoint, int timeout) throws IOException {
        // The endpoint must be an InetSocketAddress; the cast throws ClassCastException for any
        // other type.
        final InetSocketAddress target = (InetSocketAddress) endpoint;
        if (this.tunneled) {
            final long start = System.currentTimeMillis();
            super.connect(this.proxy.address(), timeout);
            // The CONNECT reply gets whatever is left of the timeout, e.g. 5000 ms with a 1200 ms
            // connect leaves 3800 ms, and 0 (none) stays 0; afterwards reads have no timeout.
            super.setSoTimeout(timeout == 0 ? 0 : timeout - (int) (System.currentTimeMillis() - start));
            // An HTTP/1.0 CONNECT request naming the target's host and port, ended by a blank
            // line.
            final String host = new StringBuilder().append("CONNECT ").append(target.getHostName()).append(":").append(target.getPort()).append(" HTTP/1.0\r\n").append("Host: ").append(target.getHostName()).append("\r\n").append("Content-Length: 0\r\n").append("Proxy-Connection: Keep-Alive\r\n").append("Pragma: no-cache\r\n").append("\r\n").toString();
            final byte[] ip = host.getBytes("US-ASCII");
            super.getOutputStream().write(ip);
            final byte[] buff = new byte[4096];
            // A single read of at most 4096 bytes is taken as the proxy's whole reply.
            final int len = super.getInputStream().read(buff);
            super.setSoTimeout(0);
            if (len > 0) {
                String resp;
                // The reply passes if " 200" occurs after its first character, as in "HTTP/1.0 200
                // Connection established". Otherwise the first 30 characters go into the
                // IOException. A read that returns no bytes skips this check.
                if ((resp = new String(buff, 0, len, "US-ASCII")).indexOf(" 200") <= 0) {
                    IOException ioexcp;
                    (ioexcp = new IOException("response: " + resp.substring(0, Math.min(30, resp.length())))).fillInStackTrace();
                    throw ioexcp;
                }
            }
        } else {
            super.connect(target, timeout);
        }
        // The input stream is stored in the public input field for callers.
        this.input = super.getInputStream();
        super.getOutputStream();
    }

}
